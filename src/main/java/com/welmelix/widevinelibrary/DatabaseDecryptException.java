package com.welmelix.widevinelibrary;

/**
 * Reported when a stored license record cannot be read back.
 */
public class DatabaseDecryptException extends Exception {
    public DatabaseDecryptException(Throwable cause) {
        super(cause);
    }
}
