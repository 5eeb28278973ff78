// Stands in for the SKB engine's Transform: digests and signatures computed with the JDK's providers.
package com.selrifen.skb;

import com.selrifen.skb.parameters.DigestTransformParameters;
import com.selrifen.skb.parameters.EccParameters;
import com.selrifen.skb.parameters.RsaPssParameters;
import com.selrifen.skb.parameters.SignTransformParametersEx;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;

public final class Transform {
	public enum TransformType {
		SKB_TRANSFORM_TYPE_DIGEST, SKB_TRANSFORM_TYPE_SIGN
	}

	public enum DigestAlgorithm {
		SKB_DIGEST_ALGORITHM_SHA1("SHA-1"), SKB_DIGEST_ALGORITHM_SHA224("SHA-224"),
		SKB_DIGEST_ALGORITHM_SHA256("SHA-256"), SKB_DIGEST_ALGORITHM_SHA384("SHA-384"),
		SKB_DIGEST_ALGORITHM_SHA512("SHA-512"), SKB_DIGEST_ALGORITHM_MD5("MD5");

		final String jdkName;

		DigestAlgorithm(String jdkName) {
			this.jdkName = jdkName;
		}
	}

	public enum SignatureAlgorithm {
		SKB_SIGNATURE_ALGORITHM_RSA(Kind.RSA, null),
		SKB_SIGNATURE_ALGORITHM_RSA_SHA1(Kind.RSA, "SHA-1"), SKB_SIGNATURE_ALGORITHM_RSA_SHA224(Kind.RSA, "SHA-224"),
		SKB_SIGNATURE_ALGORITHM_RSA_SHA256(Kind.RSA, "SHA-256"), SKB_SIGNATURE_ALGORITHM_RSA_SHA384(Kind.RSA, "SHA-384"),
		SKB_SIGNATURE_ALGORITHM_RSA_SHA512(Kind.RSA, "SHA-512"), SKB_SIGNATURE_ALGORITHM_RSA_MD5(Kind.RSA, "MD5"),
		SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA1(Kind.PSS, "SHA-1"), SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA224(Kind.PSS, "SHA-224"),
		SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA256(Kind.PSS, "SHA-256"), SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA384(Kind.PSS, "SHA-384"),
		SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA512(Kind.PSS, "SHA-512"), SKB_SIGNATURE_ALGORITHM_RSA_PSS_MD5(Kind.PSS, "MD5"),
		SKB_SIGNATURE_ALGORITHM_ECDSA(Kind.ECDSA, null),
		SKB_SIGNATURE_ALGORITHM_ECDSA_SHA1(Kind.ECDSA, "SHA-1"), SKB_SIGNATURE_ALGORITHM_ECDSA_SHA224(Kind.ECDSA, "SHA-224"),
		SKB_SIGNATURE_ALGORITHM_ECDSA_SHA256(Kind.ECDSA, "SHA-256"), SKB_SIGNATURE_ALGORITHM_ECDSA_SHA384(Kind.ECDSA, "SHA-384"),
		SKB_SIGNATURE_ALGORITHM_ECDSA_SHA512(Kind.ECDSA, "SHA-512"), SKB_SIGNATURE_ALGORITHM_ECDSA_MD5(Kind.ECDSA, "MD5");

		final Kind kind;
		final String digest;

		SignatureAlgorithm(Kind kind, String digest) {
			this.kind = kind;
			this.digest = digest;
		}
	}

	enum Kind {
		RSA, PSS, ECDSA
	}

	/** The digest being computed, or the message pre-hashed for a signature the JDK only offers unhashed. */
	private final MessageDigest md;
	private final Signature sig;
	/** RSA-PSS: the key, the MGF1 digest and the salt length. */
	private RSAPrivateKey pssKey;
	private MessageDigest mgf;
	private int saltLength;
	/** Computed at the first getOutput call, since getOutput(null) must already know its length. */
	private byte[] output;
	/** Set once the output has been handed out: a transform computes one result. */
	private boolean spent;

	Transform(TransformType type, Object params) throws GeneralSecurityException {
		if (type == TransformType.SKB_TRANSFORM_TYPE_DIGEST) {
			md = MessageDigest.getInstance(((DigestTransformParameters) params).algorithm.jdkName);
			sig = null;
			return;
		}
		SignTransformParametersEx p = (SignTransformParametersEx) params;
		String digest = p.algorithm.digest;
		String plain = digest == null ? "NONE" : digest.replace("-", "");
		switch (p.algorithm.kind) {
		case RSA:
			sig = Signature.getInstance(plain + "withRSA");
			md = null;
			break;
		case PSS:
			// The JDK's RSASSA-PSS has no MD5, so the PSS encoding is made here for every digest.
			RsaPssParameters pss = (RsaPssParameters) p.getExtension();
			md = MessageDigest.getInstance(digest);
			mgf = MessageDigest.getInstance(pss.mgf1Digest == null ? digest : pss.mgf1Digest.jdkName);
			saltLength = pss.saltLength;
			pssKey = (RSAPrivateKey) p.key.privateKey;
			sig = null;
			return;
		default:
			EccParameters curve = (EccParameters) p.getExtension();
			if (curve == null || (curve.curveSize + 7) / 8 != p.key.getInfo().size) {
				throw new GeneralSecurityException("The key does not lie on the given curve");
			}
			// The JDK has no MD5withECDSA: hash first, then sign the hash unhashed.
			boolean preHash = "MD5".equals(digest);
			sig = Signature.getInstance((preHash ? "NONE" : plain) + "withECDSAinP1363Format");
			md = preHash ? MessageDigest.getInstance(digest) : null;
		}
		if (p.key.privateKey == null) {
			throw new GeneralSecurityException("Signing needs a private key");
		}
		sig.initSign(p.key.privateKey);
	}

	public void addBytes(byte[] data) throws GeneralSecurityException {
		addBytes(data, 0, data.length);
	}

	public void addBytes(byte[] data, int offset, int length) throws GeneralSecurityException {
		checkNotSpent();
		if (md != null) {
			md.update(data, offset, length);
		} else {
			sig.update(data, offset, length);
		}
	}

	/** With null returns the output length; otherwise fills the buffer, returns the length and is spent. */
	public int getOutput(byte[] buffer) throws GeneralSecurityException {
		checkNotSpent();
		if (output == null) {
			if (pssKey != null) {
				output = signPss(md.digest());
			} else if (sig == null) {
				output = md.digest();
			} else {
				if (md != null) {
					sig.update(md.digest());
				}
				output = sig.sign();
			}
		}
		int length = output.length;
		if (buffer != null) {
			System.arraycopy(output, 0, buffer, 0, length);
			spent = true;
		}
		return length;
	}

	private void checkNotSpent() {
		if (spent) {
			throw new IllegalStateException("The transform has already produced its output");
		}
	}

	/** EMSA-PSS encoding (RFC 8017, 9.1.1) of the message hash, then the raw RSA private-key operation. */
	private byte[] signPss(byte[] mHash) throws GeneralSecurityException {
		int emBits = pssKey.getModulus().bitLength() - 1;
		byte[] em = new byte[(emBits + 7) / 8];
		byte[] salt = new byte[saltLength];
		new SecureRandom().nextBytes(salt);
		md.update(new byte[8]);
		md.update(mHash);
		byte[] h = md.digest(salt);
		int dbLength = em.length - h.length - 1;
		em[dbLength - saltLength - 1] = 1;
		System.arraycopy(salt, 0, em, dbLength - saltLength, saltLength);
		for (int counter = 0, pos = 0; pos < dbLength; counter++) {
			mgf.update(h);
			byte[] mask = mgf.digest(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
			for (int i = 0; i < mask.length && pos < dbLength; i++) {
				em[pos++] ^= mask[i];
			}
		}
		em[0] &= (byte) (0xFF >>> (8 * em.length - emBits));
		System.arraycopy(h, 0, em, dbLength, h.length);
		em[em.length - 1] = (byte) 0xBC;
		Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
		rsa.init(Cipher.ENCRYPT_MODE, pssKey);
		return rsa.doFinal(em);
	}
}
