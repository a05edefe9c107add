/*
 * Turns one pilot report line into its text and, when possible, a map position. The OV pattern
 * finds the /OV fix and an optional radial and distance. The fix's coordinates come from the fixes
 * table, and radial() moves out from there. location stays null when there is no /OV field, db is
 * null, the fix is unknown or any step throws.
 */
package com.eldatia.core.weather;

import android.database.Cursor;

import com.eldatia.core.BaseGeoPoint;
import com.eldatia.core.Database;
import com.eldatia.core.GeoPoint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One pilot report.
 */
public class Pirep {
	/** The fix of the /OV field and the optional magnetic radial and distance (nm) from it. */
	private static final Pattern OV = Pattern.compile("/OV\\s*([A-Z0-9]+?)\\s*(?:(\\d{3})(\\d{3}))?\\s*(?:[-/]|$)");

	/** Where the report was made; null when it cannot be found. */
	public BaseGeoPoint location;
	public String text;

	/** Parses one report ("DEN UA /OV DEN090020/TM 1530/FL080/..."); its location is looked up in the database. */
	public Pirep(String line, Database db) {
		text = line.trim();
		Matcher m = OV.matcher(text);
		if (!m.find() || db == null) return;
		Cursor c = null;
		try {
			c = db.query("fixes", new String[]{"lat", "lon"}, "fix = ?", new String[]{m.group(1)}, null, null, null, "1");
			if (c.moveToFirst()) {
				GeoPoint fix = new GeoPoint(c.getDouble(0), c.getDouble(1));
				// For "/OV DEN090020/" the lazy fix group stops at DEN, leaving 090 and 020. The
				// radial has the fix's declination added before radial() moves out 20 from the
				// fix.
				location = m.group(2) == null ? fix
						: fix.radial(Integer.parseInt(m.group(2)) + fix.getDeclination(), Integer.parseInt(m.group(3)));
			}
		} catch (Exception e) {
		} finally {
			Database.safeCloseCursor(c);
		}
	}
}
