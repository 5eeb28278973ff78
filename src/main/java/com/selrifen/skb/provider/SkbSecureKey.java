package com.selrifen.skb.provider;

import com.selrifen.skb.SecureData;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * A key whose material is held in a SecureData object; the material is never exported.
 */
public abstract class SkbSecureKey implements Key {
	private static final long serialVersionUID = 1L;

	private final String algorithm;
	private final SecureData key;

	protected SkbSecureKey(String algorithm, SecureData key) {
		this.algorithm = algorithm;
		this.key = key;
	}

	/** Takes a PKCS#8 RSA or EC private key, or else the raw bytes of a secret key. */
	SkbSecureKey(String algorithm, byte[] der) throws Exception {
		this(algorithm, toSecureData(der));
	}

	private static SecureData toSecureData(byte[] der) {
		for (String type : new String[] { "RSA", "EC" }) {
			try {
				return SecureData.fromPrivateKey(KeyFactory.getInstance(type).generatePrivate(new PKCS8EncodedKeySpec(der)));
			} catch (GeneralSecurityException notThisType) {
				// try the next type
			}
		}
		return SecureData.fromBytes(der);
	}

	public SecureData getSecureData() {
		return key;
	}

	/** Size of the key material in bytes, e.g. 32 for a P-256 key and 66 for a P-521 key. */
	public int getSize() {
		return key.getInfo().size;
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
