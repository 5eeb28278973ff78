package com.welmelix.widevinelibrary;

/**
 * Hands the SDK's log messages to the listener set by the app, if any.
 */
class WelmelixLog {
    private static WelmelixLoggingListener loggingListener;

    static void setLoggingListener(WelmelixLoggingListener listener) {
        loggingListener = listener;
    }

    static void log(String message) {
        WelmelixLoggingListener listener = loggingListener;
        if (listener != null) {
            listener.log(message);
        }
    }
}
