/*
 * Builds a URL-encoded form body from the name-value map that subclasses supply, writes it as a
 * fixed-length request body, and logs the keys with every value masked. When getParameters returns
 * null, nothing is written or logged.
 */
package com.beardedhen.common.remote.request;

import android.net.Uri;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.Map;

public abstract class BaseFormEncodedRequest extends BaseRequest{

    public BaseFormEncodedRequest(String hostString) {
        super(hostString);
    }

    public void setBody(HttpURLConnection conn) throws Exception {

        StringBuilder params = null;
        StringBuilder logBuilder = null;

        if(getParameters() != null) {
            params = new StringBuilder();
            logBuilder = new StringBuilder();

            for(Map.Entry<String,String> entry : getParameters().entrySet()) {

                // The separator goes before every entry but the first, so {a=1, b=x y} gives
                // a=1&b=x%20y; only values are encoded, and keys are appended as given.
                if(params.length() > 0) {
                    params.append("&");
                    logBuilder.append("&");
                }

                params.append(entry.getKey() + "=" + Uri.encode(entry.getValue()));
                logBuilder.append(entry.getKey() + "=***");
            }

            // The log shows the keys only; values are masked.
            Log.i("BeardedHen", "Request Payload: " + logBuilder);

            setBody(conn, params.toString().getBytes());

        }

    }

    public abstract Map<String, String> getParameters();

}
