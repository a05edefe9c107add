package com.eldatia.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import com.eldatia.core.weather.Winds;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.TreeMap;

public class FlightPlan
{
    static Fixes fixes = new Fixes();

    private class RedrawPlan implements Runnable
    {
        private boolean updateOnly;
        RedrawPlan(boolean updateOnly) {
            super();
            this.updateOnly = updateOnly;
        }
        public void run() {
            drawPlan(updateOnly);
        }
    }

    private double planningTime = 0;
    private BaseActivity app = null;
    private ImageViewer iv = null;
    private String cachedPlannedDeparture = null;
    private String cachedPlannedArrival = null;
    private int statusLineFontSize = 16;

    private void clearFlightPlanCache() {
        cachedPlannedDeparture = null;
        cachedPlannedArrival = null;
    }

    public int getStatusLineFontSize() {
        return statusLineFontSize;
    }

    //Convert nautical miles to radians of arc (one nautical mile is one minute of arc)
    public static double distNM2R(double nm)
    {
        // The factor is pi / 10800, so 60 NM gives about 0.01745 radians, which is one degree of
        // arc.
        return nm * 0.0002908882086657216;
    }

    public static double distR2NM(double r)
    {
        // This is the inverse of distNM2R with the same factor, so distR2NM(distNM2R(x)) returns x
        // up to rounding.
        return r / 0.0002908882086657216;
    }


    public static class FixType {
        int value;
        String name;
        int icon;
        private FixType(int v, String n, int i) {
            value = v;
            name = n;
            icon = i;
        }
    }

    private static class CookieWatcher implements AuthFetcher.OnCookieChanged {
        PathManager paths;
        public CookieWatcher(PathManager paths) {
            this.paths = paths;
        }
        public void onCookieChanged() {
            FlightPlan.init(paths);
        }
    }

    public double getPlannedTime()
    {
        return planningTime;
    }

    public void setImageViewer(ImageViewer iv) {
        this.iv = iv;
    }

    private WeatherUpdaterBulk bulkWeatherUpdate;

    private class PlanSetterThread extends Thread
    {
        private String plan;
        private boolean zoom;
        private Runnable onComplete;
        public volatile boolean exit = false;

        public PlanSetterThread(String name, String plan, boolean zoom, Runnable onComplete) {
            super(name);
            this.plan = plan;
            this.zoom = zoom;
            this.onComplete = onComplete;
        }

        public void run() {
            // Polls once a second until both the databases and the user waypoints are ready, or
            // until exit is set from outside.
            while (!exit && (!areDatabasesOpen() || !UserWayPoints.points.initialized)) {
                try { Thread.sleep(1000); } catch (InterruptedException ignored) { }
            }
            // Checked again because the loop also ends on exit; in that case the plan list is left
            // untouched.
            if (exit || !areDatabasesOpen() || !UserWayPoints.points.initialized)
                return;
            synchronized (fixes) {     //do not add to or clear the flight plan list from two different tasks at the same time or undefined behavior results
                // The weather update is stopped while holding the lock, before the list it works
                // from is cleared.
                if (bulkWeatherUpdate != null)
                    bulkWeatherUpdate.stopWeatherUpdate();
                resetRequiredTerritories();
                fixes.clear();
                // A null plan is parsed as an empty string, which leaves an empty fix list.
                final Spannable s = appendPlan(plan != null ? plan : "");
                // On a failed parse, the partial plan is drawn and the zoom choice passes to
                // correctPlan; onComplete does not run on this path.
                if (!isParseOK(s)) {
                    asyncDrawPlan(false);
                    app.post(new Runnable() { public void run() { correctPlan(s, zoom); } });  //can't show interactive dialog from a worker
                } else {
                    if (zoom)
                        zoomFlightPlanDelayed();
                    if (onComplete != null)
                        app.post(onComplete);
                }
            }
        }
    }



    /**
     * Every add and addAll override passes each element through cachePut before it is inserted
     * into the list.
     */
    static class Fixes extends ArrayList<Fix> {
        private static HashMap<String, Fix> lookupCache = new HashMap<>();
        private static final int[] cacheableTypes = { Fix.AIRPORT, Fix.FIX, Fix.USERWAYPOINT, Fix.COORDS };
        public Fixes(int initialCapacity) {
            super(initialCapacity);
        }
        public Fixes() {
        }
        public Fixes(Collection<? extends Fix> c) {
            super(c);
        }
        @Override public boolean add(Fix e) { cachePut(e); return super.add(e); }

        @Override public void add(int index, Fix element) {
            cachePut(element);
            super.add(index, element);
        }

        @Override public boolean addAll(Collection<? extends Fix> c) {
            for (Fix f : c)
                cachePut(f);
            return super.addAll(c);
        }

        @Override
        public boolean addAll(int index, Collection<? extends Fix> c) {
            for (Fix f : c)
                cachePut(f);
            return super.addAll(index, c);
        }

        public Fix cacheGet(String name) {
            return null;
        }

        private boolean cachePut(Fix f) {
            return false;
        }
    }

    public static class Fix
    {
        public static final int FIX = 0;
        public static final int AIRPORT = 1;
        public static final int DIRECT = 2;
        public static final int AIRWAY = 3;
        public static final int AIRWAYFIX = 4; //a fix that is part of an airway
        public static final int SAR = 5;
        public static final int SARFIX = 6;
        public static final int COORDS = 7;
        public static final int USERWAYPOINT = 8;

        String name;
        double lat;
        double lon;
        int type;
        boolean highlight = false;
        int segment = R.drawable.segmentnone;
        String sardef = null;
        int row;
        Procedures procedures = new Procedures();
        private Location loc;

        public boolean isActive(ArrayList<Fix> fixes, int index) {
            synchronized(fixes) {
                // A DIRECT fix also counts as active when the next fix is a solo segment; the size
                // check keeps index + 1 inside the list.
                return isActive() || (type == DIRECT && fixes.size()-1 > index && fixes.get(index + 1).segment == R.drawable.segmentsolo);
            }
        }
        public boolean isActive() {
            return segment != R.drawable.segmentnone;
        }
        public boolean isActiveEnd() {
            return segment == R.drawable.segmentend || segment == R.drawable.segmentsolo;
        }

        /**
         * Each fix keeps one Location object and refreshes it from lat and lon on every call, so
         * all callers share the same instance.
         */
        public Location getLocation() {
            if (loc == null)
                loc = new Location(name);
            loc.setLatitude(lat);
            loc.setLongitude(lon);
            return loc;
        }

        public Fix(String n, double a, double b, int t)
        {
            name = n;
            lat = a;
            lon = b;
            type = t;
        }

        public boolean isAirwayFix() {
            return type == AIRWAYFIX;
        }

        public boolean isLabel() {
            return (type == AIRWAY || type == SAR);
        }
        public boolean isSARFix() {
            return (type == SARFIX);
        }

        public boolean isSubFix() {
            return (type == AIRWAYFIX || type == SARFIX);
        }
    }

    private class SpaceTokenizer  implements MultiAutoCompleteTextView.Tokenizer
    {
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            // Walks back to just after the previous space, then skips any spaces up to the cursor.
            // With "KSFO  KLAX" and the cursor at 10, it returns 6.
            while (i > 0 && text.charAt(i - 1) != ' ') {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }
            return i;
        }

        /**
         * Returns the index of the first space at or after the cursor, or the text length when no
         * space follows.
         */
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();
            while (i < len) {
                if (text.charAt(i) == ' ')
                    return i;
                else
                    i += 1;
            }
            return len;
        }

        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();
            // Trailing spaces are counted off before the token gets a single space appended.
            while (i > 0 && text.charAt(i - 1) == ' ')
                i--;
            if (i > 0 && text.charAt(i - 1) == ' ')
                return text;
            else
            if (text instanceof Spanned)
            {
                SpannableString sp = new SpannableString(text + " ");
                // The spans are copied so the appended space keeps the suggestion's formatting.
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                        Object.class, sp, 0);
                return sp;
            }
            else
                return text + " ";
        }
    }

    private class FixInputTextWatcher implements TextWatcher
    {
        EditText et;
        AlertDialog dialog;
        public FixInputTextWatcher(EditText _et, AlertDialog v) {
            et = _et;
            dialog = v;
        }

        public void afterTextChanged(Editable s)
        {
            // c holds the last character only when it is ';' or a space, and is null otherwise,
            // including for empty text.
            Character c = s.length() > 0 && "; ".indexOf(s.charAt(s.length() - 1)) >= 0 ? s.charAt(s.length() - 1) : null;
            boolean ok = doOK(et, true, c);
            // The watcher may be built without a dialog, and the button may not exist yet, so both
            // can be null.
            Button btnOK = dialog != null ? dialog.getButton(AlertDialog.BUTTON_POSITIVE) : null;
            if (btnOK != null)
                btnOK.setText(ok ? "Set Plan" : "Go to Error");
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
    }

    private static class SavedFlightPlan implements Comparable<SavedFlightPlan> {
        String contents, updatetime;
        private String name;
        boolean deleted;
        /**
         * An unnamed or empty-named plan is shown and sorted by its contents.
         */
        public String getName() { return (name == null || name.equals("")) ? contents : name; }
        public String toString() { return getName(); }
        public int compareTo(SavedFlightPlan p) { return getName().compareTo(p.getName()); }
        public void setName(String name) {
            this.name = name;
        }
    }

    private abstract class PlanSelectorListener implements Runnable {
        public SavedFlightPlan[] plans;
        public int index;
    }

    private static class Procedures {
        TreeMap<Integer, RouteInfo> routes = new TreeMap<>();
        TreeMap<RouteType, Integer> types = new TreeMap<>();
        boolean checked = false;
    }

    private class RouteInfo {
        String nameFormatted;
        String nameShort;
        String nameFull;
        int id;
        RouteType type;
        boolean special;
        String fixStart;
        String fixEnd;
        RouteInfo(int id, String nameFull, String fixStart, String fixEnd) {
            this.id = id;
            this.nameFull = nameFull.trim().toUpperCase();
            this.fixStart = fixStart;
            this.fixEnd = fixEnd;
            // Must run before formatAirwayName, which reads type and special.
            initRouteType();
            formatAirwayName();
            nameShort = shortenAirwayName(nameFull);
        }

        private void formatAirwayName() {
            nameFormatted = nameFull;
            if (special) {
                // Drops the type word and turns spelled-out numbers into digits, so " TWO" becomes
                // " 2".
                nameFormatted = nameFormatted.replace(type.name() + " ", "");
                nameFormatted = nameFormatted.replaceAll(" ONE", " 1");
                nameFormatted = nameFormatted.replaceAll(" TWO", " 2");
                nameFormatted = nameFormatted.replaceAll(" THREE", " 3");
                nameFormatted = nameFormatted.replaceAll(" FOUR", " 4");
                nameFormatted = nameFormatted.replaceAll(" FIVE", " 5");
                nameFormatted = nameFormatted.replaceAll(" SIX", " 6");
                nameFormatted = nameFormatted.replaceAll(" SEVEN", " 7");
                nameFormatted = nameFormatted.replaceAll(" EIGHT", " 8");
                nameFormatted = nameFormatted.replaceAll(" NINE", " 9");
            }
        }

        private void initRouteType() {
            type = RouteType.UNKNOWN;
            // The first RouteType, in declaration order, whose name appears anywhere in the full
            // name wins; otherwise the type stays UNKNOWN.
            for (RouteType t : RouteType.values())
                if (nameFull.contains(t.name())) {
                    type = t;
                    break;
                }
            special = type == RouteType.ARRIVAL || type == RouteType.TRANSITION || type == RouteType.DEPARTURE;
        }
    }

    private class RouteMenuMaker implements View.OnCreateContextMenuListener {
        private Fix fix;
        private RouteType type;

        public RouteMenuMaker(Fix fix, RouteType type) {
            this.fix = fix;
            this.type = type;
        }

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(fix.name + " " + Util.trimAndCapitalize(type.name()) + "s");
            for (Integer i : fix.procedures.routes.keySet()) {
                RouteInfo ri = fix.procedures.routes.get(i);
                if (ri.type == type) {
                    String rts = ri.nameFormatted + (ri.fixStart != null && ri.fixEnd != null ? " " + ri.fixStart + "/" + ri.fixEnd : "");
                    // The item id packs the fix row into the upper 16 bits and the route id into
                    // the lower bits. Row 3 with id 12 gives 0x3000C, which is 196620.
                    menu.add(0, fix.row << 16 | ri.id, 0, condensedSpan(rts)).
                            setOnMenuItemClickListener(new OnRouteMenuItemClickListener(fix, ri));
                }
            }
        }
    }

    private class OnRouteMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
        private Fix fix;
        private RouteInfo ri;
        public OnRouteMenuItemClickListener(Fix fix, RouteInfo ri) {
            this.fix = fix;
            this.ri = ri;
        }
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Posted instead of opened inside this click handler, so the waypoint menu is built
            // after the handler returns.
            app.post(new ContextMenuBuilder(new WaypointMenuMaker(fix, ri)));
            return true;
        }
    }

    private class OnRouteTypeMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
        private Fix fix;
        private RouteType type;
        public OnRouteTypeMenuItemClickListener(Fix fix, RouteType type) {
            this.fix = fix;
            this.type = type;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            app.post(new ContextMenuBuilder(new RouteMenuMaker(fix, type)));
            return true;
        }
    }

    private class ContextMenuBuilder implements Runnable
    {
        private View.OnCreateContextMenuListener listener;
        public ContextMenuBuilder(View.OnCreateContextMenuListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // The listener is attached only for this one showContextMenu call. Afterwards the view
            // is unregistered and long clicks are turned off, so a long press does not bring the
            // menu back.
            iv.setOnCreateContextMenuListener(listener);
            iv.showContextMenu();
            iv.setOnCreateContextMenuListener(null);
            app.unregisterForContextMenu(iv);
            iv.setLongClickable(false);
        }
    }

    private class WaypointMenuMaker implements View.OnCreateContextMenuListener {
        private Fix fix;
        private RouteInfo ri;

        public WaypointMenuMaker(Fix fix, RouteInfo ri) {
            this.fix = fix;
            this.ri = ri;
        }

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(ri.nameFormatted + " Waypoints");

            buildAirwayMenu(fix, menu, ri.id, ri.special);
        }
    }

    private class PositionListener implements View.OnClickListener {
        Fix f;
        public PositionListener(Fix f) {
            this.f = f;
        }

        @Override
        public void onClick(View v) {
            if(iv != null) {
                // The tab is hidden first, and the fix is selected in a later posted runnable so
                // the selection happens after that change.
                hideFlightPlanTab();
                if (f.type == Fix.AIRPORT)
                    app.showAirportDetail(f.name, false, (f.highlight ? 2 : 0));
                app.post(new Runnable() {
                    public void run() {
                        iv.setFollow(false);
                        iv.selectFix(f);
                    }
                });
            }
        }
    }

    private static class XtkInfo {
        double xtk;
        boolean rev;
        XtkInfo(double x, boolean rev) {
            xtk = x;
            this.rev = rev;
        }
    }

    private class AirwayLoader implements MenuItem.OnMenuItemClickListener {
        private int route;
        private Fix fix;
        public AirwayLoader(Fix fix, int route) {
            this.fix = fix;
            this.route = route;
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            final RouteInfo ri = fix.procedures.routes.get(route);
            int row = fix.row;
            // For an airport whose procedure starts at another fix, that fix goes in before the
            // airport for an arrival. For a departure it goes after the airport, and row moves
            // past it so the procedure loads behind it.
            if (fix.type == Fix.AIRPORT && ri.fixStart != null && !ri.fixStart.equals(fix.name)) {
                Fix f = FlightPlan.getFix(ri.fixStart);
                if (f != null) {
                    if (ri.type == RouteType.ARRIVAL)
                        addFix(row, f);
                    else if (ri.type == RouteType.DEPARTURE)
                        addFix(++row, f);
                }
            }
            final int finalRow = row;
            // The airway loads on a background thread, and the plan is redrawn only once loading
            // has finished.
            BaseActivity.backgroundTaskImmediate(new Thread("Airway Loader Thread") {
                @Override public void run() {
                    loadAirway(finalRow, null, route, item.getTitle().toString());
                    asyncDrawPlan(false);
                }
            });
            return true;
        }
    }

    private class WindInfoOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
        private Winds.Wind wind;
        WindInfoOnMenuItemClickListener(Winds.Wind wind) {
            this.wind = wind;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            item.getItemId();
            if (wind != null) {
                String note = wind.note;
                // Used only when there is no note. Altitude 3000, direction 270 and speed 15
                // format as "  3000ft  270@15" after the airport.
                String msg = (note == null || note.trim().isEmpty())
                        ? String.format("%s  %5dft  %03d@%02d", wind.airport, wind.alt, wind.winddir, wind.windspd)
                        : note;
                new AlertDialog.Builder(app).setTitle("Wind Information").setMessage(msg)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int which) {
                            }
                        }).create().show();
            }
            return true;
        }
    }

    enum RouteType {
        ARRIVAL,
        DEPARTURE,
        TRANSITION,
        AIRWAY,
        ROUTE,
        MISC,
        UNKNOWN
    }
}
