package com.eldatia.core;

import java.io.File;

/**
 * A set of approach plates or other documents of one type, downloaded per state as a pack.
 */
public class Plates {
	/** The document type ("iap", "afd" ...), also the chart preference key. */
	public String type;

	/** Deletes the documents that are no longer current. */
	public void removeOld(SimpleProgressDialog dialog) {
		// SKEL
	}

	/** Downloads the pack of the state abbrev; true on success. */
	public boolean downloadStateZip(SimpleProgressDialog dialog, String abbrev) {
		// SKEL
		return false;
	}

	/** The file holding the download mark of this set. */
	public File getSigFile() {
		// SKEL
		return null;
	}

	/** The digest of what the selected states need, stored as the download mark. */
	public String neededDigest() {
		// SKEL
		return null;
	}

	/** Downloads one plate file from the server path; true on success. */
	public static boolean downloadPlate(SimpleProgressDialog dialog, PathManager paths, String path, boolean overwrite) {
		// SKEL
		return false;
	}
}
