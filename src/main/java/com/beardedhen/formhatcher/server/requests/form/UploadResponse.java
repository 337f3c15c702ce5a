/*
 * Models the server's reply to an upload: a status token and an optional error code.
 */
package com.beardedhen.formhatcher.server.requests.form;

public class UploadResponse {

    public enum UploadStatus {
        SUCCESS("success"),
        ERROR("error");

        private String jsonToken;

        UploadStatus(String jsonToken) {
            this.jsonToken = jsonToken;
        }

        public String getJsonToken() {
            return jsonToken;
        }
    }

    private String status;
    private String errorCode;

    public UploadStatus getUploadStatus() {
        // Only the exact token success maps to SUCCESS; a null status, other text or different
        // letter case all map to ERROR.
        return UploadStatus.SUCCESS.getJsonToken().equals(status) ? UploadStatus.SUCCESS : UploadStatus.ERROR;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
