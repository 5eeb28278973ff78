/*
 * Tests a JCA provider against the JDK's own implementations. The provider's SHA-256 digests must
 * equal the JDK's, and signatures made through it must verify with JDK verifiers. One RSA pair is
 * generated before all tests and shared, while EC pairs are made per curve. skbSign wraps a pair's
 * PKCS#8 encoding in an SkbPrivateKey and signs DATA through the provider, and jdkVerify checks
 * the result with a JDK Signature. The last test pins down the byte layout of the provider's
 * helper output stream.
 */
package com.selrifen.skb.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrifen.skb.provider.Helpers.SkbOutputStream;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class SkbProviderTest {
	/**
	 * The provider is passed to getInstance directly rather than registered, so only calls that
	 * name SKB reach it and every other getInstance call resolves to an installed JDK provider.
	 */
	private static final Provider SKB = new SkbProvider();
	/**
	 * DATA is 43 ASCII bytes, so the second update in skbSign covers 33 bytes.
	 */
	private static final byte[] DATA = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);
	private static KeyPair rsa;

	@BeforeClass
	public static void generateRsaKey() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		rsa = gen.generateKeyPair();
	}

	/**
	 * Curve names must be ones the JDK EC generator knows; the tests use secp256r1, secp384r1 and
	 * secp521r1.
	 */
	private static KeyPair ecKey(String curve) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(new ECGenParameterSpec(curve));
		return gen.generateKeyPair();
	}

	/** Signs DATA through the provider with an SkbPrivateKey made from the key pair's PKCS#8 encoding. */
	private static byte[] skbSign(String algorithm, KeyPair pair) throws Exception {
		Signature signer = Signature.getInstance(algorithm, SKB);
		signer.initSign(new SkbPrivateKey(pair.getPrivate().getAlgorithm(), pair.getPrivate().getEncoded()));
		// Feeding DATA as 10 bytes and then 33 checks that the provider accumulates split input;
		// jdkVerify feeds the same bytes in one call, so both must hash the same message.
		signer.update(DATA, 0, 10);
		signer.update(DATA, 10, DATA.length - 10);
		return signer.sign();
	}

	private static boolean jdkVerify(Signature verifier, PublicKey key, byte[] signature) throws Exception {
		verifier.initVerify(key);
		verifier.update(DATA);
		return verifier.verify(signature);
	}

	@Test
	public void digestMatchesJdkAndStartsAfreshAfterResetOrDigest() throws Exception {
		byte[] expected = MessageDigest.getInstance("SHA-256").digest(DATA);
		MessageDigest md = MessageDigest.getInstance("SHA-256", SKB);
		// Digesting twice without a reset checks that digest() itself leaves the object ready to
		// start over.
		assertArrayEquals(expected, md.digest(DATA));
		assertArrayEquals(expected, md.digest(DATA));

		md.update((byte) 1);
		md.update(new byte[] { 2, 3 });
		// The reset must drop the three bytes fed just before, so the final digest equals that of
		// DATA alone.
		md.reset();
		md.update(DATA);
		assertArrayEquals(expected, md.digest());
	}

	@Test
	public void rsaSignaturesVerifyWithJdk() throws Exception {
		assertTrue(jdkVerify(Signature.getInstance("SHA256withRSA"), rsa.getPublic(), skbSign("SHA256withRSA", rsa)));

		Signature pss = Signature.getInstance("RSASSA-PSS");
		// The JDK verifier is set to SHA-256, MGF1 with SHA-256, a 32-byte salt and trailer field
		// 1, and the provider's SHA256withRSAandMGF1 output has to match all of these to verify.
		pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		assertTrue(jdkVerify(pss, rsa.getPublic(), skbSign("SHA256withRSAandMGF1", rsa)));
	}

	@Test
	public void ecdsaSignaturesAreDerAndVerifyWithJdk() throws Exception {
		for (String curve : new String[] { "secp256r1", "secp521r1" }) {
			KeyPair ec = ecKey(curve);
			byte[] signature = skbSign("SHA256withECDSA", ec);
			// 0x30 is the DER SEQUENCE tag. With secp521r1, r and s can each take 66 bytes, so the
			// sequence exceeds 127 bytes and needs a long-form length.
			assertEquals(curve, 0x30, signature[0]);
			assertTrue(curve, jdkVerify(Signature.getInstance("SHA256withECDSA"), ec.getPublic(), signature));
		}
	}

	@Test
	public void oneSignatureObjectSignsAgainAndTakesAKeyOfAnotherCurve() throws Exception {
		Signature signer = Signature.getInstance("SHA256withECDSA", SKB);
		for (String curve : new String[] { "secp256r1", "secp384r1" }) {
			KeyPair ec = ecKey(curve);
			// The same Signature object is re-initialised with a key on a different curve, and the
			// inner loop signs twice per key, so sign() must leave it ready for the next message.
			signer.initSign(new SkbPrivateKey("EC", ec.getPrivate().getEncoded()));
			for (int i = 0; i < 2; i++) {
				signer.update(DATA);
				assertTrue(curve, jdkVerify(Signature.getInstance("SHA256withECDSA"), ec.getPublic(), signer.sign()));
			}
		}
	}

	@Test
	public void keyThatIsNotAnSkbPrivateKeyIsRefused() throws Exception {
		try {
			// A plain JDK private key is not an SkbPrivateKey, so initSign has to throw
			// InvalidKeyException.
			Signature.getInstance("SHA256withRSA", SKB).initSign(rsa.getPrivate());
			fail("expected InvalidKeyException");
		} catch (InvalidKeyException expected) {
			// refused
		}
	}

	@Test
	public void outputStreamWritesLittleEndianAndLengthPrefixedBytes() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SkbOutputStream out = new SkbOutputStream(bytes);
		out.writeInt(0x01020304);
		out.writeLong(0x0102030405060708L);
		out.writeBytes(new byte[] { 9, 8 });
		// The int gives 04 03 02 01 and the long gives 08 down to 01. writeBytes writes the length
		// 2 as a little-endian int, 02 00 00 00, followed by the two bytes.
		assertArrayEquals(new byte[] { 4, 3, 2, 1, 8, 7, 6, 5, 4, 3, 2, 1, 2, 0, 0, 0, 9, 8 }, bytes.toByteArray());
	}
}
