/*
 * Holds one form definition reply: label, version and file contents. The contents stay
 * base64-encoded until getFileContentsDecoded turns them into text.
 */
package com.beardedhen.formhatcher.server.requests.definition;

import android.util.Base64;

public class FormDefinitionResponse {

    private String formLabel;
    private String formVersion;
    private String fileContents;

    public String getFormLabel() {
        return formLabel;
    }

    public String getFormVersion() {
        return formVersion;
    }

    public String getFileContents() {
        return fileContents;
    }

    /**
     * Decodes the base64 encoded file contents
     * @return The file contents as a string
     */
    public String getFileContentsDecoded() {
        // Stays null when no contents came back, so callers must handle a null result.
        String value = null;

        if (fileContents != null) {
            // Base64.decode throws IllegalArgumentException on malformed input, and the decoded
            // bytes become text in the platform default charset.
            byte[] bytes = Base64.decode(fileContents.getBytes(), Base64.DEFAULT);
            value = new String(bytes);
        }

        return value;
    }
}
