// Stand-in for the player library: the session's keys have expired.
package com.google.android.exoplayer2.drm;

public class KeysExpiredException extends Exception {}
