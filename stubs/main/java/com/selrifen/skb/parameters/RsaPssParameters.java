// Stands in for the SKB engine's RSA-PSS parameters.
package com.selrifen.skb.parameters;

import com.selrifen.skb.Transform;

public final class RsaPssParameters {
	public final int saltLength;
	/** MGF1 digest; null means the signature's own digest. */
	public final Transform.DigestAlgorithm mgf1Digest;

	public RsaPssParameters(int saltLength, Transform.DigestAlgorithm mgf1Digest) {
		this.saltLength = saltLength;
		this.mgf1Digest = mgf1Digest;
	}
}
