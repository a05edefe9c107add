package com.eldatia.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Access to the airports (main) and custom (user) SQLite databases, opened lazily.
 */
public class Database {
	private BaseActivity activity;

	public Database(BaseActivity activity) {
		this.activity = activity;
	}

	/** The open main (airports) database, or null when it is missing or unusable. */
	public SQLiteDatabase getMainDatabase() {
		// SKEL
		return null;
	}

	/** True when the airports database is missing or past its expiry. */
	public boolean expired() {
		// SKEL
		return false;
	}

	/** True when the main database's schema version is at least major.minor. */
	public boolean isSchemaAtLeast(int major, int minor) {
		// SKEL
		return false;
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return getMainDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return getMainDatabase().rawQuery(sql, selectionArgs);
	}

	public void closeDatabases() {
		// SKEL
	}

	/** Opens the airports database at path; null when it cannot be opened. */
	public static SQLiteDatabase openMainDatabase(String path) {
		// SKEL
		return null;
	}

	/** Opens (creating if needed) the user database at path; null when it cannot be opened. */
	public static SQLiteDatabase openUserDatabase(String path) {
		// SKEL
		return null;
	}

	/** Closes the cursor, ignoring errors; returns null for the caller to store. */
	public static Cursor safeCloseCursor(Cursor c) {
		try {
			if (c != null)
				c.close();
		} catch (Exception e) {}
		return null;
	}

	/** Closes the database, ignoring errors; returns null for the caller to store. */
	public static SQLiteDatabase safeCloseDatabase(SQLiteDatabase db) {
		try {
			if (db != null)
				db.close();
		} catch (Exception e) {}
		return null;
	}

	/** Doubles single quotes so the text can sit inside an SQL string literal. */
	public static String escapeSqlString(String s) {
		return s == null ? null : s.replace("'", "''");
	}
}
