// Stand-in for the player library: reads the remaining licence and playback durations from a key status.
package com.google.android.exoplayer2.drm;

import android.util.Pair;

import java.util.Map;

public final class WidevineUtil {
    private WidevineUtil() {}

    public static Pair<Long, Long> getLicenseDurationRemainingSec(DrmSession<?> drmSession) {
        return fromKeyStatus(drmSession.queryKeyStatus());
    }

    static Pair<Long, Long> fromKeyStatus(Map<String, String> keyStatus) {
        if (keyStatus == null) {
            return null;
        }
        return new Pair<Long, Long>(seconds(keyStatus, "LicenseDurationRemaining"),
                seconds(keyStatus, "PlaybackDurationRemaining"));
    }

    /**
     * A missing or unparsable value gives 0 here; the library gives C.TIME_UNSET.
     */
    private static long seconds(Map<String, String> keyStatus, String name) {
        try {
            return Long.parseLong(keyStatus.get(name).trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }
}
