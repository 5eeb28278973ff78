/*
 * Picks a fixed key size for AES (by available length) and DES, and trims a SecureData longer than
 * that size to its leading bytes by slice derivation. Algorithms without a fixed size, such as EC
 * or RSA, pass through unchanged.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.SecureData;
import com.selrifen.skb.parameters.SliceDerivationParameters;

import java.util.HashMap;
import java.util.Map;

final class SkbSlicing {

	enum Algo {
		AES, AES128, AES192, AES256, DES, EC, ECDSA, ECDH, RSA
	}

	/**
	 * Key sizes in bytes; an algorithm absent here is never sliced.
	 */
	private static final Map<Algo, Integer> KEY_SIZES = new HashMap<Algo, Integer>();

	static {
		KEY_SIZES.put(Algo.AES128, 16);
		KEY_SIZES.put(Algo.AES192, 24);
		KEY_SIZES.put(Algo.AES256, 32);
		KEY_SIZES.put(Algo.DES, 8);
	}

	static boolean isEC(Algo algo) {
		return algo == Algo.EC || algo == Algo.ECDSA || algo == Algo.ECDH;
	}

	/**
	 * Plain AES picks the largest size that fits: 40 bytes gives AES256, 20 gives AES128, and 10
	 * also gives AES128.
	 */
	private static Algo getTargetAlgo(Algo srcAlgo, int actualLen) {
		if (srcAlgo == Algo.AES) {
			if (actualLen >= KEY_SIZES.get(Algo.AES256)) {
				return Algo.AES256;
			} else if (actualLen >= KEY_SIZES.get(Algo.AES192)) {
				return Algo.AES192;
			} else {
				return Algo.AES128;
			}
		}
		return srcAlgo;
	}

	/**
	 * Maps each sized AES variant back to the name AES.
	 */
	static String getAlgoTypeStr(Algo algo) {
		return (algo == Algo.AES128 || algo == Algo.AES192 || algo == Algo.AES256) ? Algo.AES.toString()
				: algo.toString();
	}

	/**
	 * Slices the secure data down to the key size of the target algorithm when it
	 * holds more bytes than needed.
	 */
	static SecureData adjustSecureData(Algo algo, SecureData secureData) throws Exception {
		int actualLen = secureData.getInfo().size;
		Algo targetAlgo = getTargetAlgo(algo, actualLen);
		if (!KEY_SIZES.containsKey(targetAlgo)) {
			return secureData;
		}

		int targetLen = KEY_SIZES.get(targetAlgo);
		// E.g. a 10-byte AES secret targets AES128's 16 bytes and fails here.
		if (targetLen > actualLen) {
			throw new RuntimeException("Unwrapped key size cannot be greated than unwrappped data size!");
		}

		if (targetLen < actualLen) {
			// Slicing starts at offset 0, so a 20-byte AES secret keeps its first 16 bytes.
			SliceDerivationParameters params = new SliceDerivationParameters(0L, targetLen);
			secureData = secureData.derive(SecureData.DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_SLICE, params);
		}

		return secureData;
	}

}
