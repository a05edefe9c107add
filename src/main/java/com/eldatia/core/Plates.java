/*
 * Manages one document type's files in procdir. removeOld deletes packs of deselected states and
 * any file older than the airports database. downloadStateZip fills a state from its .fpk pack or,
 * failing that, plate by plate from the plates table. neededDigest sums up the type, the selected
 * states and the database time in one SHA-1 string, so a change in any of them gives a new value.
 * Every network read goes through download, which writes a .tmp file and renames it, so a broken
 * transfer never leaves a partial file under the final name.
 */
package com.eldatia.core;

import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * A set of approach plates or other documents of one type, downloaded per state as a pack
 * (RunwayScout/d-tpp/<state>.fpk) or, for a state the server has no pack of, one plate at a time.
 */
public class Plates {
	/** The document type ("iap", "afd" ...), also the chart preference key. */
	public String type;
	private final EldaTiaActivity activity;

	public Plates(EldaTiaActivity activity, String type) {
		this.activity = activity;
		this.type = type;
	}

	/** Deletes the documents that are no longer current. */
	public void removeOld(SimpleProgressDialog dialog) {
		// packs of states no longer selected, and every file older than the airports database
		// (a previous cycle), so that downloadStateZip fetches those again
		dialog.update("Removing old " + type + " documents", 0, 0);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		File[] files = activity.paths.procdir.listFiles();
		// listFiles returns null when procdir is missing or unreadable, and then nothing is
		// removed.
		if (files == null) return;
		for (File f : files) {
			String n = f.getName();
			// A pack is kept only while the preference named after its state is true, e.g. key CA
			// for CA.fpk; any file in procdir, pack or not, that is older than dbloc is deleted.
			if ((n.endsWith(".fpk") && !prefs.getBoolean(n.substring(0, n.length() - 4), false)) || f.lastModified() < activity.paths.dbloc.lastModified())
				f.delete();
		}
	}

	/** Downloads the pack of the state abbrev, or without one its plates one by one; true on success. */
	public boolean downloadStateZip(SimpleProgressDialog dialog, String abbrev) {
		File pack = new File(activity.paths.procdir, abbrev + ".fpk");
		// An existing pack is taken as complete without any further check.
		if (pack.exists()) return true;
		dialog.update("Downloading " + abbrev + " " + type + " documents", 0, 0);
		// The pack is fetched from /ss/<type>/<abbrev>.fpk; only when that fails are the plates
		// fetched one by one.
		if (download(dialog, activity, "/ss/" + type + "/" + abbrev + ".fpk", pack)) return true;
		boolean success = true;
		Cursor c = null;
		try {
			c = activity.db.query("plates", new String[]{"document", "name", "pages"}, "state=?", new String[]{abbrev}, null, null, null);
			// The loop stops at the first failed plate or when back is pressed; a back press
			// without any failure still returns true.
			while (success && c.moveToNext() && !dialog.backPressed) {
				Plate plate = new Plate(pack);
				plate.document = c.getString(0);
				plate.name = c.getString(1);
				plate.maxPage = c.getInt(2);
				success = plate.download(dialog, activity.paths, false);
			}
		} catch (Exception e) {
			Util.downloadLogException(e);
			// Any exception in the query or in a download makes the result false.
			success = false;
		} finally {
			Database.safeCloseCursor(c);
		}
		return success;
	}

	/** The file holding the download mark of this set. */
	public File getSigFile() {
		return new File(activity.paths.dir2, type + ".sig");
	}

	/** The digest of what the selected states need, stored as the download mark. */
	public String neededDigest() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(type.getBytes());
			// States are added in StateBoundaries order, so the same selection always gives the
			// same digest.
			for (StateBoundary b : StateBoundaries.boundaries)
				if (prefs.getBoolean(b.abbrev, false)) md.update(b.abbrev.getBytes());
			// the packs belong to the cycle of the airports database
			md.update(Long.toString(activity.paths.dbloc.lastModified()).getBytes());
			return Util.sha1ToString(md);
		} catch (Exception e) {
			e.printStackTrace();
			// Returns null when hashing fails.
			return null;
		}
	}

	/** Downloads one plate file from the server path; true on success. */
	public static boolean downloadPlate(SimpleProgressDialog dialog, PathManager paths, String path, boolean overwrite) {
		// Only the last path component names the local file, e.g. path ST/plate.png lands as
		// procdir/plate.png.
		File file = new File(paths.procdir, new File(path).getName());
		if (file.exists() && !overwrite) return true;
		return download(dialog, null, "/ss/d-tpp/" + path, file);
	}

	/** Fetches the server path behind the login cookie into file, through a temporary file. */
	private static boolean download(SimpleProgressDialog dialog, BaseActivity activity, String path, File file) {
		File tmp = new File(file.getPath() + ".tmp");
		try {
			// Creates the target folder if it is missing.
			file.getParentFile().mkdirs();
			InputStream in = new AuthFetcher(activity, BaseActivity.getEldaTiaFullUrl(path), false).httpInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				// Copies in 8 KB blocks until read returns no more bytes; the finally block closes
				// both streams even when the copy fails.
				for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			} finally {
				in.close();
				out.close();
			}
			// The download succeeds only when the .tmp file can be renamed to the final name.
			return tmp.renameTo(file);
		} catch (Exception e) {
			// The dialog's error flags are OR-ed, so a connection or space error stays recorded
			// across many downloads.
			dialog.errConnection |= EldaTiaActivity.isConnection(e);
			dialog.errOutOfSpace |= EldaTiaActivity.isOutOfSpace(e);
			Util.downloadLogException(e);
			tmp.delete();
			return false;
		}
	}
}
