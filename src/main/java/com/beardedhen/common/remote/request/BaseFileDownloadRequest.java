/*
 * Describes a GET request whose response body is saved straight into a destination file instead of
 * being turned into an object, so getResponseClass returns null. handleResponse copies the
 * response stream into that file in 10000-byte chunks and closes the file even when reading fails.
 */
package com.beardedhen.common.remote.request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public abstract class BaseFileDownloadRequest extends BaseRequest{

    private File dst;

    public BaseFileDownloadRequest(String hostString, File dst) {
        super(hostString);
        this.dst = dst;
    }

    public Class<?> getResponseClass() {
        return null;
    }

    public void handleResponse(InputStream is) throws Exception {

        FileOutputStream fos = null;
        try {
            // createNewFile does nothing if the file already exists; the FileOutputStream opened
            // next truncates it, so an earlier download is overwritten.
            dst.createNewFile();
            fos = new FileOutputStream(dst);

            byte[] buffer = new byte[10000];

            int len = 0;
            while((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
        }
        finally {
            if(fos != null) {
                fos.close();
            }
        }

    }

    public HttpMethod getMethod() {
        return BaseRequest.HttpMethod.GET;
    }

    public File getDestinationFile() {
        return dst;
    }

}
