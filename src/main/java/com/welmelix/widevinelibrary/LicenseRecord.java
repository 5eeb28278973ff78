/*
 * Plain holder of a key ID with a start and end time.
 */
package com.welmelix.widevinelibrary;

class LicenseRecord {
    public String keyId = "";
    public long startTime;
    public long endTime;
}
