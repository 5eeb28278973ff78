package com.welmelix.widevinelibrary;

import android.content.Context;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Deletes the stored licenses whose license duration has run out since their registration. A
 * device clock earlier than a registration time is reported to the handler as message 1, a
 * record that cannot be read back as message 2; with a null handler it only cleans.
 */
class LicenseCleanupThread extends Thread {
    static final int MSG_DEVICE_TIME_MODIFIED = 1;
    static final int MSG_DATABASE_DECRYPT = 2;

    private final Context context;
    private final Handler handler;

    LicenseCleanupThread(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        LicenseDatabase db = new LicenseDatabase(context);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        long now = System.currentTimeMillis();
        try {
            for (ContentLicenseInfo info : db.getAllLicenses()) {
                long registered;
                long licenseDuration;
                try {
                    info.getKeySetId();
                    registered = dateFormat.parse(info.registeredDate).getTime();
                    licenseDuration = Long.parseLong(info.licenseDuration);
                } catch (Exception e) {
                    report(MSG_DATABASE_DECRYPT, new DatabaseDecryptException(e));
                    continue;
                }
                if (now < registered) {
                    report(MSG_DEVICE_TIME_MODIFIED, new DetectedDeviceTimeModifiedException(
                            "Device time " + dateFormat.format(new Date(now)) + " is earlier than " + info.registeredDate));
                } else if ((now - registered) / 1000 >= licenseDuration) {
                    db.deleteLicense(info.cid, info.siteId);
                }
            }
        } finally {
            db.close();
        }
    }

    private void report(int what, Exception e) {
        if (handler != null) {
            handler.obtainMessage(what, e).sendToTarget();
        }
    }
}
