// Stands in for the SKB engine's digest transform parameters.
package com.selrifen.skb.parameters;

import com.selrifen.skb.Transform;

public final class DigestTransformParameters {
	public final Transform.DigestAlgorithm algorithm;

	public DigestTransformParameters(Transform.DigestAlgorithm algorithm) {
		this.algorithm = algorithm;
	}
}
