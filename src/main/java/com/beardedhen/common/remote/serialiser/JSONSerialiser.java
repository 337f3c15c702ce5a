package com.beardedhen.common.remote.serialiser;

import com.b.a.f;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class JSONSerialiser implements Serialiser{

    @Override
    public <T> T read(InputStream is, Class<T> clazz) {
        // Uses the platform default charset to decode the stream.
        Reader r = new InputStreamReader(is);
        return new f().a(r, clazz);
    }

    @Override
    public String write(Object o) {
        return new f().b(o);
    }
}
