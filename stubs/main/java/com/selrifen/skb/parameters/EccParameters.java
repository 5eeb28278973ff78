// Stands in for the SKB engine's elliptic curve parameters; the key must lie on the curve.
package com.selrifen.skb.parameters;

public final class EccParameters {
	/** Curve size in bits, e.g. 256 or 521. */
	public final int curveSize;

	public EccParameters(int curveSize) {
		this.curveSize = curveSize;
	}
}
