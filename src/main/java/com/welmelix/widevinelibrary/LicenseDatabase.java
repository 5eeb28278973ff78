/*
 * Stores offline licence records in one SQLite table through SQLiteOpenHelper. Each row holds the
 * site id, key set id, content id, registration date and two durations, all as text. Lookups by
 * content id and site id share one WHERE clause. Every read goes through query, which copies the
 * rows into ContentLicenseInfo objects ordered by the auto-increment contentIndex, so earlier
 * insertions come first. Each write fetches the writable database anew.
 */
package com.welmelix.widevinelibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the offline licenses, one record per content id and site id.
 */
class LicenseDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "welmelix_license.db";
    /**
     * A change here routes existing databases through onUpgrade, which is empty.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "license";
    /**
     * findLicense and deleteLicense both bind the placeholders in the order cid, siteId.
     */
    private static final String WHERE_CONTENT = "cid = ? AND siteId = ?";

    LicenseDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Instances on other threads may open a new database at the same time, so the table may
     * already stand when this runs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (contentIndex INTEGER PRIMARY KEY AUTOINCREMENT, siteId TEXT, "
                + "keySetId TEXT, cid TEXT, registeredDate TEXT, playbackDuration TEXT, licenseDuration TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    ContentLicenseInfo findLicense(String cid, String siteId) {
        List<ContentLicenseInfo> found = query(WHERE_CONTENT, new String[] {cid, siteId});
        // With several matches, the row with the lowest contentIndex is returned; with none, the
        // result is null.
        return found.isEmpty() ? null : found.get(0);
    }

    List<ContentLicenseInfo> getAllLicenses() {
        // A null selection and null arguments select every row of every site.
        return query(null, null);
    }

    void insertLicense(ContentLicenseInfo info) {
        ContentValues values = new ContentValues();
        values.put("siteId", info.siteId);
        values.put("keySetId", info.keySetId);
        values.put("cid", info.cid);
        values.put("registeredDate", info.registeredDate);
        values.put("playbackDuration", info.playbackDuration);
        values.put("licenseDuration", info.licenseDuration);
        // A null field in info is stored as SQL NULL, because ContentValues keeps the null value.
        getWritableDatabase().insert(TABLE, null, values);
    }

    void deleteLicense(String cid, String siteId) {
        // Removes every row that matches both ids, so duplicate records go together.
        getWritableDatabase().delete(TABLE, WHERE_CONTENT, new String[] {cid, siteId});
    }

    void removeAllLicenses(String siteId) {
        // Deletes all records of one site, whatever their content id.
        getWritableDatabase().delete(TABLE, "siteId = ?", new String[] {siteId});
    }

    private List<ContentLicenseInfo> query(String selection, String[] args) {
        List<ContentLicenseInfo> list = new ArrayList<ContentLicenseInfo>();
        // Ordering by contentIndex gives insertion order, which is what lets findLicense pick the
        // first record.
        Cursor cursor = getReadableDatabase().query(TABLE, null, selection, args, null, null, "contentIndex");
        try {
            while (cursor.moveToNext()) {
                ContentLicenseInfo info = new ContentLicenseInfo();
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing,
                // instead of reading at index -1.
                info.contentIndex = cursor.getInt(cursor.getColumnIndexOrThrow("contentIndex"));
                info.siteId = cursor.getString(cursor.getColumnIndexOrThrow("siteId"));
                info.keySetId = cursor.getString(cursor.getColumnIndexOrThrow("keySetId"));
                info.cid = cursor.getString(cursor.getColumnIndexOrThrow("cid"));
                info.registeredDate = cursor.getString(cursor.getColumnIndexOrThrow("registeredDate"));
                info.playbackDuration = cursor.getString(cursor.getColumnIndexOrThrow("playbackDuration"));
                info.licenseDuration = cursor.getString(cursor.getColumnIndexOrThrow("licenseDuration"));
                list.add(info);
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        return list;
    }
}
