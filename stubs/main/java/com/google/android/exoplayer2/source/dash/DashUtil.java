// Stand-in for the player library: loads and parses a DASH manifest (MPD) and finds its DRM init data.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public final class DashUtil {
    private static final String CENC_NS = "urn:mpeg:cenc:2013";
    private static final Pattern XS_DURATION = Pattern.compile(
            "(-)?P(?:([\\d.]+)Y)?(?:([\\d.]+)M)?(?:([\\d.]+)D)?(?:T(?:([\\d.]+)H)?(?:([\\d.]+)M)?(?:([\\d.]+)S)?)?");
    private static final double[] XS_UNIT_SECONDS = {31556952, 2629746, 86400, 3600, 60, 1};

    private DashUtil() {}

    public static DashManifest loadManifest(DataSource dataSource, Uri uri) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            dataSource.open(new DataSpec(uri));
            byte[] buffer = new byte[8192];
            for (int n; (n = dataSource.read(buffer, 0, buffer.length)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            dataSource.close();
        }
        try {
            return parse(uri.toString(), out.toByteArray());
        } catch (Exception e) {
            throw new IOException("Malformed MPD: " + e.getMessage(), e);
        }
    }

    /** The DRM init data of the first adaptation set or representation of the period that has any, or null. */
    public static DrmInitData loadDrmInitData(DataSource dataSource, Period period) throws IOException, InterruptedException {
        // dataSource is never used here. This stub returns the first init data in the parsed
        // manifest. The library prefers a video representation, and when the manifest has no init
        // data it loads the initialization segment through dataSource to read the data from the
        // media.
        for (AdaptationSet adaptationSet : period.adaptationSets) {
            if (adaptationSet.drmInitData != null) {
                return adaptationSet.drmInitData;
            }
            for (Representation representation : adaptationSet.representations) {
                if (representation.drmInitData != null) {
                    return representation.drmInitData;
                }
            }
        }
        return null;
    }

    private static DashManifest parse(String manifestUri, byte[] data) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setExpandEntityReferences(false);
        Element mpd = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
        // Only static timing is read; attributes such as type and availabilityStartTime, which the
        // library's parser uses for live manifests, play no part here.
        long totalUs = durationUs(attr(mpd, "mediaPresentationDuration"));
        String mpdBase = baseUrl(mpd, manifestUri);
        List<Element> periodElements = children(mpd, "Period");
        int count = periodElements.size();
        long[] startUs = new long[count];
        long[] durationUs = new long[count];
        for (int i = 0; i < count; i++) {
            Element p = periodElements.get(i);
            long previousDuration = i == 0 ? -1 : durationUs(attr(periodElements.get(i - 1), "duration"));
            // A start that cannot be derived is kept as -1 here, whereas the library's parser
            // rejects a static manifest with such a period.
            startUs[i] = attr(p, "start") != null ? durationUs(attr(p, "start")) : i == 0 ? 0
                    : startUs[i - 1] >= 0 && previousDuration >= 0 ? startUs[i - 1] + previousDuration : -1;
        }
        List<Period> periods = new ArrayList<Period>();
        for (int i = 0; i < count; i++) {
            Element p = periodElements.get(i);
            long endUs = i + 1 < count ? startUs[i + 1] : totalUs;
            durationUs[i] = attr(p, "duration") != null ? durationUs(attr(p, "duration"))
                    : startUs[i] >= 0 && endUs >= 0 ? endUs - startUs[i] : -1;
            periods.add(parsePeriod(p, baseUrl(p, mpdBase), startUs[i] < 0 ? -1 : startUs[i] / 1000));
        }
        if (totalUs < 0 && count > 0 && startUs[count - 1] >= 0 && durationUs[count - 1] >= 0) {
            totalUs = startUs[count - 1] + durationUs[count - 1];
        }
        return new DashManifest(totalUs < 0 ? -1 : totalUs / 1000, periods, durationUs);
    }

    private static Period parsePeriod(Element period, String periodBase, long startMs) {
        List<AdaptationSet> adaptationSets = new ArrayList<AdaptationSet>();
        for (Element set : children(period, "AdaptationSet")) {
            String setBase = baseUrl(set, periodBase);
            String setMime = attr(set, "mimeType");
            DrmInitData setDrm = drmInitData(set);
            List<Representation> representations = new ArrayList<Representation>();
            for (Element rep : children(set, "Representation")) {
                // When a Representation has its own ContentProtection, the set's scheme data is
                // dropped for it; the library's parser keeps the scheme data of both.
                representations.add(parseRepresentation(new Element[] {rep, set, period}, baseUrl(rep, setBase),
                        attr(rep, "mimeType") != null ? attr(rep, "mimeType") : setMime,
                        drmInitData(rep) != null ? drmInitData(rep) : setDrm));
            }
            adaptationSets.add(new AdaptationSet(representations, setDrm));
        }
        return new Period(attr(period, "id"), startMs, adaptationSets);
    }

    /** levels: the Representation, its AdaptationSet and Period; the innermost segment element decides the kind. */
    private static Representation parseRepresentation(Element[] levels, String base, String mimeType, DrmInitData drm) {
        String id = attr(levels[0], "id");
        long bandwidth = attr(levels[0], "bandwidth") == null ? 0 : Long.parseLong(attr(levels[0], "bandwidth").trim());
        String kind = null;
        for (int i = 0; i < levels.length && kind == null; i++) {
            kind = child(levels[i], "SegmentTemplate") != null ? "SegmentTemplate"
                    : child(levels[i], "SegmentList") != null ? "SegmentList" : null;
            if (kind == null && child(levels[i], "SegmentBase") != null) {
                break;
            }
        }
        if (kind == null) {
            return new Representation.SingleSegmentRepresentation(id, bandwidth, mimeType, base, drm);
        }
        List<Element> chain = new ArrayList<Element>();
        for (Element level : levels) {
            if (child(level, kind) != null) {
                chain.add(child(level, kind));
            }
        }
        long startNumber = Long.parseLong(inherited(chain, "startNumber", "1"));
        long duration = Long.parseLong(inherited(chain, "duration", "0"));
        long timescale = Long.parseLong(inherited(chain, "timescale", "1"));
        // SegmentTimeline children are not read here; the library's parser builds segment times
        // from them.
        if ("SegmentTemplate".equals(kind)) {
            return new Representation.MultiSegmentRepresentation(id, bandwidth, mimeType, base, drm,
                    inherited(chain, "initialization", null), inherited(chain, "media", null), null,
                    startNumber, duration, timescale);
        }
        String initialization = null;
        List<String> segmentUrls = null;
        for (Element list : chain) {
            Element init = child(list, "Initialization");
            if (initialization == null && init != null) {
                initialization = attr(init, "sourceURL") == null ? "" : attr(init, "sourceURL");
            }
            if (segmentUrls == null && child(list, "SegmentURL") != null) {
                segmentUrls = new ArrayList<String>();
                for (Element url : children(list, "SegmentURL")) {
                    segmentUrls.add(attr(url, "media") == null ? "" : attr(url, "media"));
                }
            }
        }
        return new Representation.MultiSegmentRepresentation(id, bandwidth, mimeType, base, drm, initialization, null,
                segmentUrls == null ? new ArrayList<String>() : segmentUrls, startNumber, duration, timescale);
    }

    private static DrmInitData drmInitData(Element element) {
        List<DrmInitData.SchemeData> schemeDatas = new ArrayList<DrmInitData.SchemeData>();
        for (Element protection : children(element, "ContentProtection")) {
            String scheme = attr(protection, "schemeIdUri");
            if (scheme == null || !scheme.toLowerCase().startsWith("urn:uuid:")) {
                continue;
            }
            for (Node n = protection.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && CENC_NS.equals(n.getNamespaceURI()) && "pssh".equals(n.getLocalName())) {
                    // The UUID comes from schemeIdUri here; the library's parser reads it from the
                    // pssh box itself.
                    schemeDatas.add(new DrmInitData.SchemeData(UUID.fromString(scheme.substring(9).trim()), "video/mp4",
                            Base64.decode(n.getTextContent().trim(), Base64.DEFAULT)));
                    break;
                }
            }
        }
        return schemeDatas.isEmpty() ? null : new DrmInitData(schemeDatas);
    }

    /** The first BaseURL child resolved against parentBase, or parentBase. */
    private static String baseUrl(Element element, String parentBase) {
        Element base = child(element, "BaseURL");
        return base == null ? parentBase : new RangedUri(base.getTextContent().trim()).resolveUriString(parentBase);
    }

    /** xs:duration in us, or -1 when absent. */
    private static long durationUs(String value) {
        if (value == null) {
            return -1;
        }
        Matcher m = XS_DURATION.matcher(value.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Bad duration " + value);
        }
        double seconds = 0;
        for (int i = 0; i < XS_UNIT_SECONDS.length; i++) {
            seconds += m.group(i + 2) == null ? 0 : Double.parseDouble(m.group(i + 2)) * XS_UNIT_SECONDS[i];
        }
        return Math.round((m.group(1) != null ? -seconds : seconds) * 1000000);
    }

    private static String inherited(List<Element> chain, String name, String fallback) {
        for (Element element : chain) {
            if (attr(element, name) != null) {
                return attr(element, name).trim();
            }
        }
        return fallback;
    }

    private static String attr(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static Element child(Element element, String localName) {
        List<Element> list = children(element, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> children(Element element, String localName) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
