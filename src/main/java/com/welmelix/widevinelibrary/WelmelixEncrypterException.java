package com.welmelix.widevinelibrary;

/**
 * Thrown when the custom data cannot be encrypted or decrypted.
 */
public class WelmelixEncrypterException extends Exception {
    public WelmelixEncrypterException(Throwable cause) {
        super(cause);
    }
}
