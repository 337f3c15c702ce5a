/*
 * Reads JSON from a stream into a given class and writes objects as JSON text, using Gson for
 * both.
 */
package com.beardedhen.formhatcher.server.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.beardedhen.common.remote.serialiser.Serialiser;

import java.io.InputStream;
import java.io.InputStreamReader;

public class CustomJsonSerialiser implements Serialiser {

    private Gson getGsonObject() {
        // A new Gson is built on each call, with HTML escaping off so characters such as < and &
        // stay literal.
        return new GsonBuilder().disableHtmlEscaping().create();
    }

    @Override
    public <T> T read(InputStream is, Class<T> cls) {
        return getGsonObject().fromJson(new InputStreamReader(is), cls);
    }

    @Override
    public String write(Object o) {
        return getGsonObject().toJson(o);
    }
}
