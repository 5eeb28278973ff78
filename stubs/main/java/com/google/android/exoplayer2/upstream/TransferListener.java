// Stand-in for the player library: transfer listener type (not called back here).
package com.google.android.exoplayer2.upstream;

public interface TransferListener {}
