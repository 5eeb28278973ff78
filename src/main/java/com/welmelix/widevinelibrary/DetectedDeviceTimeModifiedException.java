package com.welmelix.widevinelibrary;

/**
 * Reported when the device clock is earlier than the registration time of a stored license.
 */
public class DetectedDeviceTimeModifiedException extends Exception {
    public DetectedDeviceTimeModifiedException(String message) {
        super(message);
    }
}
