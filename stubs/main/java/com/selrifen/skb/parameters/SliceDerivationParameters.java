// Stands in for the SKB engine's slice derivation parameters: size bytes taken from offset.
package com.selrifen.skb.parameters;

public final class SliceDerivationParameters {
	public final long offset;
	public final int size;

	public SliceDerivationParameters(long offset, int size) {
		this.offset = offset;
		this.size = size;
	}
}
