package com.eldatia.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.security.MessageDigest;

/**
 * Static helpers: bitmaps, the chart download log, download marks (.sig files) and strings.
 */
public class Util {
	/** Options for decoding chart and weather bitmaps; lowMemory picks a smaller pixel format. */
	public static BitmapFactory.Options getDefaultBitmapFactoryOptions(boolean lowMemory) {
		// SKEL
		return null;
	}

	public static Bitmap decodeBitmapResource(Resources res, int id) {
		// SKEL
		return null;
	}

	public static Bitmap createScaledBitmap(Resources res, int id, int width, int height, boolean filter) {
		// SKEL
		return null;
	}

	/** Starts a new download log in file, headed by info. */
	public static void downloadLogReset(File file, String info) {
		// SKEL
	}

	public static void downloadLogEntry(String entry) {
		// SKEL
	}

	public static void downloadLogException(Exception e) {
		downloadLogException(e, false);
	}

	/** Logs e; with report, also sends it as a crash report. */
	public static void downloadLogException(Exception e, boolean report) {
		// SKEL
	}

	/** The download mark stored in file, or null. */
	public static String readMark(Context context, File file) {
		// SKEL
		return null;
	}

	public static void writeMark(Context context, File file, String mark) {
		// SKEL
	}

	/** Deletes the .jpg files in dir. */
	public static void removeJpgs(File dir) {
		// SKEL
	}

	/** The digest as lower-case hex. */
	public static String sha1ToString(MessageDigest md) {
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest())
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/** "JOHN SMITH FIELD" becomes "John Smith Field". */
	public static String capitalizeWords(String s) {
		// SKEL
		return s;
	}

	/** Trims and capitalizes the first letter only ("ARRIVAL " becomes "Arrival"). */
	public static String trimAndCapitalize(String s) {
		// SKEL
		return s;
	}
}
