package com.eldatia.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class FlightPlan {

	private static SQLiteDatabase dbMain = null;
	static Fixes fixes = new Fixes();
	private View containerView = null;
	private ImageViewer iv = null;
	private BaseActivity app = null;
	
	
	private Typeface fpEntryFont = null;			      // this is the font to be displayed and used throughout the flight plan code
	private int fpEntryFontSize = 0;
	public int planningSpeed = 120;
	public int planningAltFL = 43;

	
		
	private View sardialog = null;
	private AlertDialog sarad = null;



	private static final double goldenRatio = (Math.sqrt(5) + 1) / 2;
	private static class XtkInfo {
		double xtk;
		boolean rev;
		XtkInfo(double xtk, boolean rev) {
			this.xtk = xtk;
			this.rev = rev;
		}
	}

		
	private SpannableString condensedSpan(CharSequence text) {
		final SpannableString spanbold = new SpannableString(text);
		spanbold.setSpan(new TypefaceSpan("sans-serif-condensed"), 0,
				text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return spanbold;
	}

	private void showSar(final int row) {
		sardialog = app.inflateThemedView(R.layout.sardialog);
		// The row is kept on the view as its tag.
		sardialog.setTag(Integer.valueOf(row));
		((EditText) sardialog.findViewById(R.id.sarstart)).setText(((Fix) fixes
				.get(row)).name);
		((Spinner) sardialog.findViewById(R.id.sarpattern))
				.setOnItemSelectedListener(saritemlistener);
		((EditText) sardialog.findViewById(R.id.sardtk))
				.addTextChangedListener(sarwatcher);
		((EditText) sardialog.findViewById(R.id.sarlen))
				.addTextChangedListener(sarwatcher);
		((EditText) sardialog.findViewById(R.id.sarspacing))
				.addTextChangedListener(sarwatcher);
		((EditText) sardialog.findViewById(R.id.sarlegs))
				.addTextChangedListener(sarwatcher);
		sarad = new AlertDialog.Builder(BaseActivity.getThemedContext(app))
				.setView(sardialog)
				.setTitle("Search and Rescue")
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sardialog = null;
								dialog.dismiss();
							}

						})
				.setPositiveButton("Add SAR",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The dialog closes only when addSar succeeds, so it stays open
								// for corrections.
								if (addSar(row, false)) {
									sardialog = null;
									dialog.dismiss();
								}
							}

						}).create();

		sarad.show();
		// Add SAR starts disabled.
		sarad.getButton(AlertDialog.BUTTON1).setEnabled(false);
	}

	public static boolean isAirway(String fix) {
		// User waypoints, names containing a comma and names shorter than 2 characters are never
		// airways. Otherwise the name must be one uppercase letter followed by digits: "V23" is an
		// airway, "KSFO" is not.
		if ((UserWayPoints.exists(fix)) || (fix.contains("," )) || (fix.length() < 2)) {
			return false;
		} else {
			for (int x = 0; x < fix.length(); x++) {
				char c = fix.charAt(x);
				if ((c < ((x == 0) ? 'A' : '0')) || (c > ((x == 0) ? 'Z' : '9')))
					return false;
			}
			return true;
		}
	}

	public int countIcao(String icao) {
        synchronized (fixes) {
            int rv = 0;
            for (Fix fix : fixes)
                rv += fix.name.equalsIgnoreCase(icao) ? 1 : 0;
            return rv;
        }
	}

	private boolean buildAirwayMenu(Fix fix, Menu menu, int route,
			boolean destOnly) {
		Fix fixes[] = getRouteFixes(route);
		boolean terminator = false;
		if (fixes != null) {
			int thisfix = -1;
			// Only the first fix whose name matches is used as the current fix.
			for (int x = 0; x < fixes.length && thisfix < 0; x++)
				if (fixes[x].name.equals(fix.name))
					thisfix = x;
			AirwayLoader loader = new AirwayLoader(fix, route);
			for (int x = 0; x < fixes.length; x++) {
				if (isAirway(fixes[x].name) || isArtcc(fixes[x].name))
					continue;
				boolean isFix = x == thisfix;
				boolean isAfter = x > thisfix;
				boolean isTerm = x == fixes.length - 1;
				// With destOnly, fixes before the current one are left out.
				if ((!isFix) && (!isAfter) && destOnly)
					continue;
				// The item id packs fix.row into the upper 16 bits and the route into the lower
				// 16. Row 3 with route 7 gives 0x30007.
				MenuItem mi = menu.add(0, fix.row << 16 | route, 0,
						fixes[x].name);
				mi.setOnMenuItemClickListener(loader);
				// The current fix is never selectable. With destOnly, only the last fix in the
				// route is selectable.
				mi.setEnabled(!isFix && (!destOnly || isTerm));
				// Each listed entry overwrites this value, so the last listed entry decides. It is
				// true only when that entry is the current fix and also the last fix in the route.
				terminator = isFix && isTerm;
			}
		}
		return terminator;
	}

	private boolean isLastFix(String fix, int route) {
		Cursor c = null;
		try {
			c = dbMain.query("fixes", new String[] { "fix" }, "route = '"
					+ route + "'", null, null, null, "_id DESC", "1");
			// A route with no rows counts as ending at any fix. Query errors also return true
			// after the warning.
			if (!c.moveToFirst())
				return true;
			return c.getString(0).equals(fix);
		} catch (Exception e) {
			warnUpdateDatabase();
		} finally {
			Database.safeCloseCursor(c);
		}
		return true;
	}

	/**
	 * Values of 100 and above are whole numbers, smaller ones have one decimal: 123.6 gives "124"
	 * and 12.34 gives "12.3".
	 */
	private String d2s(double dist) {
		if (dist >= 100)
			return Long.toString(Math.round(dist));
		return Double.toString(Math.round(dist * 10) / 10D);
	}

	public static int dtk(Location gloc, Location from, Location to,
			boolean gt) {
		GeoPoint gp = getBigCirclePoint(gloc, from, to);
		GeoPoint start = new GeoPoint(to);
		return gt ? gp.bearingToTrue(start) : gp.bearingToMag(start);
	}

	public static float xtk(Location gloc, Location from, Location to) {
		return Math.round(xtkraw(gloc, from, to) * 10) / 10F;
	}

	private static double xtkraw(Location gloc, Location from, Location to) {
		GeoPoint gp = getBigCirclePoint(gloc, from, to);
		return xtk2raw(gloc, gp.asLocation(), to);
	}

	public static int dtk2(Location gloc, Location from, Location to,
			boolean gt) {
		int h;
		GeoPoint gp = getBigCirclePoint(gloc, from, to);
		GeoPoint start = new GeoPoint(to);
		h = gt ? gp.bearingToTrue(start) : gp.bearingToMag(start);
		
		// When gp lies beyond `to`, the bearing from gp to `to` points back toward `from`, so it
		// is turned 180 degrees to follow the leg direction.
		if (	(from.distanceTo(to) <= from.distanceTo(gp.asLocation())) && 
				(to.distanceTo(gp.asLocation()) <= from.distanceTo(gp.asLocation()))) {
			h = h + 180;
			h = GeoPoint.normalizeDirectionInt(h);
		}
		return h;
	}

	public static float xtk2(Location gloc, Location from, Location to) {
		return Math.round(xtk2raw(gloc, from, to) * 10) / 10F;
	}

	static double xtk2raw(Location gloc, Location from, Location to) {
		XtkInfo xi = xtkRadian(gloc, from, to);
		return distR2NM(xi.rev ? -xi.xtk : xi.xtk);
	}

	private static XtkInfo xtkRadian(Location gloc, Location from, Location to) {
		// meters to nautical miles
		double d13 = distNM2R(from.distanceTo(gloc) * 0.000539956803);
		double td = distNM2R(to.distanceTo(gloc) * 0.000539956803);
		// Measures from whichever end is nearer to gloc; swapping the ends reverses the track
		// direction, so rev is used to negate the result and keep the sign relative to from->to.
		boolean rev = td < d13;
		if (rev) {
			d13 = td;
			Location swap = to;
			to = from;
			from = swap;
		}
		// The cross-track formula needs angular distance and bearings in radians; the result is
		// positive when gloc is clockwise of the track bearing.
		double brg13 = Math.toRadians(from.bearingTo(gloc));
		double brg12 = Math.toRadians(from.bearingTo(to));
		double xtk = Math.asin(Math.sin(d13) * Math.sin(brg13 - brg12));
		return new XtkInfo(xtk, rev);
	}

	public static GeoPoint getBigCirclePoint(Location gloc, Location from, Location to, boolean keepSegment) {
		GeoPoint gp = getBigCirclePoint(gloc, from, to);
		float legdist = from.distanceTo(to);
		float g2fdist = gp.asLocation().distanceTo(from);
		float g2tdist = gp.asLocation().distanceTo(to);
		// keepSegment moves a point outside the leg onto the nearer endpoint. With a 10 NM leg and
		// gp 12 NM from `from`, the result is `to`.
		if (keepSegment && (legdist < g2fdist ||
							legdist < g2tdist))
			gp = new GeoPoint(g2fdist < g2tdist ? from : to);
		return gp;
	}
	
	public static GeoPoint getBigCirclePoint(Location gloc, Location from,
			Location to) {
		// Searches for the point on the from-to great circle that lies at the cross-track distance
		// from gloc, by trying bearings from gloc at that fixed distance.
		double lookup = Math.abs(xtk2raw(gloc, from, to));
		GeoPoint gp = null;
		int cycle = 0;
		GeoPoint g1 = new GeoPoint(gloc);
		GeoPoint g2 = new GeoPoint(gloc);
		// golden section search over the bearing range
		double gi[] = { 1, 360 };
		// Golden-section search: each cycle keeps about 0.618 of the bearing range, so after 20
		// cycles the 359 degree range is down to about 0.02 degrees.
		for (cycle = 1; cycle <= 20; cycle++) {
			double left = gi[1] - (gi[1] - gi[0]) / goldenRatio;
			double right = gi[0] + (gi[1] - gi[0]) / goldenRatio;
			// Both probes restart from gloc each cycle, because translate moves the point it is
			// called on.
			g1.lat = g2.lat = gloc.getLatitude();
			g1.lon = g2.lon = gloc.getLongitude();
			g1.translate(left, lookup);
			double y1 = Math.abs(xtk2raw(g1.asLocation(), from, to));
			g2.translate(right, lookup);
			double y2 = Math.abs(xtk2raw(g2.asLocation(), from, to));
			// Stops early once a probe is within 0.01 NM of the track.
			if (Math.min(y1, y2) < 0.01) {
				gp = y1 < 0.01 ? g1 : g2;
				break;
			}
			// Ties keep the right part of the range.
			if (y1 < y2)
				gi[1] = right;
			if (!(y1 < y2))
				gi[0] = left;
		}
		// If no probe got within 0.01 NM, the midpoint of the final range is used.
		if (gp == null) {
			gp = new GeoPoint(gloc);
			gp.translate((gi[0] + gi[1]) / 2, lookup);
		}
		return gp;
	}

	/**
	 * Returns the smallest signed turn, positive clockwise. From 350 to 10 it gives +20; from 10
	 * to 350 it gives -20.
	 */
	public static int turnDegree(int current, int desired) {
		int angle = GeoPoint.normalizeDirectionInt(Math.abs(current - desired));
		int actual = Math.min(360 - angle, angle);
		int test = GeoPoint.normalizeDirectionInt(current + actual);
		if (test != desired)
			actual = -actual;
		return actual;
	}

	public static boolean shouldSequence(int hdg, Location gloc, Location from,
			Location to, Location next) {
		int dir = GeoPoint.normalizeDirectionInt(gloc.bearingTo(to));
		// Meters to nautical miles.
		double distToWp = gloc.distanceTo(to) * 0.000539956803;
		boolean initialSequence = false;
		
		// A heading of 0 or a distance of 5 NM or more never sequences.
		if (hdg > 0 && distToWp < 5) {
			// Distance < 5nm

			if (next != null) {
				int xtkVersionOfDTK = dtk(gloc, from, to, true);

				int bearingFromAircraft = GeoPoint.normalizeDirectionInt(gloc.bearingTo(next));
				int bearingFromTo = GeoPoint.normalizeDirectionInt(to.bearingTo(next));

				// turn from aircraft->next to to->next no larger than turn from bearing to TO onto the desired track
				boolean a = Math.abs(turnDegree(bearingFromAircraft, bearingFromTo)) <= 
							Math.abs(turnDegree(dir, xtkVersionOfDTK));
				
				// AND turn degree from current heading to the next leg < 50
				boolean b = Math.abs(turnDegree(hdg, bearingFromTo)) < 50;

				if (a && b) {
					initialSequence = true;
				}
			}

			// otherwise sequence once the waypoint is behind us
			if (!initialSequence) {
				// A waypoint 90 degrees or more off the heading is behind the aircraft.
				if (Math.abs(turnDegree(hdg, dir)) >= 90)
					initialSequence = true;
			} 
		}
			
		return initialSequence;
	}

    public void deactivateAll() {
        synchronized (fixes) {
	        for (int x = 0; x < fixes.size(); x++)
	            fixes.get(x).segment = R.drawable.segmentnone;
        }
    }
	
	public boolean activateSegment() {
		if ((iv != null) && (iv.isInTheAir())) {
		   return activateSegment(iv.getGPSLocation());			
		} else {
		   return false;
		}
	}

	/**
	 * Picks the leg whose clamped nearest point is closest to gloc. act is the index of the leg's
	 * end fix. Labels are skipped, but prev carries across them. With fewer than two non-label
	 * fixes, act stays -1 and nothing is activated.
	 */
	private boolean activateSegment(Location gloc) {
        int act = -1;
        synchronized (fixes) {
	        Fix prev = null;
	        float best = 0;
	        for (int x = 0; x < fixes.size(); x++) {
	            Fix fix = fixes.get(x);
	            if (fix.isLabel())
	                continue;
	            if (prev != null) {
	                GeoPoint gp = getBigCirclePoint(gloc, prev.getLocation(),
	                        fix.getLocation(), true);
	                float dist = gloc.distanceTo(gp.asLocation());
	                if (act < 0 || dist < best) {
	                    best = dist;
	                    act = x;
	                }
	            }
	            prev = fix;
	        }
        }
        return activateSegment(act);
	}

	public boolean activateSegment(int position) {
		synchronized (fixes) {
	        // Position 0 has no earlier fix to start a leg from.
	        if (position <= 0 || position >= fixes.size()) return false;
	        if(fixes.get(position).isLabel()) return false;
	
	        deactivateAll();
	        if (position > 0 && fixes.get(position - 1).type == 2)
	            fixes.get(position ).segment = R.drawable.segmentsolo;
	        else {
	            int start = position - 1;
	            // Steps back over labels to find the leg start. Labels between the start and the
	            // end get the continuation marker.
	            while (start >= 0 && fixes.get(start).isLabel())
	                start--;
	            if (start < 0)
	                fixes.get(position ).segment = R.drawable.segmentsolo;
	            else {
	                fixes.get(start).segment = R.drawable.segmentstart;
	                for (int x = start + 1; x < position; x++)
	                    fixes.get(x).segment = R.drawable.segmentcont;
	                fixes.get(position).segment = R.drawable.segmentend;
	            }
	        }
	        return true;
		}
    }
	
	private void setupFlightPlanView() {
		if (containerView == null) return;
		EditText ed = (EditText) containerView.findViewById(R.id.planning_speed_value);
		ed.setTextColor(Color.CYAN);
		ed = (EditText) containerView.findViewById(R.id.planning_alt_value);
		ed.setTextColor(Color.CYAN);
		TextView tv = (Button) containerView.findViewById(R.id.planning_button);
		// The flight level is padded to three digits, so 43 shows as "043".
		tv.setText("TAS " + planningSpeed + " " + BaseActivity.getSpeedUnits() + " @ FL " + String.format("%03d", planningAltFL));
		tv.setTypeface(fpEntryFont);
		tv = (TextView) containerView.findViewById(R.id.planning_speed_label);
		tv.setTypeface(fpEntryFont);		
		tv = (TextView) containerView.findViewById(R.id.planning_alt_label);
		tv.setTypeface(fpEntryFont);
		tv = (TextView) containerView.findViewById(R.id.flighttimer_label);
		tv.setTypeface(fpEntryFont);
		tv = (TextView) containerView.findViewById(R.id.flighttimer);
		tv.setTypeface(fpEntryFont);		
		tv = (TextView) containerView.findViewById(R.id.wind_label);
		tv.setTypeface(fpEntryFont);
		
		boolean largeScreen = EldaTiaActivity.isLargeScreen();
		
		tv = (TextView) containerView.findViewById(R.id.hdg_label);
		tv.getLayoutParams().width = (largeScreen) ? (int) iv.S(39) : (int) iv.S(29);
		tv.setTypeface(fpEntryFont);
		tv = (TextView) containerView.findViewById(R.id.brg_label);
		tv.getLayoutParams().width = (largeScreen) ? (int) iv.S(39) : (int) iv.S(29);
		tv.setTypeface(fpEntryFont);
		tv = (TextView) containerView.findViewById(R.id.gs_label);
		tv.getLayoutParams().width = (largeScreen) ? (int) iv.S(39) : (int) iv.S(32);
		tv.setTypeface(fpEntryFont);
		tv = (TextView) containerView.findViewById(R.id.dis_label);
		tv.getLayoutParams().width = (largeScreen) ? (int) iv.S(44) : (int) iv.S(34);
		tv.setTypeface(fpEntryFont);
		tv = (TextView) containerView.findViewById(R.id.fltplantimemode);
		tv.getLayoutParams().width = (largeScreen) ? (int) iv.S(91) : (int) iv.S(76);
		tv.setTypeface(fpEntryFont);
		
		tv = (TextView) containerView.findViewById(R.id.trip_label);
		tv.setTypeface(fpEntryFont);
		tv = (TextView) containerView.findViewById(R.id.totaldistance);
		tv.getLayoutParams().width = (largeScreen) ? (int) iv.S(40) : (int) iv.S(32);
		tv.setTypeface(fpEntryFont);
		tv.setTextSize(fpEntryFontSize);
		tv = (TextView) containerView.findViewById(R.id.planningtime);
		tv.getLayoutParams().width = (largeScreen) ? (int) iv.S(65) : (int) iv.S(50);
		tv.setTypeface(fpEntryFont);
		tv.setTextSize(fpEntryFontSize);
	}
	
	private void adjustLabelsVisibility(){
		boolean isRoom = isRoom();
		containerView.findViewById(R.id.wind_label).setVisibility(isRoom ? View.VISIBLE : View.GONE);
		containerView.findViewById(R.id.hdg_label).setVisibility(isRoom ? View.VISIBLE : View.GONE);
		containerView.findViewById(R.id.gs_label).setVisibility(isRoom ? View.VISIBLE : View.GONE);
		
		TextView tl = (TextView) containerView.findViewById(R.id.trip_label);
		// The label is blanked when it is narrower than 50 scaled units or iv is null.
		tl.setText(iv == null || tl.getWidth() < iv.S(50) ? "" : "Trip" );
	}

}
