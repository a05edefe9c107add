package com.eldatia.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.net.TrafficStats;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class FlightPlan {
	static private SQLiteDatabase dbMain = null;
	static private SQLiteDatabase dbUser = null;

	static Fixes fixes = new Fixes();
	private BaseActivity app = null;
	private PlanSetterThread planSetterThread;

	private ForegroundColorSpan fixFirstError = new ForegroundColorSpan(Color.RED);

	private static class CookieWatcher	implements AuthFetcher.OnCookieChanged {
		PathManager paths;
		
		public CookieWatcher(PathManager p) {
			paths = p;
		}
		public void onCookieChanged() {
			FlightPlan.init(paths);
		}
	}

	private static CookieWatcher cookieWatcher = null;

	private Fix sarFix(Location loc, int numFix) {
		// numFix is zero-based, so 0 gives "SAR-01".
		String name = String.format("SAR-%02d", numFix + 1);
		return new Fix(name, loc.getLatitude(), loc.getLongitude(), 6);
	}

	private int sarRotate(int direction, int offset, boolean rightTurn) {
		return GeoPoint.normalizeDirectionInt(direction + (rightTurn ? offset : -offset));
	}

	public static Location sarMove(Location loc, double declination, int bearing, double distanceNM) {
		GeoPoint traffic = new GeoPoint(loc);
		// Adding the declination turns the magnetic bearing into a true direction for translate().
		// With 10 degrees east declination, bearing 90 moves along true 100.
		double dir = bearing + declination;
		
		traffic.translate( dir, distanceNM);
		return traffic.asLocation();
	}

	/**
	 * Expands one token of the form SAR(type,heading,L|R,len1[,len2[,steps]]) into a header fix
	 * followed by numbered waypoints. The search starts at the fix just before index, so index 0
	 * has no start point and yields null. Any malformed field or exception also yields null,
	 * letting the caller try the token as an airway instead.
	 */
	private Fix[] parseSar(int index, String def) {
		if (index < 1) {
			return null;
		}

		try {
			Fix before = fixes.get(index - 1);
			double lat = before.lat;
			double lon = before.lon;
			if (!def.startsWith("SAR(") || !def.endsWith(")")) {
				return null;
			}
			String[] parts = def.substring(4, def.length() - 1).split(",");
			
			if (parts.length < 4) {
				return null;
			}
			
			ArrayList<Fix> fix = new ArrayList<Fix>();
			Fix header = new Fix(def, lat, lon, 5);
			header.sardef = def;
			char sartype = parts[0].charAt(0);
			
			int hdg1 = 0;
			try {
				hdg1 = Integer.parseInt(parts[1]);
			} catch (Exception e) {}
			// A heading that fails to parse stays 0 and is rejected here, so north must be written
			// as 360.
			if (hdg1 < 1) {
				return null;
			}
			boolean isRightTurns = parts[2].startsWith("R");
			double len1 = 0;
			try {
				len1 = Double.parseDouble(parts[3]);
			} catch (Exception e) {}
			int nSteps = 0;
			double len2 = 0;
			if (parts.length > 4) {
				try {
					len2 = Double.parseDouble(parts[4]);
				} catch (Exception e) {}
				if (parts.length > 5) {
					try {
						nSteps = Integer.parseInt(parts[5]);
					} catch (Exception e) {}
				}
			}
				
			Location loc1 = new Location("SAR");
			loc1.setLatitude(lat);
			loc1.setLongitude(lon);

			//approximate declination is enough here
			GeomagneticField gmf = new GeomagneticField((float) loc1.getLatitude(), (float) loc1.getLongitude(), (float) loc1.getAltitude(), System.currentTimeMillis());
			double declination = gmf.getDeclination();
				
			Location loc = loc1;
			
			switch (sartype) {
			case 'S':		//sector search
				if (len1 <= 0) {
					return null;
				}
				
				header.name = "SAR (SECTOR)";
				loc = loc1;
				
				// Sector pattern: seven legs with a 120 degree turn after each. Leg lengths are
				// len1, len1, 2*len1, len1, 2*len1, len1, and the last point is the start itself.
				for (int i = 0; i < 7; ++i) {
					if (i == 2 || i == 4) {	//double-length leg
						loc = sarMove(loc, declination, hdg1, len1 * 2);
					} else if (i == 6) {  //return to the start point
						loc = new Location("sector");
						loc.setLatitude(lat);
						loc.setLongitude(lon);
					} else {	//advance by len1
						loc = sarMove(loc, declination, hdg1, len1);
					}
					Fix waypoint = sarFix(loc, i);
					fix.add(waypoint);
					hdg1 = sarRotate(hdg1, 120, isRightTurns);
				}
				break;
			case 'E':		//expanding square
				if (nSteps <= 0 || len2 <= 0) {
					return null;
				}
				header.name = "SAR (EXP SQR)";
				loc = loc1;
				double xdistance = len2;
				// Leg lengths grow by len2 after every second leg. With len2 = 1 the legs are 1,
				// 1, 2, 2, 3, ... and len1 is ignored.
				for (int i = 0; i < nSteps; ++i) {
					loc = sarMove(loc, declination, hdg1, xdistance);
					if ((i % 2) != 0) {
						xdistance += len2;	//increase additional every two turns (because we're making a square shape)
					} 
					Fix waypoint = sarFix(loc, i);
					fix.add(waypoint);
					hdg1 = sarRotate(hdg1, 90, isRightTurns);
				}
				break;
			case 'P':		//parallel track search
				if (nSteps <= 0 || len2 <= 0 || len1 <= 0) {
					return null;
				}
				header.name = "SAR (PARALLEL)";
				loc = loc1;
				int i = 0;
				
				// Each track of len1 is joined to the next by a len2 crossover between two turns
				// in the same direction. Flipping the turn direction afterwards makes the tracks
				// alternate, so steps tracks give 2*steps-1 fixes.
				for (int r = 0; r < nSteps; ++r) {
					loc = sarMove(loc, declination, hdg1, len1);
					Fix point = sarFix(loc, i++);
					fix.add(point);
					if (r < nSteps - 1) {
						hdg1 = sarRotate(hdg1, 90, isRightTurns);
						loc = sarMove(loc, declination, hdg1, len2);
						point = sarFix(loc, i++);
						fix.add(point);
						hdg1 = sarRotate(hdg1, 90, isRightTurns);
						isRightTurns = !isRightTurns;
					}
				}
				break;
			default:
				return null;
			}

			// The header goes first so the caller's inserts at index+j put it ahead of its
			// waypoints.
			fix.add(0, header);
			return fix.toArray(new Fix[fix.size()]);
		} catch (Exception e) {
			return null;
		}
	}

	public static Fix coordinatesFix(double lat, double lon) {
		return coordinatesFix(lat, lon, null);
	}

	public static Fix coordinatesFix(double lat, double lon, String waypointName) {
		String lat1;
		String coords = Coordinates.coords2str(lat, lon, 2);
		
		if (waypointName != null) {
			lat1 = waypointName;
		} else {
			// Without a name, the fix is labelled with one-decimal coordinates. For example,
			// 45.678, -122.34 becomes "45.7,-122.3".
			double latr = Math.round(lat * 10.0) / 10.0;
			double lonr = Math.round(lon * 10.0) / 10.0;
			lat1 = String.format("%.1f,%.1f", latr, lonr);
		}
		
		Fix fix = new Fix(lat1, lat, lon, 0);
		fix.type = 7;	//user coordinates
		fix.sardef = coords;
		return fix;
	}
	
	public static Fix coordinatesFix(String pos) {
		return coordinatesFix(pos, true);
	}
	
	public static Fix coordinatesFix(String pos, boolean isWaypoint) {
		pos = pos.trim().replaceAll(" *,  *", ",");
		String[] parts = pos.split(",");
		// -1000 means "not parsed", since no valid latitude or longitude is that low.
		double lat = -1000, lon = -1000;
		Coordinates.LLCoords ll;
		
		try {
			// A single token is tried as MGRS, then UTM. Two tokens are read as latitude and
			// longitude.
			if (parts.length == 1) {
				ll = Coordinates.MGRStoLL(parts[0]);
				if (ll != null) {
					lat = ll.lat;
					lon = ll.lon;
				} else {
					ll = Coordinates.UTMtoLL(Coordinates.parseUTMString(parts[0]), null);
					if (ll != null) {
						lat = ll.lat;
						lon = ll.lon;
					}
				}
			} else if (parts.length == 2) {
				lat = Coordinates.parseLatLon(parts[0]);
				lon = Coordinates.parseLatLon(parts[1]);
			}
			
			if (lat > -1000 && lon > -1000) {
				String s = null;
				if (isWaypoint) {
					s = UserWayPoints.find(lat, lon);
				}
				// A user waypoint at these coordinates is returned in place of a bare coordinate
				// fix.
				if (s != null) {
					return waypointFix(s);
				} else {
					return coordinatesFix(lat, lon);
				}
			}
		} catch (Exception e) {}
		
		return null;
	}

	private static class SavedFlightPlan implements Comparable<SavedFlightPlan>{
		private String name;
		String contents;
		String updatetime;
		boolean deleted;
		
		/**
		 * An unnamed plan is shown, and sorted, by its contents.
		 */
		public String getName() {
			if (name == null || name.equals("")) {
				return contents;
			} else {
				return name;
			}
		}
		
		public String toString() {
			return getName();
		}
		
		public int compareTo(SavedFlightPlan s) {
			return getName().compareTo(s.getName());
		}
		
		public void setName(String name) {
			this.name = name;
		}
	}
	private static ArrayList<SavedFlightPlan> nondeletedplans = new ArrayList<SavedFlightPlan>();
	private static ArrayList<SavedFlightPlan> allplans = new ArrayList<SavedFlightPlan>();
	
	public Spannable appendPlan(String text) {
		return appendPlan(text, fixes.size(), false, null);
	}
	
	public Spannable appendPlan(String text, int index) {
		return appendPlan(text, index, false, null);
	}
	

	/**
	 * When silent is true, or when any token fails, the fixes are restored from the backup, so the
	 * plan is only kept if every token resolves. The returned text marks only the first failing
	 * token.
	 */
	private Spannable appendPlan(String text, int index, boolean silent, Character c) {
		int oldsize, newsize;
		String[] parts = new String[0];
		if (text != null) {
			parts = text.replaceAll("\\s+", " ").replaceAll(" *,  *", ",").replaceAll(String.format("[%s]+", "; "), " ").trim().toUpperCase().split(" ");
		}
		boolean error = false;
		Fixes fixesBackup = new Fixes(fixes);
		Fix fix;
		
		SpannableStringBuilder result = new SpannableStringBuilder();
		
		synchronized (fixes) {
			for (int i = 0; i < parts.length; ++i) {
				if ((parts[i] == null) || parts[i].isEmpty() || parts[i].equals("DCT")) {
					continue;
				}
				// The index moves forward by the number of fixes actually added, so later tokens
				// are inserted after the ones already handled.
				oldsize = fixes.size();	//see if we actually added a waypoint/airway (for error checking)
				if (!silent || error == false) {
					fix = getFix(parts[i]);
					
					if (fix != null) {
						addFix(index, fix);
					} else {
						Fix[] f = parseSar(index, parts[i]);
						if (f != null) {
							for (int j = 0; j < f.length; ++j) {
								addFix(index + j, f[j]);
							}
						} else {
							// An airway token takes the next token as its exit point
							// ("AIRWAY.NEXT"). Nulling that next token makes the loop skip it.
							if (isAirway(parts[i])) {
								if ((i + 1) < parts.length) {
									parts[i] = parts[i] + "." + parts[i + 1];
									parts[i + 1] = null;
								}
							}
							appendAirway(parts[i], index - 1);
						}
					}
					index += fixes.size() - oldsize;
				}
				if (result.length() > 0) {
					result.append(" ");
				}
				result.append(parts[i]);

				newsize = fixes.size();
				// A token that added no fixes counts as an error, whichever parse path it took.
				if (!error && newsize == oldsize) {
					//regardless of path taken we should have an error of some sort at this point.
					result.setSpan(error ? new ForegroundColorSpan(Color.RED) : fixFirstError, result.length() - parts[i].length(), result.length(), 17);
					error = true;
				}
			}
			if (error || silent) {
				fixes = fixesBackup;
			} else {
				onFixCountChanged();
				app.postNewWeatherHighlights();
				asyncDrawPlan(false);
			}
		}
		result.append((c != null) ? c.toString() : "");
		return result;
	}

	public void setPlan(String text) {
		setPlan(text, false, null);
	}
	
	public void setPlan(String text, boolean quiet, Runnable onFinish) {
		// Tells the running setter to stop so that only the most recent text is applied.
		if (planSetterThread != null) {
			planSetterThread.exit = true;
		}
		
		PlanSetterThread planSetter = new PlanSetterThread("Set Flight Plan Thread", text, quiet, onFinish); 
		planSetterThread = BaseActivity.backgroundTaskImmediate(planSetter);
		
	}

	public void directTo(String name) {
		FlightPlan.Fix ff = getFix(name);
		if (ff != null) {
			synchronized (fixes) {
				int i = 0;
				while (i < fixes.size() && !fixes.get(i).name.equals(ff.name)) {
					i++;
				}
				// If the fix is not already in the plan, it is appended so it can become the
				// direct-to target.
				if (fixes.size() == i) {
					addFix(ff);
				}
				if (fixes.size() > i) {
					setDirect(i);
				}
			}
		}
	}

	public void store() {
		obtainFlightPlanName();
	}

	public void delflightplan(SavedFlightPlan pick) {
		if (pick != null) {
			if (pick.contents != null) {
				try {
					// This is a soft delete: the row stays with a new updatetime so the merge can
					// send the deletion to the server. Every plan with the same contents is
					// marked.
					dbUser.execSQL("UPDATE flightplans SET deleted=1, updatetime = datetime('now') WHERE contents=?", new String[] { pick.contents});
					mergeFlightPlansAsync();
					app.toast("Deleted Plan " + pick.getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static void checkFlightPlanTable() {
		Cursor c = null;
		try {
			c = dbUser.query("flightplan", new String[] { "fptype" }, null, null, null, null, null);
			if (!c.moveToFirst()) {
				// Makes sure the single flightplan row exists.
				dbUser.execSQL("INSERT INTO flightplan (fptype) VALUES (1)");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Database.safeCloseCursor(c);
		}
	}

	public static boolean areDatabasesOpen() {
		return (dbMain != null && dbMain.isOpen() && dbUser != null && dbUser.isOpen());
	}

	public static boolean openDatabases(PathManager paths) {
		boolean result = (paths != null);
		if (result) {
			result = paths.waitUntilPathsInitialized();
		}
		if (result) {
			// Handles that are already open are reused rather than reopened.
			dbMain = (dbMain != null && dbMain.isOpen()) ? dbMain : Database.openMainDatabase(paths.dbloc.toString());
			dbUser = (dbUser != null && dbUser.isOpen()) ? dbUser : Database.openUserDatabase(paths.cdbloc.toString());
			if (dbUser != null && dbUser.isOpen()) {
				checkFlightPlanTable();
			}
			result = areDatabasesOpen();
		}
		return result;
	}
	
	public static void closeDatabases () {
		dbUser = Database.safeCloseDatabase(dbUser);
		dbMain = Database.safeCloseDatabase(dbMain);
	}

	public static boolean init(PathManager paths) {
		boolean success = (paths != null);
		if (success) {
			if (cookieWatcher == null) {
				cookieWatcher = new CookieWatcher(paths);
				AuthFetcher.addCookieWatcher(cookieWatcher);
			} else {
				cookieWatcher.paths = paths;
			}
		} else {
			// Null paths detach the cookie watcher and close both databases.
			if (cookieWatcher != null) {
				AuthFetcher.removeCookieWatcher(cookieWatcher);
				cookieWatcher = null;
				closeDatabases();
			}
		}
		// Success means the databases were already open, or paths were given and opening them
		// worked.
		success = (( ! areDatabasesOpen() && ( ! success  || ! openDatabases(paths)))
				? false
				: true);
		
		if (success) {
			FlightPlan.mergeFlightPlansAsync();
		}
		return success;
	}

	/*
	 * Loads the local plans, then merges them with the server on a separate thread
	 */
	public static void mergeFlightPlansAsync() {
		// Loading local plans first makes the lists current before the network merge runs. The
		// merge is delayed longer when local plans already exist.
		FlightPlan.loadFlightPlansLocal();
		int mergedelay = (nondeletedplans.size() > 0) ? 5000 : 1000;
		BaseActivity.backgroundTaskShort(new Thread("Merge Flight Plans") {
			@Override
			public void run() {
				mergeFlightPlans();
			}
		}, mergedelay);
	}

	private static void mergeFlightPlans() {
		String urlname = BaseActivity.getEldaTiaFullUrl("/ss/rs/ufps.php");
		// Merging only runs with an auth cookie. Without one, the local lists stay as loaded.
		if (AuthFetcher.hasCookie() ) {
			StringBuilder ufpstext = new StringBuilder("");
			LinkedList<String> text = new LinkedList<String>();
			
			synchronized (allplans) {
				for (int i = 0; i < allplans.size(); ++i) {
					SavedFlightPlan p = allplans.get(i);
					// Upload line format: name, contents, updatetime, deleted flag, tab-separated
					// and ending in CRLF.
					ufpstext.append(p.getName() + "\t");
					ufpstext.append(p.contents + "\t");
					ufpstext.append(p.updatetime + "\t");
					ufpstext.append((p.deleted ? "1" : "0") + "\r\n");
				}
			}
			
			try {
				String boundary = Long.toHexString( System.currentTimeMillis() ); // Boundary derived from the current time.
				HttpURLConnection conn = (HttpURLConnection) new URL(urlname).openConnection();
				conn.setDoInput(true); // Allow Inputs
				conn.setDoOutput(true); // Allow Outputs
				conn.setUseCaches(false); // Don't use a Cached Copy
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				conn.setRequestProperty("Cookie", AuthFetcher.getAuthCookie());

				// Tags this thread's traffic so network statistics can attribute it.
				TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());

				OutputStream request = conn.getOutputStream();
				request.write(("--" + boundary + "\r\n").getBytes());
				request.write ("Content-Disposition: form-data; name=\"ufps\"; filename=\"ufps.txt\"\r\n\r\n".getBytes());
				request.write (ufpstext.toString().getBytes()); // Write the flight plan list
				request.write(("\r\n--" + boundary + "--\r\n").getBytes());
				BufferedReader response = new BufferedReader(new InputStreamReader( conn.getInputStream() ) );
				
				String line;
				while ((line = response.readLine()) != null) {
					text.add(line);
				}
				
				// An empty response leaves the local plans untouched. A non-empty one replaces
				// them completely.
				if (text.size() > 0) {
					synchronized (allplans) {
						String[] parts;
						allplans.clear();
						for (int i = 0; i < text.size(); ++i) {
							parts = text.get(i).split("\\t");
							// Server lines are ordered updatetime, deleted, name, contents, which
							// differs from the upload. Lines with fewer than four fields are
							// skipped.
							if (parts.length > 3) {
								SavedFlightPlan sav = new SavedFlightPlan();
								int deleted;
								sav.updatetime = parts[0];
								deleted = Integer.parseInt(parts[1]);
								sav.deleted = (deleted > 0);
								sav.setName(parts[2]);
								sav.contents = parts[3];
								allplans.add(sav);
							}
						}
					}
					FlightPlan.saveFlightPlansLocal();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reloading rebuilds the non-deleted list from the database, even when the request
			// failed.
			FlightPlan.loadFlightPlansLocal();
		}
	}
	
	/**
	 * Loads the saved flight plans from the user database
	 */
	private static void loadFlightPlansLocal() {
		Cursor c = null;
		try {
			c = dbUser.query("flightplans", new String[] { "name", "contents", "updatetime", "deleted" }, null, null, null, null, null);
			// Both lists are rebuilt under the allplans lock, and the non-deleted list is sorted
			// by display name.
			synchronized (allplans) {
				allplans.clear();
				nondeletedplans.clear();
				while (c.moveToNext()) {
					SavedFlightPlan plan = new SavedFlightPlan();
					plan.setName(c.getString(0));
					plan.contents = c.getString(1);
					plan.updatetime = c.getString(2);
					plan.deleted = (c.getInt(3) > 0);
					allplans.add(plan);
					if (!plan.deleted) {
						nondeletedplans.add(plan);
					}
				}
				Collections.sort(nondeletedplans);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Database.safeCloseCursor(c);
		}
	}
}
