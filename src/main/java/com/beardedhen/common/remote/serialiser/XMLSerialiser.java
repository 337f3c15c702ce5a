/*
 * Reads and writes XML with a Simple XML Persister kept for the serialiser's lifetime; the Matcher
 * constructor lets callers supply their own value transforms. write renders into an in-memory
 * buffer and returns it as a string decoded with the platform default charset.
 */
package com.beardedhen.common.remote.serialiser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;

public class XMLSerialiser implements Serialiser {

    private Persister p;

    public XMLSerialiser() {
        this.p = new Persister();
    }

    public XMLSerialiser(Matcher matcher) {
        this.p = new Persister(matcher);
    }

    @Override
    public <T> T read(InputStream is, Class<T> clazz) throws Exception {
        return p.read(clazz, is);
    }

    @Override
    public String write(Object object) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        p.write(object, baos);

        return baos.toString();
    }
}
