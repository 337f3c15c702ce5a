/*
 * Converts between JSON and objects with Gson, making a new Gson instance for each call. read
 * decodes the stream with the platform default charset and leaves closing the stream to the
 * caller.
 */
package com.beardedhen.common.remote.serialiser;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class JSONSerialiser implements Serialiser{

    @Override
    public <T> T read(InputStream is, Class<T> clazz) {
        Reader r = new InputStreamReader(is);
        return new Gson().fromJson(r, clazz);
    }

    @Override
    public String write(Object o) {
        return new Gson().toJson(o);
    }
}
