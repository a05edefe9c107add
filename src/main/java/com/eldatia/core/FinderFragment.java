/*
 * Shows a live guidance screen toward one airport's runway, which is chosen by the identifier
 * passed through newInstance. onCreate reads that identifier. onCreateView loads the plane-icon
 * preferences, then setupViews looks up the runway, fills the fixed labels and stores the runway
 * point in dest. While the screen is resumed, a flight-data listener keeps the latest fix in
 * curpos and posts updatePosition. updatePosition turns that fix and dest into distance, magnetic
 * bearing, speed, height above the field, time to go and descent rate.
 */
package com.eldatia.core;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.flightdata.FlightDataSource;

public class FinderFragment extends BaseFragment {

    // position and target state
    private FlightDataSource.FlightData curpos = null;
    /**
     * The runway point built in setupViews; every distance, bearing and height in updatePosition
     * is measured against it.
     */
    private Location dest = null;
    private String ident;
    /**
     * True only while the latest flight data carried a location; curpos keeps the last good fix
     * even after this turns false.
     */
    private boolean hasGPS = false;
    /**
     * Static, so one dismissal of the warning holds for every finder screen opened later in the
     * same process.
     */
    private static boolean warningHidden = false;

    // plane icon settings
    private int planeShape = 0;
    private int planeTrans = 170;
    private int planeSize = 2;

    private View rootView;

    /**
     * Passes the identifier through the fragment arguments, which onCreate reads back.
     */
    public static FinderFragment newInstance(String ident){
        FinderFragment fragment = new FinderFragment();
        Bundle args = new Bundle();
        args.putString(BaseActivity.ELDATIA_VALUE_IDENT, ident);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void recheckPrefs(SharedPreferences prefs) {
        super.recheckPrefs(prefs);

        final String defshape = "0";
        // The preference values are stored as strings, so each one is parsed and falls back to its
        // default when the text is not a number.
        String shape = prefs.getString("planeshape", defshape);
        try{
            planeShape = Integer.parseInt(shape);
        }catch(Exception e){
            planeShape = 0;
        }

        final String deftrans = "170";
        String trans = prefs.getString("planetrans", deftrans);
        try{
            planeTrans = Integer.parseInt(trans);
        }catch(Exception e){
            planeTrans = 170;
        }

        final String defsize = "2";
        String size = prefs.getString("planesize", defsize);
        try{
            planeSize = Integer.parseInt(size);
        }catch(Exception e){
            planeSize = 2;
        }
    }

    public void onResume(){
        super.onResume();
        // Registered here and removed in onPause, so data arrives only while this screen is in
        // front.
        FlightDataManager.registerDataListener(baseActivity, flightDataListener);
    }

    public void onPause(){
        super.onPause();
        FlightDataManager.unregisterDataListener(baseActivity, flightDataListener);
    }

    private FlightDataSource.FlightDataListener flightDataListener = new FlightDataSource.FlightDataListener(){
        @Override
        public void onFlightDataAvailable() {
            // do nothing
        }

        @Override
        public void onFlightDataUnavailable() {
            // Sets hasGPS to false without posting an update, so the screen keeps showing the last
            // computed values.
            onFlightDataChanged(null);
        }

        @Override
        public void onFlightDataChanged(FlightDataSource.FlightData flightData) {
            hasGPS = (flightData != null && flightData.LOC != null);
            // A callback without a location leaves the previous fix in place instead of clearing
            // it.
            curpos = hasGPS ? flightData : curpos;

            if (hasGPS)
                post(new Runnable(){
                    @Override
                    public void run() {
                        updatePosition();
                    }
                });
        }
    };

    private void updatePosition(){
        VisualAssist va = rootView.findViewById(R.id.visualassist);
        va.setTrack(curpos.magCRS != null ? GeoPoint.normalizeDirectionInt(curpos.magCRS.floatValue()) : 0);
        // Truncates rather than rounds to one decimal: 12.57 becomes 125 tenths and then 12.5.
        double distance = (int)(BaseActivity.getMilesFromM(curpos.LOC.distanceTo(dest))*10.0)/10.0;
        va.setDistance(hasGPS ? distance : -1);
        int bearing = new GeoPoint(curpos.LOC).bearingToMag(new GeoPoint(dest));
        va.setCourse(hasGPS ? bearing : 0);

        // Multiplying by 1.94384449244 turns metres per second into knots before the unit
        // conversion; a zero or missing speed is shown as dashes.
        int speed = (int)((hasGPS && curpos != null && curpos.GS != null) ? BaseActivity.getMilesFromNM(curpos.GS * 1.94384449244) : 0);
        ((TextView)rootView.findViewById(R.id.finder_groundspeed)).setText((speed > 0 ? String.valueOf(speed) : "---") + " " + BaseActivity.getSpeedUnits());
        // Height above the runway in feet, rounded: a fix at 500 m over a field at 185 m gives 315
        // m, which is about 1033 ft.
        Integer alt = (hasGPS && curpos.ALT != null) ? (int)Math.round((curpos.ALT.doubleValue() - dest.getAltitude()) * 3.280839895) : null;
        ((TextView)rootView.findViewById(R.id.finder_altitude)).setText((alt != null ? alt.toString() : "-----") + " ft");
        TextView tv = rootView.findViewById(R.id.finder_time);
        if(speed>0){
            // Time to go is distance over speed, split into whole hours, minutes and seconds; 12.5
            // at 100 gives 0.125 h, which prints as 00:07:30.
            double fhours = distance / speed;
            int hours = (int)fhours;
            double fmin = (fhours - hours) * 60.0;
            int min = (int)fmin;
            int sec = (int)((fmin - min)*60.0);
            tv.setText(hasGPS ? String.format("%02d:%02d:%02d", hours, min, sec) : "--:--:--");
            tv = rootView.findViewById(R.id.finder_descentrate);
            // The height over the exact time to go in minutes, which must not be zero. For
            // example, 1035 ft over 1 min 49 s gives 569 fpm. A negative height means the
            // aircraft is below the field.
            if(fhours > 0 && hasGPS && alt != null){
                int rate = (int)(alt / (fhours * 60));
                String rateText = rate + " fpm ";
                // A negative rate comes from a fix below the runway height, and it is flagged as a
                // climb.
                rateText += (rate < 0) ? " (climb!)" : "";
                tv.setText(rateText);
            }else{
                tv.setText("---- fpm ");
            }
        }else{
            // Without a speed neither the time nor the rate can be computed, so both fields show
            // dashes.
            tv.setText("--:--:--");
            ((TextView)rootView.findViewById(R.id.finder_descentrate)).setText("---- fpm ");
        }
        ((TextView)rootView.findViewById(R.id.finder_distance)).setText((hasGPS ? Double.toString(distance) : "---") + " " + BaseActivity.getDistanceUnits());
        ((TextView)rootView.findViewById(R.id.finder_bearing)).setText((hasGPS ? String.format("%03d", bearing) : "---") + "°");
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            ident = args.getString(BaseActivity.ELDATIA_VALUE_IDENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        super.onCreateView(inflater, container, savedInstanceState);
        
        rootView = inflater.inflate(R.layout.finder, container, false);

        // ensure we have current values from prefs
        recheckPrefs(PreferenceManager.getDefaultSharedPreferences(baseActivity));

        // The preferences are read just above because setupViews hands planeShape, planeSize and
        // planeTrans to the visual assist. Without an identifier the view stays empty and dest is
        // never set.
        if(ident != null)
            setupViews();
        
        return rootView;        
    }

    private void setupViews(){

        // get the target airport
        ImageViewer.Runway runway = null;

        Cursor airport = null;
        try{
            String where = "ident=?";
            // Takes the first row ordered by ident and runway; a failed query or an empty result
            // leaves runway null.
            airport = baseActivity.db.query("airports", ImageViewer.rwyFields, where, new String[]{ident}, null, null, "ident, runway", null);
            if (airport.moveToFirst())
                runway = ImageViewer.getRunway(airport);
        }catch(Exception e){

        }finally{
            Database.safeCloseCursor(airport);
        }

        // if runway info not present exit
        if(runway == null){
            // Closes the screen when no runway data was found for the identifier.
            done();
            return;
        }

        VisualAssist va = rootView.findViewById(R.id.visualassist);
        va.setRunwaySize(runway.len, runway.width);
        va.setRunwayName(runway.runway);
        va.setIdentifier(ident);
        // A runway whose type begins with TURF or SOD is drawn as grass.
        boolean isTurf = runway.runwaytype.startsWith("TURF") || runway.runwaytype.startsWith("SOD");
        va.setIsGrass(isTurf);
        va.setRunwayAlignment(runway.mag);
        va.setPlaneIconParams(planeShape, planeSize, planeTrans);

        this.dest = new Location("runway");
        this.dest.setAltitude(runway.alt);
        this.dest.setLatitude(runway.lat);
        this.dest.setLongitude(runway.lon);

        ((TextView)rootView.findViewById(R.id.finder_airport)).setText(runway.icao);
        ((TextView)rootView.findViewById(R.id.finder_runway)).setText(runway.runwayname);

        // smaller font sizes on small screens
        if(!EldaTiaActivity.isLargeScreen()){
            // Each row pairs a view id with the text size used on screens that are not large.
            final int[][] sizes = {
                {R.id.finder_warning, 13},
                {R.id.finder_airport, 18},
                {R.id.finder_runway, 18},

                {R.id.finder_distance_label, 12},
                {R.id.finder_groundspeed_label, 12},
                {R.id.finder_time_label, 12},
                {R.id.finder_bearing_label, 12},
                {R.id.finder_altitude_label, 12},
                {R.id.finder_descentrate_label, 12},
                
                {R.id.finder_distance, 13},
                {R.id.finder_groundspeed, 13},
                {R.id.finder_time, 13},
                {R.id.finder_bearing, 13},
                {R.id.finder_altitude, 13},
                {R.id.finder_descentrate, 13}
            };
            for(int i=0; i<sizes.length; i++){
                TextView tv = rootView.findViewById(sizes[i][0]);
                tv.setTextSize(sizes[i][1]);
            }
        }

        // hide the warning container when dismissed, and keep it hidden afterwards
        rootView.findViewById(R.id.hidewarning).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootView.findViewById(R.id.warningcontainer).setVisibility(View.GONE);
                warningHidden = true;
            }
        });
        // Applies a dismissal made on an earlier finder screen to this new view.
        if(warningHidden)
            rootView.findViewById(R.id.warningcontainer).setVisibility(View.GONE);
    }
}
