package com.selrifen.skb.provider;

import java.security.Provider;

/**
 * The SKB provider: MessageDigest and Signature (signing only) services run on the SKB engine.
 * Algorithm names are matched ignoring case, e.g. "SHA256withRSA" finds SHA256WITHRSA.
 */
public final class SkbProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public static final String NAME = "SKB";

	@SuppressWarnings("deprecation")
	public SkbProvider() {
		super(NAME, 1.0, "SKB white-box digests and signatures");
		for (String name : SkbMessageDigestSpi.SKB_ALGORITHM_MAP.keySet()) {
			putService(new SkbService(this, "MessageDigest", name));
		}
		for (SkbSignatureSpi.Algo algo : SkbSignatureSpi.Algo.values()) {
			putService(new SkbService(this, "Signature", algo.name()));
		}
	}

	/** The SPIs have only a (String algorithm) constructor, so the service builds them itself. */
	private static final class SkbService extends Service {
		SkbService(Provider provider, String type, String algorithm) {
			super(provider, type, algorithm,
					"MessageDigest".equals(type) ? SkbMessageDigestSpi.class.getName() : SkbSignatureSpi.class.getName(),
					null, null);
		}

		@Override
		public Object newInstance(Object constructorParameter) {
			return "MessageDigest".equals(getType()) ? new SkbMessageDigestSpi(getAlgorithm())
					: new SkbSignatureSpi(getAlgorithm());
		}
	}
}
