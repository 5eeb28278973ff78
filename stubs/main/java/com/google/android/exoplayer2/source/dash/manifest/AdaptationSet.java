// Stand-in for the player library: a DASH adaptation set.
package com.google.android.exoplayer2.source.dash.manifest;

import com.google.android.exoplayer2.drm.DrmInitData;

import java.util.Collections;
import java.util.List;

public final class AdaptationSet {
    public final List<Representation> representations;
    /** DRM init data of the set's own ContentProtection elements, or null. */
    public final DrmInitData drmInitData;

    public AdaptationSet(List<Representation> representations, DrmInitData drmInitData) {
        this.representations = Collections.unmodifiableList(representations);
        this.drmInitData = drmInitData;
    }
}
