package com.welmelix.widevinelibrary;

import java.util.Map;

/**
 * Receives the events of the DRM sessions built by the SDK.
 */
public interface WelmelixEventListener {
    void onDrmKeysLoaded(Map<String, String> licenseInfo);

    void onDrmSessionManagerError(Exception e);
}
