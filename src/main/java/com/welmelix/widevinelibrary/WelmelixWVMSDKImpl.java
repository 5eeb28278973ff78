/*
 * Builds ExoPlayer DRM session managers for Widevine playback and downloads, stores and removes
 * offline licenses kept in a LicenseDatabase keyed by content id and site id. Content is
 * identified in one of four ways: user, cid and oid, which createCustomData encrypts into custom
 * data; ready custom data, whose cid extractCid recovers; a Base64 token, whose cid
 * getTokenInformation reads; or a bare cid for proxy mode. Custom data or a token travels to
 * LicenseCallback under the "welmelix-customdata-v2" key request property. Session-manager,
 * download, removal and lookup calls throw until init has set the context, site id, site key and
 * database.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides the DRM session manager used to play WideVine content with Google ExoPlayer, and
 * manages the offline licenses stored in the license database.
 */
 class WelmelixWVMSDKImpl implements WelmelixWVMSDK {
    /**
     * Tag for android Log output. The more detailed parameter traces go through WelmelixLog
     * instead, whose listener is set by setWelmelixLoggingListener.
     */
    private static final String LOG_TAG = "welmelix_wvm_manager";

    /**
     * MediaDrm property read by isL1WidevineAvailable, where its value is compared only against
     * SECURITY_LEVEL_L1.
     */
    private static final String SECURITY_LEVEL_PROPERTY = "securityLevel";
    private static final String SECURITY_LEVEL_L1 = "L1";
    private static final String SECURITY_LEVEL_L3 = "L3";

    /**
     * Written as the drm_type field of the outer custom-data JSON built by createCustomData.
     */
    private static final String DRM_TYPE_WIDEVINE = "WideVine";

    /**
     * Passed as the second CustomDataCipher argument, together with siteKey. Encryption in
     * createCustomData and decryption in extractCid must use the same pair, so changing it stops
     * earlier custom data from decrypting.
     */
    private static final String HEX_DIGITS = "0123456789abcdef";

    /**
     * Created lazily by getInstance and shared by every caller. All state set by init lives in
     * this one object.
     */
    private static WelmelixWVMSDK instance;
    private Context context;
    /**
     * Empty until init runs. init replaces a null or empty argument with a fixed default, so
     * between init and release every database lookup, insert and delete is scoped by a non-empty
     * value.
     */
    private String siteId = "";
    /**
     * Key for CustomDataCipher in both directions. A custom data string only decrypts with the key
     * it was made with.
     */
    private String siteKey = "";
    /**
     * An empty or null value means no Cookie header is sent. It is read each time a
     * DefaultHttpDataSourceFactory is built, so it affects only factories created after setCookie.
     */
    private String cookie = "";
    /**
     * Handed to each WidevineSessionManager at build time; cleared by release.
     */
    private Handler eventHandler;
    /**
     * Set through setWelmelixEventListener and read only when buildDrmSessionManager runs.
     */
    private WelmelixEventListener eventListener;
    /**
     * Opened in init and closed in release. Every record operation goes through it.
     */
    private LicenseDatabase licenseDatabase;
    /**
     * Becomes true only after init has both opened the database and started the cleanup thread.
     * release sets it back to false.
     */
    private boolean initialized = false;

    /**
     * Gets the singleton instance of this class.
     *
     * @return The singleton instance of this class.
     */
    static WelmelixWVMSDK getInstance() {
        // The first call creates the object and later calls return the same one. release resets
        // its fields but keeps the object, so init can be called on it again.
        if (instance == null)
            instance = new WelmelixWVMSDKImpl();
        return instance;
    }

    /**
     * Deletes the record for cid under siteId, then releases the offline license on the DRM side
     * using the record's key set id. It returns quietly when there is no record. The record is
     * deleted before the release, so a failing release surfaces as WelmelixDrmException after the
     * record is already gone.
     */
    private void deleteContentLicense(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String customData, String cid) throws WelmelixDrmException {

        WelmelixLog.log(" Parameter " +
                "\n drmSchemeUuid = " + drmSchemeUuid +
                "\n drmLicenseUrl = " + drmLicenseUrl +
                "\n uri\t\t\t= " + uri +
                "\n customData\t= " + customData +
                "\n cid\t\t\t= " + cid);

        // Custom data is sent under this header name. The same key is used by every path that
        // sends custom data or a token.
        HashMap<String, String> keyRequestProperties = new HashMap<String, String>();
        keyRequestProperties.put("welmelix-customdata-v2", customData);

        // The user agent is derived from the context and the fixed application name given here.
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "ExoPlayerSample"));

        // The cookie goes into the factory's default request properties, so every data source the
        // factory creates carries the header.
        if (this.cookie != null && !this.cookie.equals("")) {
            dataSourceFactory.getDefaultRequestProperties().set("Cookie", this.cookie);
        }

        LicenseCallback licenseCallback = new LicenseCallback(context, drmLicenseUrl, dataSourceFactory, keyRequestProperties);

        ContentLicenseInfo contentLicenseInfo = licenseDatabase.findLicense(cid, siteId);
        // Lookup is by cid and the current siteId, so a license stored under another site id is
        // not found.
        if (contentLicenseInfo == null) {
            return;
        }

        contentLicenseInfo.getKeySetId();
        WelmelixLog.log(" Delete Content License " +
                "\n License record info to be deleted " +
                "\n\n" + contentLicenseInfo.toDisplayString() +
                "\n KeySetId\t= " + contentLicenseInfo.getKeySetId());

        Log.d(LOG_TAG, "Content cid to be deleted : " + contentLicenseInfo.cid);

        licenseDatabase.deleteLicense(cid, siteId);

        OfflineLicenseHelper licenseHelper;
        try {

            // The helper runs on a fresh Widevine FrameworkMediaDrm. The key request properties
            // accompany the release request.
            licenseHelper = new OfflineLicenseHelper(drmSchemeUuid, FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID), licenseCallback, keyRequestProperties);
            licenseHelper.releaseLicense(contentLicenseInfo.getKeySetId());

        } catch (UnsupportedDrmException e) {
            throw new WelmelixDrmException(e);
        } catch (DrmSession.DrmSessionException e) {
            throw new WelmelixDrmException(e);
        }

        Log.d(LOG_TAG, "license has been released!");
    }

    /**
     * Downloads an offline license for the DASH content at uri and records it for cid under
     * siteId. It loads the manifest, reads DRM init data from the first period, requests the
     * license through OfflineLicenseHelper with the custom data header, reads the remaining
     * durations, and then inserts the record. Nothing is written to the database when any of these
     * steps throws.
     */
    private void storeContentLicense(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String customData, String cid) throws WelmelixDrmException, WelmelixServerResponseException {
        WelmelixLog.log(" Parameter " +
                "\n drmSchemeUuid = " + drmSchemeUuid +
                "\n drmLicenseUrl = " + drmLicenseUrl +
                "\n uri\t\t\t= " + uri +
                "\n customData\t= " + customData +
                "\n cid\t\t\t= " + cid);
        HashMap<String, String> keyRequestProperties = new HashMap<String, String>();
        keyRequestProperties.put("welmelix-customdata-v2", customData);

        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "ExoPlayerSample"));

        if (this.cookie != null && !this.cookie.equals("")) {
            dataSourceFactory.getDefaultRequestProperties().set("Cookie", this.cookie);
        }

        LicenseCallback licenseCallback = new LicenseCallback(context, drmLicenseUrl, dataSourceFactory, keyRequestProperties);

        byte[] keySetId;
        Pair<Long, Long> contentLicenseDurationRemainingSec;
        FrameworkMediaDrm mediaDrm = null;
        OfflineLicenseHelper licenseHelper = null;
        try {
            mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
            licenseHelper = new OfflineLicenseHelper(drmSchemeUuid, mediaDrm, licenseCallback, keyRequestProperties);
            // Both loads use fresh data sources from the same factory, so the cookie also reaches
            // the manifest and init-data requests. Only period 0 supplies the DRM init data.
            DashManifest dashManifest = DashUtil.loadManifest(dataSourceFactory.createDataSource(), uri);
            DrmInitData drmInitData = DashUtil.loadDrmInitData(dataSourceFactory.createDataSource(), dashManifest.getPeriod(0));

            keySetId = licenseHelper.downloadLicense(drmInitData);

            // A null key set id counts as a failure. Because it is thrown inside the try, the
            // finally block still releases the helper and the MediaDrm.
            if (keySetId == null) {
                throw new WelmelixDrmException("Failed to acquire license.");
            }

            // ExoPlayer returns the pair in seconds: first is the remaining license duration and
            // second is the remaining playback duration. They are mapped below in that order.
            contentLicenseDurationRemainingSec = licenseHelper.getLicenseDurationRemainingSec(keySetId);
        } catch (DrmSession.DrmSessionException e) {

            // A server rejection arrives wrapped by ExoPlayer. Its error code and message are
            // copied into a new WelmelixServerResponseException so callers can react to the
            // server's code. Every other session error becomes a WelmelixDrmException.
            if (e.getCause() instanceof WelmelixServerResponseException) {
                int errorCode = ((WelmelixServerResponseException) e.getCause()).getErrorCode();
                String message = e.getCause().getMessage();
                throw new WelmelixServerResponseException(errorCode, message);
            } else {
                throw new WelmelixDrmException(e);
            }
        } catch (UnsupportedDrmException e) {
            throw new WelmelixDrmException(e);
        } catch (InterruptedException e) {
            throw new WelmelixDrmException(e);
        } catch (IOException e) {
            throw new WelmelixDrmException(e);
        } finally {
            // Runs on both success and failure, so neither the helper nor the MediaDrm outlives
            // this call.
            releaseOfflineLicenseHelper(licenseHelper, mediaDrm);
        }

        ContentLicenseInfo contentLicenseInfo = new ContentLicenseInfo();
        // Produces a 12-digit local timestamp running from year to minute, without seconds, used
        // as registeredDate.
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyyMMddHHmm");
        contentLicenseInfo.siteId = siteId;
        contentLicenseInfo.setKeySetId(keySetId);
        contentLicenseInfo.cid = cid;
        // Durations are stored as decimal strings. For example, a pair of (86400, 3600) gives
        // licenseDuration "86400" and playbackDuration "3600".
        contentLicenseInfo.playbackDuration = String.valueOf(contentLicenseDurationRemainingSec.second);
        contentLicenseInfo.licenseDuration = String.valueOf(contentLicenseDurationRemainingSec.first);
        contentLicenseInfo.registeredDate = sdformat.format(new Date());

        Log.d(LOG_TAG, "Content cid to insert in database : " + contentLicenseInfo.cid);
        // The record is inserted only after the helper has been released. The cid comes from the
        // caller, not from the license response.
        licenseDatabase.insertLicense(contentLicenseInfo);

        WelmelixLog.log(" Inserted license record " +
                "\n content info\t" +
                "\n\n" + contentLicenseInfo.toDisplayString() +
                "\n KeySetId\t= " + contentLicenseInfo.getKeySetId());
    }

    /**
     * Releases the helper's thread and its media DRM, whether or not the download succeeded.
     */
    private void releaseOfflineLicenseHelper(OfflineLicenseHelper licenseHelper, FrameworkMediaDrm mediaDrm) {
        // The null checks let the finally blocks call this even when newInstance or the helper
        // constructor threw before both objects existed.
        if (licenseHelper != null) {
            licenseHelper.release();
        }
        if (mediaDrm != null) {
            mediaDrm.release();
        }
    }

    /**
     * Returns "" instead of throwing when the key is missing or cannot be read as a string, after
     * printing the stack trace. Absent token fields therefore come back empty rather than failing
     * the parse.
     */
    private String getJsonString(JSONObject jsonObject, String key) {
        String temp = "";
        try {
            temp = jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return temp;
    }

    /**
     * Reverses createCustomData. It Base64-decodes the input, parses the outer JSON, decrypts its
     * "data" field with siteKey, parses the inner JSON and returns its "cid". For example, custom
     * data whose inner JSON is {"user_id":"u1","cid":"c1","oid":"o1"} yields "c1". A missing
     * "data" or "cid" field raises JSONException.
     */
    private String extractCid(String customData) throws JSONException, WelmelixEncrypterException, UnsupportedEncodingException {
        byte[] bytes;
        String data;

        try {
            // Any failure of the decoder is reported as UnsupportedEncodingException "bad Base64".
            // This includes a null customData, whose NullPointerException is raised inside this
            // try.
            bytes = Base64Coder.decode(customData.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new UnsupportedEncodingException("bad Base64");
        }

        data = new String(bytes, "UTF-8");

        JSONObject jsonObject = new JSONObject(data);

        String datas = jsonObject.getString("data");
        // Decryption depends on siteKey, so custom data built under a different site key fails
        // either here or in the parse that follows.
        String decryptData = new CustomDataCipher(siteKey, HEX_DIGITS).decrypt(datas);
        jsonObject = new JSONObject(decryptData);

        WelmelixLog.log(" Base64 decoded custom data in Jason format " +
                "\n jsonObject = " + jsonObject);

        return jsonObject.getString("cid");
    }

    /**
     * Creates the custom data.
     *
     * @return The custom data.
     */
    private String createCustomData(String userId, String cid, String oid, boolean multiSession) throws WelmelixDrmException {
        WelmelixLog.log(" Parameter " +
                "\n userId = " + userId +
                "\n cid\t = " + cid +
                "\n oid\t = " + oid +
                "\n multiSession  = " + multiSession);
        // The inner payload holds the user, content and oid. Because it is a HashMap, the key
        // order in the JSON is not fixed, which JSON parsing ignores.
        Map<String, String> customDataMap = new HashMap<String, String>();
        customDataMap.put("user_id", userId);
        customDataMap.put("cid", cid);
        customDataMap.put("oid", oid);

        JSONObject jsonObject;
        String customData;
        try {
            jsonObject = new JSONObject(customDataMap);
            String json = jsonObject.toString();

            // Only the inner payload is encrypted. The site id, DRM type and content type stay
            // readable in the outer JSON. For example, "u1", "c1", "o1" with multiSession true
            // gives {drm_type:"WideVine", site_id:siteId, content_type:"LIVE", data:<cipher
            // text>}.
            customData = new CustomDataCipher(siteKey, HEX_DIGITS).encrypt(json);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("drm_type", DRM_TYPE_WIDEVINE);
            headers.put("site_id", siteId);
            // multiSession selects "LIVE" and anything else selects "VOD". getCustomData always
            // passes false.
            if (multiSession) {
                headers.put("content_type", "LIVE");
            } else {
                headers.put("content_type", "VOD");
            }
            headers.put("data", customData);

            JSONObject headersJson = new JSONObject(headers);
            WelmelixLog.log(" Created custom data in Json format " +
                    "\n Json = " + headersJson);
            json = headersJson.toString();

            // NO_WRAP keeps the Base64 on a single line, because the result is sent as one HTTP
            // header value, which cannot contain line breaks.
            return Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new WelmelixDrmException(e);
        }
    }

    /**
     * Builds and returns a new DRM session manager if the device runs API 18 or higher.
     * Else returns null.
     *
     * @return The built DRM session manager or null.
     * @throws UnsupportedDrmException if the DRM scheme is unsupported or cannot be
     *                                 instantiated.
     */
    private DrmSessionManager<FrameworkMediaCrypto> buildDrmSessionManager(UUID drmSchemeUuid, String drmLicenseUrl, String cid, Map<String, String> keyRequestProperties, Uri uri, boolean multiSession) throws UnsupportedDrmException {
        Log.d(LOG_TAG, "buildWideVineDrmSessionManager");

        WelmelixLog.log(" Parameter " +
                "\n uuid\t\t = " + drmSchemeUuid +
                "\n licenseUrl = " + drmLicenseUrl +
                "\n cid\t\t = " + cid +
                "\n keyRequestProperties = " + keyRequestProperties +
                "\n uri\t\t = " + uri +
                "\n multiSession = " + multiSession);

        // Below API 18 this returns null without touching any DRM class. The public create methods
        // pass that null through as their own result.
        if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return null;
        }
        // The second argument is the transfer listener; null means none.
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "ExoPlayerSample"), null);
        if (this.cookie != null && !this.cookie.equals("")) {
            dataSourceFactory.getDefaultRequestProperties().set("Cookie", this.cookie);
        }

        // keyRequestProperties is null in proxy mode, so this callback then carries no custom data
        // header.
        LicenseCallback licenseCallback = new LicenseCallback(context, drmLicenseUrl, dataSourceFactory, keyRequestProperties);
        // Throws UnsupportedDrmException when the device cannot instantiate the scheme. The
        // callers turn this into readable messages.
        FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(drmSchemeUuid);

        // The event handler and listener are read at this moment, so a listener set after this
        // call never reaches this manager.
        return new WidevineSessionManager<FrameworkMediaCrypto>(drmSchemeUuid, mediaDrm, licenseCallback, null, eventHandler, eventListener, multiSession, context, uri, cid, siteId);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void init(Context context, Handler eventHandler, String siteId, String siteKey) throws WelmelixDrmException {
        String sdkVersion = "1.10.2";

        Log.e(LOG_TAG, "-------------------------------------");
        Log.e(LOG_TAG, "-- WELMELIX WideVine SDK version : " + sdkVersion);
        Log.e(LOG_TAG, "-------------------------------------");

        // The site key is secret, so only whether it is set gets logged
        WelmelixLog.log(" Parameter" +
                "\n siteId = " + siteId +
                "\n siteKey = " + (siteKey == null ? "null" : "****"));

        // The context is used later for user agents, the database, the cleanup thread and session
        // managers.
        this.context = context;

        // A null or empty site id falls back to a fixed default, so database scoping always has a
        // value.
        if(siteId == null || siteId.equals("")) {
            this.siteId = "FIXD";
        } else {
            this.siteId = siteId;
        }

        // The site key is stored without validation. A bad key shows up only when custom data is
        // encrypted or decrypted.
        this.siteKey = siteKey;
        this.eventHandler = eventHandler;

        try {
            // If the database cannot be opened, init aborts with initialized still false, although
            // the context, site id, site key and handler have already been replaced.
            this.licenseDatabase = new LicenseDatabase(context);
        } catch (Exception e) {
            throw new WelmelixDrmException(e);
        }

        // A new LicenseCleanupThread is started on every init. Any failure to start it is wrapped,
        // again leaving initialized false.
        LicenseCleanupThread licenseCleanupThread = new LicenseCleanupThread(context, null);
        try {
            licenseCleanupThread.start();
        } catch (Exception e) {
            throw new WelmelixDrmException(e);
        }

        // This is set last, so the flag is true only when both steps above succeeded.
        this.initialized = true;
    }

    @Override
    public void release() {
        // The thread is created before context is cleared, so it receives the live context.
        LicenseCleanupThread licenseCleanupThread = new LicenseCleanupThread(context, null);
        licenseCleanupThread.start();
        // After these resets the guarded methods throw until init runs again. The cookie is not
        // reset here.
        this.initialized = false;
        this.context = null;
        this.siteId = "";
        this.siteKey = "";
        this.eventHandler = null;
        this.eventListener = null;
        // The database is closed last, after the fields are cleared.
        licenseDatabase.close();
    }

    @Override
    public void setWelmelixEventListener(WelmelixEventListener eventListener) {
        // Takes effect only for session managers built after this call.
        this.eventListener = eventListener;
    }

    @Override
    public void setWelmelixLoggingListener(WelmelixLoggingListener loggingListener) {
        // Applies process-wide through the static WelmelixLog.
        WelmelixLog.setLoggingListener(loggingListener);
    }

    @Override
    public DrmSessionManager<FrameworkMediaCrypto> createDrmSessionManager(UUID drmSchemeUuid,
                                                                           String drmLicenseUrl, Uri uri, String userId, String cid, String oid, boolean multiSession)
            throws WelmelixDrmException {
        // The guard comes first because every later step reads the fields set by init.
        if (!initialized)  {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }

        WelmelixLog.log(" Parameter " +
                "\n drmSchemeUuid = " + drmSchemeUuid +
                "\n drmLicenseUrl = " + drmLicenseUrl +
                "\n uri\t\t  = " + uri +
                "\n userId\t  = " + userId +
                "\n cid\t\t  = " + cid +
                "\n oid\t\t  = " + oid +
                "\n multiSession  = " + multiSession);

        // Remains null when drmSchemeUuid is null, or when the API level is below 18 and
        // buildDrmSessionManager returns null.
        DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;

        if (drmSchemeUuid != null) {
            String customData;
            try {
                // The custom data encrypts the user, cid and oid. multiSession selects LIVE or
                // VOD, and the same flag goes to the session manager.
                customData = createCustomData(userId, cid, oid, multiSession);
                WelmelixLog.log(" Get custom data " +
                        "\n customData = " + customData);
            } catch (Exception e) {
                throw new WelmelixDrmException(e);
            }

            if (customData == null || customData.equals("")) {
                throw new WelmelixDrmException("Custom data must not be empty.");
            }

            Map<String, String> keyRequestProperties = new HashMap<String, String>();
            keyRequestProperties.put("welmelix-customdata-v2", customData);
            try {
                drmSessionManager = buildDrmSessionManager(drmSchemeUuid, drmLicenseUrl, cid, keyRequestProperties, uri, multiSession);
            } catch (UnsupportedDrmException e) {
                // Unsupported-scheme failures get their own message and every other reason gets a
                // generic one. Below API 18 a separate message is used. The original exception is
                // not attached to any of these.
                if (Util.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                        throw new WelmelixDrmException("This device does not support the required DRM scheme");
                    } else {
                        throw new WelmelixDrmException("An unknown DRM error occurred");
                    }
                } else {
                    throw new WelmelixDrmException("Protected content is not supported on API levels below 18");
                }
            }
        }
        return drmSessionManager;
    }

    @Override
    public DrmSessionManager<FrameworkMediaCrypto> createDrmSessionManagerByCustomData(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String customData, boolean multiSession) throws WelmelixDrmException {
        if(!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }

        WelmelixLog.log(" Parameter " +
                "\n drmSchemeUuid = " + drmSchemeUuid +
                "\n drmLicenseUrl = " + drmLicenseUrl +
                "\n uri           = " + uri +
                "\n customData\t= " + customData +
                "\n multiSession  = " + multiSession);

        DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;

        if (drmSchemeUuid != null) {
            String cid;
            try {
                // The cid is recovered so the session manager knows which content it serves. This
                // also checks that the custom data decrypts with the current site key before any
                // network use.
                cid = extractCid(customData);
            } catch (Exception e) {
                throw new WelmelixDrmException(e);
            }

            Map<String, String> keyRequestProperties = new HashMap<String, String>();
            // The caller's custom data is forwarded unchanged as the header value.
            keyRequestProperties.put("welmelix-customdata-v2", customData);
            try {
                drmSessionManager = buildDrmSessionManager(drmSchemeUuid, drmLicenseUrl, cid, keyRequestProperties, uri, multiSession);

                WelmelixLog.log(" drmSessionManager " +
                        "\n drmSessionManager = " + drmSessionManager);
            } catch (UnsupportedDrmException e) {
                // Same mapping of UnsupportedDrmException to messages as in
                // createDrmSessionManager.
                if (Util.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                        throw new WelmelixDrmException("This device does not support the required DRM scheme");
                    } else {
                        throw new WelmelixDrmException("An unknown DRM error occurred");
                    }
                } else {
                    throw new WelmelixDrmException("Protected content is not supported on API levels below 18");
                }
            }
        }
        return drmSessionManager;
    }

    @Override
    public DrmSessionManager<FrameworkMediaCrypto> createDrmSessionManagerByToken(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String userId, String cid, String token, boolean multiSession) throws WelmelixDrmException {
        if(!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }

        WelmelixLog.log(" Parameter " +
                "\n drmSchemeUuid = " + drmSchemeUuid +
                "\n drmLicenseUrl = " + drmLicenseUrl +
                "\n uri\t\t  = " + uri +
                "\n userId\t  = " + userId +
                "\n cid\t\t  = " + cid +
                "\n token\t\t  = " + token +
                "\n multiSession  = " + multiSession);

        DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;

        if(drmSchemeUuid != null) {
            Map<String, String> keyRequestProperties = new HashMap<String, String>();
            // The token is sent verbatim under the custom data header, without parsing or
            // validation here. The cid comes from the caller.
            keyRequestProperties.put("welmelix-customdata-v2", token);

            try {
                drmSessionManager = buildDrmSessionManager(drmSchemeUuid, drmLicenseUrl, cid, keyRequestProperties, uri, multiSession);
                WelmelixLog.log(" drmSessionManager " +
                        "\n drmSessionManager = " + drmSessionManager);
            } catch (UnsupportedDrmException e) {
                // Same mapping of UnsupportedDrmException to messages as in the other create
                // methods.
                if (Util.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                        throw new WelmelixDrmException("This device does not support the required DRM scheme");
                    } else {
                        throw new WelmelixDrmException("An unknown DRM error occurred");
                    }
                } else {
                    throw new WelmelixDrmException("Protected content is not supported on API levels below 18");
                }
            }
        }
        return drmSessionManager;
    }

    @Override
    public DrmSessionManager<FrameworkMediaCrypto> createDrmSessionManagerByProxy(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String cid, boolean multiSession) throws WelmelixDrmException {
        if(!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }

        // The cid is checked before the scheme check, so an empty cid throws even when
        // drmSchemeUuid is null.
        if(cid == null || cid.length() < 1) {
            throw new WelmelixDrmException("WelmelixWVMSDK cid must be provided.");
        }

        WelmelixLog.log(" Parameter " +
                "\n drmSchemeUuid = " + drmSchemeUuid +
                "\n drmLicenseUrl = " + drmLicenseUrl +
                "\n uri\t\t  = " + uri +
                "\n cid\t\t  = " + cid +
                "\n multiSession  = " + multiSession);

        DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;

        if(drmSchemeUuid != null) {
            try {
                // Null key request properties mean no custom data header is added to license
                // requests.
                drmSessionManager = buildDrmSessionManager(drmSchemeUuid, drmLicenseUrl, cid, null, uri, multiSession);
            } catch (UnsupportedDrmException e) {
                if (Util.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Same mapping of UnsupportedDrmException to messages as in the other create
                    // methods.
                    if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                        throw new WelmelixDrmException("This device does not support the required DRM scheme");
                    } else {
                        throw new WelmelixDrmException("An unknown DRM error occurred");
                    }
                } else {
                    throw new WelmelixDrmException("Protected content is not supported on API levels below 18");
                }
            }
        }
        return drmSessionManager;
    }

    @Override
    public void removeLicense(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String userId, String cid, String oid) throws WelmelixDrmException, NetworkConnectedException {
        if(!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }

        WelmelixLog.log(" Parameter " +
                "\n drmSchemeUuid = " + drmSchemeUuid +
                "\n drmLicenseUrl = " + drmLicenseUrl +
                "\n uri\t\t  = " + uri +
                "\n userId\t  = " + userId +
                "\n cid\t\t  = " + cid +
                "\n oid\t\t  = " + oid);

        // Works on the local database only. It looks up cid under siteId, returns quietly when no
        // record exists, and otherwise deletes the record. The other parameters are only logged.
        if (cid == null || cid.equals("")) {
            throw new WelmelixDrmException("cid must not be empty.");
        }

        ContentLicenseInfo contentLicenseInfo = licenseDatabase.findLicense(cid, siteId);
        if(contentLicenseInfo == null) {
            return;
        }

        WelmelixLog.log(" Delete Content License " +
                "\n License record info to be deleted " +
                "\n\n" + contentLicenseInfo.toDisplayString() +
                "\n KeySetId\t= " + contentLicenseInfo.getKeySetId());

        licenseDatabase.deleteLicense(cid, siteId);

        Log.d(LOG_TAG, "license has been released!");
    }

    @Override
    public void removeAllLicenseInDataBase() throws WelmelixDrmException {
        if (!initialized)  {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }

        // Removes only the records belonging to the current siteId.
        licenseDatabase.removeAllLicenses(siteId);
    }

    @Override
    public void removeLicenseByCustomData(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String customData) throws WelmelixDrmException, NetworkConnectedException {
        if(!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }

        WelmelixLog.log(" Parameter " +
                "\n drmSchemeUuid = " + drmSchemeUuid +
                "\n drmLicenseUrl = " + drmLicenseUrl +
                "\n uri\t\t\t= " + uri +
                "\n customData\t= " + customData);

        String cid;
        // Custom data is required, and its cid is extracted to find the record. Custom data that
        // fails to decrypt with the current site key throws instead of returning quietly.
        if (customData != null && !customData.equals("")) {
            try {
                cid = extractCid(customData);
            } catch (Exception e) {
                throw new WelmelixDrmException(e);
            }
        } else {
            throw new WelmelixDrmException("Customdata must not be empty.");
        }

        // A missing record is not an error; the method simply returns.
        ContentLicenseInfo contentLicenseInfo = licenseDatabase.findLicense(cid, siteId);
        if(contentLicenseInfo == null) {
            return;
        }

        WelmelixLog.log(" Delete Content License " +
                "\n License record info to be deleted " +
                "\n\n" + contentLicenseInfo.toDisplayString() +
                "\n KeySetId\t= " + contentLicenseInfo.getKeySetId());

        licenseDatabase.deleteLicense(cid, siteId);

        Log.d(LOG_TAG, "license has been released!");
    }

    @Override
    public void removeLicenseByProxy(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String cid) throws WelmelixDrmException, NetworkConnectedException {
        if(!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }

        WelmelixLog.log(" Parameter " +
                "\n drmSchemeUuid = " + drmSchemeUuid +
                "\n drmLicenseUrl = " + drmLicenseUrl +
                "\n uri\t\t\t= " + uri +
                "\n cid\t        = " + cid);

        // Same database-only removal as removeLicense, but keyed directly by the given cid.
        if (cid == null || cid.equals("")) {
            throw new WelmelixDrmException("cid must not be empty.");
        }

        ContentLicenseInfo contentLicenseInfo = licenseDatabase.findLicense(cid, siteId);
        if(contentLicenseInfo == null) {
            return;
        }

        WelmelixLog.log(" Delete Content License " +
                "\n License record info to be deleted " +
                "\n\n" + contentLicenseInfo.toDisplayString() +
                "\n KeySetId\t= " + contentLicenseInfo.getKeySetId());

        licenseDatabase.deleteLicense(cid, siteId);

        Log.d(LOG_TAG, "license has been released!");
    }

    @Override
    public boolean existDownloadedLicense(String contentID) throws WelmelixDrmException {
        if (!initialized)  {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }

        // Reports true as soon as a record exists for contentID under siteId. Stored durations and
        // the registration time are not checked here.
        ContentLicenseInfo contentLicenseInfo = licenseDatabase.findLicense(contentID, siteId);

        if(contentLicenseInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void downloadLicense(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String userId, String cid, String oid) throws WelmelixServerResponseException, WelmelixDrmException {
        // The API 21 check comes before the init check, so on older devices this throws even when
        // not initialized.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new WelmelixDrmException("Download feature is not available under version 21.");
        }

        if (!initialized)  {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }

        WelmelixLog.log(" Parameter " +
                "\n drmSchemeUuid = " + drmSchemeUuid +
                "\n drmLicenseUrl = " + drmLicenseUrl +
                "\n uri\t\t\t= " + uri +
                "\n userId\t\t= " + userId +
                "\n cid\t        = " + cid +
                "\n oid\t        = " + oid);

        // A null scheme makes the call a silent no-op.
        if (drmSchemeUuid != null) {
            // An existing record short-circuits the call: no network request is made and the
            // stored record is left as it is.
            ContentLicenseInfo contentLicenseInfo = licenseDatabase.findLicense(cid, siteId);
            if (contentLicenseInfo != null) {
                Log.d(LOG_TAG, "License information already exists in the database");
                WelmelixLog.log(" License record found in the database " +
                        "\n content info\t" +
                        "\n\n" + contentLicenseInfo.toDisplayString() +
                        "\n KeySetId\t= " + contentLicenseInfo.getKeySetId());
                return;
            }

            String customData;
            try {
                // Builds VOD custom data, the same value createDrmSessionManager would send with
                // multiSession false.
                customData = getCustomData(userId, cid, oid);
                WelmelixLog.log(" Get custom data " +
                        "\n customData = " + customData);
            } catch (Exception e) {
                throw new WelmelixDrmException(e);
            }

            if (customData == null || customData.equals("")) {
                throw new WelmelixDrmException("Custom data must not be empty.");
            }

            // Any download, license or server failure propagates from storeContentLicense
            // unchanged.
            storeContentLicense(drmSchemeUuid, drmLicenseUrl, uri, customData, cid);
        }
    }

    @Override
    public void downloadLicenseByCustomData(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String customData) throws WelmelixServerResponseException, WelmelixDrmException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new WelmelixDrmException("Download feature is not available under version 21.");
        }

        if (!initialized)  {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }

        WelmelixLog.log(" Parameter " +
                "\n drmSchemeUuid = " + drmSchemeUuid +
                "\n drmLicenseUrl = " + drmLicenseUrl +
                "\n uri\t\t\t= " + uri +
                "\n customData\t= " + customData);

        if (drmSchemeUuid != null) {
            // The empty check sits inside the scheme check, so a null scheme with empty custom
            // data returns quietly.
            if (customData == null || customData.equals("")) {
                throw new WelmelixDrmException("Custom data must not be empty.");
            }

            String cid;
            try {
                // The cid recovered from the custom data keys both the lookup and the new record.
                cid = extractCid(customData);
            } catch (Exception e) {
                throw new WelmelixDrmException(e);
            }

            ContentLicenseInfo contentLicenseInfo = licenseDatabase.findLicense(cid, siteId);
            if (contentLicenseInfo != null) {
                Log.d(LOG_TAG, "License information already exists in the database");

                WelmelixLog.log(" License record found in the database " +
                        "\n content info\t" +
                        "\n\n" + contentLicenseInfo.toDisplayString() +
                        "\n KeySetId\t= " + contentLicenseInfo.getKeySetId());

                return;
            }

            // The original custom data string is what gets sent to the license server.
            storeContentLicense(drmSchemeUuid, drmLicenseUrl, uri, customData, cid);
        }
    }

    @Override
    public void downloadLicenseByProxy(final UUID drmSchemeUuid, final String drmLicenseUrl, final Uri uri, final String cid, final DownloadLicenseResultCallback callback) throws WelmelixServerResponseException, WelmelixDrmException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new WelmelixDrmException("Download feature is not available under version 21.");
        }

        if (!initialized)  {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }

        WelmelixLog.log(" Parameter " +
                "\n drmSchemeUuid = " + drmSchemeUuid +
                "\n drmLicenseUrl = " + drmLicenseUrl +
                "\n uri\t\t\t= " + uri +
                "\n cid\t\t\t= " + cid);

        if (drmSchemeUuid != null) {
            // A found record returns early without calling the callback; the callback runs only
            // after a new record is inserted.
            ContentLicenseInfo contentLicenseInfo = licenseDatabase.findLicense(cid, siteId);
            if (contentLicenseInfo != null) {
                Log.d(LOG_TAG, "License information already exists in the database");

                WelmelixLog.log(" License record found in the database " +
                        "\n content info\t" +
                        "\n\n" + contentLicenseInfo.toDisplayString() +
                        "\n KeySetId\t= " + contentLicenseInfo.getKeySetId());

                return;
            }


            // This mirrors storeContentLicense except that LicenseCallback is built without key
            // request properties and the helper receives null, so no custom data header is sent.
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "ExoPlayerSample"));

            if (this.cookie != null && !this.cookie.equals("")) {
                dataSourceFactory.getDefaultRequestProperties().set("Cookie", this.cookie);
            }

            LicenseCallback licenseCallback = new LicenseCallback(context, drmLicenseUrl, dataSourceFactory);

            byte[] keySetId;
            Pair<Long, Long> contentLicenseDurationRemainingSec;
            FrameworkMediaDrm mediaDrm = null;
            OfflineLicenseHelper licenseHelper = null;
            try {
                mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
                licenseHelper = new OfflineLicenseHelper(drmSchemeUuid, mediaDrm, licenseCallback, null);
                DashManifest dashManifest = DashUtil.loadManifest(dataSourceFactory.createDataSource(), uri);
                DrmInitData drmInitData = DashUtil.loadDrmInitData(dataSourceFactory.createDataSource(), dashManifest.getPeriod(0));

                keySetId = licenseHelper.downloadLicense(drmInitData);

                // Thrown inside the try, so the finally block still releases the helper and the
                // MediaDrm.
                if (keySetId == null) {
                    throw new WelmelixDrmException("Failed to acquire license.");
                }

                contentLicenseDurationRemainingSec = licenseHelper.getLicenseDurationRemainingSec(keySetId);
            } catch (DrmSession.DrmSessionException e) {
                // Server errors are unwrapped exactly as in storeContentLicense, keeping the
                // server's error code.
                if (e.getCause() instanceof WelmelixServerResponseException) {
                    int errorCode = ((WelmelixServerResponseException) e.getCause()).getErrorCode();
                    String message = e.getCause().getMessage();
                    throw new WelmelixServerResponseException(errorCode, message);
                } else {
                    throw new WelmelixDrmException(e);
                }
            } catch (UnsupportedDrmException e) {
                throw new WelmelixDrmException(e);
            } catch (IOException e) {
                throw new WelmelixDrmException(e);
            } catch (InterruptedException e) {
                throw new WelmelixDrmException(e);
            } finally {
                // Releases on every outcome, as in storeContentLicense.
                releaseOfflineLicenseHelper(licenseHelper, mediaDrm);
            }

            ContentLicenseInfo newLicenseInfo = new ContentLicenseInfo();
            SimpleDateFormat sdformat = new SimpleDateFormat("yyyyMMddHHmm");
            newLicenseInfo.siteId = siteId;
            newLicenseInfo.setKeySetId(keySetId);
            newLicenseInfo.cid = cid;
            // The pair's second value is playback and the first is license, as in
            // storeContentLicense.
            newLicenseInfo.playbackDuration = String.valueOf(contentLicenseDurationRemainingSec.second);
            newLicenseInfo.licenseDuration = String.valueOf(contentLicenseDurationRemainingSec.first);
            newLicenseInfo.registeredDate = sdformat.format(new Date());

            Log.d(LOG_TAG, "Content cid to insert in database: " + newLicenseInfo.cid);
            licenseDatabase.insertLicense(newLicenseInfo);

            WelmelixLog.log(" Inserted license record " +
                    "\n content info\t" +
                    "\n\n" + newLicenseInfo.toDisplayString() +
                    "\n KeySetId\t= " + newLicenseInfo.getKeySetId());

            // Completion is signalled once the license is stored.
            callback.onDownloadLicenseComplete();
        }
    }

    @Override
    public void downloadLicenseByToken(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String token) throws WelmelixServerResponseException, WelmelixDrmException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new WelmelixDrmException("Download feature is not available under version 21.");
        }

        if (!initialized)  {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }

        WelmelixLog.log(" Parameter " +
                "\n drmSchemeUuid = " + drmSchemeUuid +
                "\n drmLicenseUrl = " + drmLicenseUrl +
                "\n uri\t\t\t= " + uri +
                "\n customData\t= " + token);

        if (drmSchemeUuid != null) {
            // The empty check sits inside the scheme check, so a null scheme with an empty token
            // returns quietly.
            if (token == null || token.equals("")) {
                throw new WelmelixDrmException("Token must not be empty.");
            }

            WelmelixTokenInfo welmelixTokenInfo;
            try {
                // The token is parsed only for its cid. Any Base64 or JSON failure is wrapped as
                // WelmelixDrmException.
                welmelixTokenInfo = getTokenInformation(token);
            } catch (Exception e) {
                throw new WelmelixDrmException(e);
            }

            // A token without a "cid" field yields "" through getJsonString, so both the lookup
            // and the stored record then use an empty cid.
            ContentLicenseInfo contentLicenseInfo = licenseDatabase.findLicense(welmelixTokenInfo.getCid(), siteId);
            if (contentLicenseInfo != null) {
                Log.d(LOG_TAG, "License information already exists in the database");

                WelmelixLog.log(" License record found in the database " +
                        "\n content info\t" +
                        "\n\n" + contentLicenseInfo.toDisplayString() +
                        "\n KeySetId\t= " + contentLicenseInfo.getKeySetId());

                return;
            }

            // The whole token string, not its inner "token" field, is sent as the custom data
            // header.
            storeContentLicense(drmSchemeUuid, drmLicenseUrl, uri, token, welmelixTokenInfo.getCid());
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean isL1WidevineAvailable(String mimeType) {
        try {

            WelmelixLog.log(" Parameter " +
                    "\n mimeType = " + mimeType);

            // Asks for a secure decoder (secure true, tunneling false) and returns false when none
            // exists for the MIME type.
            if (MediaCodecUtil.getDecoderInfo(mimeType, true, false) == null) {
                return false;
            }

            // A fresh MediaDrm is opened only to read the property and is released right after.
            MediaDrm mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
            String securityProperty = mediaDrm.getPropertyString(SECURITY_LEVEL_PROPERTY);

            mediaDrm.release();

            WelmelixLog.log(" SECURITY_LEVEL_PROPERTY for checking security level" +
                    "\n securityProperty = " + securityProperty);

            // Returns true only for the exact value "L1"; "L3" or any other value gives false.
            return SECURITY_LEVEL_L1.equals(securityProperty);
        } catch (MediaCodecUtil.DecoderQueryException e) {
            // Both checked failures are rethrown unchecked as IllegalStateException, which the
            // method signature does not declare.
            throw new IllegalStateException(e);
        } catch (UnsupportedSchemeException e){
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses a Base64-encoded Json string to provide Welmelix Token Information
     * @param token a Base64-encoded Json string containing Welmelix Token information
     * @return an object of WelmelixTokenInfo that contains Welmelix Token information
     */
    @Override
    public WelmelixTokenInfo getTokenInformation(String token) throws WelmelixDrmException {
        WelmelixTokenInfo welmelixTokenInfo = new WelmelixTokenInfo();

        try {
            WelmelixLog.log(" Parameter " +
                    "\n token = " + token);

            // android Base64.decode throws IllegalArgumentException on malformed input. That
            // exception is not caught here and escapes as unchecked.
            byte[] bytes = Base64.decode(token, Base64.NO_WRAP);
            String data = new String(bytes, "UTF-8");

            JSONObject jsonObject = new JSONObject(data);

            // Each field is read through getJsonString, so missing fields become "" and only
            // malformed JSON throws.
            welmelixTokenInfo.setDrm_type(getJsonString(jsonObject, "drm_type"));
            welmelixTokenInfo.setSite_id(getJsonString(jsonObject, "site_id"));
            welmelixTokenInfo.setCid(getJsonString(jsonObject, "cid"));
            welmelixTokenInfo.setToken(getJsonString(jsonObject, "token"));

            WelmelixLog.log(" Token Info in Json format" +
                    "\n json " +
                    "\n\n" + jsonObject);
        } catch (JSONException e) {
            throw new WelmelixDrmException(e);
        } catch (UnsupportedEncodingException e) {
            throw new WelmelixDrmException(e);
        }

        return welmelixTokenInfo;
    }

    /**
     * Creates the custom data for a VOD session.
     *
     * @param userId User id who this custom data belongs to.
     * @param cid Content id.
     * @param oid Oid value put into the custom data.
     * @return Base64-encoded custom data.
     */
    @Override
    public String getCustomData(String userId, String cid, String oid) throws WelmelixDrmException {

        // Always produces VOD custom data because multiSession is fixed to false.
        return createCustomData(userId, cid, oid, false);
    }

    @Override
    public void setCookie(String cookie) throws WelmelixDrmException {
        WelmelixLog.log(" Parameter " +
                "\n cookie = " + cookie);

        // Stored as given. A null or empty value turns the Cookie header off for factories built
        // later, while session managers already built keep the factory they were created with.
        this.cookie = cookie;
    }
}
