/*
 * Exercises the WelmelixWVMSDK singleton against stub servers and a shadowed MediaDrm. setUp
 * starts a LicenseServer with the site id, site key and two durations, and a ContentServer serving
 * TestContent's files. It then initialises the SDK with a main-looper Handler and a listener that
 * collects loaded key info and errors. Because getInstance returns one shared instance, tearDown
 * releases it when still initialised and resets ShadowMediaDrm, so no DRM state carries into the
 * next test. Streaming tests open sessions through each session-manager factory. Offline tests use
 * the file path OFFLINE so licenses land in LicenseDatabase, and download tests use the served
 * manifest.
 */
package com.welmelix.widevinelibrary;

import static com.welmelix.widevinelibrary.TestContent.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.KeysExpiredException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.contentserver.ContentServer;
import stubs.licenseserver.LicenseServer;
import stubs.mediadrm.ShadowMediaDrm;

@RunWith(RobolectricTestRunner.class)
public class WelmelixWVMSDKTest {
    static final String SITE_ID = "TEST";
    static final String SITE_KEY = "welmelix-sitekey";
    static final Uri STREAM = Uri.parse("http://127.0.0.1/stream/a.mpd");
    /**
     * A file path rather than an HTTP URL; tests using it expect the license to be stored and
     * later restored from the database.
     */
    static final Uri OFFLINE = Uri.parse("/sdcard/content/a.mpd");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final WelmelixWVMSDK sdk = WelmelixWVMSDK.getInstance();
    /**
     * Both lists are written by listener callbacks and read by waitFor conditions on the test
     * thread.
     */
    private final List<Map<String, String>> loaded = new CopyOnWriteArrayList<Map<String, String>>();
    private final List<Exception> errors = new CopyOnWriteArrayList<Exception>();
    private final WelmelixEventListener listener = new WelmelixEventListener() {
        @Override
        public void onDrmKeysLoaded(Map<String, String> licenseInfo) {
            loaded.add(licenseInfo);
        }

        @Override
        public void onDrmSessionManagerError(Exception e) {
            errors.add(e);
        }
    };
    private Context context;
    private LicenseServer licenseServer;
    private ContentServer contentServer;
    private String licenseUrl;
    private Uri manifest;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The two numbers are the license and playback durations in seconds, changed later with
        // setDurations. The 600 shows up below as PlaybackDurationRemaining.
        licenseServer = new LicenseServer(SITE_ID, SITE_KEY, 3600, 600);
        licenseUrl = licenseServer.start();
        TestContent.write(folder.getRoot());
        contentServer = new ContentServer(folder.getRoot());
        manifest = Uri.parse(contentServer.start() + "/content/a.mpd");
        // Every SDK call in the tests comes after init; after release, calls throw
        // WelmelixDrmException.
        sdk.init(context, new Handler(Looper.getMainLooper()), SITE_ID, SITE_KEY);
        sdk.setWelmelixEventListener(listener);
    }

    @After
    public void tearDown() {
        if (sdk.isInitialized()) {
            sdk.release();
        }
        licenseServer.stop();
        contentServer.stop();
        ShadowMediaDrm.reset();
    }

    private static DrmInitData drmInitData() {
        // The scheme data uses the same PSSH bytes as the manifest.
        return new DrmInitData(new DrmInitData.SchemeData(C.WIDEVINE_UUID, "video/mp4", Base64.decode(TestContent.PSSH, Base64.NO_WRAP)));
    }

    private DrmSession<FrameworkMediaCrypto> openWithKeys(DrmSessionManager<FrameworkMediaCrypto> manager) throws Exception {
        DrmSession<FrameworkMediaCrypto> session = manager.acquireSession(Looper.getMainLooper(), drmInitData());
        // The wait needs both the key-loaded state and the onDrmKeysLoaded callback. Clearing
        // loaded afterwards makes the next call wait for its own callback.
        waitFor(() -> session.getState() == DrmSession.STATE_OPENED_WITH_KEYS && !loaded.isEmpty());
        assertTrue(errors.isEmpty());
        loaded.clear();
        return session;
    }

    private static String token(String siteId, String cid) {
        // The token is NO_WRAP Base64 of a JSON object; a site id other than SITE_ID makes the
        // license server refuse it with 403.
        String json = "{\"drm_type\":\"WideVine\",\"site_id\":\"" + siteId + "\",\"cid\":\"" + cid + "\",\"token\":\"t0k3n\"}";
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void initAndReleaseGuardEveryCall() throws Exception {
        assertTrue(sdk.isInitialized());
        sdk.release();
        assertFalse(sdk.isInitialized());
        try {
            sdk.existDownloadedLicense("cid");
            fail();
        } catch (WelmelixDrmException e) {
            assertEquals("WelmelixWVMSDK must be initialized.", e.getMessage());
        }
    }

    @Test
    public void everyStreamingSessionManagerLoadsKeys() throws Exception {
        // The cookie set on the SDK is sent with license requests, which lastCookie confirms.
        sdk.setCookie("session=abc");
        openWithKeys(sdk.createDrmSessionManager(C.WIDEVINE_UUID, licenseUrl, STREAM, "user", "cid1", "oid", false));
        assertEquals("session=abc", licenseServer.lastCookie());
        String customData = sdk.getCustomData("user", "cid2", "oid");
        openWithKeys(sdk.createDrmSessionManagerByCustomData(C.WIDEVINE_UUID, licenseUrl, STREAM, customData, false));
        openWithKeys(sdk.createDrmSessionManagerByToken(C.WIDEVINE_UUID, licenseUrl, STREAM, "user", "cid3", token(SITE_ID, "cid3"), true));
        DrmSessionManager<FrameworkMediaCrypto> proxy = sdk.createDrmSessionManagerByProxy(C.WIDEVINE_UUID, licenseUrl, STREAM, "cid4", false);
        DrmSession<FrameworkMediaCrypto> session = openWithKeys(proxy);
        assertEquals("600", session.queryKeyStatus().get("PlaybackDurationRemaining"));
        // A second acquire with the same init data returns the same session object. Releasing once
        // per acquire then brings it to STATE_RELEASED.
        assertTrue(proxy.acquireSession(Looper.getMainLooper(), drmInitData()) == session);
        proxy.releaseSession(session);
        proxy.releaseSession(session);
        assertEquals(DrmSession.STATE_RELEASED, session.getState());
    }

    @Test
    public void customDataOfAnotherSiteIsRefusedByTheServer() throws Exception {
        sdk.release();
        // Re-initialising with site id OTHER but the same key makes the server answer 403. This
        // arrives as a WelmelixServerResponseException and leaves the session in STATE_ERROR with
        // an error set.
        sdk.init(context, new Handler(Looper.getMainLooper()), "OTHER", SITE_KEY);
        sdk.setWelmelixEventListener(listener);
        DrmSession<FrameworkMediaCrypto> session = sdk.createDrmSessionManager(C.WIDEVINE_UUID, licenseUrl, STREAM, "user", "cid1", "oid", false)
                .acquireSession(Looper.getMainLooper(), drmInitData());
        waitFor(() -> !errors.isEmpty());
        assertEquals(403, ((WelmelixServerResponseException) errors.get(0)).getErrorCode());
        assertEquals(DrmSession.STATE_ERROR, session.getState());
        assertNotNull(session.getError());
    }

    @Test
    public void offlineSessionStoresItsLicenseThenRestoresIt() throws Exception {
        openWithKeys(sdk.createDrmSessionManagerByProxy(C.WIDEVINE_UUID, licenseUrl, OFFLINE, "cid1", false));
        assertTrue(sdk.existDownloadedLicense("cid1"));
        // The server is stopped before the second open, so the keys it loads must come from the
        // stored license.
        licenseServer.stop();
        openWithKeys(sdk.createDrmSessionManagerByProxy(C.WIDEVINE_UUID, licenseUrl, OFFLINE, "cid1", false));
    }

    @Test
    public void offlineSessionReportsExpiredKeysAndModifiedDeviceTime() throws Exception {
        // The server issues a license valid for 1 s.
        licenseServer.setDurations(1, 600);
        openWithKeys(sdk.createDrmSessionManagerByProxy(C.WIDEVINE_UUID, licenseUrl, OFFLINE, "cid1", false));
        LicenseDatabase db = new LicenseDatabase(context);
        ContentLicenseInfo info = db.findLicense("cid1", SITE_ID);
        db.deleteLicense("cid1", SITE_ID);
        // Only the stored record's duration is raised to 3600; the license itself still carries 1
        // s, and after sleeping 1100 ms the restore reports KeysExpiredException.
        info.licenseDuration = "3600";
        db.insertLicense(info);
        Thread.sleep(1100);
        sdk.createDrmSessionManagerByProxy(C.WIDEVINE_UUID, licenseUrl, OFFLINE, "cid1", false).acquireSession(Looper.getMainLooper(), drmInitData());
        waitFor(() -> !errors.isEmpty());
        assertTrue(errors.get(0) instanceof KeysExpiredException);

        errors.clear();
        // A playback duration of 0 makes the restore of cid2 report expired keys even though the
        // license lasts 3600 s.
        licenseServer.setDurations(3600, 0);
        openWithKeys(sdk.createDrmSessionManagerByProxy(C.WIDEVINE_UUID, licenseUrl, OFFLINE, "cid2", false));
        sdk.createDrmSessionManagerByProxy(C.WIDEVINE_UUID, licenseUrl, OFFLINE, "cid2", false).acquireSession(Looper.getMainLooper(), drmInitData());
        waitFor(() -> !errors.isEmpty());
        assertTrue(errors.get(0) instanceof KeysExpiredException);

        db.deleteLicense("cid1", SITE_ID);
        // A registration date in 2099 is later than the clock, so the restore must report
        // DetectedDeviceTimeModifiedException. anyMatch is used because other errors can be
        // reported as well.
        info.registeredDate = "209901010000";
        db.insertLicense(info);
        db.close();
        errors.clear();
        sdk.createDrmSessionManagerByProxy(C.WIDEVINE_UUID, licenseUrl, OFFLINE, "cid1", false).acquireSession(Looper.getMainLooper(), drmInitData());
        waitFor(() -> errors.stream().anyMatch(e -> e instanceof DetectedDeviceTimeModifiedException));
    }

    @Test
    public void everyLicenseDownloadStoresARecordAndEveryRemoveDeletesIt() throws Exception {
        sdk.downloadLicense(C.WIDEVINE_UUID, licenseUrl, manifest, "user", "cid1", "oid");
        String customData = sdk.getCustomData("user", "cid2", "oid");
        sdk.downloadLicenseByCustomData(C.WIDEVINE_UUID, licenseUrl, manifest, customData);
        boolean[] completed = new boolean[1];
        // The one-element array lets the lambda set a flag. The flag is checked without waiting,
        // so the callback must run before the download calls return.
        sdk.downloadLicenseByProxy(C.WIDEVINE_UUID, licenseUrl, manifest, "cid3", () -> completed[0] = true);
        sdk.downloadLicenseByToken(C.WIDEVINE_UUID, licenseUrl, manifest, token(SITE_ID, "cid4"));
        assertTrue(completed[0]);
        // After the downloads no MediaDrm instance is left open.
        assertEquals(0, ShadowMediaDrm.openInstances());
        for (String cid : new String[] {"cid1", "cid2", "cid3", "cid4"}) {
            assertTrue(cid, sdk.existDownloadedLicense(cid));
        }

        // cid1 to cid3 are removed through three remove variants; cid4 is left for
        // removeAllLicenseInDataBase.
        sdk.removeLicense(C.WIDEVINE_UUID, licenseUrl, manifest, "user", "cid1", "oid");
        sdk.removeLicenseByCustomData(C.WIDEVINE_UUID, licenseUrl, manifest, customData);
        sdk.removeLicenseByProxy(C.WIDEVINE_UUID, licenseUrl, manifest, "cid3");
        assertFalse(sdk.existDownloadedLicense("cid1"));
        assertFalse(sdk.existDownloadedLicense("cid2"));
        assertFalse(sdk.existDownloadedLicense("cid3"));

        ContentLicenseInfo other = new ContentLicenseInfo();
        other.siteId = "OTHER";
        other.cid = "cid9";
        LicenseDatabase db = new LicenseDatabase(context);
        db.insertLicense(other);
        sdk.removeAllLicenseInDataBase();
        assertFalse(sdk.existDownloadedLicense("cid4"));
        // The record with site id OTHER survives removeAllLicenseInDataBase, so that call only
        // removes the SDK's own site's records.
        assertNotNull(db.findLicense("cid9", "OTHER"));
        db.close();
    }

    @Test
    public void refusedLicenseDownloadKeepsTheServersErrorCode() throws Exception {
        try {
            sdk.downloadLicenseByToken(C.WIDEVINE_UUID, licenseUrl, manifest, token("OTHER", "cid1"));
            fail();
        } catch (WelmelixServerResponseException e) {
            assertEquals(403, e.getErrorCode());
        }
        // A refused download stores no record and leaves no MediaDrm open.
        assertFalse(sdk.existDownloadedLicense("cid1"));
        assertEquals(0, ShadowMediaDrm.openInstances());
    }

    @Test
    public void expiredLicenseIsGoneAfterInit() throws Exception {
        // A license duration of 0 makes the downloaded license run out at once.
        licenseServer.setDurations(0, 600);
        sdk.downloadLicense(C.WIDEVINE_UUID, licenseUrl, manifest, "user", "cid1", "oid");
        assertTrue(sdk.existDownloadedLicense("cid1"));
        sdk.release();
        // The record disappears in the background after init, so the test polls for it rather than
        // checking once.
        sdk.init(context, null, SITE_ID, SITE_KEY);
        waitFor(() -> {
            try {
                return !sdk.existDownloadedLicense("cid1");
            } catch (WelmelixDrmException e) {
                // BooleanSupplier cannot throw checked exceptions, so the checked exception is
                // rethrown as an AssertionError.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void widevineIsSupportedAndL1NeedsASecureDecoderAndTheL1SecurityLevel() {
        assertEquals(WidevineSupportChecker.STATUS_SUPPORTED, new WidevineSupportChecker(context).checkDrmSupport());
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        format.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback, true);
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(false)
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build();
        // Only a secure AVC decoder is registered, so HEVC stays unavailable. AVC becomes
        // available only once the shadowed security level is L1.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.secure").setIsEncoder(false)
                .setCapabilities(capabilities).build());
        assertFalse(sdk.isL1WidevineAvailable(MediaFormat.MIMETYPE_VIDEO_HEVC));
        assertFalse(sdk.isL1WidevineAvailable(MediaFormat.MIMETYPE_VIDEO_AVC));
        ShadowMediaDrm.setSecurityLevel("L1");
        assertTrue(sdk.isL1WidevineAvailable(MediaFormat.MIMETYPE_VIDEO_AVC));
    }

    @Test
    public void tokenCustomDataAndLogging() throws Exception {
        WelmelixTokenInfo info = sdk.getTokenInformation(token(SITE_ID, "cid7"));
        assertEquals("WideVine", info.getDrm_type());
        assertEquals(SITE_ID, info.getSite_id());
        assertEquals("cid7", info.getCid());
        assertEquals("t0k3n", info.getToken());

        List<String> logs = new CopyOnWriteArrayList<String>();
        sdk.setWelmelixLoggingListener(logs::add);
        String customData = sdk.getCustomData("user", "cid8", "oid");
        sdk.setWelmelixLoggingListener(null);
        // The custom data is Base64 JSON carrying site_id, content_type and an encrypted data
        // field. That field is decrypted with CustomDataCipher built from the site key and the
        // fixed second argument.
        org.json.JSONObject header = new org.json.JSONObject(new String(Base64.decode(customData, Base64.NO_WRAP), StandardCharsets.UTF_8));
        assertEquals(SITE_ID, header.getString("site_id"));
        assertEquals("VOD", header.getString("content_type"));
        org.json.JSONObject data = new org.json.JSONObject(new CustomDataCipher(SITE_KEY, "0123456789abcdef").decrypt(header.getString("data")));
        assertEquals("user", data.getString("user_id"));
        assertEquals("cid8", data.getString("cid"));
        assertEquals("oid", data.getString("oid"));
        // The logging listener was set while getCustomData ran, so at least one of its messages
        // must mention cid8.
        assertTrue(logs.stream().anyMatch(m -> m.contains("cid8")));
    }
}
