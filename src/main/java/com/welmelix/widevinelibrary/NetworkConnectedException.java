package com.welmelix.widevinelibrary;

/**
 * Thrown when the network is not connected or a transfer fails.
 */
public class NetworkConnectedException extends Exception {
    public NetworkConnectedException(String message) {
        super(message);
    }

    public NetworkConnectedException(Throwable cause) {
        super(cause);
    }
}
