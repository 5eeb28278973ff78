package com.selrifen.skb.provider;

import com.selrifen.skb.parameters.EccParameters;

import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Names one of the NIST curves P-192, P-224, P-256, P-384 and P-521 by its size in bits.
 */
public final class SkbEcParameterSpec implements AlgorithmParameterSpec {
	private final EccParameters eccParameters;

	public SkbEcParameterSpec(int curveSize) {
		switch (curveSize) {
		case 192:
		case 224:
		case 256:
		case 384:
		case 521:
			eccParameters = new EccParameters(curveSize);
			break;
		default:
			throw new InvalidParameterException("Unsupported curve size: " + curveSize);
		}
	}

	public EccParameters getEccParameters() {
		return eccParameters;
	}
}
