/*
 * Replaces the JSON reader so a response is parsed as a form instance by FormInstanceSerialiser,
 * using the form label given at construction. Writing is inherited unchanged.
 */
package com.beardedhen.formhatcher.server.requests.form;

import android.util.Log;

import com.beardedhen.formhatcher.server.FormInstanceSerialiser;
import com.beardedhen.formhatcher.server.requests.CustomJsonSerialiser;

import java.io.InputStream;

public class FormInstanceJsonSerialiser extends CustomJsonSerialiser {

    private String formLabel;

    public FormInstanceJsonSerialiser(String formLabel) {
        this.formLabel = formLabel;
    }

    @Override
    public <T> T read(InputStream is, Class<T> cls) {
        FormInstanceSerialiser formSerialiser = new FormInstanceSerialiser();
        try {
            // cls is not consulted; the parsed instance is cast unchecked to T.
            return (T) formSerialiser.parseFormInstance(is, this.formLabel);
        } catch (Exception e) {
            // Any parse failure is logged and rethrown unchecked, since the overridden read
            // declares no checked exceptions.
            Log.e("FormsOnMobile", "Failed to parse form instance from JSON", e);
            throw new RuntimeException(e);
        }
    }
}
