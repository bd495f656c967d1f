/*
 * Opens or creates the SQLite file at the given path through SQLiteOpenHelper. onCreate builds the
 * points table the first time the file is opened.
 */
package com.zenveno.carwebguru.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The track database at the given path: table points, one row a stored fix (stamp in ms, speed in
 * m/s, battery in percent).
 */
public class TrackerDatabase extends SQLiteOpenHelper {
    private static final int VERSION = 1;

    public TrackerDatabase(Context context, String path) {
        super(context, path, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because id uses AUTOINCREMENT, SQLite never reuses the id of a deleted row.
        db.execSQL("create table points (id integer primary key autoincrement, stamp integer, "
                + "latitude real, longitude real, speedMS real, altitude real, battery integer, bearing real)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
