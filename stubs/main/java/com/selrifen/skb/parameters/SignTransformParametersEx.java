// Stands in for the SKB engine's sign transform parameters (algorithm, key, algorithm-specific extension).
package com.selrifen.skb.parameters;

import com.selrifen.skb.SecureData;
import com.selrifen.skb.Transform;

public final class SignTransformParametersEx {
	public final Transform.SignatureAlgorithm algorithm;
	public final SecureData key;
	private Object extension;

	public SignTransformParametersEx(Transform.SignatureAlgorithm algorithm, SecureData key, Object extension) {
		this.algorithm = algorithm;
		this.key = key;
		this.extension = extension;
	}

	public Object getExtension() {
		return extension;
	}

	public void setExtension(Object extension) {
		this.extension = extension;
	}
}
