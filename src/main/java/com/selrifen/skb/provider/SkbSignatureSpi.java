/*
 * Maps a signature algorithm name onto the platform's sign transform and produces signatures with
 * a key held as SecureData. The constructor fixes the algorithm and its digest, engineSetParameter
 * may supply EC curve parameters, and engineInitSign builds the transform parameters (a PSS salt
 * length for RSA-PSS, a curve for EC) and creates the transform. The update methods feed bytes
 * into that transform. engineSign reads the output, creates a fresh transform from the stored
 * parameters, and DER-encodes EC results.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;
import com.selrifen.skb.Transform;
import com.selrifen.skb.parameters.EccParameters;
import com.selrifen.skb.parameters.RsaPssParameters;
import com.selrifen.skb.parameters.SignTransformParametersEx;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * SkbSignatureSpi (Signature Service Provider Interface) implements the
 * signature operation on data. Verification is not supported.
 */

final class SkbSignatureSpi extends SignatureSpi {

	/**
	 * Membership decides whether engineInitSign attaches RSA-PSS parameters with a salt length.
	 */
	private final static Set<Algo> RSA_PSS_ALGS = new HashSet<Algo>();
	/**
	 * Membership gates engineSetParameter, the curve extension in engineInitSign and DER encoding
	 * of the output in engineSign.
	 */
	private final static Set<Algo> EC_ALGS = new HashSet<Algo>();
	/**
	 * Holds an entry for each of the 21 Algo constants, so the lookup in engineInitSign finds a
	 * platform algorithm for any name the constructor accepted.
	 */
	private final static Map<Algo, Transform.SignatureAlgorithm> SKB_ALGORITHM_MAP = new HashMap<Algo, Transform.SignatureAlgorithm>();
	/**
	 * Also covers all 21 Algo constants, so digestAlgorithm is set for every constructed instance.
	 */
	private final static Map<Algo, DigestAlgo> DIGEST_ALGORITHM_MAP = new HashMap<Algo, DigestAlgo>();
	/**
	 * Digest output sizes in bytes, used as the RSA-PSS salt length.
	 */
	private final static Map<DigestAlgo, Integer> DIGEST_LENGTH_MAP = new HashMap<DigestAlgo, Integer>();

	static {
		RSA_PSS_ALGS.add(Algo.SHA1WITHRSAANDMGF1);
		RSA_PSS_ALGS.add(Algo.SHA224WITHRSAANDMGF1);
		RSA_PSS_ALGS.add(Algo.SHA256WITHRSAANDMGF1);
		RSA_PSS_ALGS.add(Algo.SHA384WITHRSAANDMGF1);
		RSA_PSS_ALGS.add(Algo.SHA512WITHRSAANDMGF1);
		RSA_PSS_ALGS.add(Algo.MD5WITHRSAANDMGF1);

		EC_ALGS.add(Algo.ECDSA);
		EC_ALGS.add(Algo.NONEWITHECDSA);
		EC_ALGS.add(Algo.SHA1WITHECDSA);
		EC_ALGS.add(Algo.SHA224WITHECDSA);
		EC_ALGS.add(Algo.SHA256WITHECDSA);
		EC_ALGS.add(Algo.SHA384WITHECDSA);
		EC_ALGS.add(Algo.SHA512WITHECDSA);
		EC_ALGS.add(Algo.MD5WITHECDSA);

		SKB_ALGORITHM_MAP.put(Algo.SHA1WITHRSAANDMGF1, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA1);
		SKB_ALGORITHM_MAP.put(Algo.SHA224WITHRSAANDMGF1, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA224);
		SKB_ALGORITHM_MAP.put(Algo.SHA256WITHRSAANDMGF1, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA256);
		SKB_ALGORITHM_MAP.put(Algo.SHA384WITHRSAANDMGF1, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA384);
		SKB_ALGORITHM_MAP.put(Algo.SHA512WITHRSAANDMGF1, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA512);
		SKB_ALGORITHM_MAP.put(Algo.MD5WITHRSAANDMGF1, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_PSS_MD5);
		SKB_ALGORITHM_MAP.put(Algo.NONEWITHRSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA);
		SKB_ALGORITHM_MAP.put(Algo.SHA1WITHRSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA1);
		SKB_ALGORITHM_MAP.put(Algo.SHA224WITHRSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA224);
		SKB_ALGORITHM_MAP.put(Algo.SHA256WITHRSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA256);
		SKB_ALGORITHM_MAP.put(Algo.SHA384WITHRSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA384);
		SKB_ALGORITHM_MAP.put(Algo.SHA512WITHRSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_SHA512);
		SKB_ALGORITHM_MAP.put(Algo.MD5WITHRSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_RSA_MD5);
		// Plain ECDSA is signed as SHA-1 with ECDSA, matching its digest entry below.
		SKB_ALGORITHM_MAP.put(Algo.ECDSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA1);
		SKB_ALGORITHM_MAP.put(Algo.NONEWITHECDSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA);
		SKB_ALGORITHM_MAP.put(Algo.SHA1WITHECDSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA1);
		SKB_ALGORITHM_MAP.put(Algo.SHA224WITHECDSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA224);
		SKB_ALGORITHM_MAP.put(Algo.SHA256WITHECDSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA256);
		SKB_ALGORITHM_MAP.put(Algo.SHA384WITHECDSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA384);
		SKB_ALGORITHM_MAP.put(Algo.SHA512WITHECDSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_SHA512);
		SKB_ALGORITHM_MAP.put(Algo.MD5WITHECDSA, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_ECDSA_MD5);

		DIGEST_ALGORITHM_MAP.put(Algo.NONEWITHRSA, DigestAlgo.NONE);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA1WITHRSA, DigestAlgo.SHA1);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA224WITHRSA, DigestAlgo.SHA224);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA256WITHRSA, DigestAlgo.SHA256);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA384WITHRSA, DigestAlgo.SHA384);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA512WITHRSA, DigestAlgo.SHA512);
		DIGEST_ALGORITHM_MAP.put(Algo.MD5WITHRSA, DigestAlgo.MD5);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA1WITHRSAANDMGF1, DigestAlgo.SHA1);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA224WITHRSAANDMGF1, DigestAlgo.SHA224);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA256WITHRSAANDMGF1, DigestAlgo.SHA256);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA384WITHRSAANDMGF1, DigestAlgo.SHA384);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA512WITHRSAANDMGF1, DigestAlgo.SHA512);
		DIGEST_ALGORITHM_MAP.put(Algo.MD5WITHRSAANDMGF1, DigestAlgo.MD5);
		DIGEST_ALGORITHM_MAP.put(Algo.ECDSA, DigestAlgo.SHA1);
		DIGEST_ALGORITHM_MAP.put(Algo.NONEWITHECDSA, DigestAlgo.NONE);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA1WITHECDSA, DigestAlgo.SHA1);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA224WITHECDSA, DigestAlgo.SHA224);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA256WITHECDSA, DigestAlgo.SHA256);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA384WITHECDSA, DigestAlgo.SHA384);
		DIGEST_ALGORITHM_MAP.put(Algo.SHA512WITHECDSA, DigestAlgo.SHA512);
		DIGEST_ALGORITHM_MAP.put(Algo.MD5WITHECDSA, DigestAlgo.MD5);

		// NONE maps to 0, but only the non-PSS NONEWITHRSA and NONEWITHECDSA use it, so no salt
		// length is ever taken from it.
		DIGEST_LENGTH_MAP.put(DigestAlgo.NONE, 0);
		DIGEST_LENGTH_MAP.put(DigestAlgo.SHA1, 20);
		DIGEST_LENGTH_MAP.put(DigestAlgo.SHA224, 28);
		DIGEST_LENGTH_MAP.put(DigestAlgo.SHA256, 32);
		DIGEST_LENGTH_MAP.put(DigestAlgo.SHA384, 48);
		DIGEST_LENGTH_MAP.put(DigestAlgo.SHA512, 64);
		DIGEST_LENGTH_MAP.put(DigestAlgo.MD5, 16);
	}

	/**
	 * Constant names are the upper-cased algorithm names, which lets the constructor match them
	 * through valueOf.
	 */
	enum Algo {
		NONEWITHRSA, SHA1WITHRSA, SHA224WITHRSA, SHA256WITHRSA, SHA384WITHRSA, SHA512WITHRSA, MD5WITHRSA,

		SHA1WITHRSAANDMGF1, SHA224WITHRSAANDMGF1, SHA256WITHRSAANDMGF1, SHA384WITHRSAANDMGF1, SHA512WITHRSAANDMGF1,
		MD5WITHRSAANDMGF1,

		ECDSA, NONEWITHECDSA, SHA1WITHECDSA, SHA224WITHECDSA, SHA256WITHECDSA, SHA384WITHECDSA, SHA512WITHECDSA,
		MD5WITHECDSA
	};

	private enum DigestAlgo {
		NONE, SHA1, SHA224, SHA256, SHA384, SHA512, MD5
	};

	private final Algo algorithm;
	private final DigestAlgo digestAlgorithm;
	/**
	 * Created by engineInitSign and replaced after each signature; the update and sign methods
	 * depend on init having run.
	 */
	private Transform transform;
	/**
	 * Kept so engineSign can build a new transform with the same key and extension.
	 */
	private SignTransformParametersEx signParams;
	/**
	 * Set only by engineSetParameter and kept across later inits; when null, the curve is derived
	 * from the key size.
	 */
	private EccParameters ecParams;

	SkbSignatureSpi(String algorithmName) {
		SkbIntegrity.selfIntegrityChecking();
		// valueOf throws IllegalArgumentException for names outside Algo; upper-casing makes
		// matching ignore case, in any default locale.
		algorithm = Algo.valueOf(algorithmName.toUpperCase(Locale.ROOT));
		digestAlgorithm = DIGEST_ALGORITHM_MAP.get(algorithm);
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		// Only an SkbEcParameterSpec for an EC algorithm is accepted; any other spec, or any spec
		// for an RSA algorithm, throws. It must be set before engineInitSign to take effect.
		if (EC_ALGS.contains(algorithm) && (params instanceof SkbEcParameterSpec)) {
			ecParams = ((SkbEcParameterSpec) params).getEccParameters();
		} else {
			throw new InvalidAlgorithmParameterException("Parameters not supported for algorithm: " + algorithm);
		}
	}

	@Override
	protected Object engineGetParameter(String param) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Initializes this object for signing. If this method is called again with a
	 * different argument, it negates the effect of this call.
	 *
	 * @param key private key for the signature.
	 * @throws InvalidKeyException if the key is improper or the key type is not
	 *                             supported by this signature object.
	 */
	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		// A key of another class is rejected before any state changes, so an earlier successful
		// init stays usable.
		if (!(key instanceof SkbPrivateKey)) {
			throw new InvalidKeyException("Unsupported private key class: " + key.getClass());
		}
		SkbPrivateKey skbKey = (SkbPrivateKey) key;
		SignTransformParametersEx params = new SignTransformParametersEx(SKB_ALGORITHM_MAP.get(algorithm),
				skbKey.getSecureData(), null);
		if (RSA_PSS_ALGS.contains(algorithm)) {
			// The salt length equals the digest length, e.g. 32 bytes for SHA256WITHRSAANDMGF1.
			int saltLength = DIGEST_LENGTH_MAP.get(digestAlgorithm);
			params.setExtension(new RsaPssParameters(saltLength, null));
		} else if (EC_ALGS.contains(algorithm)) {
			// The curve derived from the key is used for this key only, so a later init with a
			// key of another size derives its own.
			EccParameters curve = ecParams;
			if (curve == null) {
				// The key size is in bytes, so a 32-byte key gives curveSize 256. A zero size
				// leaves no curve to pick.
				int curveSize = skbKey.getSize() * 8;
				if (curveSize == 0) {
					throw new InvalidKeyException("Failed to init signature: EC parameters not set");
				}
				// a 521-bit key occupies 66 bytes
				if (curveSize == 528) {
					// 66 bytes times 8 is 528, which is not a curve size, so it maps to the
					// 521-bit curve.
					curveSize = 521;
				}
				curve = new SkbEcParameterSpec(curveSize).getEccParameters();
			}
			params.setExtension(curve);
		}

		// signParams is assigned only after the transform is created, so a failed creation leaves
		// the previous transform and parameters paired.
		try {
			transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN, params);
			signParams = params;
		} catch (Exception e) {
			throw new RuntimeException("Failed to init signature", e);
		}
	}

	/**
	 * Verification is not supported.
	 *
	 * @param key public key for the signature.
	 * @throws UnsupportedOperationException always
	 */
	@Override
	protected void engineInitVerify(PublicKey key) {
		throw new UnsupportedOperationException("Verification not supported");
	}

	@Override
	protected void engineSetParameter(String param, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		try {
			transform.addBytes(new byte[] { b });
		} catch (Exception e) {
			throw new SignatureException(e);
		}
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		try {
			transform.addBytes(b, off, len);
		} catch (Exception e) {
			throw new SignatureException(e);
		}
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		try {
			// getOutput with null returns the needed output size, which sizes the buffer the
			// second call fills.
			byte[] signature = new byte[transform.getOutput(null)];
			transform.getOutput(signature);
			// The transform is spent; a fresh one with the same key lets the object sign again.
			transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN, signParams);
			// RSA and RSA-PSS output is returned as the platform produced it.
			if (!EC_ALGS.contains(algorithm)) {
				return signature;
			}
			// EC output is a raw r||s pair and is re-encoded as a DER SEQUENCE.
			return DerEncoder.encodeSignature(signature);
		} catch (Exception e) {
			throw new SignatureException("Failed to sign data", e);
		}
	}

	/**
	 * Verification is not supported.
	 *
	 * @param sigBytes the signature bytes to be verified.
	 * @throws UnsupportedOperationException always
	 */
	@Override
	protected boolean engineVerify(byte[] sigBytes) {
		throw new UnsupportedOperationException("Verification not supported");
	}

	/**
	 * Encodes a raw r||s ECDSA signature as a DER SEQUENCE of two INTEGERs.
	 */
	private static final class DerEncoder {
		/**
		 * Returns the size of a DER length field plus L content bytes. Below 0x80 that is 1+L.
		 * Above 0x7f, one byte is added per base-256 digit of L; e.g. L=200 gives 201+1=202, i.e.
		 * 0x81 0xC8 then 200 bytes.
		 */
		private static int getLenDER(int L) {
			int bytes = 1 + L; // count initial length byte
			if (L > 0x7f) {
				while (L > 0) {
					L /= 256;
					bytes += 1;
				}

			}
			return bytes;
		}

		/**
		 * Writes the length L at offset and returns the offset after it. In long form, lenLength
		 * is 1 + the number of length bytes (2 for L=200); the first byte is 0x80 plus that count,
		 * and the loop fills the remaining bytes from least significant backwards.
		 */
		private static int copyLenToDER(byte[] buffer, int offset, int L) {
			if (L < 0x7f) {
				buffer[offset] = (byte) L;
				return offset + 1;
			}
			int lenLength = getLenDER(L) - L;
			buffer[offset] = (byte) (0x80 + lenLength - 1);
			int idx = offset + lenLength;

			int n = L;
			do {
				buffer[--idx] = (byte) n;
				n /= 0x100;
			} while (idx > offset + 1);
			return offset + lenLength;
		}

		/**
		 * The signature is split into two equal halves, r then s; e.g. a 64-byte input gives 32
		 * bytes each, read as unsigned values.
		 */
		static byte[] encodeSignature(byte[] signature) {
			byte[] rBytes = new byte[signature.length / 2];
			System.arraycopy(signature, 0, rBytes, 0, rBytes.length);
			BigInteger R = new BigInteger(1, rBytes);

			byte[] sBytes = new byte[signature.length / 2];
			System.arraycopy(signature, sBytes.length, sBytes, 0, sBytes.length);
			BigInteger S = new BigInteger(1, sBytes);

			// toByteArray adds a leading zero byte when the top bit is set, so a 32-byte half with
			// its high bit set becomes 33 bytes, which keeps the INTEGER positive.
			byte[] rArr = R.toByteArray();
			byte[] sArr = S.toByteArray();

			// Each getLenDER covers an INTEGER's length field and content, and 2 adds the two
			// INTEGER tags; e.g. 33- and 32-byte values give 34+2+33=69.
			int L = getLenDER(rArr.length) + 2 + getLenDER(sArr.length);
			// One byte for the SEQUENCE tag plus its length field and content; for L=69 that is
			// 1+70=71 bytes.
			byte[] derEncoded = new byte[1 + getLenDER(L)];

			derEncoded[0] = 0x30;
			int idx = 1;
			idx = copyLenToDER(derEncoded, idx, L);

			derEncoded[idx++] = 0x02;
			idx = copyLenToDER(derEncoded, idx, rArr.length);
			System.arraycopy(rArr, 0, derEncoded, idx, rArr.length);
			idx += rArr.length;
			derEncoded[idx++] = 0x02;
			idx = copyLenToDER(derEncoded, idx, sArr.length);
			System.arraycopy(sArr, 0, derEncoded, idx, sArr.length);

			return derEncoded;
		}
	}
}
