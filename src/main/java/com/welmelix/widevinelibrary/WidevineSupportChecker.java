/*
 * Reports whether the device can create a Widevine MediaDrm and supports the Widevine crypto
 * scheme. The check runs on a worker thread, and the caller waits for it at most 3000 ms. The
 * worker and the caller share the status field, and the result is logged before it is returned.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.C;

class WidevineSupportChecker {
    private static final String TAG = "welmelix_safetynet";

    static final int STATUS_SUPPORTED = 0;
    static final int STATUS_UNSUPPORTED = 1;
    static final int STATUS_TIMEOUT = 2;
    static final int STATUS_UNKNOWN = 15;

    WidevineSupportChecker(Context context) {
    }

    /**
     * Written by the worker thread and read by the caller after the join.
     */
    private int status;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    int checkDrmSupport() {
        status = STATUS_UNKNOWN;

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    status = STATUS_UNKNOWN;
                    MediaDrm mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
                    Log.d(TAG, mediaDrm.getClass().getName() + " has been created!");

                    if (MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID)) {
                        status = STATUS_SUPPORTED;
                    } else {
                        status = STATUS_UNSUPPORTED;
                    }
                    mediaDrm.release();
                } catch (UnsupportedSchemeException e) {
                    // Thrown by the MediaDrm constructor when the scheme is not supported.
                    status = STATUS_UNSUPPORTED;
                    e.printStackTrace();
                }
            }
        };
        t.start();

        try {
            t.join(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A worker still running after the wait gives STATUS_TIMEOUT and is interrupted.
        if (t.isAlive()) {
            status = STATUS_TIMEOUT;
            t.interrupt();
        }

        Log.d(TAG, "authCode: " + status);
        return status;
    }
}
