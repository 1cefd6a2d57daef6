/*
 * Stores ad configuration and the time of the last interstitial in a single-table SQLite database
 * through SQLiteOpenHelper. insertconfig adds a row stamped with the current time, updateconfig
 * and updatetime rewrite columns, and lasttime, SelectIDConfig and SelectConfig read values back.
 * Each scalar read uses whichever row the query returns first.
 */
package com.talvavia.waptrick;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppConfig extends SQLiteOpenHelper {

    private static String cdb = "wapdam_conf.db" ;

    public AppConfig(Context context)
    {
        // Schema version is 1; raising it makes Android call onUpgrade, which discards the stored
        // table.
        super(context, cdb, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE appconfig (cfid INTEGER DEFAULT 0,banner TEXT,interstitial TEXT,lastads INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // An upgrade keeps no data: the table is dropped and then recreated empty.
        db.execSQL("DROP TABLE IF EXISTS appconfig");
        onCreate(db);
    }

    public void insertconfig(int cfid, String banner, String interstitial) {
        Long timenow = System.currentTimeMillis();
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("cfid", cfid);
        values.put("banner", banner);
        values.put("interstitial", interstitial);
        // A new row records the current time as its last ad time, so lasttime reports this moment
        // until updatetime runs.
        values.put("lastads", timenow);
        db.insert("appconfig", null, values);
    }
    public void updateconfig(int cfid, String banner, String interstitial) {
        SQLiteDatabase db = this.getWritableDatabase();
        // There is no WHERE clause, so every row is rewritten; if no row exists, nothing changes.
        db.execSQL("UPDATE appconfig SET cfid = ?, banner = ?, interstitial = ?", new Object[] {cfid, banner, interstitial});

    }
    public void updatetime() {
        Long timenow = System.currentTimeMillis();
        SQLiteDatabase db = this.getWritableDatabase();
        // Writes the current time in milliseconds into every row.
        db.execSQL("UPDATE appconfig SET lastads = '" + timenow + "'");
    }

    public Long lasttime() {
        String SELECT_QUERY = "SELECT lastads FROM appconfig";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_QUERY, null);
        try {
            if(cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex("lastads"));
            }
            // null means no row exists yet.
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public int SelectIDConfig() {
        String SELECT_QUERY = "SELECT cfid FROM appconfig";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_QUERY, null);
        try {
            if(cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("cfid"));
            }
            // Returns 0 when no row exists, the same value as the column default.
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns an open cursor over all columns, and the caller must close it.
     */
    public Cursor SelectConfig() {
        String SELECT_QUERY = "SELECT * FROM appconfig";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_QUERY, null);
        return cursor;
    }
}
