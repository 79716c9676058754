package com.mivivio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.mivivio.helpers.MyLog;

import java.util.Collections;

/**
 * Opens the app's database, holding the tables of the tokens, encryption sets, service days and stations.
 */
public class DbOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = DbOpenHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "mivivio.db";
    private static final int DATABASE_VERSION = 1;

    private static final String[] TABLES = new String[]{TokensDbAdapter.TABLE_NAME,
            EncryptionSetDbAdapter.TABLE_NAME, ServiceDayDbAdapter.TABLE_NAME, StationsDbAdapter.TABLE_NAME};

    public DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TokensDbAdapter.CREATE);
        db.execSQL(EncryptionSetDbAdapter.CREATE);
        db.execSQL(ServiceDayDbAdapter.CREATE);
        db.execSQL(StationsDbAdapter.CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MyLog.i(TAG, "upgrading database from " + oldVersion + " to " + newVersion);
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * @param table - table to insert into
     * @param columns - columns given, in the order of the statement's bind positions
     * @return INSERT statement with one ? per column
     */
    public static String createInsert(String table, String[] columns) {
        return "INSERT INTO " + table + " (" + TextUtils.join(", ", columns) + ") VALUES ("
                + TextUtils.join(", ", Collections.nCopies(columns.length, "?")) + ")";
    }
}
