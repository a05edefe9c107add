package com.eldatia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

// Code for managing paths

public class PathManager {

	// For external use:
	public volatile File cdbloc = null;
	public volatile File dbloc = null;
	public File filecache = null;
	public File panels = null;
	public File wbdir = null;
	public File fbofuelloc = null;
	public File iapSigFile = null;
	public File procdir = null;
	public File afddir = null;
	public File afdSigFile = null;
	public File mapXml = null;
	public File devunlockFile = null;
	public File adsbdir = null;
	public File dir;
	public File dir2;
	public File exportdir = null;
	public File importdir = null;
	public File downloadLogFile;

	// For internal use
	private Context context; // beware of leaks
	private File root = null;

	/**
	 * Wraps a candidate custom database file; valid is true only if the file exists and a
	 * userwaypoints table with a name column can be queried.
	 */
	private class UserDataInfo
	{
		File file;
		boolean valid = false;

		public UserDataInfo(File file){ this.file = file; checkValidSchema(); }

		private void checkValidSchema()
		{
			// A missing file, or any exception while opening or querying, leaves valid false.
			if(file==null || !file.exists()){ return; }
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try{
				db = SQLiteDatabase.openDatabase(file.toString(), null, SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				// The limit of one row only probes the schema, so an empty table still counts as
				// valid.
				cursor = db.query("userwaypoints", new String[]{"name"}, null, null, null, null, null, "1");
				valid = cursor!=null;
			} catch (Exception ignored) {} finally { Database.safeCloseCursor(cursor); Database.safeCloseDatabase(db); }
		}
	}

	// Search the files directory for a suitable directory to put files in.
	// We want a directory that's on the mount that contains root.
	public PathManager(Context context, boolean doExtraInit) {
		this.context = context;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String rootDir = prefs.getString("sdcardLocation", "");
		// An unset, empty or no longer existing saved location falls back to external storage; the
		// fallback is saved only when doExtraInit is set.
		if(rootDir == null || rootDir.isEmpty() || !new File(rootDir).exists()) {
			root = Environment.getExternalStorageDirectory();
			if(doExtraInit) {
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("sdcardLocation", root.getPath());
				editor.commit();
			}
		} else {
			root = new File(rootDir);
		}
		File data_dir = null;
		File[] files = this.context.getExternalFilesDirs(null);
		// Default to the first location if we don't find the one we are looking for
		data_dir = files[0];
		for(int i=0; i<files.length; i++) {
			// Later matches override earlier ones, so the last app directory under root wins; null
			// entries are skipped and files[0] remains the fallback.
			if(files[i] != null && files[i].getAbsolutePath().startsWith(root.getAbsolutePath())) {		
				data_dir = files[i];
			}
		}

		// Setup these file paths
		dir = new File(root, "EldaTia");
		dir2 = new File(root, "RunwayScout");

		// Migrate user files to external storage
		if (dir.exists())
			dir.renameTo(new File(data_dir, "EldaTia"));
		if (dir2.exists())
			dir2.renameTo(new File(data_dir, "RunwayScout"));

		// Needs to be called before downloadLogFile is set up.
		// This will initialize the VERSION_CODE static variable
		StartupChecks.VersionCheck.initVersionInfo(this.context);

		// After we do the migration to external storage, update path variables
		root = data_dir;

		dir = new File(root, "EldaTia");
		mapXml = new File(dir, "map.xml");
		devunlockFile = new File(dir, "devunlock");
		adsbdir = new File(dir, "adsb");
		filecache = new File(dir, "cache");
		panels = new File(dir, "panels");
		exportdir = new File(dir, "export");
		importdir = new File(dir, "import");
		wbdir = new File(dir, "wb");
		downloadLogFile = new File(dir, "download_" + StartupChecks.VersionCheck.VERSION_CODE + ".log");

		dir2 = new File(root, "RunwayScout");
		fbofuelloc = new File(dir2, "fbofuel.db");
		procdir = new File(dir2, "d-tpp");
		iapSigFile = new File(dir2, "iap.sig");
		afddir = new File(dir2, "afd");
		afdSigFile = new File(dir2, "afd.sig");
		// The file cache is created once and is the lock used by the init thread, so it must exist
		// before that thread starts.
		if(BaseActivity.fileCache==null) BaseActivity.fileCache = new FileCache(filecache);
		BaseActivity.backgroundTaskImmediate(new Thread("Path Manager Initialization Thread") {

			@Override
			public void run() {
				synchronized(BaseActivity.fileCache) {
					// Setup databases
					dbloc = new File(dir2, "airports.db");
					// the write test below needs the folder, or a first start always picks the private copy
					BaseActivity.verifyDirExists(dir2);
					cdbloc = workaroundForIssue79994(dir2, "custom.db");
					UserWayPoints.init(PathManager.this);
					FlightPlan.init(PathManager.this);

					// Prepare file cache:
					File qwdir = new File("/sdcard/QWcache/");
					if(qwdir.exists()) {
						// This lock is already held by the enclosing block; Java monitors are
						// reentrant, so this does not block.
						synchronized (BaseActivity.fileCache) {
			    			filecache.delete();
			    			qwdir.renameTo(filecache);
						}
					} else {
						// Delete old cache dir
						File oldCache = new File(dir, "weather");
						if(oldCache.exists()) {
							synchronized(BaseActivity.fileCache) {
								BaseActivity.deleteFiles(oldCache, null);
								oldCache.delete();
							}
						}
					}
					// mkdir dir if it doesn't exist
					BaseActivity.verifyDirExists(dir);
					BaseActivity.verifyFileExists(new File(dir, ".nomedia"));
					BaseActivity.verifyDirExists(dir2);
					BaseActivity.verifyFileExists(new File(dir2, ".nomedia"));
					BaseActivity.verifyDirExists(filecache);
					BaseActivity.verifyDirExists(panels);

					// Creates panels/0 through panels/9.
					for (int i = 0; i < 10; i++ )
						BaseActivity.verifyDirExists(String.format("%s/%d", panels.getPath(), i));

					BaseActivity.verifyDirExists(wbdir);
					// Legacy (weight and balance) directory
					try {
						File old_wb_dir = new File(Environment.getExternalStorageDirectory(), "WeightAndBalanceAC");
						if (old_wb_dir.isDirectory()) {
							BaseActivity.moveFiles(old_wb_dir, ".txt", wbdir);
							old_wb_dir.delete();
						}
					} catch (Exception ignored) {}
					// Move ADSB data
					BaseActivity.moveFiles(dir, ".adsb", adsbdir);
					BaseActivity.moveFiles(dir, "iap.sig", dir2);
					BaseActivity.moveFiles(dir, "afd.sig", dir2);
					// Remove stale temporary files
					fileCleanup(dir);
					fileCleanup(dir2);
					BaseActivity.deleteFiles(panels, "gif");

				}
			}
		}, Thread.MAX_PRIORITY);

	}

	private void fileCleanup(File cleanupdir) {
		BaseActivity.deleteFiles(cleanupdir, "tmp");
		BaseActivity.deleteFiles(cleanupdir, "gif");
		BaseActivity.deleteFiles(cleanupdir, "jpg");
		BaseActivity.deleteFiles(cleanupdir, "jpeg");
		// The long literal keeps the product from overflowing int: 30 days is 2,592,000,000 ms.
		BaseActivity.trimFilesByAge(cleanupdir, "fbofuel.db", 30L * 24 * 60 * 60 * 1000); //30 days
	}
	/**
	 * Works around devices where the app can create a file in the shared
	 * external location but then cannot open that file for writing.
	 * Finds where the custom waypoints database is stored, verifies that the
	 * external location can be written, and if needed migrates the data to
	 * the usable location.
	 *
	 * @return the database file to use
	 */
	private File workaroundForIssue79994(File mightBeInMTP, String fileName)
	{
		final UserDataInfo mtpPath = new UserDataInfo(new File(mightBeInMTP, fileName));
		final UserDataInfo privatePath = new UserDataInfo(new File(context.getFilesDir(), fileName));

		// Null means both names resolve to the same file and no write test ran; true or false is
		// the result of that test.
		Boolean mtpPathValid = null;
		SQLiteDatabase db = null;
		try {
			if(!mtpPath.file.getCanonicalPath().equals(privatePath.file.getCanonicalPath())) {
				db = SQLiteDatabase.openDatabase(mtpPath.file.toString(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				// Check that the database can be written
				db.execSQL("CREATE TABLE IF NOT EXISTS TestIssue79994 (TestID int primary key not null)");
				db.execSQL("DROP TABLE TestIssue79994");
				mtpPathValid = true;
			}
		} catch(SQLiteException ex) {
			// The file could not be created or written in the external location
			mtpPathValid = false;
		} catch (Exception ex) {
			ex.printStackTrace();
			// An IOException from getCanonicalPath also ends here, and the shared location is used
			// untested.
			BaseActivity.toast(context, (ex instanceof IOException ? "Disk I/O error" : "Error") + " initializing database, app might not work correctly.");
			return mtpPath.file;
		} finally {
			Database.safeCloseDatabase(db);
		}
		if(mtpPathValid == null) {
			// Both paths point to the same file
			return mtpPath.file;
		}
		final UserDataInfo validPath = mtpPathValid ? mtpPath:privatePath;
		final UserDataInfo invalidPath = mtpPathValid ? privatePath:mtpPath;
		// Data is copied only when the chosen file has no valid schema and the other one does; if
		// the copy fails, the old file stays in use.
		if(!validPath.valid && invalidPath.valid) {
			// Copy old data into the new location
			// Note that we don't need to do safe list locking here, etc. because at
			// the time this is called we are guaranteeing only one thread in/touching
			// the file cache.
			// Note: The first thing that happens after this is we call
			// UserWayPoints.init(PathManager.this); which reinitializes now
			// cached database content

			// First remove the new path, then copy the old data over
			validPath.file.delete();
			if (BaseActivity.copyFile(invalidPath.file, validPath.file)) {
				// We successfully migrated custom databases.
				// Delete the old copy
				invalidPath.file.delete();
				return validPath.file;
			}
			return invalidPath.file;
		}
		// When both copies are valid, or neither is, the chosen one wins and the other is deleted.
		invalidPath.file.delete();
		return validPath.file;
	}

	/**
	 * Polls every 500 ms for both database paths, for up to 10 s, or 1 s on the UI thread. Returns
	 * true once both are set.
	 */
	public boolean waitUntilPathsInitialized() {
		long delay_max = 500;
		long timeout_max = 10000;

		// Both paths already set means no waiting.
		if (cdbloc == null || dbloc == null) {

			boolean is_ui_thread = BaseActivity.isUIThread();
			if (is_ui_thread) {
				timeout_max = 1000;
			}

			long timeout = System.currentTimeMillis() + timeout_max;
			// Interrupts are swallowed and polling continues. A 1 s timeout still allows a third
			// sleep, so about 1.5 s in total.
			while ((cdbloc == null || dbloc == null) && (System.currentTimeMillis() <= timeout)) {
				try {
					Thread.sleep(delay_max);
				} catch (InterruptedException e) {
				}
			}

			if (cdbloc == null || dbloc == null) {
				BaseActivity.toast(context,"Timed out opening database. Application will not work properly until it is restarted.");
			}
		}

		return (cdbloc != null && dbloc != null);
	}

}
