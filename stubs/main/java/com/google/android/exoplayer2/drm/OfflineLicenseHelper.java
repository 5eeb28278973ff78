// Stand-in for the player library: downloads, releases and inspects offline licences synchronously.
package com.google.android.exoplayer2.drm;

import android.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

public final class OfflineLicenseHelper<T extends ExoMediaCrypto> {
    private static final int KEY_TYPE_OFFLINE = 2;
    private static final int KEY_TYPE_RELEASE = 3;

    private final UUID uuid;
    private final ExoMediaDrm<T> mediaDrm;
    private final MediaDrmCallback callback;
    private final HashMap<String, String> optionalKeyRequestParameters;

    public OfflineLicenseHelper(UUID uuid, ExoMediaDrm<T> mediaDrm, MediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters) {
        this.uuid = uuid;
        this.mediaDrm = mediaDrm;
        this.callback = callback;
        this.optionalKeyRequestParameters = optionalKeyRequestParameters;
    }

    public synchronized byte[] downloadLicense(DrmInitData drmInitData) throws DrmSession.DrmSessionException {
        DrmInitData.SchemeData schemeData = null;
        // A null drmInitData ends up as a DrmSessionException here; the library rejects it at once
        // with an IllegalArgumentException.
        for (int i = 0; drmInitData != null && i < drmInitData.schemeDataCount && schemeData == null; i++) {
            schemeData = drmInitData.get(i).matches(uuid) ? drmInitData.get(i) : null;
        }
        if (schemeData == null) {
            throw new DrmSession.DrmSessionException(new IllegalArgumentException("No scheme data for " + uuid));
        }
        byte[] sessionId = null;
        try {
            // The library gets this result through a DRM session manager rather than by calling
            // the media DRM directly.
            sessionId = mediaDrm.openSession();
            ExoMediaDrm.KeyRequest request = mediaDrm.getKeyRequest(sessionId, Collections.singletonList(schemeData),
                    KEY_TYPE_OFFLINE, optionalKeyRequestParameters);
            return mediaDrm.provideKeyResponse(sessionId, callback.executeKeyRequest(uuid, request));
        } catch (Exception e) {
            throw new DrmSession.DrmSessionException(e);
        } finally {
            if (sessionId != null) {
                mediaDrm.closeSession(sessionId);
            }
        }
    }

    public synchronized void releaseLicense(byte[] offlineLicenseKeySetId) throws DrmSession.DrmSessionException {
        try {
            ExoMediaDrm.KeyRequest request = mediaDrm.getKeyRequest(offlineLicenseKeySetId, null, KEY_TYPE_RELEASE,
                    optionalKeyRequestParameters);
            mediaDrm.provideKeyResponse(offlineLicenseKeySetId, callback.executeKeyRequest(uuid, request));
        } catch (Exception e) {
            throw new DrmSession.DrmSessionException(e);
        }
    }

    /** The stand-in works on the caller's thread, so it holds no thread to quit; the media DRM stays the caller's. */
    public void release() {
    }

    public synchronized Pair<Long, Long> getLicenseDurationRemainingSec(byte[] offlineLicenseKeySetId)
            throws DrmSession.DrmSessionException {
        byte[] sessionId = null;
        try {
            sessionId = mediaDrm.openSession();
            mediaDrm.restoreKeys(sessionId, offlineLicenseKeySetId);
            return WidevineUtil.fromKeyStatus(mediaDrm.queryKeyStatus(sessionId));
        } catch (Exception e) {
            throw new DrmSession.DrmSessionException(e);
        } finally {
            if (sessionId != null) {
                mediaDrm.closeSession(sessionId);
            }
        }
    }
}
