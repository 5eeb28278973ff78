/*
 * Implements ExoPlayer's DrmSessionManager by keeping a list of WelmelixDrmSession objects, which
 * are acquired and released per use. When multiSession is false, acquireSession reuses the first
 * existing session; when it is true, it reuses one whose scheme data matches. Otherwise it creates
 * a new playback-mode session. Media DRM events are routed to the session that owns the event's
 * session id. Sessions that need provisioning queue in provisioningSessions, only the first of
 * them sends the request, and the result is handed to every waiting session at once.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Hands out {@link WelmelixDrmSession}s for the scheme data of its uuid, shared unless
 * multiSession is set, and runs one provisioning for all sessions that wait for it.
 */
class WidevineSessionManager<T extends ExoMediaCrypto> implements DrmSessionManager<T>, WelmelixDrmSession.ProvisioningManager<T> {
    /**
     * Passed to each new session as its retry count for the initial DRM request.
     */
    private static final int INITIAL_DRM_REQUEST_RETRY_COUNT = 3;
    /**
     * Every session this manager creates uses this mode.
     */
    private static final int MODE_PLAYBACK = 0;

    private final UUID uuid;
    private final ExoMediaDrm<T> mediaDrm;
    private final MediaDrmCallback callback;
    private final HashMap<String, String> optionalKeyRequestParameters;
    private final Handler eventHandler;
    private final WelmelixEventListener eventListener;
    private final boolean multiSession;
    private final Context context;
    private final Uri uri;
    private final String cid;
    private final String siteId;

    private final List<WelmelixDrmSession<T>> sessions = new ArrayList<WelmelixDrmSession<T>>();
    private final List<WelmelixDrmSession<T>> provisioningSessions = new ArrayList<WelmelixDrmSession<T>>();

    WidevineSessionManager(UUID uuid, ExoMediaDrm<T> mediaDrm, MediaDrmCallback callback,
                           HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler,
                           WelmelixEventListener eventListener, boolean multiSession, Context context,
                           Uri uri, String cid, String siteId) {
        this.uuid = uuid;
        this.mediaDrm = mediaDrm;
        this.callback = callback;
        this.optionalKeyRequestParameters = optionalKeyRequestParameters;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.multiSession = multiSession;
        this.context = context;
        this.uri = uri;
        this.cid = cid;
        this.siteId = siteId;
        // The listener is registered in the constructor, so an event that arrives while no session
        // has a matching id is dropped.
        mediaDrm.setOnEventListener(new ExoMediaDrm.OnEventListener<T>() {
            @Override
            public void onEvent(ExoMediaDrm<? extends T> md, byte[] sessionId, int event, int extra, byte[] data) {
                // Iterates over a copy, so a handler that releases or adds sessions cannot disturb
                // the loop; only the first session with the id receives the event.
                for (WelmelixDrmSession<T> session : new ArrayList<WelmelixDrmSession<T>>(sessions)) {
                    if (session.hasSessionId(sessionId)) {
                        session.handleEvent(event);
                        return;
                    }
                }
            }
        });
    }

    @Override
    public boolean canAcquireSession(DrmInitData drmInitData) {
        // True only if drmInitData has scheme data for this manager's uuid, although
        // acquireSession also accepts data without it.
        return getSchemeData(drmInitData) != null;
    }

    @Override
    public DrmSession<T> acquireSession(Looper playbackLooper, DrmInitData drmInitData) {
        DrmInitData.SchemeData schemeData = getSchemeData(drmInitData);
        WelmelixDrmSession<T> session = null;
        for (WelmelixDrmSession<T> existing : sessions) {
            // With multiSession false, any existing session is reused regardless of scheme data.
            // With it true, a null schemeData never matches, so each unsupported acquisition
            // creates its own session.
            if (!multiSession || (schemeData != null && existing.matchesSchemeData(schemeData))) {
                session = existing;
                break;
            }
        }
        if (session == null) {
            session = new WelmelixDrmSession<T>(uuid, mediaDrm, this, schemeData, MODE_PLAYBACK, null,
                    optionalKeyRequestParameters, callback, playbackLooper, eventHandler, eventListener,
                    INITIAL_DRM_REQUEST_RETRY_COUNT, context, uri, cid, siteId);
            sessions.add(session);
            // Media without data for this uuid still gets a session, which is put into error
            // immediately.
            if (schemeData == null) {
                session.handleError(new IllegalStateException("Media does not support uuid: " + uuid));
            }
        }
        // acquire is called on reused and new sessions alike, so each acquireSession must be
        // paired with one releaseSession.
        session.acquire();
        return session;
    }

    @Override
    public void releaseSession(DrmSession<T> drmSession) {
        WelmelixDrmSession<T> session = (WelmelixDrmSession<T>) drmSession;
        // The session leaves both lists only when release returns true. If it was waiting for
        // provisioning and others still wait, the first remaining one is asked to request it.
        if (session.release()) {
            sessions.remove(session);
            if (provisioningSessions.remove(session) && !provisioningSessions.isEmpty()) {
                provisioningSessions.get(0).requestProvisioning();
            }
        }
    }

    @Override
    public void onProvisionRequired(WelmelixDrmSession<T> session) {
        provisioningSessions.add(session);
        // Only the first waiting session sends the request, and later ones just queue. For
        // example, with sessions A then B, A requests, B waits, and completion reopens both.
        if (provisioningSessions.size() == 1) {
            session.requestProvisioning();
        }
    }

    @Override
    public void onProvisioningError(Exception error) {
        // The list is copied and cleared before the sessions are handled, so a session that needs
        // provisioning again during handleError or reopenSession starts a new queue.
        for (WelmelixDrmSession<T> session : takeProvisioningSessions()) {
            session.handleError(error);
        }
    }

    @Override
    public void onProvisioningComplete() {
        for (WelmelixDrmSession<T> session : takeProvisioningSessions()) {
            session.reopenSession();
        }
    }

    private List<WelmelixDrmSession<T>> takeProvisioningSessions() {
        List<WelmelixDrmSession<T>> waiting = new ArrayList<WelmelixDrmSession<T>>(provisioningSessions);
        provisioningSessions.clear();
        return waiting;
    }

    private DrmInitData.SchemeData getSchemeData(DrmInitData drmInitData) {
        // Returns the first scheme data whose matches accepts this uuid, or null when there is
        // none, including when schemeDataCount is 0.
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            if (schemeData.matches(uuid)) {
                return schemeData;
            }
        }
        return null;
    }
}
