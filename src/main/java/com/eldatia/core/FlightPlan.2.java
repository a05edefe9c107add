package com.eldatia.core;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class FlightPlan {
    /**
     * Static, so every FlightPlan instance shares one list; all edits to it lock on this object.
     */
    static Fixes fixes = new Fixes();
    private WeatherUpdaterBulk bulkWeatherUpdate;
    private LinearLayout coreView;
    private LayoutInflater inflater;
    private ImageViewer iv;
    private View statusline;
    private ArrayAdapter<String> waypointSuggestAdapter;
    private View containerView = null;
    private ProgressBar progressBar = null;
    private ViewGroup parentGroup = null;
    private BaseActivity app = null;
    private Context ctx = null;
    private boolean summaryMode = true;
    private int statusLineFontSize = 16;
    private Typeface fpEntryFont = null;
    private int fpEntryFontSize = 0;
    private String[] timeModeLabels = {"ETE (leg)", "ETE (cum)", "ETA (dev)", "ETA (zulu)"};
    public int timeMode = 0;
    public int planningSpeed = 120;
    public int planningAltFL = 43;
    private boolean statusshowing = false;

    /**
     * Resets segments to segmentnone up to the first fix that is an active end, then hands that
     * index to activateSegment. Fixes after it are left for activateSegment. With no active end,
     * every fix ends at segmentnone.
     */
    private void fixSegments() {
        this.checkRequiredTerritories(null);
        synchronized(fixes) {
            for(int i = 0; i < fixes.size(); ++i) {
                Fix fix = (Fix)fixes.get(i);
                if (fix.isActiveEnd()) {
                    this.activateSegment(i);
                    return;
                }

                fix.segment = R.drawable.segmentnone;
            }

        }
    }

    /**
     * True once fixSegments has given any fix a segment other than segmentnone.
     */
    public boolean hasActive() {
        synchronized(fixes) {
            for(int i = 0; i < fixes.size(); ++i) {
                Fix fix = (Fix)fixes.get(i);
                if (fix.segment != R.drawable.segmentnone) {
                    return true;
                }
            }

            return false;
        }
    }

    public void setStatusWidgets(View root) {
        if (root != null) {
            // 8 is View.GONE; the status line starts hidden until showstatus runs.
            root.setVisibility(8);
        }

        this.setupStatusLine(root);
    }

    private void setupStatusLine(View root) {
        this.statusline = root;
        if (root != null) {
            ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
            // Sizes scale from a base font size of 16. At 20 the width is S(375), capped at screen
            // width minus 30, and the height is S(50). The multiply happens before the integer
            // divide, so at 15 the width is S(281).
            layoutParams.width = Math.min(this.iv.S(300 * this.statusLineFontSize / 16), EldaTiaActivity.screenWidth - 30);
            layoutParams.height = this.iv.S(40 * this.statusLineFontSize / 16);
            int[] ids = new int[]{R.id.statuslinedislabel, R.id.statuslineetelabel, R.id.statuslinextxlabel, R.id.statuslineetalabel, R.id.statuslinedtklabel};

            int i;
            for(i = 0; i < ids.length; ++i) {
                ((TextView)root.findViewById(ids[i])).setTextSize((float)this.statusLineFontSize * 0.55F);
            }

            ids = new int[]{R.id.dis, R.id.ete, R.id.xtk, R.id.eta, R.id.dtk};

            for(i = 0; i < ids.length; ++i) {
                ((TextView)root.findViewById(ids[i])).setTextSize((float)this.statusLineFontSize * 0.95F);
            }

        }
    }

    /**
     * Returns the first line, or "" when nothing came back.
     */
    public static String fetchURL(String url, String v) {
        String[] urlA = fetchURLA(url, v);
        return urlA.length > 0 ? urlA[0] : "";
    }

    // The reply starts with a line count followed by that many lines; any other reply is returned as one line.
    public static String[] fetchURLA(String url, String v) {
        // The result is empty when there is no cookie, the status is not 200, there is no entity,
        // the count is 0 or below, or an exception occurs. A count of 3 followed by only "a" and
        // "b" yields two lines.
        String[] text = new String[0];
        InputStream in = null;

        try {
            if (AuthFetcher.hasCookie()) {
                if (v != null) {
                    // v is substituted with String.format, so any other literal % in url must be
                    // written %%. With v null the url is used unchanged.
                    url = String.format(url, v);
                }

                HttpGet request = new HttpGet(url);
                HttpClient httpClient = BaseFetcher.friendlyHttpClient();
                AuthFetcher af = new AuthFetcher(null, false);
                request.setHeader("Cookie", af.getCookie());
                HttpResponse response = httpClient.execute(request);
                StatusLine status = response.getStatusLine();
                if (status.getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        in = entity.getContent();
                    }
                }
            }

            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String s = reader.readLine();

                try {
                    // parseInt does not trim, so a first line of " 3" is not a count and comes
                    // back as the single line. An empty body gives readLine null, and the result
                    // is {null}.
                    int counter = Integer.parseInt(s);
                    if (counter > 0) {
                        List<String> lines = new ArrayList<>();

                        while(lines.size() < counter && (s = reader.readLine()) != null) {
                            lines.add(s.trim());
                        }

                        text = lines.toArray(new String[0]);
                    }
                } catch (Exception e) {
                    text = new String[1];
                    text[0] = s;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return text;
    }

    private void hidestatus() {
        // The flag records the requested state even when no status view is attached, and it skips
        // repeated setVisibility calls.
        if (this.statusshowing) {
            this.statusshowing = false;
            if (this.statusline != null) {
                this.statusline.setVisibility(8);
            }
        }

    }

    private void showstatus() {
        if (!this.statusshowing) {
            this.statusshowing = true;
            if (this.statusline != null) {
                this.statusline.setVisibility(0);
            }
        }

    }

    private void showstatus(boolean show) {
        if (show) {
            this.showstatus();
        } else {
            this.hidestatus();
        }

    }

    /**
     * Removes the fix at i and rebuilds the airway entries around it. An index out of range or a
     * SAR fix leaves the list unchanged and only triggers an async redraw.
     */
    private void dropFix(int i) {
        synchronized(fixes) {
            Fix afterFix = null;
            Fix dropfix = null;
            if (i >= 0 && i < fixes.size()) {
                dropfix = (Fix)fixes.get(i);
            }

            if (dropfix == null || dropfix.isSARFix()) {
                this.asyncDrawPlan(false);
                return;
            }

            fixes.remove(i);
            // A dropped airway label takes its sub fixes with it
            if (dropfix.isLabel()) {
                while(i < fixes.size() && ((Fix)fixes.get(i)).isSubFix()) {
                    fixes.remove(i);
                }
            }

            if (i < fixes.size()) {
                afterFix = (Fix)fixes.get(i);
            }

            if (dropfix.isAirwayFix()) {
                int airwaystart;
                // airwaystart ends on the nearest entry before i that is not an airway fix, or -1
                // if there is none. Its name's prefix before "." is taken as the airway name.
                for(airwaystart = i - 1; airwaystart >= 0 && ((Fix)fixes.get(airwaystart)).isAirwayFix(); --airwaystart) {
                }

                int airwayend;
                for(airwayend = i; airwayend < fixes.size() && ((Fix)fixes.get(airwayend)).isAirwayFix(); ++airwayend) {
                }

                String airwayname = "<null>";
                if (airwaystart < 0) {
                    // With no entry before the run, every fix up to airwayend becomes type 0.
                    for(int j = 0; j < airwayend; ++j) {
                        ((Fix)fixes.get(j)).type = 0;
                    }
                } else {
                    String[] splits = ((Fix)fixes.get(airwaystart)).name.split("\\.");
                    airwayname = splits[0];
                    // The dropped fix was the first of the run. If nothing in the run followed it,
                    // the entry before it is removed. Otherwise the next fix is made type 0 and
                    // put first. The old entry is put back after it only when airway fixes still
                    // follow.
                    if (airwaystart == i - 1) {
                        if (airwayend == i) {
                            fixes.remove(airwaystart);
                        } else {
                            Fix nextFix = fixes.get(i);
                            nextFix.type = 0;
                            Fix astFix = fixes.get(airwaystart);
                            fixes.remove(airwaystart);
                            fixes.remove(airwaystart);
                            if (airwaystart < fixes.size() && ((Fix)fixes.get(airwaystart)).isAirwayFix()) {
                                fixes.add(airwaystart, astFix);
                            }

                            fixes.add(airwaystart, nextFix);
                        }
                    } else {
                        ((Fix)fixes.get(airwaystart)).name = airwayname + "." + ((Fix)fixes.get(i - 1)).name;
                        if (airwayend > i) {
                            ((Fix)fixes.get(i)).type = 0;
                            if (airwayend > i + 1) {
                                fixes.add(i + 1, new Fix(airwayname + "." + ((Fix)fixes.get(airwayend - 1)).name, 0.0D, 0.0D, 3));
                            }
                        }
                    }
                }

                Log.v("dropAirwayFix", "airwayname = " + airwayname + ", index=" + i + ", airwaystart = " + airwaystart + ", airwayend = " + airwayend);
                if (afterFix != null) {
                    // The rewrites above shift indices, so i is found again from the fix that
                    // followed the dropped one.
                    i = fixes.indexOf(afterFix);
                }
            }

            int next = i + 1;
            // A type 3 entry now at i is either moved behind the next fix, which is made type 0
            // (when an airway fix sits two places on), or removed, with the next fix made type 0.
            if (next < fixes.size() && ((Fix)fixes.get(i)).type == 3) {
                Fix labelFix = (Fix)fixes.get(i);
                Fix firstFix = fixes.get(next);
                if (i + 2 < fixes.size() && ((Fix)fixes.get(i + 2)).isAirwayFix()) {
                    fixes.remove(i);
                    fixes.remove(i);
                    fixes.add(i, labelFix);
                    firstFix.type = 0;
                    fixes.add(i, firstFix);
                } else {
                    fixes.remove(i);
                    ((Fix)fixes.get(i)).type = 0;
                }
            }

            // A type 5 entry here rebuilds the whole plan from getPlannedRoute(true) instead of
            // just recomputing segments.
            if (next < fixes.size() && ((Fix)fixes.get(i)).type == 5) {
                this.setPlan(this.getPlannedRoute(true));
            } else {
                // When the last entry is type 2, deleteDirects runs before segments are
                // recomputed.
                if (fixes.size() > 0 && ((Fix)fixes.get(fixes.size() - 1)).type == 2) {
                    this.deleteDirects();
                }

                this.fixSegments();
            }

            if (dropfix.type == 1) {
                this.app.postNewWeatherHighlights();
            }
        }

    }

    public static boolean isArtcc(String fixname) {
        for(int i = 0; i < artccs.length; ++i) {
            if (fixname.equals(artccs[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inserts at i, or appends when i is at or past the end. If the displaced fix was type 3 or 4,
     * the airway entries around the insert are rebuilt as in dropFix.
     */
    private void addFix(int i, Fix newFix) {
        synchronized(fixes) {
            Fix oldFix = null;
            if (i < fixes.size()) {
                oldFix = fixes.get(i);
            } else {
                i = fixes.size();
            }

            fixes.add(i, newFix);
            if (oldFix != null) {
                int next = i + 1;
                // Case [new, T3, a, b(type 4)]: the result is [new, a(type 0), T3, b]. Without a
                // type 4 at i+3, the type 3 entry is removed and a becomes type 0.
                if (oldFix.type == 3) {
                    Fix aw0 = (Fix)fixes.get(next);
                    Fix aw1 = (Fix)fixes.get(i + 2);
                    if (i + 3 < fixes.size() && ((Fix)fixes.get(i + 3)).type == 4) {
                        fixes.remove(next);
                        fixes.remove(next);
                        fixes.add(next, aw0);
                        aw1.type = 0;
                        fixes.add(next, aw1);
                    } else {
                        fixes.remove(next);
                        ((Fix)fixes.get(next)).type = 0;
                    }
                } else if (oldFix.type == 4) {
                    int prev = i - 1;
                    int airwaystart;
                    // This scan has no lower bound. It relies on a non-type-4 entry standing
                    // before any run of type 4 fixes.
                    for(airwaystart = prev; ((Fix)fixes.get(airwaystart)).type == 4; --airwaystart) {
                    }

                    int airwayend;
                    for(airwayend = next; airwayend < fixes.size() && ((Fix)fixes.get(airwayend)).type == 4; ++airwayend) {
                    }

                    String[] splits = ((Fix)fixes.get(airwaystart)).name.split("\\.");
                    String airwayname = splits[0];
                    Log.v("insertAirwayFix", "airwayname = " + airwayname + ", index=" + next + ", airwaystart = " + airwaystart + ", airwayend = " + airwayend);
                    if (airwaystart == prev) {
                        Fix labelFix = (Fix)fixes.get(airwaystart);
                        fixes.remove(airwaystart);
                        ((Fix)fixes.get(i)).type = 0;
                        if (next < fixes.size() && ((Fix)fixes.get(next)).type == 4) {
                            fixes.add(next, labelFix);
                        }
                    } else {
                        ((Fix)fixes.get(airwaystart)).name = airwayname + "." + ((Fix)fixes.get(prev)).name;
                        if (airwayend > next) {
                            ((Fix)fixes.get(next)).type = 0;
                            i += 2;
                            if (airwayend > i) {
                                fixes.add(i, new Fix(airwayname + "." + ((Fix)fixes.get(airwayend - 1)).name, 0.0D, 0.0D, 3));
                            }
                        }
                    }
                }
            }

            // Adding a type 1 fix restarts a 5 s delay on flightPlanWeatherUpdater. Several adds
            // within 5 s lead to one update.
            if (newFix.type == 1) {
                this.app.postNewWeatherHighlights();
                this.app.removeCallbacks(this.flightPlanWeatherUpdater);
                this.app.postDelayed(this.flightPlanWeatherUpdater, 5000L);
            }
        }

        // Called outside the lock; fixSegments takes the lock itself.
        this.fixSegments();
    }

    public void addFix(Fix newFix) {
        this.addFix(fixes.size(), newFix);
    }

    /**
     * Re-lays out only when the container is not already under parentGroup. Width depends on
     * screen class, height is WRAP_CONTENT (-2), and the container is left GONE.
     */
    public void setViewSummary() {
        if (this.containerView != null) {
            ViewGroup p = (ViewGroup)this.containerView.getParent();
            this.summaryMode = true;
            if (this.parentGroup == null || this.parentGroup != p) {
                ViewGroup.LayoutParams layoutParams = this.containerView.getLayoutParams();
                if (EldaTiaActivity.isXLargeScreen()) {
                    layoutParams.width = this.iv.S(400.0D);
                } else if (EldaTiaActivity.isLargeScreen()) {
                    layoutParams.width = this.iv.S(350.0D);
                } else {
                    layoutParams.width = this.iv.S(310.0D);
                }

                layoutParams.height = -2;
                this.containerView.setVisibility(8);
                this.containerView.findViewById(R.id.planning_button).setVisibility(View.VISIBLE);
                this.containerView.findViewById(R.id.planning_edit).setVisibility(View.GONE);
                if (this.parentGroup != null) {
                    if (p != null) {
                        p.removeView(this.containerView);
                    }

                    this.parentGroup.addView(this.containerView);
                }

                this.setupFlightPlanView();
                this.drawPlan(false);
            }
        }

    }

    public void hideFlightPlanTab() {
        if (this.app != null && ((EldaTiaActivity)this.app).mapFragment != null) {
            ((EldaTiaActivity)this.app).mapFragment.tabViewHide(R.id.tab_flightplan);
        }

    }

    /**
     * MATCH_PARENT (-1) on both axes. The container is detached from its parent so the caller can
     * place it. The exception from a null parent is deliberately ignored.
     */
    public View setViewFull() {
        this.hideFlightPlanTab();
        if (this.containerView != null) {
            this.summaryMode = false;
            ViewGroup.LayoutParams layoutParams = this.containerView.getLayoutParams();
            layoutParams.width = -1;
            layoutParams.height = -1;
            this.containerView.setVisibility(0);
            this.containerView.findViewById(R.id.planning_button).setVisibility(View.GONE);
            this.containerView.findViewById(R.id.planning_edit).setVisibility(View.VISIBLE);

            try {
                ViewGroup pg = (ViewGroup)this.containerView.getParent();
                pg.removeView(this.containerView);
            } catch (Exception e) {
            }

            this.setupFlightPlanView();
            this.drawPlan(false);
        }

        return this.containerView;
    }

    public void setLayout(BaseActivity app, Context ctx, LinearLayout containerView) {
        this.containerView = containerView;
        this.app = app;
        this.ctx = ctx;
        this.inflater = (LayoutInflater)this.ctx.getSystemService("layout_inflater");
        this.waypointSuggestAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item);
        String fontName = EldaTiaActivity.isXLargeScreen() ? "sans-serif" : "sans-serif-condensed";
        this.fpEntryFont = Typeface.create(fontName, 0);
        this.fpEntryFontSize = EldaTiaActivity.isLargeScreen() ? 16 : 15;

        try {
            this.coreView = (LinearLayout)this.containerView.findViewById(R.id.fltplan);
            this.setViewSummary();
            // parentGroup is captured after setViewSummary, so that first call runs with
            // parentGroup null and does not re-add the view. If anything here throws, the
            // listeners below are never set.
            this.parentGroup = (ViewGroup)this.containerView.getParent();
        } catch (Exception e) {
            return;
        }

        this.progressBar = (ProgressBar)this.containerView.findViewById(R.id.weather_caching_progress);
        this.progressBar.setVisibility(8);
        this.bulkWeatherUpdate = new WeatherUpdaterBulk(app, this.progressBar);
        EditText speedField = (EditText)this.containerView.findViewById(R.id.planning_speed_value);
        speedField.setText(Integer.toString(this.planningSpeed));
        speedField.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN (0) is handled. The key is passed to the view first so the
                // parsed text already includes it.
                if (event.getAction() != 0) {
                    return false;
                } else {
                    v.onKeyDown(keyCode, event);
                    boolean chg = false;
                    EditText et = (EditText)v;
                    int orgspeed = FlightPlan.this.planningSpeed;

                    try {
                        String t = et.getText().toString().trim();
                        FlightPlan.this.planningSpeed = Integer.parseInt(t);
                    } catch (Exception e) {
                        FlightPlan.this.planningSpeed = 0;
                    }

                    // A speed of 0, from empty or unparsable text, always counts as changed, so
                    // each such key redraws. Returning true consumes the key.
                    chg = orgspeed != FlightPlan.this.planningSpeed || FlightPlan.this.planningSpeed == 0;
                    if (chg) {
                        FlightPlan.this.asyncDrawPlan(true);
                    }

                    return chg;
                }
            }
        });
        speedField.setSelectAllOnFocus(true);
        EditText altField = (EditText)this.containerView.findViewById(R.id.planning_alt_value);
        // Shown as three zero-padded digits: 43 becomes "043".
        altField.setText(String.format("%03d", this.planningAltFL));
        altField.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != 0) {
                    return false;
                } else {
                    v.onKeyDown(keyCode, event);
                    boolean chg = false;
                    EditText et = (EditText)v;
                    int orgalt = FlightPlan.this.planningAltFL;

                    try {
                        String t = et.getText().toString().trim();
                        FlightPlan.this.planningAltFL = Integer.parseInt(t);
                    } catch (Exception e) {
                        FlightPlan.this.planningAltFL = 0;
                    }

                    chg = orgalt != FlightPlan.this.planningAltFL || FlightPlan.this.planningAltFL == 0;
                    if (chg) {
                        FlightPlan.this.asyncDrawPlan(true);
                    }

                    return chg;
                }
            }
        });
        altField.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && v != null) {
                    EditText et = (EditText)v;
                    // Reformats on focus loss, so a typed "5" becomes "005".
                    et.setText(String.format("%03d", FlightPlan.this.planningAltFL));
                }

            }
        });
        altField.setSelectAllOnFocus(true);
        Button timeModeButton = (Button)this.containerView.findViewById(R.id.fltplantimemode);
        timeModeButton.setText(this.timeModeLabels[this.timeMode]);
        timeModeButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // Cycles 0 to 3 through the labels, and 3 wraps to 0.
                FlightPlan.this.timeMode = (FlightPlan.this.timeMode + 1) % FlightPlan.this.timeModeLabels.length;
                Button b = (Button)v;
                b.setText(FlightPlan.this.timeModeLabels[FlightPlan.this.timeMode]);
                ((EldaTiaActivity)FlightPlan.this.app).flightTimer.setDisplayMode(FlightPlan.this.timeMode);
                FlightPlan.this.updateFlighTimerLabel();
                FlightPlan.this.drawPlan(true);
            }
        });
        Button planningbutton = (Button)this.containerView.findViewById(R.id.planning_button);
        planningbutton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                ((EldaTiaActivity)FlightPlan.this.app).showFullFlightPlan();
            }
        });
    }

    public void updateFlighTimerLabel() {
        TextView flighttimerlabel = (TextView)this.containerView.findViewById(R.id.flighttimer_label);
        // Modes 0 and 1 are the ETE labels ("FT"); 2 and 3 are the ETA labels ("TO").
        flighttimerlabel.setText(this.timeMode < 2 ? "FT" : "TO");
    }

    private static Fix getFix(String name) {
        return getFix(name, true);
    }

    /**
     * Tries the cache, then airport, trueFix, waypoint, coordinates, and finally radial/distance.
     * With allowradialdistance false, cached names containing "/" are ignored and
     * radialDistanceFix is not tried. Returns null when nothing matches.
     */
    private static Fix getFix(String name, boolean allowradialdistance) {
        Fix fix = fixes.cacheGet(name);
        if (!allowradialdistance && fix != null && fix.name.contains("/")) {
            fix = null;
        }

        if (fix == null) {
            fix = airportFix(name);
        }

        if (fix == null) {
            fix = trueFix(name);
        }

        if (fix == null) {
            fix = waypointFix(name);
        }

        if (fix == null) {
            fix = coordinatesFix(name);
        }

        if (fix != null) {
            return fix;
        } else {
            return allowradialdistance ? radialDistanceFix(name) : null;
        }
    }
}
