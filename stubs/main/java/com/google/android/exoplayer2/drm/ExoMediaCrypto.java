// Stand-in for the player library: marker type of a media crypto object.
package com.google.android.exoplayer2.drm;

public interface ExoMediaCrypto {}
