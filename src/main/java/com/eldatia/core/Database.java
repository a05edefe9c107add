/*
 * Wraps the read-only airports database and shares one lazily opened handle among the query
 * helpers and the dbinfo checks. Static helpers open or create the writable user database and
 * replace the airports file with a fresh download. closeDatabases drops the handle, and the next
 * getMainDatabase call reopens the file from the activity's dbloc path, so the downloader can swap
 * the file under running code. The close helpers return null so a caller can clear its field in
 * the same statement.
 */
package com.eldatia.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Access to the airports (main) and custom (user) SQLite databases, opened lazily.
 */
public class Database {
	/**
	 * The owner whose paths give the file location; its paths may still be null, and
	 * getMainDatabase allows for that.
	 */
	private BaseActivity activity;
	/**
	 * Guarded by this object's lock in getMainDatabase and closeDatabases; null until the first
	 * successful open and again after a close.
	 */
	private SQLiteDatabase main = null;

	public Database(BaseActivity activity) {
		this.activity = activity;
	}

	/** The open main (airports) database, or null when it is missing or unusable. */
	public synchronized SQLiteDatabase getMainDatabase() {
		// Built before the activity has its paths, so the file is opened on first use
		if((main == null || !main.isOpen()) && activity.paths != null && activity.paths.dbloc != null)
			main = openMainDatabase(activity.paths.dbloc.getPath());
		// Still null when the paths are not ready or openMainDatabase failed, so callers must
		// expect null; expired and isSchemaAtLeast turn the resulting exception into their
		// fallback answer.
		return main;
	}

	/** True when the airports database is missing or past its expiry. */
	public boolean expired() {
		Cursor c = null;
		try {
			// Only the first row of dbinfo is read; an empty table counts as expired.
			c = getMainDatabase().rawQuery("select expires from dbinfo", null);
			// expired from the first moment of the stored day
			return !c.moveToFirst() || !new SimpleDateFormat("yyyy-MM-dd").parse(c.getString(0)).after(new Date());
		} catch (Exception e) {
			// A missing database, a null handle or a date that does not parse all count as
			// expired, so the download is offered.
			return true;
		} finally {
			// The finally closes the cursor on every path, including the early returns.
			safeCloseCursor(c);
		}
	}

	/** True when the main database's schema version is at least major.minor. */
	public boolean isSchemaAtLeast(int major, int minor) {
		Cursor c = null;
		try {
			c = getMainDatabase().rawQuery("select major, minor from dbinfo", null);
			// Example: stored 3.2 checked against 3.1 has an equal major and 2 >= 1, so true;
			// stored 2.9 checked against 3.0 is false because 2 < 3.
			return c.moveToFirst() && (c.getInt(0) > major || (c.getInt(0) == major && c.getInt(1) >= minor));
		} catch (Exception e) {
			// Any error, including a missing database, reports the schema as too old.
			return false;
		} finally {
			safeCloseCursor(c);
		}
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		// Same query with no row limit.
		return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		// Goes through getMainDatabase, so the first query opens the file.
		return getMainDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return getMainDatabase().rawQuery(sql, selectionArgs);
	}

	public synchronized void closeDatabases() {
		// Storing the null that is returned lets the next getMainDatabase reopen the file.
		main = safeCloseDatabase(main);
	}

	/** Opens the airports database at path; null when it cannot be opened. */
	public static SQLiteDatabase openMainDatabase(String path) {
		// Checked first so that a missing file gives null instead of an exception.
		if(!new File(path).isFile()) return null;
		try {
			// NO_LOCALIZED_COLLATORS skips creating the LOCALIZED collator when the file is
			// opened.
			return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Opens (creating if needed) the user database at path; null when it cannot be opened. */
	public static SQLiteDatabase openUserDatabase(String path) {
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// These statements run on every open, so an older user file gains any table it lacks
			// while existing tables and rows stay as they are.
			db.execSQL("CREATE TABLE IF NOT EXISTS userwaypoints (name TEXT, lat REAL, lon REAL, deleted INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE IF NOT EXISTS flightplans (name TEXT PRIMARY KEY, contents TEXT, updatetime TEXT, deleted INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE IF NOT EXISTS flightplan (fptype INTEGER)");
			// the flight log (EditFlight): start in ms since the epoch, duration in seconds
			db.execSQL("CREATE TABLE IF NOT EXISTS flights (name TEXT, dep TEXT, deplat REAL, deplon REAL, arr TEXT, arrlat REAL, arrlon REAL, start INTEGER, duration INTEGER, route TEXT, warning INTEGER)");
			// The caller owns the returned handle and must close it.
			return db;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Downloads the airports database from the data server in the background, puts it in place of
	 * the old one and reopens the databases; onComplete is posted whatever the outcome.
	 */
	public static void downloadMainDatabase(final BaseActivity activity, final Runnable onComplete) {
		// Everything in run, including the notifications and the toast, is called on this
		// background thread.
		BaseActivity.backgroundTaskLong(new Thread("Airports Database Download") {
			public void run() {
				File dbloc = activity.paths.dbloc;
				// The download goes to a sibling .tmp file so the live database is never half
				// written; the rename swaps it in only after the copy has ended.
				File temp = new File(dbloc.getPath() + ".tmp");
				Exception failure = null;
				try {
					AuthFetcher fetcher = new AuthFetcher(activity, activity.getDBUrl(), false);
					fetcher.setForceUngzip(true);
					InputStream in = fetcher.httpInputStream();
					OutputStream out = new FileOutputStream(temp);
					try {
						byte[] buf = new byte[65536];
						for(int n; (n = in.read(buf)) > 0; ) {
							out.write(buf, 0, n);
						}
					} finally {
						// Closing in finally releases both streams even when a read or write fails
						// partway through the copy.
						out.close();
						in.close();
					}
					// Every open handle of the old file is dropped; each reopens the new one on next use
					activity.db.closeDatabases();
					AviationSearchProvider.closeDatabases();
					FlightPlan.closeDatabases();
					// The rename comes only after every handle is closed; if it fails, the
					// IOException takes the same failure path as a failed download.
					if(!temp.renameTo(dbloc)) throw new IOException("Cannot replace " + dbloc);
					// opened as at the start, which merges the plans with the server
					FlightPlan.init(activity.paths);
				} catch (Exception e) {
					e.printStackTrace();
					failure = e;
				} finally {
					// Removes a partial file after a failure; after a successful rename no file is
					// left under this name, so the delete does nothing.
					temp.delete();
					// A database still missing or expired keeps the notification up (a refused
					// login asks for the login instead)
					if(activity.isDatabaseValid()) {
						BaseActivity.killNotification(activity, BaseActivity.NID_C_BAD_AIRPORTS);
					} else if(failure != null) {
						BaseActivity.showNotification(activity, BaseActivity.NID_C_BAD_AIRPORTS, failure);
					} else {
						BaseActivity.showNotification(activity, BaseActivity.NID_C_BAD_AIRPORTS);
					}
					activity.toast(failure == null ? "Airports database updated" : "Airports database download failed");
					// onComplete runs on success and on failure alike, so callers must not take it
					// as a sign of success.
					if(onComplete != null) activity.post(onComplete);
				}
			}
		});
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
		// Example: O'Hare becomes O''Hare; null passes through as null.
		return s == null ? null : s.replace("'", "''");
	}
}
