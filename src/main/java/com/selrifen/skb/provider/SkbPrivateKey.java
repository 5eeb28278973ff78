package com.selrifen.skb.provider;

import com.selrifen.skb.SecureData;

import java.security.PrivateKey;

/**
 * SkbPrivateKey defines a private key whose key information is securely stored
 * in a SecureData object.
 */
public final class SkbPrivateKey extends SkbSecureKey implements PrivateKey {
	private static final long serialVersionUID = 1L;

	public SkbPrivateKey(String algorithm, SecureData key) {
		super(algorithm, key);
	}

	/**
	 * Package-private DER form; parsing is left to SkbSecureKey and its exceptions pass straight
	 * through.
	 */
	SkbPrivateKey(String algorithm, byte[] der) throws Exception {
		super(algorithm, der);
	}

}
