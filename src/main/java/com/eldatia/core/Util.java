/*
 * Static helpers whose only shared state is the current download log file. The bitmap helpers
 * share one options builder. Log entries always go to Android's log, and once downloadLogReset has
 * named a file they are also appended to it. Download marks are small UTF-8 text files, read and
 * written whole.
 */
package com.eldatia.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Date;

/**
 * Static helpers: bitmaps, the chart download log, download marks (.sig files) and strings.
 */
public class Util {
	/**
	 * Null until downloadLogReset, so earlier entries reach only Android's log.
	 */
	private static File downloadLog = null;

	/** Options for decoding chart and weather bitmaps; lowMemory picks a smaller pixel format. */
	public static BitmapFactory.Options getDefaultBitmapFactoryOptions(boolean lowMemory) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 takes 2 bytes a pixel and has no alpha, against 4 bytes for ARGB_8888, which
		// halves bitmap memory.
		options.inPreferredConfig = lowMemory ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		return options;
	}

	public static Bitmap decodeBitmapResource(Resources res, int id) {
		return BitmapFactory.decodeResource(res, id, getDefaultBitmapFactoryOptions(false));
	}

	public static Bitmap createScaledBitmap(Resources res, int id, int width, int height, boolean filter) {
		return Bitmap.createScaledBitmap(decodeBitmapResource(res, id), width, height, filter);
	}

	/** Starts a new download log in file, headed by info. */
	public static synchronized void downloadLogReset(File file, String info) {
		downloadLog = file;
		// Entries are appended, so the delete makes the new log start empty. Its result is
		// ignored, so a missing file is no problem.
		file.delete();
		downloadLogEntry(info);
	}

	public static synchronized void downloadLogEntry(String entry) {
		Log.i("EldaTia", entry);
		if (downloadLog == null)
			return;
		// Opened in append mode for each entry and closed at once. The synchronized methods keep
		// two threads' entries from interleaving.
		try (FileWriter w = new FileWriter(downloadLog, true)) {
			w.write(new Date() + ": " + entry + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void downloadLogException(Exception e) {
		downloadLogException(e, false);
	}

	/** Logs e; with report, also sends it as a crash report. */
	public static void downloadLogException(Exception e, boolean report) {
		StringWriter trace = new StringWriter();
		// The whole stack trace becomes a single log entry.
		e.printStackTrace(new PrintWriter(trace));
		downloadLogEntry(trace.toString());
		if (report)
			ExceptionHandler.report(e);
	}

	/** The download mark stored in file, or null. */
	public static String readMark(Context context, File file) {
		try {
			// Trimmed so a trailing newline in the file doesn't change the mark. Any read failure,
			// including a missing file, gives null.
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			return null;
		}
	}

	public static void writeMark(Context context, File file, String mark) {
		try {
			Files.write(file.toPath(), mark.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A full disk goes to the app's out-of-space handling. Other write errors are only
			// printed, and the caller is never told the mark wasn't written.
			if (EldaTiaActivity.isOutOfSpace(e))
				BaseActivity.handleOutOfSpace("Util");
			else e.printStackTrace();
		}
	}

	/** Deletes the .jpg files in dir. */
	public static void removeJpgs(File dir) {
		BaseActivity.deleteFiles(dir, ".jpg");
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
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		boolean start = true;
		for (char c : s.toCharArray()) {
			sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
			// Only the character right after whitespace, or the first one, is upper-cased.
			// "O'NEIL-SMITH" therefore becomes "O'neil-smith".
			start = Character.isWhitespace(c);
		}
		return sb.toString();
	}

	/** Trims and capitalizes the first letter only ("ARRIVAL " becomes "Arrival"). */
	public static String trimAndCapitalize(String s) {
		if (s == null)
			return null;
		s = s.trim();
		// A string that is empty after trimming comes back empty rather than failing on substring.
		return s.isEmpty() ? s : s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}
}
