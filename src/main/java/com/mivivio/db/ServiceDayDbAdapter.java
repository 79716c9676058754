/*
 * Persists service-day records in the service_days SQLite table and turns rows back into
 * ServiceDay objects. Callers must call open first, because it creates the helper and the writable
 * db that every query, insert and delete uses, and call close when done. Flags are written as 1 or
 * 0 and times as millisecond longs. getAllServiceDays reverses both encodings when it rebuilds
 * each row.
 */
package com.mivivio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivivio.models.ServiceDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This is where the SQLite methods reside for the Service_Days table.
 */
public class ServiceDayDbAdapter {

	private final Context context;
	private DbOpenHelper openHelper;
	private SQLiteDatabase db;

	//////////////////////////////////////////////
	//<editor-fold desc="Database">
	//////////////////////////////////////////////

	// service_days database fields
	public static final String TABLE_NAME = "service_days";

	public static final String KEY_ID = "_id";

	public static final String KEY_SERVICE_DAY_ID = "id_num";

	public static final String KEY_CREATED_DATE_TIME = "created_date_time";

	public static final String KEY_ACTIVE = "active";

	public static final String KEY_TYPE_SPECIFIC = "type_specific";

	public static final String KEY_SERVICE_SECONDS = "service_seconds";

	public static final String KEY_SERVICE_SPAN = "service_span";

	public static final String KEY_START_SECONDS = "start_seconds";

	public static final String KEY_TICKET_TYPES = "ticket_types";

	public static final String KEY_UPDATED_DATE_TIME = "updated_date_time";

	/**
	 * Listed for reference only; getAllServiceDays passes a null projection and so reads every
	 * column.
	 */
	private final static String[] COLUMNS = new String[] { KEY_ID,
		KEY_SERVICE_DAY_ID, KEY_CREATED_DATE_TIME, KEY_ACTIVE,
		KEY_TYPE_SPECIFIC, KEY_SERVICE_SECONDS, KEY_SERVICE_SPAN,
		KEY_START_SECONDS, KEY_TICKET_TYPES, KEY_UPDATED_DATE_TIME };

	public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " ("
		+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ KEY_SERVICE_DAY_ID + " INTEGER, "
		+ KEY_CREATED_DATE_TIME + " INTEGER, "
		+ KEY_ACTIVE + " INTEGER, "
		+ KEY_TYPE_SPECIFIC + " INTEGER, "
		+ KEY_SERVICE_SECONDS + " INTEGER, "
		+ KEY_SERVICE_SPAN + " INTEGER, "
		+ KEY_START_SECONDS + " INTEGER, "
		+ KEY_TICKET_TYPES + " TEXT, "
		+ KEY_UPDATED_DATE_TIME + " INTEGER" + ");";

	// Constructor
	public ServiceDayDbAdapter(Context context) {
		this.context = context;
	}

	// open the database
	public void open() {
		openHelper = new DbOpenHelper(context);
		db = openHelper.getWritableDatabase();
	}

	// close the database
	public void close() {
		openHelper.close();
	}

	//</editor-fold>

	//////////////////////////////////////////////
	//<editor-fold desc="Public Methods">
	//////////////////////////////////////////////
	// return all table rows in a list form
	public List<ServiceDay> getAllServiceDays() {

		List<ServiceDay> serviceDays = new ArrayList<>();

		// Null selection and ordering return every row in the table's natural order; an empty
		// table yields an empty list.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,
			null);

		cursor.moveToFirst();
		ServiceDay serviceDayFeedDocument;
		while (!cursor.isAfterLast()) {
			serviceDayFeedDocument = new ServiceDay();

			// The _id column is not copied to the model; callers see only id_num.
			int serviceDayId = cursor.getInt(cursor
				.getColumnIndex(KEY_SERVICE_DAY_ID));
			serviceDayFeedDocument.setIdNum(serviceDayId);

			// region cursor calendar created
			Calendar cursorCalendarCreated = Calendar.getInstance();
			// The stored value is read as epoch milliseconds, the same unit addServiceDay is
			// given.
			cursorCalendarCreated.setTimeInMillis(cursor.getLong(cursor
				.getColumnIndex(KEY_CREATED_DATE_TIME)));
			serviceDayFeedDocument.setCreatedDateTime(cursorCalendarCreated);
			// endregion

			boolean active = cursor.getInt(cursor.getColumnIndex(KEY_ACTIVE)) == 1;
			// Any stored value other than exactly 1 reads as false.
			serviceDayFeedDocument.setActive(active);

			boolean typeSpecific = cursor.getInt(cursor
				.getColumnIndex(KEY_TYPE_SPECIFIC)) == 1;
			serviceDayFeedDocument.setTypeSpecific(typeSpecific);

			// The seconds, span and start values are written as longs but read with getInt, so
			// they come back unchanged only within int range.
			int serviceSeconds = cursor.getInt(cursor
				.getColumnIndex(KEY_SERVICE_SECONDS));
			serviceDayFeedDocument.setServiceSeconds(serviceSeconds);

			int serviceSpan = cursor.getInt(cursor
				.getColumnIndex(KEY_SERVICE_SPAN));
			serviceDayFeedDocument.setServiceSpan(serviceSpan);

			int startSeconds = cursor.getInt(cursor
				.getColumnIndex(KEY_START_SECONDS));
			serviceDayFeedDocument.setStartSeconds(startSeconds);

			// Ticket types are written by addServiceDay but never read back; every returned
			// ServiceDay has null ticket types.
			serviceDayFeedDocument.setTicketTypes(null);

			// region cursor calendar updated
			Calendar cursorCalendarUpdated = Calendar.getInstance();
			cursorCalendarUpdated.setTimeInMillis(cursor.getLong(cursor
				.getColumnIndex(KEY_UPDATED_DATE_TIME)));
			serviceDayFeedDocument.setUpdatedDateTime(cursorCalendarUpdated);
			// endregion

			serviceDays.add(serviceDayFeedDocument);

			// increment to next row
			cursor.moveToNext();
		}
		cursor.close();
		return serviceDays;
	}

	@SuppressWarnings("unused")
    public void truncateServiceDays() {
		db.delete(TABLE_NAME, null, null);
		// Clearing the sqlite_sequence entry restarts AUTOINCREMENT numbering at 1 for the next
		// insert.
		db.delete("sqlite_sequence", "name = '" + TABLE_NAME + "'", null);
	}

	// add record to table
	@SuppressWarnings("unused")
    public void addServiceDay(int serviceDayId, long createdDateTime,
                              boolean active, boolean typeSpecific, long serviceSeconds,
                              long serviceSpan, long startSeconds, String ticketTypes,
                              long updatedDateTime) {
		// No _id is put, so SQLite assigns the next AUTOINCREMENT value.
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_SERVICE_DAY_ID, serviceDayId);
		// createdDateTime and updatedDateTime should be epoch milliseconds, since
		// getAllServiceDays reads them back with setTimeInMillis.
		initialValues.put(KEY_CREATED_DATE_TIME, createdDateTime);
		// Booleans become 1 or 0, the encoding getAllServiceDays tests against.
		initialValues.put(KEY_ACTIVE, (active) ? 1 : 0);
		initialValues.put(KEY_TYPE_SPECIFIC, (typeSpecific) ? 1 : 0);
		initialValues.put(KEY_SERVICE_SECONDS, serviceSeconds);
		initialValues.put(KEY_SERVICE_SPAN, serviceSpan);
		initialValues.put(KEY_START_SECONDS, startSeconds);
		initialValues.put(KEY_TICKET_TYPES, ticketTypes);
		initialValues.put(KEY_UPDATED_DATE_TIME, updatedDateTime);

		db.insert(TABLE_NAME, null, initialValues);

	}
	//</editor-fold>



}
