// Stand-in for the player library: what a data source should read (URI and optional POST body).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;
    public final byte[] httpBody;

    public DataSpec(Uri uri) {
        this(uri, null);
    }

    public DataSpec(Uri uri, byte[] httpBody) {
        this.uri = uri;
        this.httpBody = httpBody;
    }
}
