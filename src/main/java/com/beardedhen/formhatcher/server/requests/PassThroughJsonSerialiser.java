/*
 * Parses JSON like its parent but returns string payloads unchanged as the output.
 */
package com.beardedhen.formhatcher.server.requests;

public class PassThroughJsonSerialiser extends CustomJsonSerialiser {

    @Override
    public String write(Object o) {
        return (String) o;
    }
}
