// Stands in for the SKB white-box crypto engine: creates transforms that run on the JDK's own providers.
package com.selrifen.skb;

import java.security.GeneralSecurityException;

public final class Engine {
	private Engine() {
	}

	public static Transform createTransform(Transform.TransformType type, Object params) throws GeneralSecurityException {
		return new Transform(type, params);
	}
}
