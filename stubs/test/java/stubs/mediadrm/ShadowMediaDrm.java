// Stand-in for the device's DRM module (the Widevine CDM behind android.media.MediaDrm): a Robolectric
// shadow that issues JSON key requests and loads the JSON licences of the licence server stand-in.
package stubs.mediadrm;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Offline key set id (hex) -> {licenseDuration, playbackDuration, issue time ms}; kept for the process. */
    private static final Map<String, long[]> keySets = new ConcurrentHashMap<>();
    private static volatile String securityLevel = "L3";
    /** MediaDrm objects made and not yet released, as a device counts its DRM instances. */
    private static final AtomicInteger instances = new AtomicInteger();

    /** Session id (hex) -> {} without keys, or {L, P, licence start ms, playback start ms, keyType}. */
    private final Map<String, long[]> sessions = new ConcurrentHashMap<>();
    /** Scope (hex) -> "nonce:keyType" of the outstanding key request. */
    private final Map<String, String> pending = new ConcurrentHashMap<>();
    private final Map<String, String> properties = new ConcurrentHashMap<>();
    private MediaDrm.OnEventListener listener;
    private boolean released;

    public static void setSecurityLevel(String level) {
        securityLevel = level;
    }

    public static int openInstances() {
        return instances.get();
    }

    @Resetter
    public static void reset() {
        securityLevel = "L3";
        keySets.clear();
        instances.set(0);
    }

    @Implementation
    protected void __constructor__(UUID uuid) throws UnsupportedSchemeException {
        // Only the Widevine UUID is accepted here, while MediaDrm accepts any scheme that the
        // device's DRM plugins support.
        if (!WIDEVINE.equals(uuid)) throw new UnsupportedSchemeException("Unsupported scheme " + uuid);
        instances.incrementAndGet();
    }

    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        return WIDEVINE.equals(uuid);
    }

    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid, String mimeType) {
        // The MIME type is ignored here, whereas MediaDrm also checks that the scheme supports
        // that container type.
        return WIDEVINE.equals(uuid);
    }

    @Implementation
    protected byte[] openSession() {
        byte[] id = random(16);
        sessions.put(hex(id), new long[0]);
        return id;
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {
        session(sessionId);
        sessions.remove(hex(sessionId));
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
                                                HashMap<String, String> optionalParameters) {
        if (keyType < 1 || keyType > 3) throw new IllegalArgumentException("Bad key type " + keyType);
        if (keyType != 3) session(scope);
        String nonce = hex(random(8));
        pending.put(hex(scope), nonce + ":" + keyType);
        String data;
        try {
            data = new JSONObject().put("scope", hex(scope)).put("keyType", keyType)
                    .put("initData", init == null ? "" : Base64.getEncoder().encodeToString(init))
                    .put("mimeType", mimeType == null ? "" : mimeType).put("nonce", nonce).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", data.getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        // The default URL is always empty and the type is only INITIAL or RELEASE, never RENEWAL
        // as MediaDrm can report.
        ReflectionHelpers.setField(request, "mRequestType", keyType == 3
                ? MediaDrm.KeyRequest.REQUEST_TYPE_RELEASE : MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        String expected = pending.remove(hex(scope));
        long[] licence;
        int keyType;
        try {
            JSONObject json = new JSONObject(new String(response, StandardCharsets.UTF_8));
            keyType = json.getInt("keyType");
            if (expected == null || !expected.equals(json.getString("nonce") + ":" + keyType)) {
                throw new DeniedByServerException("Licence does not answer the outstanding key request");
            }
            if (keyType == 3) {
                keySets.remove(hex(scope));
                return new byte[0];
            }
            long now = System.currentTimeMillis();
            licence = new long[] {json.getLong("licenseDuration"), json.getLong("playbackDuration"), now, now, keyType};
        } catch (JSONException e) {
            throw new DeniedByServerException("Malformed licence: " + e.getMessage());
        }
        session(scope);
        sessions.put(hex(scope), licence);
        if (keyType == 1) return new byte[0];
        byte[] keySetId = random(16);
        keySets.put(hex(keySetId), new long[] {licence[0], licence[1], licence[2]});
        return keySetId;
    }

    @Implementation
    protected MediaDrm.ProvisionRequest getProvisionRequest() {
        MediaDrm.ProvisionRequest request = ReflectionHelpers.callConstructor(MediaDrm.ProvisionRequest.class);
        ReflectionHelpers.setField(request, "mData", "{\"provision\":true}".getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        return request;
    }

    /**
     * The response is ignored and nothing is thrown, whereas MediaDrm can throw
     * DeniedByServerException for a bad provisioning response.
     */
    @Implementation
    protected void provideProvisionResponse(byte[] response) {
        // The stand-in device is always provisioned.
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        long[] k = session(sessionId);
        HashMap<String, String> status = new HashMap<>();
        if (k.length == 0) return status;
        long now = System.currentTimeMillis();
        status.put("LicenseType", k[4] == 1 ? "Streaming" : "Offline");
        status.put("LicenseDurationRemaining", Long.toString(Math.max(0, k[0] - (now - k[2]) / 1000)));
        status.put("PlaybackDurationRemaining", Long.toString(Math.max(0, k[1] - (now - k[3]) / 1000)));
        return status;
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        session(sessionId);
        long[] k = keySets.get(hex(keySetId));
        if (k == null) throw new IllegalArgumentException("Unknown key set id");
        sessions.put(hex(sessionId), new long[] {k[0], k[1], k[2], System.currentTimeMillis(), 2});
    }

    @Implementation
    protected void setOnEventListener(MediaDrm.OnEventListener listener) {
        // The listener is only stored; no event such as EVENT_KEY_REQUIRED or EVENT_KEY_EXPIRED is
        // ever sent to it, unlike MediaDrm.
        this.listener = listener;
    }

    @Implementation
    protected String getPropertyString(String name) {
        return properties.getOrDefault(name, "securityLevel".equals(name) ? securityLevel : "");
    }

    @Implementation
    protected void setPropertyString(String name, String value) {
        properties.put(name, value);
    }

    @Implementation
    protected void release() {
        if (!released) instances.decrementAndGet();
        released = true;
        sessions.clear();
        pending.clear();
        listener = null;
    }

    @Implementation
    protected void close() {
        release();
    }

    private long[] session(byte[] sessionId) {
        long[] keys = sessionId == null ? null : sessions.get(hex(sessionId));
        if (keys == null) throw new IllegalStateException("Session not opened or already closed");
        return keys;
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
