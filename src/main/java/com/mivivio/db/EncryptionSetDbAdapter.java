/*
 * Stores and reads encryption sets in the encryptionSets SQLite table, and picks the one in force
 * for an algorithm. open must run before any other call, because every query, insert and delete
 * uses the db handle it sets; close releases the helper. Rows go in as text under ids the caller
 * chooses. They come out through getAllEncryptionSets, which parses the three timestamp columns
 * with one shared format. getCurrentEncryptionSet then filters that full list in memory rather
 * than in SQL.
 */
package com.mivivio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivivio.helpers.AppConstants;
import com.mivivio.models.EncryptionSet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Data access object for encryption sets.
 */
public class EncryptionSetDbAdapter {

	private final Context context;
	private DbOpenHelper openHelper;
	private SQLiteDatabase db;
	//////////////////////////////////////////////
	//<editor-fold desc="Database">
	//////////////////////////////////////////////
	public static final String TABLE_NAME = "encryptionSets";

	// fields
	public static final String KEY_ID = "_id";
	public static final String KEY_TRANSIT_ID = "transitId";
	public static final String KEY_ALGORITHM = "algorithm";
	public static final String KEY_PUBLIC_KEY = "publicKey";
	public static final String KEY_INITIALIZATION_VECTOR = "initializationVector";
	public static final String KEY_VALID_FROM = "validFrom";
	public static final String KEY_VALID_UNTIL = "validUntil";
	public static final String KEY_CREATED = "created";

	/**
	 * Projection for reads; getAllEncryptionSets looks each column up by name, so the order here
	 * does not matter.
	 */
	private final static String[] COLUMNS = new String[] {
			KEY_ID,
			KEY_TRANSIT_ID,
			KEY_ALGORITHM,
			KEY_PUBLIC_KEY,
			KEY_INITIALIZATION_VECTOR,
			KEY_VALID_FROM,
			KEY_VALID_UNTIL,
			KEY_CREATED };

	public EncryptionSetDbAdapter(Context context) {
		this.context = context;
	}

	/**
	 * The three time columns are TEXT and must match dateTimeFormat's pattern (year-month-day, a
	 * literal T, then 24-hour time) for getAllEncryptionSets to read them back.
	 */
	public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_TRANSIT_ID + " INTEGER, "
			+ KEY_ALGORITHM + " TEXT NOT NULL, "
			+ KEY_PUBLIC_KEY + " TEXT NOT NULL, "
			+ KEY_INITIALIZATION_VECTOR + " TEXT NOT NULL, "
			+ KEY_VALID_FROM + " TEXT NOT NULL, "
			+ KEY_VALID_UNTIL + " TEXT NOT NULL, "
			+ KEY_CREATED + " TEXT NOT NULL);";

	public void open() {
		openHelper = new DbOpenHelper(context);
		db = openHelper.getWritableDatabase();
	}

	public void close() {
		openHelper.close();
	}

	//</editor-fold>

	//////////////////////////////////////////////
	//<editor-fold desc="Public Methods">
	//////////////////////////////////////////////
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", AppConstants.getLocale());
	/**
	 * Builds one EncryptionSet per row in the table's natural order, turning each parsed timestamp
	 * into a Calendar. An empty table gives an empty list.
	 */
	public List<EncryptionSet> getAllEncryptionSets() {
		List<EncryptionSet> encryptionSets = new ArrayList<>();
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			EncryptionSet encryptionSet = new EncryptionSet();
			encryptionSet.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
			encryptionSet.setTransitId(cursor.getInt(cursor.getColumnIndex(KEY_TRANSIT_ID)));
			encryptionSet.setAlgorithm(cursor.getString(cursor.getColumnIndex(KEY_ALGORITHM)));
			encryptionSet.setPublicKey(cursor.getString(cursor.getColumnIndex(KEY_PUBLIC_KEY)));
			encryptionSet.setInitializationVector(cursor.getString(cursor.getColumnIndex(KEY_INITIALIZATION_VECTOR)));
			Date validFromDate = null;
			Date validUntilDate = null;
			Date createdDate = null;
			try {
				validFromDate = dateTimeFormat.parse(cursor.getString(cursor.getColumnIndex(KEY_VALID_FROM)));
				validUntilDate = dateTimeFormat.parse(cursor.getString(cursor.getColumnIndex(KEY_VALID_UNTIL)));
				createdDate = dateTimeFormat.parse(cursor.getString(cursor.getColumnIndex(KEY_CREATED)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar validFrom = Calendar.getInstance();
			validFrom.setTime(validFromDate);
			encryptionSet.setValidFrom(validFrom);
			Calendar validUntil = Calendar.getInstance();
			validUntil.setTime(validUntilDate);
			encryptionSet.setValidUntil(validUntil);
			Calendar created = Calendar.getInstance();
			created.setTime(createdDate);
			encryptionSet.setCreated(created);
			encryptionSets.add(encryptionSet);
			cursor.moveToNext();
		}
		cursor.close();
		return encryptionSets;
	}

	public EncryptionSet getCurrentEncryptionSet(String algorithm) {
		EncryptionSet current = null;
		Calendar today = Calendar.getInstance();
		List<EncryptionSet> encSets = getAllEncryptionSets();
		for (EncryptionSet set : encSets) {
			// A set qualifies only when its algorithm matches ignoring case and its validity
			// window strictly contains now; a set starting or ending at exactly this instant is
			// skipped.
			if (set.getAlgorithm().equalsIgnoreCase(algorithm) && today.after(set.getValidFrom()) && today.before(set.getValidUntil())) {
				if (current == null) {
					current = set;
				} else {
					// Among qualifying sets, the one that expires first wins: of two sets ending
					// in 10 and 30 days, the 10-day one is returned. On a tie the set met first in
					// the list stays, and null is returned when none qualify.
					if (current.getValidUntil().after(set.getValidUntil())) {
						current = set;
					}
				}
			}
		}
		return current;
	}

	public void deleteAllEncryptionSets() {
		db.delete(TABLE_NAME, null, null);
		// Also removes this table's row from sqlite_sequence, so the AUTOINCREMENT counter starts
		// over.
		db.delete("sqlite_sequence", "name = '" + TABLE_NAME + "'", null);
	}

	public void deleteEncryptionSetById(int id) {
		String WHERE = KEY_ID + "='" + id + "'";
		db.delete(TABLE_NAME, WHERE, null);
	}

	public void insertEncryptionSet(int id, int transitId, String algorithm, String publicKey, String initializationVector, String validFrom, String validUntil, String created) {
		ContentValues initialValues = new ContentValues();
		// The id is written explicitly, so the caller's id becomes the primary key. A duplicate id
		// makes the insert fail, which SQLiteDatabase.insert reports by returning -1, and that
		// result is not checked here.
		initialValues.put(KEY_ID, id);
		initialValues.put(KEY_TRANSIT_ID, transitId);
		initialValues.put(KEY_ALGORITHM, algorithm);
		initialValues.put(KEY_PUBLIC_KEY, publicKey);
		initialValues.put(KEY_INITIALIZATION_VECTOR, initializationVector);
		// Timestamps are stored as the caller's strings unchanged, so they must already be in the
		// pattern getAllEncryptionSets parses.
		initialValues.put(KEY_VALID_FROM, validFrom);
		initialValues.put(KEY_VALID_UNTIL, validUntil);
		initialValues.put(KEY_CREATED, created);

		db.insert(TABLE_NAME, null, initialValues);
	}
	//</editor-fold>


}
