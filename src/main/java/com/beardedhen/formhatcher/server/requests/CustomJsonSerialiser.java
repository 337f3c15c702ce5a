package com.beardedhen.formhatcher.server.requests;

import com.b.a.f;
import com.b.a.g;
import com.beardedhen.common.remote.serialiser.Serialiser;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads and writes JSON with a freshly built serializer each time. Subclasses override one
 * direction to change the handling.
 */
public class CustomJsonSerialiser implements Serialiser {

    private f getGsonObject() {
        return new g().g().i();
    }

    @Override
    public <T> T read(InputStream is, Class<T> cls) {
        return getGsonObject().a(new InputStreamReader(is), cls);
    }

    @Override
    public String write(Object o) {
        return getGsonObject().b(o);
    }
}
