// Stand-in for the player library: a parsed DASH manifest (MPD).
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.ArrayList;
import java.util.List;

public final class DashManifest {
    /** Presentation duration in ms, or -1 when unknown. */
    public final long durationMs;
    private final List<Period> periods;
    private final long[] periodDurationsUs;

    public DashManifest(long durationMs, List<Period> periods, long[] periodDurationsUs) {
        this.durationMs = durationMs;
        this.periods = new ArrayList<Period>(periods);
        this.periodDurationsUs = periodDurationsUs.clone();
    }

    public int getPeriodCount() {
        return periods.size();
    }

    public Period getPeriod(int index) {
        return periods.get(index);
    }

    /** Duration of the period in us, or -1 when unknown. */
    public long getPeriodDurationUs(int index) {
        return periodDurationsUs[index];
    }
}
