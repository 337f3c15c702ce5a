package com.beardedhen.common.remote.serialiser;

import java.io.InputStream;

/**
 * Interface for serialising POJOs to and from their raw, string representation
 */
public interface Serialiser {

    /**
     * Deserialise an POJO of the given class from the raw representation
     *
     * @param is the data stream encoded using the implementation's specific format
     * @param clazz the class type of the POJO to return
     * @param <T> a POJO using the given implementation
     * @return a POJO of the given type
     * @throws Exception if the POJO could not be created
     */
    public <T> T read(InputStream is, Class<T> clazz) throws Exception;

    /**
     * Serialise a POJO to its raw string representation
     *
     * @param object a POJO of a given class
     * @return the string representation of the input POJO
     * @throws Exception if the POJO could not be created as a String
     */
    public String write(Object object) throws Exception;


}
