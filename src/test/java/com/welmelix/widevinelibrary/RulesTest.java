/*
 * Runs under Robolectric so the Android classes the library uses are available. Base64Coder is
 * compared with java.util.Base64 over every padding case and checked for rejected characters.
 * RsaPssSigner output must pass both the JDK's RSASSA-PSS verifier and its own verify.
 * LicenseCleanupThread is run once over a LicenseDatabase seeded by record() with expired, valid,
 * future-dated and corrupt entries. The messages it posts are collected through a main-looper
 * Handler, and the test checks which records survive.
 */
package com.welmelix.widevinelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The rules the jobs rest on: Base64 of the custom data, RSA-PSS signing, and the license cleanup. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void base64CoderMatchesTheStandardForEveryPaddingAndHighBytes() {
        byte[] data = TestContent.bytes(40, 200);
        // Lengths 0 to 6 cover every input length modulo 3 twice, which gives no padding, "==" and
        // "=". bytes(40, 200) starts at (byte) 200 = -56, so negative byte values are exercised.
        for (int length = 0; length <= 6; length++) {
            byte[] part = java.util.Arrays.copyOf(data, length);
            String expected = java.util.Base64.getEncoder().encodeToString(part);
            assertEquals(expected, new String(Base64Coder.encode(part), StandardCharsets.US_ASCII));
            assertArrayEquals(part, Base64Coder.decode(expected.getBytes(StandardCharsets.US_ASCII)));
        }
        // The string uses '+', '/' and "==" padding, all of which are legal.
        assertTrue(Base64Coder.isValidBase64("QUJD+/==".getBytes(StandardCharsets.US_ASCII)));
        assertTrue(!Base64Coder.isValidBase64("QU*D".getBytes(StandardCharsets.US_ASCII)));
        // The é encodes as two UTF-8 bytes of 0x80 or more, so bytes outside ASCII must be
        // refused.
        assertTrue(!Base64Coder.isValidBase64("QU\u00e9D".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void rsaPssSignaturesVerifyWithTheJdkWhenTheModulusNeedsALeadingZeroByteOrNot() throws Exception {
        byte[] message = "message".getBytes(StandardCharsets.US_ASCII);
        // A 1024-bit modulus has its top bit set, so BigInteger.toByteArray gives 129 bytes
        // starting with a zero sign byte. A 1025-bit modulus also gives 129 bytes, but starting
        // with 0x01 and no zero byte.
        for (int bits : new int[] {1024, 1025}) {
            // Naming SunRsaSign fixes which provider generates the keys, so the casts to
            // RSAPrivateKey and RSAPublicKey below hold.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            generator.initialize(bits);
            KeyPair pair = generator.generateKeyPair();
            RsaPssSigner signer = new RsaPssSigner();
            signer.setPrivateKey((RSAPrivateKey) pair.getPrivate());
            signer.setPublicKey((RSAPublicKey) pair.getPublic());
            byte[] signature = signer.sign(message);
            Signature jdk = Signature.getInstance("RSASSA-PSS");
            // SHA-1, MGF1 with SHA-1, a 20-byte salt and trailer field 1 are the parameters
            // RsaPssSigner's output must use for the JDK to accept it.
            jdk.setParameter(new PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, 20, 1));
            jdk.initVerify(pair.getPublic());
            jdk.update(message);
            assertTrue(bits + " bits", jdk.verify(signature) && signer.verify(message, signature));
        }
    }

    /**
     * Every field except cid and the two date fields is fixed: site TEST, key set id {1, 2, 3} and
     * playback duration 600.
     */
    private static ContentLicenseInfo record(String cid, String registeredDate, String licenseDuration) {
        ContentLicenseInfo info = new ContentLicenseInfo();
        info.siteId = "TEST";
        info.cid = cid;
        info.setKeySetId(new byte[] {1, 2, 3});
        info.registeredDate = registeredDate;
        info.licenseDuration = licenseDuration;
        info.playbackDuration = "600";
        return info;
    }

    @Test
    public void cleanupDeletesRunOutLicensesAndReportsClockAndRecordErrors() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The registered date is one hour ago in yyyyMMddHHmm form. "expired" lasts 3000 s (50
        // min), so it ran out 10 minutes ago. "valid" lasts 7200 s, so an hour remains.
        String hourAgo = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis() - 3600 * 1000L));
        LicenseDatabase db = new LicenseDatabase(context);
        db.insertLicense(record("expired", hourAgo, "3000"));
        db.insertLicense(record("valid", hourAgo, "7200"));
        // A registration date in 2099 is later than the device clock; the test expects this record
        // to be kept and reported with a DetectedDeviceTimeModifiedException under what 1.
        db.insertLicense(record("future", "209901010000", "60"));
        ContentLicenseInfo broken = record("broken", hourAgo, "7200");
        // A key set id that is not Base64 makes the record unreadable; the other expected message
        // carries a DatabaseDecryptException.
        broken.keySetId = "not base64!";
        db.insertLicense(broken);

        List<Message> messages = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        LicenseCleanupThread thread = new LicenseCleanupThread(context, handler);
        thread.start();
        // join only waits for the thread itself. Its messages sit on the main looper until waitFor
        // idles that looper.
        thread.join();
        TestContent.waitFor(() -> messages.size() == 2);

        assertNull(db.findLicense("expired", "TEST"));
        assertNotNull(db.findLicense("valid", "TEST"));
        assertNotNull(db.findLicense("future", "TEST"));
        // A sum of 3 over two messages rules out both being what 1.
        assertEquals(3, messages.get(0).what + messages.get(1).what);
        for (Message message : messages) {
            assertTrue(message.what == 1 ? message.obj instanceof DetectedDeviceTimeModifiedException
                    : message.obj instanceof DatabaseDecryptException);
        }
        db.close();
    }
}
