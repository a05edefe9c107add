package com.eldatia.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

public class FlightPlan {
    
    /**
     * Static: every FlightPlan instance shares one list and locks on it.
     */
    static Fixes fixes = new Fixes();
    
    private ImageViewer iv;

    private static SQLiteDatabase dbMain = null;
    private static SQLiteDatabase dbUser = null;
    
    private View currentInserter = null;
    private ArrayAdapter<String> waypointSuggestAdapter;
    
    private LayoutInflater inflater;
    private BaseActivity app = null;
    
    private String dest = null;
    private String [] availableRoutes;
    private int viapos = -1;
    
    private View.OnClickListener lastInsert = new View.OnClickListener() {
        public void onClick(View v) {
            setInserterMode(v, true);
        }
    };
    
    private View.OnClickListener addCancel = new View.OnClickListener() {
        public void onClick(View v) {
            closeOpenInserter();
        }
    };
    
    private ForegroundColorSpan fixFirstError = new ForegroundColorSpan(Color.RED);
    
    /**
     * Returns null when no row matches or the query or parse throws. Idents containing '-' are
     * excluded.
     */
    private static Fix airportFix(String fix) {
        Fix ret = null;         
        Cursor c = null;
        try {
            c = dbMain.query("airports", 
                             new String[]{"icao","lat","lon"},
                             "(icao = ?) AND (ident NOT LIKE '%-%')",
                             new String[]{fix},
                             null,
                             null,
                             "icao");
            if (c.moveToFirst()) {
                ret = new Fix(c.getString(0),
                              Float.parseFloat(c.getString(1)),
                              Float.parseFloat(c.getString(2)),
                              1);
            }
        } catch (Exception e) {} finally {
            Database.safeCloseCursor(c);
        }
        return ret;
    }

    private void warnUpdateDatabase() {
        String message = "Airports database needs to be updated (" + BaseActivity.getMethodName(1) + ")";
        android.util.Log.w("AirportsDB", message);
        if (app != null) {
                app.toast(message);
        }
    }

    /**
     * Uses the integer variation stored in "aliases" for the fix. Without one, it falls back to
     * the negated model declination at altitude 0 for the current time. Both sources are
     * subtracted from a radial, so they must share the same sign.
     */
    private static double getVariation(Fix fix) {
        Cursor c = null;
        double degrees = 0;
        boolean gotval = false;
        try {
            c = dbMain.query("aliases",
                             new String[]{"variation"},
                             "fix=?",
                             new String[]{fix.name},
                             null,
                             null,
                             null);
            if (c.moveToFirst()) {
                degrees = c.getInt(0);
                gotval = true;
            }
        } catch (Exception e) {} finally {
            Database.safeCloseCursor(c);
        }
        if (!gotval) {
            degrees = -(new GeomagneticField((float)fix.lat,
                                             (float)fix.lon,
                                             0,
                                             System.currentTimeMillis()).getDeclination());
        }
        return degrees;
    }
    
    /**
     * Changes the given reference in place and returns the same object. Example: radial 90,
     * distance 15 from fix X renames it "X/090/15", moves it and sets type 7.
     */
    private static Fix radialDistanceFix(Fix reference, int radial, int distance) {
        BaseGeoPoint ref  = new BaseGeoPoint(reference.lat, reference.lon);
        // getVariation is the negated declination, so this gives radial plus declination. That
        // turns a magnetic radial into a true bearing for translate.
        ref.translate(radial - getVariation(reference), distance);
        reference.name = String.format("%s/%03d/%d",
                                       reference.name,
                                       GeoPoint.normalizeDirectionInt(radial),
                                       distance);
        reference.lat = ref.lat;
        reference.lon = ref.lon;
        reference.type = 7;
        return reference;
    }
    
    /**
     * Expects "REF/RADIAL/DIST". Non-digits are stripped, and the "0" prefix makes an empty part
     * parse as 0, which is then rejected. Radial must be 1 to 360 and distance above 0. A number
     * too large for int throws and gives null.
     */
    private static Fix radialDistanceFix(String fix) {
        Fix ret   = null;
        String [] fixpart = fix.split("/");
        try {
            if (fixpart.length == 3) {
                Fix reference = getFix(fixpart[0].trim(), false);
                if (reference != null) {
                    int radial   = Integer.parseInt("0" + fixpart[1].replaceAll("[^0-9]",""));
                    int distance = Integer.parseInt("0" + fixpart[2].replaceAll("[^0-9]",""));
                    if ((radial > 0) && (radial <= 360) && (distance > 0)) {
                        ret = radialDistanceFix(reference, radial, distance);
                    }
                }
            }
        } catch(Exception e) {}
        return ret;
    }
    
    /**
     * ARTCC and airway names are never looked up as fixes.
     */
    private static Fix trueFix(String fix) {
        Cursor c = null;
        Fix ret = null;

        if (!isArtcc(fix) && !isAirway(fix)) {
            try {
                c = dbMain.query("fixes",
                                 new String[]{"fix", "lat","lon"},
                                 "fix = ?",
                                 new String[]{fix},
                                 null,
                                 null,
                                 null,
                                 "1");
                if (c.moveToFirst()) {
                    ret = new Fix(c.getString(0),
                                  Float.parseFloat(c.getString(1)),
                                  Float.parseFloat(c.getString(2)),
                                  0);
                }
            } catch(Exception e) {} finally {
                Database.safeCloseCursor(c);
            }
        }
        return ret;
    }

    private static Fix waypointFix(String fix) {
        Location l = UserWayPoints.getLocation(fix);
        Fix ret = null;
        if (l != null) {
            ret = new Fix(fix, l.getLatitude(), l.getLongitude(), 8);
        }
        return ret;
    }
    
	/**
	 * Null and empty names count as missing.
	 */
	public static boolean existsFix(String fix) {
    	return ((fix != null) &&
    	        !fix.equals("") &&
    	        (getFix(fix) != null) ? true : false);
    }
    
    /**
     * Inserts after position, so size() - 1 appends. On failure the plan is left unchanged.
     */
    public boolean addAirportOrFix(String fixstr, int position) {
        Fix fix = getFix(fixstr);
        if (fix != null) {
            addFix(position + 1, fix);
            onFixCountChanged();
            drawPlan(false);
        }
        return (fix != null);
    }
    
    public boolean addAirportOrFix(String fixstr) {
        return addAirportOrFix(fixstr, fixes.size() - 1);
    }
    
    /**
     * Finds routes that contain both fixes. Arrival, departure and transition procedures are left
     * out. Returns null, not an empty array, when nothing matches. A database error shows the
     * update warning and returns whatever was gathered before it.
     */
    private String [] findRoutes(String source, String dest) {
        String [] ret = null;
        ArrayList<String> routes = new ArrayList<String>();
        String name;
        Cursor c = null;
        try {
            c = dbMain.query("fixes s, fixes e, routes r",
                             new String[]{"r.name"},
                             "s.fix = ? AND e.fix = ? AND s.route = e.route AND s.route = r.route",
                             new String[]{source, dest},
                             "r.name",
                             null,
                             "r.name");
            while (c.moveToNext()) {
                name = c.getString(0);
                if ((name != null) && (!routes.contains(name)) && (!name.contains("ARRIVAL")) &&
                                (!name.contains("DEPARTURE")) && (!name.contains("TRANSITION"))) {

                        routes.add(name);
                }
            }
        } catch(Exception e) {
            warnUpdateDatabase();
        } finally {
            Database.safeCloseCursor(c);
        }

        int last = routes.size();
        if (last > 0) {
            ret = routes.toArray(new String[1]);
        }

        return ret;
    }
    
   
    public boolean addAirportOrFixWithRoutes(String fixstr) {
        return addAirportOrFixWithRoutes(fixstr, -1);
    }

    /**
     * With fewer than two fixes there is no segment, so the fix is appended. Otherwise it goes
     * into the segment it lengthens least. Locking fixes here and again in the callee is fine
     * because Java monitors are reentrant.
     */
    public boolean insertAirportOrFixWithRoutes(String fixstr) {
        boolean ret = false;
        synchronized(fixes) {
            if (fixes.size() < 2) {
                ret = addAirportOrFixWithRoutes(fixstr);
            } else {
                Fix to = getFix(fixstr);
                if (to != null) {
                    int closest = -1;
                    double mindist = 0;
                    Location target  = new Location("tmp");
                    Location A = new Location("start");
                    Location B = new Location("end");
                    target.setLatitude(to.lat);
                    target.setLongitude(to.lon);
                    int ii;
                    // Each segment runs from one fix to the next one that is not a label
                    for (int i = 0; i < fixes.size() - 1; i = ii) {
                        // Each segment runs from fix i to the next fix that is not a label, and
                        // the outer loop resumes from that fix. If only labels follow i, ii
                        // reaches the end and no segment is scored.
                        for (ii = i + 1; (ii < fixes.size()) && (fixes.get(ii).isLabel()); ++ii);
                        if (ii < fixes.size()) {
                            A.setLatitude(fixes.get(i).lat);
                            A.setLongitude(fixes.get(i).lon);
                            B.setLatitude(fixes.get(ii).lat);
                            B.setLongitude(fixes.get(ii).lon);

                            // This is the detour the new point adds to the segment. It is zero
                            // when the point lies on the segment. Example: A to B 100 km, target
                            // 60 km from A and 50 km from B, so the detour is 10 km.
                            double dist = A.distanceTo(target) +
                                          B.distanceTo(target) -
                                          A.distanceTo(B); //Distance via inserted point - via exact point
                            if ((closest < 0) || (dist < mindist)) {
                                mindist = dist;
                                closest = i;
                            }
                        }
                    }
                    if (closest > -1) {
                        // closest is the index of the segment's start fix, so the new fix goes in
                        // after it, inside that segment.
                        ret = addAirportOrFixWithRoutes(fixstr, closest);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns true as soon as the route menu is shown. At that point the fix has not been added;
     * the viamaker menu does the insert later, using dest, availableRoutes and viapos. A negative
     * position means after the last fix. On an empty plan it stays -1, the route search is
     * skipped, and the fix goes in at index 0.
     */
    public boolean addAirportOrFixWithRoutes(String fixstr, int position) {
        boolean ret = false;
        /* Search for routes between position and destination */
        synchronized(fixes) {
            if (position < 0) {
                position = fixes.size() - 1;
            }
            if (position >= 0) {
                String [] routes = findRoutes(fixes.get(position).name, fixstr);
                if (routes != null) {
                    ret = true;
                    this.dest = fixstr;
                    this.availableRoutes = routes;
                    this.viapos = position;
                    // The menu listener is attached only long enough to show this one menu. Long
                    // click is then turned off so a long press cannot bring it up again.
                    iv.setOnCreateContextMenuListener(viamaker);
                    iv.showContextMenu();
                    iv.setOnCreateContextMenuListener(null);
                    app.unregisterForContextMenu(iv);
                    iv.setLongClickable(false);
                }
            }
        }
        // Also covers a database error or no shared route: the fix is added directly with no
        // airway choice.
        if (!ret) {
            ret = addAirportOrFix(fixstr, position);
        }
        return ret;
    }
  
    public boolean deleteAirportOrFix(String fixstr) {
        return deleteAirportOrFix(fixstr, false);
    }

    public boolean deleteAirportOrFix(String fixstr, boolean deleteall) {
        Fix fix = getFix(fixstr);
        boolean update = false;
        synchronized(fixes) {
            // The loop stops after the first match unless deleteall is set. The --i makes the
            // element that slides into slot i get checked next.
            for (int i = 0; (i < fixes.size()) && (!update || deleteall); ++i) {
                if (fixes.get(i).name.equalsIgnoreCase(fix.name)) {
                        dropFix(i);
                        --i;
                        update = true;
                }
            }
        }
        if (update) {
                onFixCountChanged();
                drawPlan(false);
        }
        return update;
    }

    /**
     * The databases are static, so this closes them for every instance.
     */
    @Override
    protected void finalize() throws Throwable {
        FlightPlan.closeDatabases();
        super.finalize();
    }
    
    /**
     * Walks up to the ancestor tagged TAG_INSERTER. If none is found it returns the topmost view,
     * or null, and changes nothing.
     */
    private View setInserterMode(View v, boolean showWaypointsEdit) {
        while ((v != null) &&
               (v.getTag(R.id.TAG_INSERTER) == null) &&
               (v.getParent() != null)) {
            v = (View)v.getParent();
        }
        if ((v != null) && (v.getTag(R.id.TAG_INSERTER) != null)) {
                View insert = v.findViewById(R.id.insert);
                View wpedit = v.findViewById(R.id.insert_waypoints);
                if (showWaypointsEdit) {
                    updateSuggestAdapter(false);
                    insert.setVisibility(View.GONE);
                    wpedit.setVisibility(View.VISIBLE);
                    v.findViewById(R.id.drop).setVisibility(View.VISIBLE);
                    BaseActivity.focusAndShowKeyboard((TextView)wpedit);
                } else {
                    app.hideSoftKeyboard();
                    insert.setVisibility(View.VISIBLE);
                    wpedit.setVisibility(View.GONE);
                    v.findViewById(R.id.drop).setVisibility(View.GONE);
                    // A collapsed inserter drops the cached suggestions after 10 s unless an
                    // editor reopens first and cancels this.
                    clearSuggestAdapter(10 * 1000); // Clear any cached suggestions after 10 seconds
                }
        }
        return v;
    }
    
    private boolean doOK(EditText field, boolean acceptcomplete, Character appendchar) {
        return setSelection(field, appendPlan(field.getText().toString(), (Integer)field.getTag(R.id.TAG_INDEX), acceptcomplete, appendchar), acceptcomplete);
    }
    
    /**
     * A null result counts as success. An error is marked only by fixFirstError being attached,
     * and getSpanEnd is negative when it is not.
     */
    private boolean isParseOK(Spannable text) {
        return ((text == null) || (text.getSpanEnd(fixFirstError) < 0));
    }
    
    /**
     * fixFirstError is one span object, so a field shows at most one error range. It is detached
     * first so it can be reattached or moved. Returns true when the text has no error.
     */
    private boolean setSelection(EditText field, Spannable text, boolean keepstart) {
        boolean ret = isParseOK(text);
        if (text != null) { 
            int selstart = field.getSelectionStart();
            int selend   = field.getSelectionEnd();
            int errstart = text.getSpanStart(fixFirstError);
            int errend   = text.getSpanEnd(fixFirstError);
            field.getText().removeSpan(fixFirstError);
            if (!ret) {
                // The parsed text differs from the field's text, so it is swapped in. The old
                // selection is first clamped to the new length.
                if (field.getText().toString().compareTo(text.toString()) != 0) {
                    selend = Math.min(selend, text.length());
                    selstart = Math.min(selstart, selend);
                    field.setText(text);
                } else {
                    field.getText().setSpan(fixFirstError, errstart, errend, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            // On an error, without keepstart, the caret goes to the end of the error range.
            if (keepstart || ret) {
                field.setSelection(selstart, selend);
            } else {
                field.setSelection(errend);
            }
        }
        return ret;
    }
    
    public void closeOpenInserter() {
        removeOpenInserter();
        drawPlan(true);
    }

    private void removeOpenInserter() {
        if (currentInserter != null) {
            LinearLayout parent = (LinearLayout)currentInserter.getParent();
            if (parent != null) {
                    parent.removeView(currentInserter);
            }
            currentInserter = null;
        }
    }
    
    private void clearSuggestAdapter(long delay) {
        app.postDelayed(clearSuggestAdapter, delay);
    }
    
    /**
     * Cancels any pending clear. Reloads only when forced or when the adapter is empty; otherwise
     * the cached list is reused. An empty result leaves the adapter empty, so the next call loads
     * again.
     */
    private void updateSuggestAdapter(boolean force) {
        app.removeCallbacks(clearSuggestAdapter);
        synchronized(waypointSuggestAdapter) {
            if (force || (waypointSuggestAdapter.getCount() <= 0)) {
	            waypointSuggestAdapter.clear();
	            waypointSuggestAdapter.notifyDataSetChanged();
	        } else {
	                return;
	        }
        }
        BaseActivity.backgroundTaskImmediate(new Thread("Update Waypoint Suggestions") {
            @Override
            public void run() {
                String id;
                Cursor ca = null;
                try {
                    // The set merges duplicates across sources, and all entries are trimmed and
                    // upper-cased. A row that throws, such as one with a null value, is skipped
                    // alone.
                    final HashSet<String> waypoints = new HashSet<String>();
                    ca = FlightPlan.dbMain.query("airports",
                                                 new String[]{"distinct(icao)"},
                                                 null,
                                                 null,
                                                 null,
                                                 null,
                                                 null);
                    while (ca.moveToNext()) {
                        try {
                            id = ca.getString(0).trim().toUpperCase();
                            waypoints.add(id);
                        } catch (Exception e) {}
                    }
                    Database.safeCloseCursor(ca);

                    ca = FlightPlan.dbUser.query("userwaypoints",
                                                 new String[]{"distinct(name)"},
                                                 "deleted='0'",
                                                 null,
                                                 null,
                                                 null,
                                                 null);
                    while (ca.moveToNext()) {
                        try {
                            id = ca.getString(0).trim().toUpperCase();
                            waypoints.add(id);
                        } catch (Exception e) {}
                    }
                    Database.safeCloseCursor(ca);

                    ca = FlightPlan.dbMain.query("fixes",
                                                 new String[]{"distinct(fix)"},
                                                 null,
                                                 null,
                                                 null,
                                                 null,
                                                 null);
                    while (ca.moveToNext()) {
                        try {
                            id = ca.getString(0).trim().toUpperCase();
                            waypoints.add(id);
                        } catch (Exception e) {}
                    }
                    Database.safeCloseCursor(ca);
                    
                    ca = FlightPlan.dbMain.query("routes r, fixes f",
                                                 new String[]{"r.name","f.fix"},
                                                 "(r.route = f.route) AND (r.name like '%route no%' OR r.name like '%airway no%')",
                                                 null,
                                                 null,
                                                 null,
                                                 null);
                    while (ca.moveToNext()) {
                        try {
                            String fields[] = ca.getString(0).split(" ");
                            // Airway entries take the form "W.F", with W the last word of the
                            // route name and F the fix.
                            id = fields[fields.length - 1].trim().toUpperCase() + "." + ca.getString(1).trim().toUpperCase();
                            waypoints.add(id);
                        } catch (Exception e) {}
                    }
                    Database.safeCloseCursor(ca);
 
                    ca = FlightPlan.dbMain.query("routes",
                                                 new String[]{"distinct(name)"},
                                                 "name like '%arrival%' OR name like '%departure%' OR name like '%transition%'",
                                                 null,
                                                 null,
                                                 null,
                                                 null);
                    while (ca.moveToNext()) {
                        try {
                            // Arrival, departure and transition routes give the last word of their
                            // name, with parentheses removed.
                            String fields[] = ca.getString(0).replaceAll("[()]","").split(" ");
                            id = fields[fields.length - 1].trim().toUpperCase();
                            waypoints.add(id);
                        } catch (Exception e) {}
                    }
                    Database.safeCloseCursor(ca);
 
                    if (waypoints.size() > 0) {
                        // The adapter is filled on the UI thread. Notifications are off during the
                        // add and the sort, so only one change is sent.
                        app.post(new Runnable() {
                            public void run() {
                                synchronized(waypointSuggestAdapter) {
                                    waypointSuggestAdapter.setNotifyOnChange(false);
                                    waypointSuggestAdapter.addAll(waypoints);
                                    waypointSuggestAdapter.sort(new Comparator<String>() {
                                                                    public int compare(String lhs, String rhs) {
                                                                        return lhs.compareTo(rhs);
                                                                    }});
                                    waypointSuggestAdapter.notifyDataSetChanged();
                                }
                            }});
                    }
                } catch(Exception e) {
                    app.toast("Error updating waypoint suggestions");
                } finally {
                    Database.safeCloseCursor(ca);
                }
            }
        });
    }
    
    /**
     * Only one inserter is open at a time. The row after the last fix starts collapsed behind its
     * insert button; a row between fixes opens straight into editing.
     */
    private View inserter(boolean isFinal, int position) {
        removeOpenInserter();

        View v = inflater.inflate(R.layout.flightplan_insertrow, null);
        
        // setInserterMode relies on this tag to find the row from any child view.
        v.setTag(R.id.TAG_INSERTER, true);
        
        ImageView drop = (ImageView)v.findViewById(R.id.drop);
        drop.setOnClickListener(addCancel);
        app.setSelectableBackground(drop);
        
        prepareWaypointEditText(v, position, false, null);
        
        setInserterMode(v, !isFinal);
        
        View insert = v.findViewById(R.id.insert);
        View insertseparator = v.findViewById(R.id.insertseparator);
        if (isFinal) {
            insert.setOnClickListener(lastInsert);
            app.setSelectableBackground(insert);
            insertseparator.setVisibility(View.INVISIBLE);
        } else {
            insert.setOnClickListener(null);
            insert.setBackgroundColor(0);
            insertseparator.setVisibility(View.VISIBLE);
        }

        return v;
    }
    
    private MultiAutoCompleteTextView prepareWaypointEditText(View insertview, int position, boolean startEdit, final AlertDialog parent) {
        MultiAutoCompleteTextView waypointedit = (MultiAutoCompleteTextView)insertview.findViewById(R.id.insert_waypoints);
        synchronized(waypointSuggestAdapter) {
                waypointedit.setAdapter(waypointSuggestAdapter);
                waypointedit.setTokenizer(new SpaceTokenizer());
        }
        // doOK reads TAG_INDEX back as an Integer, and the Done handler reads TAG_ZOOM as a
        // Boolean.
        waypointedit.setTag(R.id.TAG_INDEX, position);
        waypointedit.setTag(R.id.TAG_ZOOM, startEdit);
        waypointedit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int action, KeyEvent key) {
                boolean doclose = false;
                if (action == EditorInfo.IME_ACTION_DONE) {
                    // The action is consumed only on a parse error, so the field stays open for
                    // correction. On success any dialog is dismissed, and the plan is zoomed if
                    // TAG_ZOOM was true.
                    if (!(doclose = !doOK((EditText)v, false, null))) {
                        if (parent != null) {
                            parent.dismiss();
                        }
                        Boolean startEdit = (Boolean)v.getTag(R.id.TAG_ZOOM);
                        if (startEdit != null) {
                            if (startEdit) {
                                zoomFlightPlanDelayed();
                            }
                        }
                    }
                }
                return doclose;
            }
        });
        waypointedit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        waypointedit.addTextChangedListener(new FixInputTextWatcher(waypointedit, parent));
        return waypointedit;
    }
    
    private void correctPlan(Spannable plan, boolean startEdit) {
        View editview = inflater.inflate(R.layout.flightplan_editdialog, null);
        
        updateSuggestAdapter(false);
        
        ((TextView)editview.findViewById(android.R.id.message)).setText("Errors were encountered while parsing requested flight plan. Please correct them and then try setting the plan again.");

        // The empty button listeners make the buttons appear; the real Positive handling is
        // attached after show().
        final AlertDialog dialog = new AlertDialog.Builder(app)
            .setView(editview)
            .setTitle("Edit Flight Plan")
            .setNegativeButton("Cancel",
                               new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                               })
            .setPositiveButton("Set Plan",
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {}
                               })
            .create();
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                app.hideSoftKeyboard();
                clearSuggestAdapter(10 * 1000);
            }});
        dialog.show();
        
        // Index 0: the corrected text is applied from the start of the plan.
        final MultiAutoCompleteTextView et = prepareWaypointEditText(editview, 0, startEdit, dialog);
        et.setText(plan);
        et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                         LinearLayout.LayoutParams.WRAP_CONTENT));
        setSelection(et, plan, false);
        
        // Replaced after show(), because getButton returns null before it. Clicking goes through
        // the Done path, so the dialog closes only when the plan parses.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                et.onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
        });
        
        BaseActivity.focusAndShowKeyboard(et);
    }
    
    @Override
    public String toString() {
        return getPlannedRoute(true);
    }

    /**
     * Reads "FROM to TO (via)". If either end is missing, the full route string is used instead.
     */
    public String getName() {
        String ret;
        String from = getPlannedDeparture();
        String to = getPlannedArrival();
        String via = getPlannedRoute();
        if (!from.isEmpty() && !to.isEmpty()) {
            ret = from + " to " + to + (via.isEmpty() ? "" : (" (" + via + ")"));
        } else {
            ret = this.toString();
        }
        return ret;
    }
}
