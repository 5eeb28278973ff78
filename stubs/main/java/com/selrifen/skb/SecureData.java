// Stands in for the SKB engine's SecureData: key material (a JDK private key or raw secret bytes).
package com.selrifen.skb;

import com.selrifen.skb.parameters.SliceDerivationParameters;

import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;

public final class SecureData {
	public enum DerivationAlgorithm {
		SKB_DERIVATION_ALGORITHM_SLICE
	}

	public static final class Info {
		public final int size;

		Info(int size) {
			this.size = size;
		}
	}

	final PrivateKey privateKey;
	final byte[] bytes;
	private final Info info;

	private SecureData(PrivateKey privateKey, byte[] bytes, int size) {
		this.privateKey = privateKey;
		this.bytes = bytes;
		this.info = new Info(size);
	}

	/** Size is the modulus length for RSA and the curve's byte length for EC (66 for P-521). */
	public static SecureData fromPrivateKey(PrivateKey key) {
		int bits = key instanceof ECPrivateKey ? ((ECPrivateKey) key).getParams().getCurve().getField().getFieldSize()
				: ((RSAPrivateKey) key).getModulus().bitLength();
		return new SecureData(key, null, (bits + 7) / 8);
	}

	public static SecureData fromBytes(byte[] raw) {
		return new SecureData(null, raw.clone(), raw.length);
	}

	public Info getInfo() {
		return info;
	}

	public SecureData derive(DerivationAlgorithm algorithm, SliceDerivationParameters params) {
		if (bytes == null) {
			throw new IllegalStateException("Only raw key bytes can be sliced");
		}
		int from = (int) params.offset;
		return fromBytes(Arrays.copyOfRange(bytes, from, from + params.size));
	}
}
