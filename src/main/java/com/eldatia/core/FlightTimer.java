/*
 * Extends the base timer so that starting records a departure point and stopping logs the flight
 * with its arrival point and planned route. startOrStop reads the current map marker and the
 * closest airport. The departure fields are saved to and loaded from shared preferences alongside
 * the base timer state.
 */
package com.eldatia.core;

import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

public class FlightTimer extends Timer {

	private FlightPlan fp;
	private ImageViewer iv;
	private String 		depIcao = null;
	private double		depLat = 0, depLon = 0;
	private boolean		stopEnabled = true;

	public FlightTimer(BaseActivity activity, TextView display, String tag, FlightPlan flightPlan, ImageViewer imageViewer){
		super(activity, display, tag);
		
		fp = flightPlan;
		iv = imageViewer;
	}
	
	public void start(String pdepIcao, double pdepLat, double pdepLon){
		// Reset runs first because the overridden reset clears the departure fields that are set
		// just after it.
		reset();
		iv.resetTrack();

		depIcao = pdepIcao;
		depLat = pdepLat;
		depLon = pdepLon;
		start();

		// A departure at exactly 0,0 counts as having no position fix.
		if(depLat == 0 && depLon == 0)
			baseActivity.toast("Departure GPS position not available, flight will not be saved");
		else
			baseActivity.toast("Flight timer and track reset, logging started");
	}

	public void stop(String arrIcao, double arrLat, double arrLon){
		// When stop has been disabled through stopEnabled, this call does nothing and the timer
		// keeps running.
		if(stopEnabled){
			stop();
			if((depLat == 0 && depLon == 0) || (arrLat == 0 && arrLon == 0))
				baseActivity.toast("Departure or arrival GPS position not available, flight not saved");
			else
				EditFlight.addFlight(
					baseActivity,
					null,
					depIcao, depLat, depLon,
					arrIcao, arrLat, arrLon,
					start * 1000L,
					getElapsedSeconds(),
					fp.getPlannedRoute(),
					warning
				);
		}
	}

	@Override
	protected void startOrStop() {
		GeoPoint curpos = iv.getMarkerCurrent();
		
		double lat = 0, lon = 0;
		String dep = null;
		if(curpos != null){
			// With no current marker the ident stays null and the position stays 0,0, which start
			// and stop read as no fix.
			dep = iv.closestAirportIcao(curpos.lat, curpos.lon);
			lat = curpos.lat;
			lon = curpos.lon;
		}
		
		if(running)
			stop(dep, lat, lon);
		else
			start(dep, lat, lon);
	}
	
	@Override
	public void reset(){
		depIcao = null;
		depLat = depLon = 0;
		
		super.reset();
	}
	
	public void save(){
		super.save();
		BaseActivity.backgroundTaskShort(new Thread("Save Flight Timer State"){
			@Override
			public void run(){
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(baseActivity);
				SharedPreferences.Editor editor = pref.edit();
				
				editor.putString(tag + "timer_departure", depIcao);
				// Stored as floats, so the departure coordinates come back from load with float
				// precision.
				editor.putFloat(tag + "timer_dep_lat", (float)depLat);
				editor.putFloat(tag + "timer_dep_lon", (float)depLon);
				
				editor.commit();
			}
		});
	}
	
	public void load(){
		super.load();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(baseActivity);
		
		depIcao 	= pref.getString(tag + "timer_departure", null);
		// Missing keys load as 0, which start and stop treat as no departure fix.
		depLat 		= pref.getFloat(tag + "timer_dep_lat", 0);
		depLon 		= pref.getFloat(tag + "timer_dep_lon", 0);
	}

	public void stopEnabled(boolean enabled) {
		stopEnabled = enabled;
	}
}
