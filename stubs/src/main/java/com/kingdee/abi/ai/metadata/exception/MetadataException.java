// Stand-in for the BI engine's metadata failure: an error code and message per Error constant.
package com.kingdee.abi.ai.metadata.exception;

public class MetadataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum Error {
        INVALID_PARAMETER("ABI_AI_METADATA_INVALID_PARAMETER", "Invalid parameter"),
        SUBJECT_NOT_FOUND("ABI_AI_METADATA_SUBJECT_NOT_FOUND", "Subject not found"),
        TABLE_NOT_FOUND("ABI_AI_METADATA_TABLE_NOT_FOUND", "Table not found"),
        METADATA_ERROR("ABI_AI_METADATA_ERROR", "Failed to read metadata");

        private final String code;
        private final String message;

        Error(String code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    private final Error error;

    public MetadataException(Error error) {
        super(error.message);
        this.error = error;
    }

    public MetadataException(Error error, String detail) {
        super(error.message + ": " + detail);
        this.error = error;
    }

    public String getErrorCode() {
        return error.code;
    }
}
