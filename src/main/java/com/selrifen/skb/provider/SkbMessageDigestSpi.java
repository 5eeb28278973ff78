package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;
import com.selrifen.skb.Transform;
import com.selrifen.skb.parameters.DigestTransformParameters;

import java.security.MessageDigestSpi;
import java.util.HashMap;
import java.util.Map;

/**
 * A subclass of MessageDigestSpi that provides cryptographic hashes to the host
 * application. Hash is performed using whitecrypt platform. When specifying the
 * name of the public class, it actually is case sensitive. But here it is not.
 */
final class SkbMessageDigestSpi extends MessageDigestSpi {

	/**
	 * Keys are upper case because the constructor upper-cases the requested name, so lookup
	 * ignores case.
	 */
	static final Map<String, Transform.DigestAlgorithm> SKB_ALGORITHM_MAP = new HashMap<String, Transform.DigestAlgorithm>();

	static {
		SKB_ALGORITHM_MAP.put("SHA-1", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA1);
		SKB_ALGORITHM_MAP.put("SHA-224", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA224);
		SKB_ALGORITHM_MAP.put("SHA-256", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA256);
		SKB_ALGORITHM_MAP.put("SHA-384", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA384);
		SKB_ALGORITHM_MAP.put("SHA-512", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA512);
		SKB_ALGORITHM_MAP.put("MD5", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_MD5);
	}

	private final DigestTransformParameters params;
	private Transform transform;

	SkbMessageDigestSpi(String algorithmName) {
		SkbIntegrity.selfIntegrityChecking();

		Transform.DigestAlgorithm algorithm = SKB_ALGORITHM_MAP.get(algorithmName.toUpperCase());
		params = new DigestTransformParameters(algorithm);
		try {
			transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST, params);
		} catch (Exception e) {
			// MessageDigestSpi methods declare no checked exceptions, so engine failures are
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Resets this digest, so that it is able to reuse this object for further
	 * computation.
	 */
	@Override
	protected void engineReset() {
		try {
			// A fresh transform replaces the old one, discarding every byte added so far.
			transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST, params);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Updates a single byte into the digest. Invoked when a single byte is to be
	 * digested.
	 */
	@Override
	protected void engineUpdate(byte input) {
		// addBytes takes an array, so the single byte is wrapped in a one-element array.
		try {
			transform.addBytes(new byte[] { input });
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Updates the digest using a part of a byte array. It tells this digest to use
	 * {@code len} bytes from {@code input}, starting at offset.
	 */
	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		try {
			transform.addBytes(input, offset, len);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Completes the hash computation and returns the result. The digest is reset
	 * afterwards so that it can be reused.
	 */
	@Override
	protected byte[] engineDigest() {
		try {
			// getOutput(null) yields the output length, so the second call fills a buffer of
			// exactly that size.
			byte[] result = new byte[transform.getOutput(null)];
			transform.getOutput(result);
			// Resetting here lets the same object start a new digest after each result, as
			// MessageDigest expects.
			engineReset();
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
