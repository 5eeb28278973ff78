package com.welmelix.widevinelibrary;

/**
 * Told when a license requested through the customer's proxy has been downloaded.
 */
public interface DownloadLicenseResultCallback {
    void onDownloadLicenseComplete();
}
