package com.welmelix.widevinelibrary;

/**
 * Thrown when the license server answers a request with an error status.
 */
public class WelmelixServerResponseException extends Exception {
    private final int errorCode;

    public WelmelixServerResponseException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
