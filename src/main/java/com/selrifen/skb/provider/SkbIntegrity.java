/*
 * Runs a known-answer test on the SKB engine: a SHA-256 digest transform over the ASCII bytes of
 * abc is compared with the stored hex value. Any thrown error or any mismatch becomes a
 * SecurityException.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;
import com.selrifen.skb.Transform;
import com.selrifen.skb.parameters.DigestTransformParameters;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * The provider's self-test: a known-answer digest through the engine.
 */
final class SkbIntegrity {
	/** SHA-256 of "abc" (FIPS 180-2 test vector). */
	private static final String SHA256_ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

	private SkbIntegrity() {
	}

	static void selfIntegrityChecking() {
		byte[] out;
		try {
			Transform t = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST,
					new DigestTransformParameters(Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA256));
			t.addBytes("abc".getBytes(StandardCharsets.US_ASCII));
			// The first getOutput call with null gives the output length, which sizes the buffer
			// that the second call fills.
			out = new byte[t.getOutput(null)];
			t.getOutput(out);
		} catch (Exception e) {
			throw new SecurityException("Self-test failed", e);
		}
		// %064x pads to 64 hex digits, so a digest with leading zero bytes still matches the
		// 64-character constant.
		if (!SHA256_ABC.equals(String.format("%064x", new BigInteger(1, out)))) {
			throw new SecurityException("Self-test failed: wrong digest");
		}
	}
}
