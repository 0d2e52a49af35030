/*
 * Keeps one SQLite table of text labels through SQLiteOpenHelper, which creates the table the
 * first time the database is opened and rebuilds it when the version changes. insertLabel and
 * getAllLabels each open the database, do one operation and close it, so construction is the only
 * setup they need. getAllCountry and getAllCat never touch the database. Each call builds a new
 * list of hard-coded SpinnerObject value and id pairs, and the toString of each pair gives its
 * value.
 */
package com.solberia.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "spinnerExample";

	// Table names
	private static final String TABLE_LABELS = "labels";

	// Common column names
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";

	public DatabaseHandler(Context context) {
		// Passing null as the cursor factory uses the default; the stored version compared with
		// DATABASE_VERSION decides whether onCreate or onUpgrade runs.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet; id is INTEGER PRIMARY KEY, so SQLite
	 * assigns it whenever insertLabel leaves it out.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Category table create query
		String CREATE_CATEGORIES_TABLE = "CREATE TABLE " + TABLE_LABELS + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
				+ KEY_NAME + " TEXT" + ")";

		// creating Categories table
		db.execSQL(CREATE_CATEGORIES_TABLE);

	}

	/**
	 * Any version change drops the labels table and rebuilds it empty, so stored labels are
	 * discarded rather than migrated.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// on upgrade drop older tables
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LABELS);
		// create new tables
		onCreate(db);
	}

	// ------------------------ "labels" table methods ----------------//

	// Adding a new label
	public void insertLabel(String newcat) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// Only the name is set, so each row gets the next id; repeated names are stored again
		// because name carries no unique constraint.
		values.put(KEY_NAME, newcat);

		// Inserting Row
		db.insert(TABLE_LABELS, null, values);
		// The connection is closed after every insert, so each call opens it again.
		db.close();// Closing database connection
	}

	// Get categories
	public List<String> getAllLabels() {
		List<String> labels = new ArrayList<String>();

		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_LABELS;

		// looping through all rows and adding to list
		SQLiteDatabase db = this.getReadableDatabase();
		// Selection arguments are null because the query has no placeholders.
		Cursor cursor = db.rawQuery(selectQuery, null);

		// moveToFirst returns false on an empty table, which skips the loop and returns an empty
		// list.
		if (cursor.moveToFirst()) {
			do {
				// Index 1 is the name column, because SELECT * returns columns in creation order:
				// id, then name.
				labels.add(cursor.getString(1));
			} while (cursor.moveToNext());
		}

		// closing connection
		cursor.close();
		// Cursor and database are both closed before returning, so the caller gets a plain list
		// with nothing left open.
		db.close();

		return labels;
	}

	/**
	 * A non-static inner class, so each instance needs an enclosing DatabaseHandler; the two list
	 * builders below create their items inside one.
	 */
	public class SpinnerObject {
		private String databaseId;
		private String databaseValue;

		/**
		 * Value comes first and id second, the reverse of the field order; new
		 * SpinnerObject(label, "965") stores "965" as the id.
		 */
		public SpinnerObject(String value, String id) {
			this.databaseId = id;
			this.databaseValue = value;

		}

		public String getId() {
			return databaseId;
		}

		public String getValue() {
			return databaseValue;
		}

		@Override
		public String toString() {
			// Returns the value, not the id, so a view that renders toString, such as Android's
			// ArrayAdapter, shows the label while getId still gives the id.
			return databaseValue;
		}

	}

	/**
	 * Builds a new list of eleven entries on each call without any database access; callers can
	 * change the list without affecting later calls.
	 */
	public List<SpinnerObject> getAllCountry() {
		List<SpinnerObject> labels = new ArrayList<SpinnerObject>();
		labels.add(new SpinnerObject("\u00d8\u00a7\u00d9\u201e\u00d9\u0192\u00d9\u02c6\u00d9\u0160\u00d8\u00aa", "965"));
		labels.add(new SpinnerObject("\u00d8\u00a7\u00d9\u201e\u00d8\u00a7\u00d9\u2026\u00d8\u00a7\u00d8\u00b1\u00d8\u00a7\u00d8\u00aa \u00d8\u00a7\u00d9\u201e\u00d8\u00b9\u00d8\u00b1\u00d8\u00a8\u00d9\u0160\u00d8\u00a9 \u00d8\u00a7\u00d9\u201e\u00d9\u2026\u00d8\u00aa\u00d8\u00ad\u00d8\u00af\u00d8\u00a9",
				"971"));
		labels.add(new SpinnerObject("\u00d9?\u00d9\u201e\u00d8\u00b3\u00d8\u00b7\u00d9\u0160\u00d9\u2020", "972"));
		labels.add(new SpinnerObject("\u00d8\u00a7\u00d9\u201e\u00d8\u00b9\u00d8\u00b1\u00d8\u00a7\u00d9\u201a", "964"));
		labels.add(new SpinnerObject("\u00d8\u00a7\u00d9\u201e\u00d9\u2026\u00d9\u2026\u00d9\u201e\u00d9\u0192\u00d8\u00a9 \u00d8\u00a7\u00d9\u201e\u00d8\u00b9\u00d8\u00b1\u00d8\u00a8\u00d9\u0160\u00d8\u00a9 \u00d8\u00a7\u00d9\u201e\u00d8\u00b3\u00d8\u00b9\u00d9\u02c6\u00d8\u00af\u00d9\u0160\u00d8\u00a9",
				"966"));
		labels.add(new SpinnerObject("\u00d8\u00a7\u00d9\u201e\u00d8\u00a8\u00d8\u00ad\u00d8\u00b1\u00d9\u0160\u00d9\u2020",
				"973"));
		labels.add(new SpinnerObject("\u00d8\u00a7\u00d9\u201e\u00d9\u0160\u00d9\u2026\u00d9\u2020", "967"));
		labels.add(new SpinnerObject("\u00d8\u00a7\u00d9\u201e\u00d8\u00a3\u00d8\u00b1\u00d8\u00af\u00d9\u2020", "962"));
		labels.add(new SpinnerObject("\u00d8\u00b9\u00d9\u2026\u00d8\u00a7\u00d9\u2020", "968"));
		labels.add(new SpinnerObject("\u00d9\u2026\u00d8\u00b5\u00d8\u00b1", "20"));
		labels.add(new SpinnerObject("\u00d9\u201a\u00d8\u00b7\u00d8\u00b1", "974"));

		return labels;
	}

	/**
	 * Builds ten entries whose ids run 1, 2, 3, 5, 6, 7, 8, 9, 14, 15, so callers must read getId
	 * rather than use an entry's list position as its id.
	 */
	public List<SpinnerObject> getAllCat() {
		List<SpinnerObject> labels = new ArrayList<SpinnerObject>();
		labels.add(new SpinnerObject("\u00d9\u02c6\u00d9\u2020\u00d8\u00a7\u00d8\u00b3\u00d8\u00a9 \u00d9\u02c6\u00d9\u2026\u00d9\u201a\u00d8\u00a7\u00d9\u201e\u00d8\u00a8 ",
				"1"));
		labels.add(new SpinnerObject("\u00d8\u00b1\u00d9\u02c6\u00d9\u2026\u00d8\u00a7\u00d9\u2020\u00d8\u00b3\u00d9\u0160\u00d8\u00a9 \u00d9\u02c6\u00d8\u00b4\u00d9\u02c6\u00d9\u201a",
				"2"));
		labels.add(new SpinnerObject("\u00d8\u00a7\u00d8\u00b3\u00d9\u201e\u00d8\u00a7\u00d9\u2026\u00d9\u0160 ", "3"));
		labels.add(new SpinnerObject("\u00d8\u00b4\u00d8\u00b9\u00d8\u00b1 \u00d9\u02c6\u00d8\u00ae\u00d9\u02c6\u00d8\u00a7\u00d8\u00b7\u00d8\u00b1  ",
				"5"));
		labels.add(new SpinnerObject("\u00d8\u00b1\u00d9\u0160\u00d8\u00a7\u00d8\u00b6\u00d8\u00a9 ", "6"));
		labels.add(new SpinnerObject("\u00d8\u00ad\u00d9\u20ac\u00d8\u00b2\u00d9\u2020 ", "7"));
		labels.add(new SpinnerObject("\u00d8\u00b9\u00d8\u00aa\u00d8\u00a7\u00d8\u00a8 \u00d9\u02c6\u00d8\u00ac\u00d9?\u00d8\u00a7  ",
				"8"));
		labels.add(new SpinnerObject("\u00d9\u2026\u00d9\u2020\u00d9\u02c6\u00d8\u00b9\u00d9\u20ac\u00d8\u00a7\u00d8\u00aa \u00d8\u00a3\u00d8\u00ae\u00d8\u00b1\u00d9\u2030 ",
				"9"));
		labels.add(new SpinnerObject("\u00d8\u00b5\u00d8\u00a8\u00d9\u20ac\u00d9\u20ac\u00d8\u00a7\u00d8\u00ad \u00d9\u02c6\u00d9\u2026\u00d8\u00b3\u00d9\u20ac\u00d9\u20ac\u00d8\u00a7\u00d8\u00a1 ",
				"14"));
		labels.add(new SpinnerObject("\u00d8\u00ad\u00d9\u0192\u00d9\u2026 \u00d9\u02c6\u00d8\u00a3\u00d9\u2026\u00d8\u00ab\u00d8\u00a7\u00d9\u201e  ",
				"15"));

		return labels;
	}

}
