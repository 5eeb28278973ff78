package com.welmelix.widevinelibrary;

/**
 * Receives the log messages of the SDK.
 */
public interface WelmelixLoggingListener {
    void log(String message);
}
