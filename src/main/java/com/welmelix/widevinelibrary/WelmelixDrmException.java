package com.welmelix.widevinelibrary;

/**
 * Thrown when a DRM operation of the SDK fails.
 */
public class WelmelixDrmException extends Exception {
    public WelmelixDrmException(String message) {
        super(message);
    }

    public WelmelixDrmException(Throwable cause) {
        super(cause);
    }
}
