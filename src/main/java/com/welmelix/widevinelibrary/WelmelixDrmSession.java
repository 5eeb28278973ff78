/*
 * Runs one ExoPlayer DRM session over a MediaDrm instance and loads its content keys in one of two
 * ways, chosen by the content URI. For http(s) URIs it makes a streaming key request. For other
 * URIs it restores an offline key set kept in a local license database, keyed by content id and
 * site id, and checks its remaining durations; if no record exists it requests offline keys and
 * stores the result. Provisioning and key requests run on a private background HandlerThread with
 * delayed retries, and their results come back through a handler on the playback looper. The
 * session is reference-counted through acquire and release, and it posts key-loaded and error
 * events to the listener through the event handler.
 */
package com.welmelix.widevinelibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.WidevineUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WelmelixDrmSession<T extends ExoMediaCrypto> implements DrmSession<T> {
    private static final String LOG_TAG = "WelmelixDrmSession";

    /**
     * Local values for the released and error states; the opening, opened and opened-with-keys
     * states used below come from the implemented DrmSession interface.
     */
    private static final int STATE_RELEASED = 0;
    private static final int STATE_ERROR = 1;

    private static final int DEFAULT_TIMEOUT_SECONDS = 60; // 60 Seconds.

    /**
     * Manages provisioning requests.
     */
    public interface ProvisioningManager<T extends ExoMediaCrypto> {
        /**
         * Called when a session requires provisioning.
         *
         * @param session The session.
         */
        void onProvisionRequired(WelmelixDrmSession<T> session);

        /**
         * Called by a session when it fails to provision.
         *
         * @param error The error.
         */
        void onProvisioningError(Exception error);

        /**
         * Called by a session when it successfully provisions.
         */
        void onProvisioningComplete();
    }

    private final ProvisioningManager<T> provisioningManager;
    private final ExoMediaDrm<T> mediaDrm;
    private final int mode;
    /**
     * Passed unchanged to every key request built by requestKeys.
     */
    private final HashMap<String, String> keyRequestParameters;

    private final Handler eventHandler;
    private final WelmelixEventListener eventListener;

    /**
     * Highest number of retries allowed for one provisioning or key request that was sent with
     * retry enabled.
     */
    private final int initialRetryCount;

    /**
     * Owned by this session and quit only on the final release, after which both this thread and
     * requestHandler are null.
     */
    private HandlerThread requestThread;
    private DrmRequestHandler requestHandler;
    final MediaDrmCallback callback;

    /**
     * Reference count: only the first acquire opens the session, and only the release that brings
     * it back to zero tears it down.
     */
    private int openCount;
    private int state;
    /**
     * Null until openSession succeeds and again after the final release.
     */
    private byte[] sessionId;
    private T mediaCrypto;
    /**
     * Set by dispatchError and notifyError, but getError exposes it only while the state is
     * STATE_ERROR.
     */
    private DrmSessionException error;

    final UUID uuid;
    /**
     * Runs on the playback looper, so responses are handled on the same thread that opened the
     * session.
     */
    final DrmResponseHandler responseHandler;
    /**
     * Null when the session was built with an offline key set id.
     */
    private DrmInitData.SchemeData schemeData;


    private Context context;
    /**
     * Selects streaming or offline loading through isStreaming; cid and siteId together identify
     * the stored license record.
     */
    private Uri uri;
    private String cid;
    private String siteId;

    /**
     * @param uuid             The scheme uuid.
     * @param mediaDrm         The media DRM.
     * @param provisioningManager The provisioning manager.
     * @param schemeData       The scheme specific data.
     * @param mode             The mode in which the session will operate.
     * @param offlineLicenseKeySetId The offline license key set identifier, or null.
     * @param keyRequestParameters   Key request parameters.
     * @param callback         The media DRM callback.
     * @param playbackLooper   The looper associated with the media playback thread.
     * @param eventHandler     A handler to use when delivering events to {@code eventListener}.
     * @param eventListener    A listener of events.
     * @param initialDrmRequestRetryCount The number of times to retry a failed request.
     * @param context          The context.
     * @param uri              The content uri.
     * @param cid              The content id.
     * @param siteId           The site id.
     */
    WelmelixDrmSession(UUID uuid, ExoMediaDrm<T> mediaDrm, ProvisioningManager<T> provisioningManager,
                 DrmInitData.SchemeData schemeData, int mode, byte[] offlineLicenseKeySetId,
                 HashMap<String, String> keyRequestParameters, MediaDrmCallback callback,
                 Looper playbackLooper, Handler eventHandler, WelmelixEventListener eventListener,
                 int initialDrmRequestRetryCount, Context context, Uri uri, String cid, String siteId) {
        this.uuid = uuid;
        this.provisioningManager = provisioningManager;
        this.mediaDrm = mediaDrm;
        this.mode = mode;
        this.keyRequestParameters = keyRequestParameters;
        this.callback = callback;
        this.initialRetryCount = initialDrmRequestRetryCount;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        // Starting in STATE_OPENING lets handleProvisionResponse accept a provisioning result that
        // arrives before any session has opened.
        this.state = STATE_OPENING;

        this.context = context;
        this.uri = uri;
        this.cid = cid;
        this.siteId = siteId;

        WelmelixLog.log(" Parameter " +
                "\n uuid\t\t= " + uuid +
                "\n mediaDrm\t= " + mediaDrm +
                "\n callback\t= " + callback +
                "\n optionalKeyRequestParameters = " + keyRequestParameters +
                "\n eventHandler\t= " + eventHandler +
                "\n eventListener\t= " + eventListener +
                "\n initialDrmRequestRetryCount = " + initialDrmRequestRetryCount +
                "\n context = " + context +
                "\n uri\t= " + uri +
                "\n cid\t= " + cid +
                "\n siteId = " + siteId);

        // Each instance starts its own request thread here, so every constructed session must
        // eventually reach a final release to stop it.
        responseHandler = new DrmResponseHandler(playbackLooper);
        requestThread = new HandlerThread("DrmRequestHandler");
        requestThread.start();
        requestHandler = new DrmRequestHandler(requestThread.getLooper());

        // When an offline key set id is given, the scheme data is dropped; the id itself is not
        // stored in this object.
        if (offlineLicenseKeySetId == null) {
            this.schemeData = schemeData;
        } else {
            this.schemeData = null;
        }
    }

    /**
     * Later calls only raise the count. A session already in the error state is not reopened.
     */
    public void acquire() {
        openCount++;
        if (openCount == 1) {
            if (state == STATE_ERROR) {
                return;
            }
            // If the device needs provisioning, openSession hands off to the provisioning manager
            // and returns false, so no license is loaded here.
            if (openSession(true)) {
                loadLicense(true);
            }
        }
    }

    /**
     * @return True if this is the final release for the object.
     */
    public boolean release() {
        openCount--;

        if (openCount == 0) {
            state = STATE_RELEASED;
            // Pending requests and responses are dropped first, so a late network result cannot
            // reach a session that has been torn down.
            responseHandler.removeCallbacksAndMessages(null);
            requestHandler.removeCallbacksAndMessages(null);
            requestHandler = null;
            requestThread.quit();
            requestThread = null;
            mediaCrypto = null;
            error = null;
            if (sessionId != null) {
                mediaDrm.closeSession(sessionId);
                sessionId = null;
            }

            return true;
        }

        return false;
    }

    public boolean matchesSchemeData(DrmInitData.SchemeData schemeData) {
        return this.schemeData.equals(schemeData);
    }

    /**
     * Arrays.equals treats two nulls as equal, so a null argument matches a session that has no
     * open session id.
     */
    public boolean hasSessionId(byte[] sessionId) {
        return Arrays.equals(this.sessionId, sessionId);
    }

    /**
     * Sent with retry enabled; the result returns on the playback thread through
     * handleProvisionResponse.
     */
    public void requestProvisioning() {
        ExoMediaDrm.ProvisionRequest request = mediaDrm.getProvisionRequest();
        requestHandler.createRequestMessage(MSG_PROVISION, request, true).sendToTarget();
    }

    public void reopenSession() {
        // Provisioning is not allowed this time, so a second NotProvisionedException becomes a
        // session error instead of another provisioning round.
        if (openSession(false)) {
            loadLicense(true);
        }
    }

    /**
     * Same rules as dispatchError: the state becomes STATE_ERROR unless keys are already loaded.
     */
    public void handleError(Exception error) {
        dispatchError(error);
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public final DrmSessionException getError() {
        return state == STATE_ERROR ? error : null;
    }

    @Override
    public final T getMediaCrypto() {
        return mediaCrypto;
    }

    @Override
    public Map<String, String> queryKeyStatus() {
        // Null before the session opens and after the final release.
        return sessionId == null ? null : mediaDrm.queryKeyStatus(sessionId);
    }

    @Override
    public byte[] getOfflineLicenseKeySetId() {
        // Always null; offline key set ids are stored in the license database by
        // handleKeyResponse.
        return null;
    }

    // Internal.

    /**
     * Try to open a session, does not perform key or provisioning requests.
     *
     * @param allowProvisioning Whether to allow provisioning.
     * @return Whether a session was opened and is now ready.
     */
    private boolean openSession(boolean allowProvisioning) {
        // Repeated calls on an open session return true without opening a second one.
        if (isSessionReady()) {
            // The session is already opened.
            return true;
        }
        try {
            sessionId = mediaDrm.openSession();
            mediaCrypto = mediaDrm.createMediaCrypto(sessionId);
            state = STATE_OPENED;
            return true;
        } catch (NotProvisionedException e) {
            // The state stays STATE_OPENING, so the later provisioning response is still accepted.
            if (allowProvisioning) {
                provisioningManager.onProvisionRequired(this);
            } else {
                dispatchError(e);
            }
        } catch (Exception e) {
            dispatchError(e);
        }
        return false;
    }

    private void handleProvisionResponse(Object response) {
        // A released or errored session ignores the response, whereas an opening or opened one
        // processes it.
        if (state != STATE_OPENING && !isSessionReady()) {
            // This event is stale.
            return;
        }

        // The request thread forwards an Exception here only after its retries are used up or when
        // retry was not allowed.
        if (response instanceof Exception) {
            provisioningManager.onProvisioningError((Exception) response);
            return;
        }

        try {
            mediaDrm.provideProvisionResponse((byte[]) response);
        } catch (Exception e) {
            provisioningManager.onProvisioningError(e);
            return;
        }

        provisioningManager.onProvisioningComplete();
    }

    private void loadLicense(boolean allowRetry) {



        // Streaming keys always come from the server; the offline branch uses the database first
        // and asks the server only when no record exists.
        if(isStreaming(uri)) {
            // streaming key request
            requestKeys(MediaDrm.KEY_TYPE_STREAMING, allowRetry);
        } else {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                handleRequestError(new WelmelixDrmException("Download feature is not available under version 21."));
                return;
            }

            LicenseDatabase db;

            // 1. database add check -------------------------------------------
            try {
                // database cleanup
                LicenseCleanupThread cl = new LicenseCleanupThread(context, sessionHandler);
                cl.start();

                // database open
                db = new LicenseDatabase(context);
            } catch (Exception e) {
                // A failure to start cleanup or open the database ends loading with a session
                // error.
                handleRequestError(new WelmelixDrmException("Internal database error."));
                return;
            }

            // 2. get key information from database
            ContentLicenseInfo c = db.findLicense(cid, siteId);
            if (c == null) {  // no data in database
                Log.d(LOG_TAG, " No license info found in the database.");
                db.close();

                //2-1. check network connected status
                if (!NetworkUtils.isNetworkConnected(context)) {
                    handleRequestError(new NetworkConnectedException ("Network is not connected."));
                    return;
                }

                // 2-2. request license for server (offline key request)
                requestKeys(MediaDrm.KEY_TYPE_OFFLINE, allowRetry);
            } else { // exist data in database
                Log.d(LOG_TAG, " License information already exists in the database.");

                // 2-3. restore keys
                WelmelixLog.log(" License record found in the database \n content \n\n " + c.toDisplayString());
                // On failure restoreKeys has already dispatched the error, so only the database
                // needs closing.
                if (!restoreKeys(c.getKeySetId())) {
                    db.close();
                    return;
                }

                // 2-4. check the key validation
                final Map<String, String> keyStatus = mediaDrm.queryKeyStatus(sessionId);

                for(Map.Entry<String, String> entry : keyStatus.entrySet()) {

                    Log.e(LOG_TAG, " Restored license info : " + entry.getKey() + " / " + entry.getValue());
                }
                WelmelixLog.log(" Restored license info \n\n " + keyStatus);

                // Both values are strings parsed as decimal longs: for example "0" or "-5" is
                // treated as expired, while "3600" passes.
                String playbackDurationRemaining = keyStatus.get("PlaybackDurationRemaining");
                String licenseDurationRemaining = keyStatus.get("LicenseDurationRemaining");

                // 2-5. check the remaining durations, close the database and stop if no time is left
                if (playbackDurationRemaining == null || playbackDurationRemaining.equals("")) {
                    handleRequestError(new KeysExpiredException());
                    db.close();
                    return;
                }
                if (Long.parseLong(playbackDurationRemaining) <= 0) {
                    handleRequestError(new KeysExpiredException());
                    db.close();
                    return;
                }

                if (licenseDurationRemaining == null || licenseDurationRemaining.equals("")) {
                    handleRequestError(new KeysExpiredException());
                    db.close();
                    return;
                }
                // A missing or exhausted duration, playback or license, is reported as expired keys.
                if (Long.parseLong(licenseDurationRemaining) <= 0) {
                    handleRequestError(new KeysExpiredException());
                    db.close();
                    return;
                }

                db.close();
                // Restored keys make the session usable without any server request.
                state = STATE_OPENED_WITH_KEYS;
                if (eventHandler != null && eventListener != null) {
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            eventListener.onDrmKeysLoaded(keyStatus);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns false after dispatching the error, which leaves the session in STATE_ERROR because
     * keys are not yet loaded.
     */
    private boolean restoreKeys(byte[] keySetId) {
        try {
            mediaDrm.restoreKeys(sessionId, keySetId);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error trying to restore Widevine keys.\n sessionId = " + sessionId + "\n keySetId = " + keySetId, e);
            dispatchError(e);
        }
        return false;
    }

    private long getRemainingLicenseDuration() {
        if (!C.WIDEVINE_UUID.equals(uuid)) {
            return Long.MAX_VALUE;
        }
        Pair<Long, Long> pair = WidevineUtil.getLicenseDurationRemainingSec(this);
        return Math.min(pair.first, pair.second);
    }

    /**
     * Attempts to make a key request.
     *
     * @param type           The type of request to make.
     * @param allowRetry     Whether to allow a retry if the number of previous
     *                       errors is less than {@code initialDrmRequestRetryCount}.
     */
    private void requestKeys(int type, boolean allowRetry) {
        try {
            // The request is built on the calling thread; only the network exchange runs on the
            // request thread.
            ExoMediaDrm.KeyRequest keyRequest = mediaDrm.getKeyRequest(sessionId, Arrays.asList(schemeData), type,
                    keyRequestParameters);

            // The retry flag travels in arg1 and the error count in arg2, which starts at 0.
            requestHandler.createRequestMessage(MSG_KEYS, keyRequest, allowRetry).sendToTarget();
        } catch (Exception e) {
            // A NotProvisionedException here goes to the provisioning manager instead of failing
            // the session.
            handleRequestError(e);
        }
    }

    private void handleKeyResponse(Object response) {
        // Responses that arrive after a release or an error are dropped.
        if (!isSessionReady()) {
            return;
        }

        // Server response errors go straight to dispatchError and are never treated as a
        // provisioning need.
        if (response instanceof WelmelixServerResponseException) {
            dispatchError((WelmelixServerResponseException)response);
            return;
        }

        if (response instanceof Exception) {
            // Other errors from server.
            handleRequestError((Exception) response);
            return;
        }

        byte[] keySetId;
        try {

            // 1. provide keyResponse & check key information
            keySetId = mediaDrm.provideKeyResponse(sessionId, (byte[]) response);
            Map<String, String> keyStatus = mediaDrm.queryKeyStatus(sessionId);

            for (Map.Entry<String, String> entry : keyStatus.entrySet()) {
                String value = entry.getValue();
                try {
                    // The unlimited tag only affects this log line; values that are not numbers
                    // are logged as they are.
                    if (Long.parseLong(value) == Long.MAX_VALUE) { value += " (unlimited)"; }
                } catch (Exception e) {
                    // value is not a number
                }

                Log.d(LOG_TAG, "response license info : " + entry.getKey() + " / " + value);
            }

            // 2. check status registration key information in database
            if(!isStreaming(uri)){
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    handleRequestError(new WelmelixDrmException("Download feature is not available under version 21."));
                    return;
                }

                LicenseDatabase db = new LicenseDatabase(context);

                // insert data to database
                ContentLicenseInfo content = new ContentLicenseInfo();

                // Records the time to the minute as twelve digits, year first.
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmm");

                content.setKeySetId(keySetId);
                content.siteId = siteId;
                content.cid = cid;
                // These durations are saved as reported when the response arrived; loadLicense
                // uses live values from queryKeyStatus after restoring.
                content.playbackDuration = keyStatus.get("PlaybackDurationRemaining");
                content.licenseDuration = keyStatus.get("LicenseDurationRemaining");
                content.registeredDate = dateformat.format(new Date());

                Log.d(LOG_TAG, "insertContent : " + content.cid);

                db.insertLicense(content);

                db.close();
            }

            state = STATE_OPENED_WITH_KEYS;
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onDrmKeysLoaded(keyStatus);
                    }
                });
            }
        } catch (Exception e) {
            // Failures in providing the response or in database access also end in
            // handleRequestError.
            handleRequestError(e);
        }
    }

    private void handleKeysExpired() {
        // The state is lowered first so that dispatchError then moves it to STATE_ERROR; without
        // this step dispatchError would keep the opened-with-keys state.
        if (state == STATE_OPENED_WITH_KEYS) {
            state = STATE_OPENED;
            dispatchError(new KeysExpiredException());
        }
    }

    private void handleRequestError(Exception e) {
        // Provisioning errors go to the manager without changing the state; all others become
        // session errors.
        if (e instanceof NotProvisionedException) {
            provisioningManager.onProvisionRequired(this);
        } else {
            dispatchError(e);
        }
    }

    /**
     * Once keys are loaded, errors are reported but the state stays STATE_OPENED_WITH_KEYS; in any
     * other state it becomes STATE_ERROR.
     */
    private void dispatchError(final Exception e) {
        error = new DrmSessionException(e);
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDrmSessionManagerError(e);
                }
            });
        }
        if (state != STATE_OPENED_WITH_KEYS) {
            state = STATE_ERROR;
        }
    }

    /**
     * Reports an error to the listener without changing the session state.
     * @param e The error.
     */
    private void notifyError(final Exception e) {
        // Because the state is unchanged, getError still returns null unless the session is
        // already in STATE_ERROR.
        error = new DrmSessionException(e);
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDrmSessionManagerError(e);
                }
            });
        }
    }

    // Receives errors from the license database cleanup thread.
    private Handler sessionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LicenseCleanupThread.MSG_DEVICE_TIME_MODIFIED:
                    DetectedDeviceTimeModifiedException ex = (DetectedDeviceTimeModifiedException) msg.obj;
                    // The error stops playback; the session stays acquired until its owner releases it.
                    handleRequestError(ex);
                    break;

                case LicenseCleanupThread.MSG_DATABASE_DECRYPT:
                    DatabaseDecryptException de = (DatabaseDecryptException) msg.obj;
                    // A decryption failure is only reported and does not change the session state.
                    notifyError(de);
                    break;

                default:
                    handleRequestError(new WelmelixDrmException("Can't find type of " + msg.what));
                    break;
            }
        }
    };

    /**
     * Message codes shared by the request and response handlers, so each result is routed to the
     * handler for its request type.
     */
    private static final int MSG_PROVISION = 0;
    private static final int MSG_KEYS = 1;

    @SuppressLint("HandlerLeak")
    private class DrmRequestHandler extends Handler {

        public DrmRequestHandler(Looper backgroundLooper) {
            super(backgroundLooper);
        }

        Message createRequestMessage(int what, Object request, boolean allowRetry) {
            // The error count in arg2 starts at 0 and grows only in retryRequest copies.
            return obtainMessage(what, allowRetry ? 1 : 0, 0, request);
        }

        @Override
        public void handleMessage(Message msg) {
            Object response;
            try {
                switch (msg.what) {
                    case MSG_PROVISION:
                        // Blocking network calls to the callback run here, off the playback
                        // thread.
                        response = callback.executeProvisionRequest(uuid, (ExoMediaDrm.ProvisionRequest) msg.obj);
                        break;
                    case MSG_KEYS:
                        response = callback.executeKeyRequest(uuid, (ExoMediaDrm.KeyRequest) msg.obj);
                        break;
                    default:
                        // An unknown code throws, so it goes through the same retry and error path
                        // as a failed request.
                        throw new RuntimeException();
                }
            } catch (Exception e) {
                // A scheduled retry means nothing is forwarded for this attempt; only the last
                // attempt's result or error reaches the playback thread.
                if (retryRequest(msg)) {
                    return;
                }
                response = e;
            }

            // Forward the response or the error to the playback thread.
            responseHandler.obtainMessage(msg.what, response).sendToTarget();
        }

        /**
         * With initialRetryCount 3, failures 1 to 3 are retried after 0, 1000 and 2000 ms; the
         * fourth failure gives errorCount 4, which exceeds 3, so the error is forwarded.
         */
        private boolean retryRequest(Message msg) {
            boolean allowRetry = msg.arg1 == 1;
            if (!allowRetry) {
                return false;
            }
            int errorCount = msg.arg2 + 1;
            if (errorCount > initialRetryCount) {
                return false;
            }
            // A copy is needed because the looper recycles the original message after
            // handleMessage returns; the copy keeps what, arg1 and obj.
            Message retryMsg = Message.obtain(msg);
            retryMsg.arg2 = errorCount;
            sendMessageDelayed(retryMsg, getRetryDelay(errorCount));
            return true;
        }

        private long getRetryDelay(int errorCount) {
            // Delay in milliseconds grows by one second per failure, starting at zero: errorCount
            // 1 gives 0, 3 gives 2000, and 7 or more gives the 5000 cap.
            return Math.min((errorCount - 1) * 1000, 5000);
        }

    }

    @SuppressLint("HandlerLeak")
    private class DrmResponseHandler extends Handler {

        public DrmResponseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROVISION:
                    handleProvisionResponse(msg.obj);
                    break;
                case MSG_KEYS:
                    handleKeyResponse(msg.obj);
                    break;
                // Unknown codes are ignored on the playback side.
                default:
                    break;
            }
        }

    }


    private boolean isSessionReady(){
        return state == STATE_OPENED || state == STATE_OPENED_WITH_KEYS;
    }

    private boolean isStreaming(Uri _uri){
        // Case-insensitive prefix test, so both http and https URIs stream, while file paths and
        // other schemes take the offline path.
        if (_uri.toString().toLowerCase().startsWith("http")){
            Log.d(LOG_TAG, "play type is streaming.");
            return true;
        }else{
            Log.d(LOG_TAG, "play type is offline.");
            return false;
        }
    }

    /**
     * Takes a MediaDrm event type; events for a session that is not open are ignored.
     */
    public void handleEvent (int msg){
        if (!isSessionReady()) {
            // event is stale.
            return;
        }

        switch (msg) {
            case MediaDrm.EVENT_PROVISION_REQUIRED:
                // The state is lowered so that later key responses are handled only after
                // provisioning is complete.
                state = STATE_OPENED;
                provisioningManager.onProvisionRequired(this);
                break;
            case MediaDrm.EVENT_KEY_REQUIRED:
                // Key renewal requests from the DRM are sent without retry.
                loadLicense(false);
                break;
            case MediaDrm.EVENT_KEY_EXPIRED:
                handleKeysExpired();
                break;
        }
    }

}
