/*
 * Runs one end-to-end scenario of the library under Robolectric. It starts a local licence server
 * and a content server, initialises the SDK singleton with a site id and key, then streams,
 * downloads for offline use, removes both, and finally exercises the SKB provider. Asynchronous
 * steps are driven by pumping the main looper through runMainLooperUntil, so work posted to the
 * main-looper Handlers given to the SDK and the download task runs on the test thread. The event
 * listener sets a flag in a one-element array that the first wait loop polls. The servers are
 * stopped only after the SDK is released, and the SKB part uses neither of them.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.selrifen.skb.SecureData;
import com.selrifen.skb.provider.SkbPrivateKey;
import com.selrifen.skb.provider.SkbProvider;
import com.welmelix.widevinelibrary.NetworkConnectedException;
import com.welmelix.widevinelibrary.WelmelixDownloadException;
import com.welmelix.widevinelibrary.WelmelixDownloadTask;
import com.welmelix.widevinelibrary.WelmelixEventListener;
import com.welmelix.widevinelibrary.WelmelixWVMSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.contentserver.ContentServer;
import stubs.licenseserver.LicenseServer;

/**
 * What an app does with the library, run under Robolectric against the licence server and content
 * server stand-ins: mvn -B -ntp test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    private static final String SITE_ID = "DEMO";
    private static final String SITE_KEY = "demo-site-key-16";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LicenseServer licenseServer = new LicenseServer(SITE_ID, SITE_KEY, 3600, 600);
        // The URL returned here is the drmLicenseUrl passed to every SDK call below.
        String licenseUrl = licenseServer.start();
        // The relative path resolves against the JVM working directory, so the content folder is
        // found only when the test runs from the project root.
        ContentServer contentServer = new ContentServer(new File("example/content"));
        // a.mpd is resolved against the content server's base URL, and the same Uri is passed to
        // session creation, the licence download, the download task and removal.
        Uri manifest = Uri.parse(contentServer.start() + "/a.mpd");

        WelmelixWVMSDK sdk = WelmelixWVMSDK.getInstance();
        // init takes the main-looper Handler as its event handler, so anything the SDK posts there
        // runs only while the looper is pumped later.
        sdk.init(app, new Handler(Looper.getMainLooper()), SITE_ID, SITE_KEY);
        // A one-element array lets the anonymous listener set a flag that the lambda passed to
        // runMainLooperUntil can read, since both need an effectively final reference.
        final boolean[] keysLoaded = new boolean[1];
        sdk.setWelmelixEventListener(new WelmelixEventListener() {
            @Override
            public void onDrmKeysLoaded(Map<String, String> licenseInfo) {
                System.out.println("keys loaded: " + licenseInfo);
                // Setting the flag ends the first wait loop below.
                keysLoaded[0] = true;
            }

            @Override
            public void onDrmSessionManagerError(Exception e) {
                // Errors are only printed here; the wait loop stops on the session's STATE_ERROR
                // instead.
                System.out.println("DRM error: " + e);
            }
        });

        // Streaming: the player hands the manifest's DRM init data to the session manager.
        DrmInitData drmInitData = DashUtil.loadDrmInitData(new DefaultHttpDataSourceFactory("ExampleApp").createDataSource(),
                DashUtil.loadManifest(new DefaultHttpDataSourceFactory("ExampleApp").createDataSource(), manifest).getPeriod(0));
        // The three strings fill the userId, cid and oid parameters, and the same three are reused
        // for the offline licence, so both paths refer to the same content.
        DrmSessionManager<FrameworkMediaCrypto> manager = sdk.createDrmSessionManager(C.WIDEVINE_UUID, licenseUrl, manifest, "user-1", "content-1", "order-1", false);
        // Acquiring starts the licence exchange; the outcome is then polled rather than awaited.
        DrmSession<FrameworkMediaCrypto> session = manager.acquireSession(Looper.getMainLooper(), drmInitData);
        // Stops when keys are loaded or the session errs, or after 200 rounds of looper idling if
        // neither happens, so a stuck session cannot hang the test.
        runMainLooperUntil(() -> keysLoaded[0] || session.getState() == DrmSession.STATE_ERROR);
        System.out.println("streaming session state: " + session.getState());
        // The streaming session is released before the offline steps start.
        manager.releaseSession(session);

        // Offline: download the licence and the content.
        sdk.downloadLicense(C.WIDEVINE_UUID, licenseUrl, manifest, "user-1", "content-1", "order-1");
        // existDownloadedLicense is queried by content id alone, the cid given to downloadLicense.
        System.out.println("licence downloaded: " + sdk.existDownloadedLicense("content-1"));
        WelmelixDownloadTask task = new WelmelixDownloadTask(app, manifest, "content-1", new PrintingListener(),
                new Handler(Looper.getMainLooper()), null);
        // execute runs the download as an AsyncTask, and its completion is observed by polling
        // getStatus while the main looper is pumped.
        task.execute();
        // AsyncTask reports FINISHED only after onPostExecute or onCancelled has run, so this wait
        // ends on either outcome.
        runMainLooperUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        System.out.println("download completed: " + task.isDownloadCompleted() + " at " + task.getLocalUri(manifest, "content-1"));

        // Removal takes the same arguments as downloadLicense and, per the interface, can also
        // throw NetworkConnectedException.
        sdk.removeLicense(C.WIDEVINE_UUID, licenseUrl, manifest, "user-1", "content-1", "order-1");
        task.removeDownloadContent();
        // Prints the same two checks as before, so the effect of the removals can be compared.
        System.out.println("after removal: licence " + sdk.existDownloadedLicense("content-1") + ", content " + task.isDownloadCompleted());
        sdk.release();
        licenseServer.stop();
        contentServer.stop();

        // The SKB provider: a digest and a signature.
        Provider skb = new SkbProvider();
        byte[] message = "hello".getBytes(StandardCharsets.UTF_8);
        // The digest is computed by the SKB provider; BigInteger with signum 1 treats it as
        // unsigned, and toString(16) drops leading zero digits, unlike the %064x format the
        // self-test uses.
        System.out.println("SHA-256: " + new BigInteger(1, MessageDigest.getInstance("SHA-256", skb).digest(message)).toString(16));
        // The key pair comes from the default providers, because SkbProvider registers only
        // MessageDigest and Signature services.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withECDSA", skb);
        // The private key is wrapped in SecureData and handed to the SKB signer as an
        // SkbPrivateKey.
        signer.initSign(new SkbPrivateKey("EC", SecureData.fromPrivateKey(pair.getPrivate())));
        signer.update(message);
        byte[] signature = signer.sign();
        // Verification uses a default provider, because the SKB Signature services only sign.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(pair.getPublic());
        verifier.update(message);
        System.out.println("SHA256withECDSA signature of " + signature.length + " bytes, verified: " + verifier.verify(signature));
    }

    /**
     * Alternates advancing the Robolectric main looper's clock by 100 ms, which runs tasks due by
     * then, with a 20 ms real sleep that lets background threads progress. It runs at most 200
     * rounds, about 20 s of looper time, and returns silently on timeout, so callers must read the
     * state afterwards.
     */
    private static void runMainLooperUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each round, so a condition that is already true returns
        // without any idling.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Prints each download event; the two onProgressUpdate overloads report progress per file and
     * per representation.
     */
    private static class PrintingListener implements WelmelixDownloadTask.WelmelixDownloadEventListener {
        public void onPreExecute() {
            System.out.println("download started");
        }

        public void onProgressUpdate(String contentName, long downloadedSize, long totalSize, int percent, int totalCount, int currentCount) {
            System.out.println(contentName + ": file " + currentCount + "/" + totalCount + " " + percent + "%");
        }

        public void onProgressUpdate(String contentName, int totalSegmentCount, int currentSegmentCount, int percent) {
            System.out.println(contentName + ": representation " + currentSegmentCount + "/" + totalSegmentCount + " segments " + percent + "%");
        }

        public void onPostExecute() {
            System.out.println("download finished");
        }

        public void onCancelled() {
            System.out.println("download cancelled");
        }

        public void onNetworkError(NetworkConnectedException e) {
            System.out.println("network error: " + e);
        }

        public void onWelmelixDownloadError(WelmelixDownloadException e) {
            System.out.println("download error: " + e);
        }
    }
}
