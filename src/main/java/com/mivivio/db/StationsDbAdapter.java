/*
 * Keeps a SQLite table of transit stations, each row holding a carrier name, station id, display
 * name and coordinates, and offers counting, lookup, search, deletion and insertion on it. open()
 * must run first, since every other method uses the database handle it sets. Reads return cursors
 * sorted by carrier, then station name, and the caller must close them. Bulk loading runs as
 * startInsert, then insertStationBulk once per row, then endInsert, all sharing one compiled
 * statement and one open transaction.
 */
package com.mivivio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mivivio.helpers.MyLog;

public class StationsDbAdapter {
    /**
     * Context of application who uses us.
     */
    private final Context mContext;
    private DbOpenHelper mOpenHelper;
    private SQLiteDatabase db;
    private SQLiteStatement statement;


    public StationsDbAdapter(Context context) {
        mContext = context;
    }

    // station database fields
    public static final String TABLE_NAME = "stations";
    public static final String KEY_ID = "_id";
    public static final String KEY_CARRIER_NAME = "CarrierName";
    public static final String KEY_STATION_ID = "StationID";
    public static final String KEY_STATION_NAME = "StationName";
    public static final String KEY_LATITUDE = "Latitude";
    public static final String KEY_LONGITUDE = "Longitude";

    static private final String[] COLUMNS = new String[] { KEY_ID, KEY_CARRIER_NAME,
            KEY_STATION_ID, KEY_STATION_NAME, KEY_LATITUDE, KEY_LONGITUDE };
    static private final String INSERT_QUERY = DbOpenHelper.createInsert(TABLE_NAME, new String[]{KEY_CARRIER_NAME,
            KEY_STATION_ID, KEY_STATION_NAME, KEY_LATITUDE, KEY_LONGITUDE});

    /**
     * NOCASE makes equality tests and sorting on carrier and station names ignore ASCII case.
     * AUTOINCREMENT keeps the last id in sqlite_sequence, which truncateStations clears.
     */
    public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_CARRIER_NAME
            + " TEXT NOT NULL COLLATE NOCASE, " + KEY_STATION_ID + " TEXT NOT NULL, "
            + KEY_STATION_NAME + " TEXT NOT NULL COLLATE NOCASE, " + KEY_LATITUDE + " REAL NOT NULL, "
            + KEY_LONGITUDE + " REAL NOT NULL);";



    // open the database
    public void open() {
        mOpenHelper = new DbOpenHelper(mContext);
        db = mOpenHelper.getWritableDatabase();
    }

    // close the database
    public void close() {
        mOpenHelper.close();
    }

    /**
     * Counts by fetching every row into a cursor and reading its size; an empty table gives 0.
     */
    public int getStationsCount(){
        int count;
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,
                null, null);
        count = cursor.getCount();
        cursor.close();
        return count;
    }

    public Cursor getStation(String stationName){

        // Because the column is NOCASE, "central" also matches "Central", and the cursor may hold
        // rows from several carriers.
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, KEY_STATION_NAME
                + " = ?", new String[] { String.valueOf(stationName) }, null, null, KEY_CARRIER_NAME + " ASC, "
                + KEY_STATION_NAME + " ASC");
        return cursor;
    }

    // return all table rows in a cursor form
    public Cursor getAllStations() {
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null,
                null, KEY_CARRIER_NAME + " ASC, " + KEY_STATION_NAME + " ASC");

        return cursor;
    }

    public Cursor getStationsByPartialName(String partialStation) {


        // The term is wrapped in % for a substring match and quoted by sqlEscapeString, so "Main"
        // becomes '%Main%'; a % or _ typed by the user still acts as a wildcard.
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, KEY_STATION_NAME
                + " LIKE " + DatabaseUtils.sqlEscapeString("%" + partialStation + "%"), null, null, null,
                KEY_CARRIER_NAME + " ASC, " + KEY_STATION_NAME + " ASC");

        return cursor;
    }

    public String getStationNameById(String stationId) {
        Cursor cursor = db.query(TABLE_NAME, new String[] { KEY_STATION_NAME },
                KEY_STATION_ID + " = ?", new String[] { String.valueOf(stationId) }, null, null, null, null);
        // Stays empty when no station has the id; otherwise the first matching row's name is used.
        String stationName = "";
        if (cursor.moveToFirst())
            stationName = cursor.getString(cursor.getColumnIndex(KEY_STATION_NAME));
        cursor.close();
        return stationName;

    }

    // deletes all records from table
    public void truncateStations() {
        db.delete(TABLE_NAME, null, null);
        // Removing this table's sqlite_sequence row makes the next AUTOINCREMENT id start from 1
        // again.
        db.delete("sqlite_sequence", "name = '" + TABLE_NAME + "'", null);
    }

    public void selectivelyTruncate(String carrierId) {
        try {
            // Deletes only rows whose carrier name equals the value; a failure is logged and not
            // rethrown.
            db.delete(TABLE_NAME, KEY_CARRIER_NAME + "=?", new String[] { String.valueOf(carrierId) });
        } catch (Exception e){
            MyLog.e("StationsDBAdapter", e.getMessage());
        }
    }

    // add record to table
    public void insertStation(String carrierName, String stationID,
                              String stationName, float latitude, float longitude) {

        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_CARRIER_NAME, carrierName);
        initialValues.put(KEY_STATION_ID, stationID);
        initialValues.put(KEY_STATION_NAME, stationName);
        initialValues.put(KEY_LATITUDE, latitude);
        initialValues.put(KEY_LONGITUDE, longitude);

        db.insert(TABLE_NAME, null, initialValues);

    }

    /**
     * Must come before any insertStationBulk call, which binds to the statement compiled here; the
     * transaction stays open until endInsert.
     */
    public void startInsert() {
        statement = db.compileStatement(INSERT_QUERY);
        db.beginTransaction();
    }

    public void insertStationBulk(String carrierName, String stationID,
                              String stationName, float latitude, float longitude) {

        statement.clearBindings();
        // The query is used only for its column layout: _id is index 0, and CarrierName through
        // Longitude are 1 to 5.
        Cursor cursor = db.query(TABLE_NAME, null, null,
                null, null, null, null);

        // table column indexes line up with the 1-based bind positions of the insert statement
        statement.bindString(cursor.getColumnIndex(KEY_CARRIER_NAME), carrierName);
        statement.bindString(cursor.getColumnIndex(KEY_STATION_ID), stationID);
        statement.bindString(cursor.getColumnIndex(KEY_STATION_NAME), stationName);
        statement.bindDouble(cursor.getColumnIndex(KEY_LATITUDE), latitude);
        statement.bindDouble(cursor.getColumnIndex(KEY_LONGITUDE), longitude);

        cursor.close();
        statement.execute();

    }

    /**
     * Marks success unconditionally, so every row executed since startInsert commits together.
     */
    public void endInsert() {
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
