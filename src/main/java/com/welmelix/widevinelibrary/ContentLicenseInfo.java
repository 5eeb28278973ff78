/*
 * Holds the license fields of one content item as strings and keeps the key set ID as Base64 text,
 * so it can be stored and turned back into bytes; it also formats all fields for display.
 */
package com.welmelix.widevinelibrary;

import android.util.Base64;

class ContentLicenseInfo {
    public int contentIndex = -1;
    public String siteId = "";
    public String keySetId = "";
    public String cid = "";
    public String registeredDate = "";
    public String playbackDuration = "";
    public String licenseDuration = "";

    /**
     * NO_WRAP keeps the text on one line, and getKeySetId decodes with the same flag so the bytes
     * round-trip.
     */
    public void setKeySetId(byte[] keysetid) {
        keySetId = Base64.encodeToString(keysetid, Base64.NO_WRAP);
    }
    public byte[] getKeySetId() {
        return Base64.decode(keySetId, Base64.NO_WRAP);
    }
    public String toDisplayString() {
        return "contentIndex : " + contentIndex + "\n" +
                "siteId : " + siteId + "\n" +
                "keySetId : " + keySetId + "\n" +
                "cid : " + cid + "\n" +
                "playbackDuration : " + playbackDuration + "\n" +
                "licenseDuration : " + licenseDuration + "\n" +
                "registeredDate : " + registeredDate + "\n\n";
    }
}
