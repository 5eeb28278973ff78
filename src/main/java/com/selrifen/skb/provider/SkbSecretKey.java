package com.selrifen.skb.provider;

import com.selrifen.skb.SecureData;

import javax.crypto.SecretKey;

/**
 * SkbSecretKey defines a secret key (including a symmetric key) whose key
 * information is securely stored in a SecureData object.
 */
public final class SkbSecretKey extends SkbSecureKey implements SecretKey {
	private static final long serialVersionUID = 1L;

	public SkbSecretKey(String algorithm, SecureData key) {
		super(algorithm, key);
	}

	/**
	 * Package-private DER form; parsing is left to SkbSecureKey and its exceptions pass straight
	 * through.
	 */
	SkbSecretKey(String algorithm, byte[] der) throws Exception {
		super(algorithm, der);
	}

}
