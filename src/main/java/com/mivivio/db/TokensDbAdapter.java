/*
 * Caches one encrypted image per date string in the tokens SQLite table and returns it as a
 * decoded Bitmap. getTokenByDate derives the decryption key from the date's day of year, then
 * prunes every row with an earlier date. open must precede all other calls.
 */
package com.mivivio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mivivio.R;
import com.mivivio.helpers.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class TokensDbAdapter {
    private final Context context;
    private DbOpenHelper dbOpenHelper;
    private SQLiteDatabase db;


    // Tokens database fields
    public static final String TABLE_NAME = "tokens";
    public static final String KEY_ID = "_id";
    public static final String KEY_DATE = "date";
    public static final String KEY_IMAGE = "image";


    private final static String[] COLUMNS = new String[]{KEY_ID,
            KEY_DATE, KEY_IMAGE};

    /**
     * date is UNIQUE, so a second insertToken for the same date adds no row.
     */
    public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_DATE
            + " TEXT UNIQUE NOT NULL, " + KEY_IMAGE + " TEXT NOT NULL);";

    // constructor
    public TokensDbAdapter(Context context) {
        this.context = context;
    }

    public void open() {
        dbOpenHelper = new DbOpenHelper(context);
        db = dbOpenHelper.getWritableDatabase();
    }

    // close database
    public void close() {
        dbOpenHelper.close();
    }

    /**
     * True when at least one row holds this exact date string.
     */
    public boolean hasDate(String date){
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, KEY_DATE + " = ?",
                new String[]{String.valueOf(date)}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    // returns a row object based off date
    public Bitmap getTokenByDate(String date) {
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, KEY_DATE + " = ?",
                new String[]{String.valueOf(date)}, null, null, null);
        Bitmap bitmap;
        if (cursor.moveToFirst()){
            // The date must split into at least three numeric parts (year, month, day), or the
            // indexing or Integer.valueOf throws. The middle part goes straight into Calendar's
            // month field, which counts from zero. The day of year from that Calendar, as decimal
            // text in UTF-8, is the key for CryptoUtils.decryptBase64.
            String[] calValues = date.split(context.getResources().getString(R.string.dash));
            Calendar today = Calendar.getInstance();
            today.set(Integer.valueOf(calValues[0]), Integer.valueOf(calValues[1]), Integer.valueOf(calValues[2]));
            byte[] decrypted = null;
            try {
                decrypted = CryptoUtils.decryptBase64(context, String.valueOf(today.get(Calendar.DAY_OF_YEAR)).getBytes("UTF-8") , cursor.getString(cursor
                        .getColumnIndex(KEY_IMAGE)));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            bitmap = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length );
            // Once the cursor is closed, rows whose date sorts before this one as text are
            // deleted. That matches chronological order only when the date strings are fixed-width
            // and zero-padded.
            cursor.close();

            // Delete all previous existing dates.
            db.delete(TABLE_NAME, KEY_DATE + " < ?", new String[]{date});

        } else {
            cursor.close();
            bitmap = null;
        }
        return bitmap;
    }

    // deletes all records from table
    public void truncateTokens() {

        db.delete(TABLE_NAME, null, null);
        // Also resets AUTOINCREMENT numbering for the table.
        db.delete("sqlite_sequence", "name = '" + TABLE_NAME + "'", null);
    }

    public void insertToken(String date, String data) {
        // object ready to be inserted into the database
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_DATE, date);
        initialValues.put(KEY_IMAGE, data);
        // An insert that conflicts on a duplicate date is reported by a -1 return, which is not
        // checked here.
        db.insert(TABLE_NAME, null, initialValues);
    }

}
