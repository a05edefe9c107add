/*
 * Serves search suggestions. query() takes the typed text from the last URI segment and passes it
 * to trySearch. trySearch runs LIKE searches over airports and over fixes joined with aliases in
 * the main database, and over user waypoints in the user database, then merges the results.
 * Geocoder results are added only when those three searches find nothing. Each merged row becomes
 * a suggestion row whose icon comes from getFixIcon. The database handles and the PathManager are
 * static, so all instances and static callers share them. Insert, update and delete are
 * unsupported.
 */
package com.eldatia.core;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

public class AviationSearchProvider
extends ContentProvider {
    /**
     * The order of these names must match the row array built in query(): id, ident as first text,
     * ident plus name as second text, intent action, ident as intent data, then icon.
     */
    private static final String[] COLUMN_NAMES = new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_ACTION, SearchManager.SUGGEST_COLUMN_INTENT_DATA, SearchManager.SUGGEST_COLUMN_ICON_1};
    /**
     * getType dereferences this, so it must be assigned before any getType call.
     */
    public static UriMatcher uriMatcher;
    public static final int SEARCH_SUGGEST = 0;
    /**
     * Both handles are shared by every caller. openDatabases opens them lazily and closeDatabases
     * closes them.
     */
    private static SQLiteDatabase dbMain;
    private static SQLiteDatabase dbUser;
    private static PathManager paths;

    static {
        dbUser = null;
        paths = null;
        dbMain = null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case SEARCH_SUGGEST: {
                return SearchManager.SUGGEST_MIME_TYPE;
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void finalize() throws Throwable {
        AviationSearchProvider.closeDatabases();
        super.finalize();
    }

    @Override
    public boolean onCreate() {
        // An existing PathManager is kept, so a later instance reuses the paths of the first.
        AviationSearchProvider.paths = AviationSearchProvider.paths == null ? new PathManager(this.getContext(), false) : paths;
        return true;
    }

    /**
     * Returns the first geocoder match. Returns null when there is no internet, no geocoder or no
     * match, or when the lookup throws.
     */
    public static Address findAddress(Context context, String locationName) {
        if (!NetworkState.internet() || !Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocationName(locationName, 1);
            if (addresses == null || addresses.size() <= 0) {
                return null;
            }
            return addresses.get(0);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static Cursor geoQuery(String query, boolean searchAddresses, Context context) {
        // The layout mirrors the database queries: title at index 3, identifier at 4 and type at
        // 5, which query() reads by position.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "lat", "lon", "title", "identifier", "\"g\" || \"eo\""});
        // When addresses are not wanted, the cursor is returned empty rather than null, so the
        // MergeCursor still gets four parts.
        if (!searchAddresses || !Geocoder.isPresent()) {
            return matrixCursor;
        }
        try {
            FlightPlan.Fix fix = FlightPlan.coordinatesFix(query);
            // A query that parses as coordinates gives a single "Coordinates" row with lat and lon
            // "0". A parse with either value exactly 0.0 falls through to the geocoder instead.
            if (fix != null && fix.lat != 0.0 && fix.lon != 0.0) {
                matrixCursor.addRow(new Object[]{"0", "0", "0", "Coordinates", Coordinates.coords2str(fix.lat, fix.lon), "geo"});
                return matrixCursor;
            }
            List<Address> addresses = new Geocoder(context).getFromLocationName(query, 3);
            if (addresses == null) {
                return matrixCursor;
            }
            for (int i = 0; i < addresses.size(); ++i) {
                Address address = addresses.get(i);
                String featureName = address.getFeatureName();
                String title = featureName != null ? featureName : "Address";
                String addressLine = address.getAddressLine(0);
                // For example, address line "1 Main St", locality "Springfield" and admin area
                // "IL" give the identifier "1 Main St, Springfield, IL".
                if (address.getLocality() != null) {
                    addressLine = addressLine + ", " + address.getLocality();
                }
                if (address.getAdminArea() != null) {
                    addressLine = addressLine + ", " + address.getAdminArea();
                }
                // Addresses with no address lines are skipped. Row ids are loop indexes, so
                // skipped entries leave gaps.
                if (address.getMaxAddressLineIndex() <= -1) continue;
                matrixCursor.addRow(new Object[]{Integer.toString(i), Double.toString(address.getLatitude()), Double.toString(address.getLongitude()), title, addressLine, "geo"});
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return matrixCursor;
    }

    public static void openDatabases() {
        if (!paths.waitUntilPathsInitialized()) {
            return;
        }
        // A handle is reopened only when it is null or closed, so repeated calls reuse open
        // connections.
        dbMain = dbMain != null && dbMain.isOpen() ? dbMain : Database.openMainDatabase(paths.dbloc.toString());
        dbUser = dbUser != null && dbUser.isOpen() ? dbUser : Database.openUserDatabase(paths.cdbloc.toString());
    }

    public static void closeDatabases() {
        // Each field takes whatever safeCloseDatabase returns, and the next openDatabases reopens
        // any handle that is null or no longer open.
        dbUser = Database.safeCloseDatabase(dbUser);
        dbMain = Database.safeCloseDatabase(dbMain);
    }

    public static Cursor trySearch(String query, Context context) {
        // The public form requires at least 2 characters after escaping.
        return AviationSearchProvider.trySearch(query, context, 2);
    }

    private static Cursor trySearch(String query, Context context, int minLength) {
        String escaped = Database.escapeSqlString(query);
        // Rejects short queries and the bare suggest path segment, which appears as the last
        // segment when no text was typed.
        if (escaped.length() < minLength || escaped.equalsIgnoreCase(SearchManager.SUGGEST_URI_PATH_QUERY)) {
            return null;
        }
        AviationSearchProvider.openDatabases();
        // Airports match by substring on icao, city, state or name, and idents containing a hyphen
        // are excluded. Fixes match by prefix on the fix id or by substring on an alias name.
        String airportWhere = "(NOT ident LIKE '%-%') AND ((icao  LIKE '%" + escaped + "%') OR " + "(city  LIKE '%" + escaped + "%') OR (state LIKE '%" + escaped + "%') OR " + "(name  LIKE '%" + escaped + "%'))";
        String fixWhere = "(f.fix LIKE '" + escaped + "%') OR (a.name LIKE '%" + escaped + "%')";
        String userWaypointWhere = "(name LIKE '%" + escaped + "%') AND deleted='0'";
        Cursor airports = null;
        Cursor fixes = null;
        Cursor userWaypoints = null;
        Cursor geo = null;
        Cursor merged = null;
        try {
            // Every query keeps name at 3, identifier at 4, a type string at 5 and a subtype at 6.
            // Airports add fueltypes at 7. The quoted concatenations evaluate to "airport" and
            // "fix".
            String[] airportColumns = new String[]{"_id", "lat", "lon", "name", "icao", "\"a\" || \"irport\"", "atct", "fueltypes"};
            airports = AviationSearchProvider.dbMain.query("airports", airportColumns, airportWhere, null, null, null, "ause desc, runwaylen desc, icao");
            String[] fixColumns = new String[]{"min(f._id) as _id", "min(f.lat) as lat", "min(f.lon) as lon", "a.name", "f.fix", "\"f\" || \"ix\"", "f.fixtype"};
            // Grouping by fix, alias name and type collapses duplicates, and min() picks one id
            // and position for each group.
            fixes = AviationSearchProvider.dbMain.query("fixes f left join aliases a on f.fix = a.fix", fixColumns, fixWhere, null, "f.fix, a.name, f.fixtype", null, "f.fix, a.name, f.fixtype");
            // User waypoints carry a null name and a constant subtype of 23, which getFixIcon
            // passes to FlightPlan.findFix.
            String[] userWaypointColumns = new String[]{"min(rowid) as rowid", "min(lat) as lat", "min(lon) as lon", "null", "name", "\"f\" || \"ix\"", "23"};
            userWaypoints = AviationSearchProvider.dbUser.query("userwaypoints", userWaypointColumns, userWaypointWhere, null, "name", null, "name");
            if (airports != null && fixes != null && userWaypoints != null) {
                // Addresses are only looked up when nothing else matched
                geo = AviationSearchProvider.geoQuery(escaped, airports.getCount() == 0 && fixes.getCount() == 0 && userWaypoints.getCount() == 0, context);
                // Suggestions appear in this order: user waypoints, fixes, airports, then
                // addresses.
                merged = new MergeCursor(new Cursor[]{userWaypoints, fixes, airports, geo});
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            merged = Database.safeCloseCursor(merged);
        }
        finally {
            // A non-empty result is handed back open; otherwise every cursor is closed
            if (merged == null || merged.getCount() < 1) {
                merged = Database.safeCloseCursor(merged);
                Database.safeCloseCursor(airports);
                Database.safeCloseCursor(fixes);
                Database.safeCloseCursor(userWaypoints);
                Database.safeCloseCursor(geo);
            }
        }
        return merged;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String searchText = uri.getLastPathSegment();
        MatrixCursor suggestions = new MatrixCursor(COLUMN_NAMES);
        Cursor results = AviationSearchProvider.trySearch(searchText, this.getContext());
        if (results != null) {
            while (results.moveToNext()) {
                String name = results.getString(3);
                String ident = results.getString(4);
                String type = results.getString(5);
                // The column count is taken from the current part of the merged cursor. Geocoder
                // rows have 6 columns, so they get subtype 0 and no fuel. Fixes and waypoints have
                // 7, so they get a subtype but no fuel check. Airports have 8 and use atct as the
                // subtype.
                int subtype = results.getColumnCount() > 6 ? results.getInt(6) : 0;
                boolean hasFuel = results.getColumnCount() > 7 && results.getString(7).length() > 0;
                suggestions.addRow(new Object[]{results.getInt(0), ident, ident + (name == null ? "" : " - " + name), 1, ident, AviationSearchProvider.getFixIcon(type, subtype, hasFuel)});
            }
            // Closing the merged cursor here releases the cursor that trySearch left open.
            results.close();
        }
        return suggestions;
    }

    /**
     * "pirep" and "geo" map to fixed icons, and "fix" uses the icon of the fix type. Any other
     * type is treated as an airport whose icon name encodes tower then fuel. For example, an
     * airport with atct 1 and non-empty fueltypes gets airport_110, and with empty fueltypes gets
     * airport_100.
     */
    public static int getFixIcon(String type, int subtype, boolean hasFuel) {
        if (type.equals("pirep")) {
            return R.drawable.pirep;
        }
        if (type.equals("geo")) {
            return R.drawable.waypoint;
        }
        if (type.equals("fix")) {
            return FlightPlan.findFix(subtype).icon;
        }
        if (subtype > 0) {
            if (hasFuel) {
                return R.drawable.airport_110;
            }
            return R.drawable.airport_100;
        }
        if (hasFuel) {
            return R.drawable.airport_010;
        }
        return R.drawable.airport_000;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
