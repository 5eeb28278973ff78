// Stand-in for the player library: one DASH representation, as one file or as numbered segments.
package com.google.android.exoplayer2.source.dash.manifest;

import com.google.android.exoplayer2.drm.DrmInitData;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps id, bandwidth, MIME type and DRM data as its own fields, where the library's
 * representation carries them in a Format.
 */
public abstract class Representation {
    private static final Pattern TEMPLATE_ID = Pattern.compile("\\$(\\w*)(%0\\d+d)?\\$");

    public final String id;
    public final long bandwidth;
    public final String mimeType;
    /** Resolved base URL of the representation. */
    public final String baseUrl;
    public final DrmInitData drmInitData;

    private Representation(String id, long bandwidth, String mimeType, String baseUrl, DrmInitData drmInitData) {
        this.id = id;
        this.bandwidth = bandwidth;
        this.mimeType = mimeType;
        this.baseUrl = baseUrl;
        this.drmInitData = drmInitData;
    }

    public static class SingleSegmentRepresentation extends Representation {
        public SingleSegmentRepresentation(String id, long bandwidth, String mimeType, String baseUrl,
                DrmInitData drmInitData) {
            super(id, bandwidth, mimeType, baseUrl, drmInitData);
        }
    }

    /** Segments from a SegmentTemplate (mediaTemplate set) or a SegmentList (segmentUrls set). */
    public static class MultiSegmentRepresentation extends Representation {
        private final String initialization;
        private final String mediaTemplate;
        private final List<String> segmentUrls;
        private final long startNumber;
        private final long duration;
        private final long timescale;

        public MultiSegmentRepresentation(String id, long bandwidth, String mimeType, String baseUrl,
                DrmInitData drmInitData, String initialization, String mediaTemplate, List<String> segmentUrls,
                long startNumber, long duration, long timescale) {
            super(id, bandwidth, mimeType, baseUrl, drmInitData);
            this.initialization = initialization;
            this.mediaTemplate = mediaTemplate;
            this.segmentUrls = segmentUrls;
            this.startNumber = startNumber;
            this.duration = duration;
            this.timescale = timescale;
        }

        public RangedUri getInitializationUri() {
            return initialization == null ? null : new RangedUri(expand(initialization, startNumber));
        }

        public long getFirstSegmentNum() {
            return startNumber;
        }

        public int getSegmentCount(long periodDurationUs) {
            if (segmentUrls != null) {
                return segmentUrls.size();
            }
            // An unknown (negative) period duration gives 0 segments in this stub, whereas the
            // library reports an unbounded index (-1); there is also no SegmentTimeline here, so
            // counts come from the fixed duration alone.
            if (duration <= 0 || periodDurationUs < 0) {
                return 0;
            }
            long unit = duration * 1000000L;
            return (int) ((periodDurationUs * timescale + unit - 1) / unit);
        }

        public RangedUri getSegmentUrl(long segmentNum) {
            if (segmentUrls != null) {
                return new RangedUri(segmentUrls.get((int) (segmentNum - startNumber)));
            }
            return new RangedUri(expand(mediaTemplate, segmentNum));
        }

        /** Fills $Number$, $RepresentationID$, $Bandwidth$ (with an optional %0Nd width) and $$. */
        private String expand(String template, long number) {
            Matcher m = TEMPLATE_ID.matcher(template);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                String name = m.group(1);
                Object value = name.isEmpty() ? "$" : "Number".equals(name) ? (Object) number
                        : "RepresentationID".equals(name) ? id : "Bandwidth".equals(name) ? (Object) bandwidth : null;
                String text = value == null ? m.group() : m.group(2) != null && value instanceof Long
                        ? String.format(Locale.US, m.group(2), value) : String.valueOf(value);
                m.appendReplacement(out, Matcher.quoteReplacement(text));
            }
            m.appendTail(out);
            return out.toString();
        }
    }
}
