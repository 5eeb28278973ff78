package com.welmelix.widevinelibrary;

/**
 * Thrown when a download cannot be prepared or completed.
 */
public class WelmelixDownloadException extends Exception {
    public WelmelixDownloadException(String message) {
        super(message);
    }

    public WelmelixDownloadException(Throwable cause) {
        super(cause);
    }
}
