// Stand-in for the player library: an unresolved segment reference, resolved against a base URL.
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RangedUri {
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");
    private static final Pattern AUTHORITY = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*");

    private final String reference;

    public RangedUri(String reference) {
        this.reference = reference == null ? "" : reference;
    }

    /** Resolves the reference: absolute as is, "/x" against the base's authority, else beside the base's last segment. */
    public String resolveUriString(String baseUri) {
        if (baseUri == null || SCHEME.matcher(reference).find()) {
            return reference;
        }
        String base = baseUri.split("[?#]", 2)[0];
        if (reference.isEmpty()) {
            return base;
        }
        Matcher authority = AUTHORITY.matcher(base);
        boolean hasAuthority = authority.find();
        if (reference.startsWith("/")) {
            return hasAuthority ? authority.group() + reference : reference;
        }
        int lastSlash = base.lastIndexOf('/');
        if (hasAuthority && lastSlash < authority.end()) {
            return base + "/" + reference;
        }
        return base.substring(0, lastSlash + 1) + reference;
    }

    @Override
    public String toString() {
        return reference;
    }
}
