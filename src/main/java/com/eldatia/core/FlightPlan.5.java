package com.eldatia.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the plan's list of fixes in order and builds, reverses, saves and looks up routes for it.
 * The list and the saved-plan lists are static, so every instance shares them.
 */
public class FlightPlan {
	private static class SavedFlightPlan implements
			Comparable<SavedFlightPlan> {
		public String getName() {
			// A blank or null name falls back to the contents, so sorting and the picker always
			// show some text.
			return ((name == null || name.equals("")) ? contents : name);
		}

		@Override
		public String toString() {
			return getName();
		}

		public int compareTo(SavedFlightPlan another) {
			return getName().compareTo(another.getName());
		}

		public void setName(String _name) {
			this.name = _name;
		}

		private String name; // may be blank if the user never assigned a name
		String contents; // in this case, contents *is* the name
		String updatetime;
		boolean deleted;
	}

	private abstract class PlanSelectorListener implements Runnable {
		public SavedFlightPlan plans[];
		public int index;
	}
	
	private BaseActivity app = null;
	private ImageViewer iv;
	
	public int planningSpeed = 120;
	public int planningAltFL = 43;
	private double planningTime = 0;
	private String cachedPlannedDeparture = null;
	private String cachedPlannedArrival = null;

	private static SQLiteDatabase dbMain = null, dbUser = null;
	
	private HashMap<String, RouteInfo> routeInfoLookupCache =
			new HashMap<String, RouteInfo>();
	private HashMap<Integer, Fix[]> routeWaypointsLookupCache =
			new HashMap<Integer, Fix[]>();
	static Fixes fixes = new Fixes();
	private static ArrayList<SavedFlightPlan> nondeletedplans = new ArrayList<SavedFlightPlan>();
	private static ArrayList<SavedFlightPlan> allplans = new ArrayList<SavedFlightPlan>();
	
	private View sardialog = null;

	/**
	 * Copies the list under the lock so the database writes run without holding it. The table is
	 * emptied and then rewritten in full, deleted plans included with deleted "1". Unnamed plans
	 * are stored under their contents, through getName().
	 */
	public static void saveFlightPlansLocal()
	{
		try {
			List<SavedFlightPlan> l2;

			synchronized (allplans) {
				l2 = new ArrayList<SavedFlightPlan>(allplans);
			}
			dbUser.delete("flightplans", null, null);
			for (SavedFlightPlan p : l2)
				if(p != null) {
					dbUser.execSQL(
							"REPLACE INTO flightplans (name, contents, updatetime, deleted) VALUES (?, ?, ?, ?)",
							new String[] {
								p.getName(), p.contents, p.updatetime,
								(p.deleted ? "1" : "0")
							});
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void select(final String title, final PlanSelectorListener todo) {
		if (nondeletedplans.size() > 0) {
			// Snapshot taken when the dialog opens, so the clicked index always maps to the rows
			// that were shown.
			final SavedFlightPlan[] plans = nondeletedplans
					.toArray(new SavedFlightPlan[nondeletedplans
							.size()]);
			DialogInterface.OnClickListener ocl =
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int idx) {
					todo.plans = plans;
					todo.index = idx;
					todo.run();
				}
			};

			new AlertDialog.Builder(app)
					.setAdapter(
							new ArrayAdapter<SavedFlightPlan>(app,
									android.R.layout.simple_spinner_dropdown_item,
									plans), ocl).setTitle(title)
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).show();
		} else
			app.toast("No saved flight plans");
	}
	
	public void load() {
		select("Select Flight Plan to Load", new PlanSelectorListener() {
			public void run() {
				try {
					app.toast("Loading flight plan " + plans[index].name);
					setPlan(plans[index].contents);
				} catch (Exception e) {
					// pass
				}
			}
		});
	}

	public void delete() {
		select("Select Flight Plan to Delete", new PlanSelectorListener() {
			public void run() {
				
				final SavedFlightPlan flightplan = plans[index];
				DialogInterface.OnClickListener dialogClickListener =
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								delflightplan(flightplan);
							} catch (Exception e) {
								// pass
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// nothing here
							break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(app);
				builder.setMessage(
						"Do you want to delete flight plan " +
						flightplan.name + "?")
					.setTitle("Confirm Flight Plan Delete")
					.setPositiveButton("Delete", dialogClickListener)
					.setNegativeButton("Cancel", dialogClickListener)
					.create().show();
			}
		});
	}
	
	/**
	 * Reverses the plan in place. Each kept fix is added at position 0, so the last fix read ends
	 * up first.
	 */
	public void invert() {
		String curairway = "";
		String laststartfix = "";
		FlightPlan.Fixes newfixes = new FlightPlan.Fixes();

		// Directs are built from the current position, so they mean nothing once the order is
		// reversed.
		deleteDirects(); // directs are dropped before reversing
		synchronized (fixes) {
			for (int i = 0; i < FlightPlan.fixes.size(); i++) {
				FlightPlan.Fix curr = FlightPlan.fixes.get(i);

				FlightPlan.Fix next = null;
				if (i < FlightPlan.fixes.size() - 1)
					next = FlightPlan.fixes.get(i + 1);

				// An airway label is not copied. Its airway part is kept and emitted later, at the
				// far end of the run.
				if (curr.type == 3) {
					curairway = curr.name.split("\\.")[0];
					continue;
				}

				if (curr.type == 5)
					continue; // skip those

				if (curr.type == 6) {
					// have to resolve to a fix/point
					curr = FlightPlan.coordinatesFix(curr.lat, curr.lon);
				}

				// Trace for A, AW.X, p1(4), p2(4), X(4), B. X is last in the run, so "AW.A" goes
				// ahead of it. A was followed by the label, so it becomes type 4. The result is B,
				// X, AW.A, p2, p1, A.
				if (curr.type == 4) {
					// last point of an airway run: in reverse order the airway starts here,
					// so push the airway label ending at the previous start fix
					if (next == null
							|| next.type != 4) { 
						newfixes.add(0,
								new Fix(
										curairway + "." + laststartfix,
										0, 0, 3));
						curr.type = 0;
					}
				}

				// a fix followed by an airway becomes the end fix of the reversed airway
				if (next != null
						&& next.type == 3) {
					curr.type = 4;
					laststartfix = curr.name;
				}
				
				curr.segment = R.drawable.segmentnone;
				newfixes.add(0, curr);
			}
			fixes = newfixes;
		}
		drawPlan(false);
	}
	
	public boolean appendAirway(String qry) {
		return appendAirway(qry, fixes.size() - 1);
	}

	private boolean appendAirway(String qry, int index) {
		return loadAirway(index, qry, -1, null);
	}
	
	public String getPlannedDeparture() {
		if (cachedPlannedDeparture == null)
			synchronized (fixes) {
				cachedPlannedDeparture =
					(fixes.size() > 0 &&
					fixes.get(0).type == 1)
						? fixes.get(0).name : "";
			}
		return cachedPlannedDeparture;
	}
	
	public String getPlannedArrival() {
		if (cachedPlannedArrival == null)
			synchronized (fixes) {
				// This needs at least two entries, so a one-fix plan has a departure but no
				// arrival. The empty string means none was found, while null means not yet
				// computed.
				cachedPlannedArrival = ((fixes.size() > 1 &&
					fixes.get(fixes.size() - 1).type == 1) ?
						fixes.get(fixes.size() - 1).name : "");
			}
		return cachedPlannedArrival;
	}
	
	public String getPlannedRoute() { return getPlannedRoute(false); }

	public String getPlannedRoute(boolean fixesOnly) {
		StringBuilder res = new StringBuilder();
		synchronized (fixes) {
			for (int i = 0; i < fixes.size(); i++) {
				Fix f = fixes.get(i);
				if (f.type == 4 ||
					f.type == 6 ||
					f.type == 2)
						continue;
				// A type 1 entry at either end is skipped here, but kept when fixesOnly is set.
				// With nothing left, "DCT" is returned, though never when fixesOnly is set.
				if (!fixesOnly &&
					f.type == 1 &&
					(i == 0 || i == fixes.size() - 1)) continue;
				res.append(res.length() > 0 ? ";" : "");
				res.append(f.sardef != null ? f.sardef :
					((f.type == 8 ||
					  f.type == 7) ?
						Coordinates.coords2str(f.lat, f.lon, 0x0002) : f.name));
			}
		}
		if (!fixesOnly && res.length() == 0)
			res.append("DCT");	// default route
		return res.toString();
	}
	
	public String getTAS() {
		return getTAS(false);
	}
	
	public String getTAS(boolean localUnits) {
		// getETE: planningTime is in hours. For example, 1.5 gives 90 minutes, which prints as
		// "0130".
		return String.format("%d", localUnits ? Math.round(planningSpeed / BaseActivity.getUnitFactorFromNM()) : planningSpeed);
	}

	public String getALT() {
		return String.format("%03d", planningAltFL);
	}
	
	public String getETE() {
		int tts = (int) Math.round(planningTime * 60);
		return String.format("%02d%02d", tts / 60, tts % 60);
	}

	public int getNonLabelCount() {
		int n = 0;
		synchronized (fixes) {
			for (int i = 0; i < fixes.size(); i++)
				if (!fixes.get(i).isLabel()) n++;
		}
		return n;
	}

	private RouteInfo getRouteInfo(
			String qryfrom, String qryvia, int qryviaId, String qryvia2) {
		
		// This needs a from fix, and either a via string or a positive route id together with
		// qryvia2.
		if (qryfrom == null || (qryvia == null &&
			(qryviaId <= 0 || qryvia2 == null)))
				return null;

		// Example key: from "ABC", via null, id 12, via2 "XYZ" gives "ABC||12|XYZ". Only hits are
		// stored, so a failed lookup is queried again next time.
		String cacheindex = String.format(
				"%s|%s|%d|%s", qryfrom,
				(qryvia == null ? "" : qryvia),
				qryviaId, (qryvia2 == null ? "" : qryvia2));
		RouteInfo ret = routeInfoLookupCache.get(cacheindex);
		if (ret != null) return ret;
		
		Cursor c = null;
		// The loop runs once. A break jumps straight to the caching step and leaves ret null.
		do {
			try {
				String cols[] = new String[] {
					"r.route", "r.name", "fs.fix as startpoint",
					"fe.fix as endpoint"
				};

				if (qryvia != null) {
					String airwayparts[] = qryvia.trim().split("\\.");
					if (airwayparts.length < 2 ||
						!Character.isLetter(airwayparts[0].charAt(0))) break; // failed

					if (airwayparts.length == 3) {
						// Within one route, a row that matches the from fix has a higher _id than
						// the route's first fix. The descending sort therefore prefers it, and the
						// first fix is used only when the from fix is not on the route.
						c = dbMain.query(
							"routes r " +
							"inner join fixes fs on r.route = fs.route " +
							"inner join fixes fe on r.route = fe.route " +
							"inner join (select route, min(_id) as first_id, max(_id) as last_id from fixes group by route) ends on r.route = ends.route",
							cols,
							"(fs.fix=? OR fs._id = ends.first_id) AND fs._id <> fe._id AND fe.fix=?"
							+ " AND r.name LIKE ?",
							new String[] {
								qryfrom, airwayparts[2],
								"%(" + airwayparts[0] + "." + airwayparts[1] + ")%"
							},
							null, null, "r.route, fs._id desc", "1");
					} else {
						c = dbMain.query(
							"routes r " +
							"inner join fixes fs on r.route = fs.route " +
							"inner join fixes fe on r.route = fe.route " +
							"inner join (select route, min(_id) as first_id, max(_id) as last_id from fixes group by route) ends on r.route = ends.route",
							cols,
							"(fs.fix=? OR fs._id = ends.first_id) AND fs._id <> fe._id AND fe.fix=?"
							+ " AND r.name LIKE ?",
							new String[] {
								qryfrom, airwayparts[1],
								"%" + airwayparts[0]
							},
							null, null,	"r.route, fs._id desc",	"1");
						
						boolean found = (c != null && c.getCount() != 0);
						if (!found) {
							
							// Nothing matched: retry up to the last fix of the airway
							
							Database.safeCloseCursor(c);
							c = dbMain.query(
								"routes r " +
								"inner join fixes fs on r.route = fs.route " +
								"inner join fixes fe on r.route = fe.route " +
								"inner join (select route, min(_id) as first_id, max(_id) as last_id from fixes group by route) ends on r.route = ends.route",
								cols,
								"(fs.fix=? OR fs._id = ends.first_id) AND fs._id <> fe._id AND fe._id = ends.last_id"
								+ " AND r.name LIKE ?",
								new String[] {
									qryfrom,
									"%(" + airwayparts[0] + "." + airwayparts[1] + ")%"
								},
								null, null, "r.route, fs._id desc", "1");
						}
					}
				} else {
					c = dbMain.query(
							"routes r " +
							"inner join fixes fs on r.route = fs.route " +
							"inner join fixes fe on r.route = fe.route " +
							"inner join (select route, min(_id) as first_id, max(_id) as last_id from fixes group by route) ends on r.route = ends.route",
						cols,
						"(fs.fix=? OR fs._id = ends.first_id) AND fs._id <> fe._id AND fe.fix=?"
						+ " AND r.route = ?",
						new String[] {
							qryfrom, qryvia2, Integer.toString(qryviaId) }, null, null,	"r.route, fs._id desc",	"1");
				}

				if (c == null || !c.moveToFirst()) break;
				ret = new RouteInfo(
					c.getInt(c.getColumnIndex("route")),
					c.getString(c.getColumnIndex("name")),
					c.getString(c.getColumnIndex("startpoint")),
					c.getString(c.getColumnIndex("endpoint")));
			} catch (Exception e) {
				e.printStackTrace();
				warnUpdateDatabase();
			} finally {
				Database.safeCloseCursor(c);
			}
		} while (false);
		if (ret != null)
			routeInfoLookupCache.put(cacheindex, ret);
		return ret;
	}
	
	private Fix[] getRouteFixes(int route) {

		// The cached Fix objects are inserted into the plan as they are. Any later type change
		// therefore shows up on the next lookup of the same route.
		Fix ret[] = routeWaypointsLookupCache.get(route);
		if (ret == null) {
			Cursor c = null;
			try {
				c = dbMain.query("fixes",
						new String[] {
							"_id", "fix", "lat", "lon"
						},
						"route=" + route, null, null, null, "_id");
				int rc = c.getCount();
				// A route with no rows returns null and is not cached.
				if (rc <= 0)
					return null;
				int i;
				ret = new Fix[rc];
				for (i = 0; i < rc; i++) {
					c.moveToPosition(i);
					ret[i] = new Fix(
						c.getString(1),
						c.getDouble(2),
						c.getDouble(3),
						4);
				}
				routeWaypointsLookupCache.put(route, ret);
			} catch (Exception e) {
				warnUpdateDatabase();
			} finally {
				Database.safeCloseCursor(c);
			}
		}
		
		return ret;
	}

	private boolean loadAirway(int index, String airwayfrom, int airwayviaId,
			String airwayvia) {
		synchronized (fixes) {
			if (index < 0 || index >= fixes.size()) return false;
			
			// The post-increment makes new entries go right after the fix the airway starts from.
			String utfirst = fixes.get(index++).name;

			Fix rf[] = null;
			RouteInfo routeInfo = getRouteInfo(utfirst, airwayfrom, airwayviaId, airwayvia);
			if (routeInfo != null)
				rf = getRouteFixes(routeInfo.id);
			if (rf == null) return false;
			// Search for ending/starting points in the airway
			int nfxe = -1, nfxs = -1;
			for (int i = 0; i < rf.length; i++) {
				if (rf[i].name.equals(routeInfo.fixStart)) nfxs = i;
				if (rf[i].name.equals(routeInfo.fixEnd)) nfxe = i;
			}
			boolean bad = nfxe <= -1 || nfxs <= -1 || nfxe == nfxs;
	
			if (!bad) {
				// Insert the airway's start fix when it differs from the plan's fix
				if (!utfirst.equals(rf[nfxs].name)) {
					rf[nfxs].type = 0;
					fixes.add(index++, rf[nfxs]);
				}
				String rn = shortenAirwayName(routeInfo.nameFull);
				String presentrn = rn + "." + routeInfo.fixEnd;
				// This keeps ".END" from being added twice when the shortened name already ends
				// with it.
				if (rn.contains("." + routeInfo.fixEnd)) presentrn = rn;
				addFix(index++, new Fix(presentrn, 0, 0, 3));
				// Fixes after the start fix up to and including the end fix
				for (int i = nfxs + (nfxe >= nfxs ? 1 : -1); (nfxe >= nfxs ? (i <= nfxe) : (i >= nfxe)); i += (nfxe >= nfxs ? 1 : -1))
					if (!isAirway(rf[i].name) && !isArtcc(rf[i].name))
						fixes.add(index++, rf[i]);
				onFixCountChanged();
			}
			return !bad;
		}
	}

	private void setDirect(int index) {
		GeoPoint pd = iv.getMarkerCurrent();
		
		if (pd == null) return;
		
		int t = iv.getCRS();
		if (t > 0 && iv.isInTheAir())  {
			// Start the DCT fix where a standard turn from the current
			// course ends up pointing at the target fix
			Fix tgt = fixes.get(index);
			GeoPoint tgta = new GeoPoint(tgt.lat, tgt.lon);
			int otd = FlightPlan.turnDegree(t, pd.bearingToTrue(tgta));
			Wallpaper.TurnCenterPoint tcp =
				Wallpaper.getStandardTurnCenter(pd,
					(float) iv.getSpeed(), t, otd >= 0);
			
			// Each pass moves pd along the turn circle by the angle still left and measures again.
			// The loop stops once the remaining turn is 3 degrees or less.
			while (Math.abs(otd) > 3) { // 3-degree error is OK, don't overdo it
				
				// Move along the turn by the remaining turn angle
				
				pd = new GeoPoint(tcp.geo.radial(tcp.radial + (float) otd, tcp.radius));
				tcp.radial += (float) otd;
				t += otd;
				otd = FlightPlan.turnDegree(t, pd.bearingToTrue(tgta));
			}
		}
		
		Fix c = new Fix("DIRECT", pd.lat, pd.lon, 2);
		addFix(index, c);
		activateSegment(index + 1);
		// The DIRECT just added is kept and every other one is removed.
		deleteDirects(c);
		onFixCountChanged();
		drawPlan(false);
	}
	
	private void deleteDirects() {
		deleteDirects(null);
	}

	private void deleteDirects(Fix dontdelete) {
		synchronized (fixes) {
			for (int i = 0; i < fixes.size(); i++)
				while (i < fixes.size() &&
					   fixes.get(i).type == 2 &&
					   (dontdelete == null || fixes.get(i) != dontdelete))
						   	dropFix(i);
		}
	}

	private boolean addSar(int index, boolean dryRun) {
		if (sardialog == null) return false;
		try {
			String pattern = ((Spinner) sardialog.findViewById(R.id.sarpattern)).getSelectedItem().toString().substring(0, 1);
			int tt = Integer.parseInt(((EditText) sardialog.findViewById(R.id.sardtk)).getText().toString());
			// The track must be between 1 and 360. A field that is disabled stays 0 and is not
			// checked.
			if (tt < 1 || tt > 360) return false;
			char rlturns = ((Spinner) sardialog.findViewById(R.id.sarturn)).getSelectedItem().toString().charAt(0);
			double firstleglen = 0;
			if (sardialog.findViewById(R.id.sarlen).isEnabled()) {
				firstleglen = Double.parseDouble(((EditText) sardialog.findViewById(R.id.sarlen)).getText().toString());
				if (firstleglen <= 0) return false;
			}
			double spacing = 0;
			if (sardialog.findViewById(R.id.sarspacing).isEnabled()) {
				spacing = Double.parseDouble(((EditText) sardialog.findViewById(R.id.sarspacing)).getText().toString());
				if (spacing <= 0) return false;
			}
			int len = 0;
			if (sardialog.findViewById(R.id.sarlegs).isEnabled()) {
				len = Integer.parseInt(((EditText) sardialog.findViewById(R.id.sarlegs)).getText().toString());
				if (len <= 0) return false;
			}

			// SAR(pattern,tt,rdir,len,spacing,legs)
			String sardef = "SAR(" + pattern + "," + tt + "," + rlturns + "," + firstleglen + "," + spacing + "," + len + ")";
			// A dry run only checks the inputs. Otherwise the pattern goes in after the fix at
			// index.
			if (!dryRun) 
				appendPlan(sardef, index + 1);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
