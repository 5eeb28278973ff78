// Stand-in for the player library: the DRM init data (per-scheme PSSH data) of a piece of content.
package com.google.android.exoplayer2.drm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class DrmInitData {
    public final int schemeDataCount;
    private final List<SchemeData> schemeDatas;

    public DrmInitData(List<SchemeData> schemeDatas) {
        // Scheme data keeps the caller's order here; the library sorts it when the object is
        // built.
        this.schemeDatas = new ArrayList<SchemeData>(schemeDatas);
        this.schemeDataCount = this.schemeDatas.size();
    }

    public DrmInitData(SchemeData... schemeDatas) {
        this(Arrays.asList(schemeDatas));
    }

    public SchemeData get(int index) {
        return schemeDatas.get(index);
    }

    public static final class SchemeData {
        public final UUID uuid;
        public final String mimeType;
        public final byte[] data;

        public SchemeData(UUID uuid, String mimeType, byte[] data) {
            this.uuid = uuid;
            this.mimeType = mimeType;
            this.data = data;
        }

        public boolean matches(UUID schemeUuid) {
            return uuid.equals(schemeUuid);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SchemeData)) {
                return false;
            }
            SchemeData other = (SchemeData) o;
            return uuid.equals(other.uuid) && (mimeType == null ? other.mimeType == null : mimeType.equals(other.mimeType))
                    && Arrays.equals(data, other.data);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * uuid.hashCode() + (mimeType == null ? 0 : mimeType.hashCode())) + Arrays.hashCode(data);
        }
    }
}
