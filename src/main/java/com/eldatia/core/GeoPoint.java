/*
 * Wraps a latitude and longitude with a timestamp and a simulated flag, and computes bearings,
 * distances and time to fly through Android's Location and GeomagneticField. A magnetic bearing is
 * the true bearing from asLocation minus a declination that getDeclination caches per position and
 * altitude. The static normalize helpers fold angles into the range 0 to 360.
 */
package com.eldatia.core;

import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Bundle;

public class GeoPoint extends BaseGeoPoint
{
	/**
	 * Reused by every asLocation call on this point instead of building a new Location each time.
	 */
	private Location location = null;
	
	// record if this position was simulated
	public boolean simulated = false;
	
	// the timestamp from simulated, or gps reciever
	public long timestamp = System.currentTimeMillis();

	/**
	 * -1 marks that no declination has been computed yet; dec_lat, dec_lon and dec_alt hold the
	 * inputs that produced the cached value.
	 */
	private float declination = -1;
	private double dec_lat = 0, dec_lon = 0, dec_alt = 0;

    public boolean isSimulated(){
        return simulated;
    }
	
	// constructor for non-simulated positions
	public GeoPoint(double lat, double lon){
		super(lat, lon);
	}

	// as above but with altitude
	public GeoPoint(double lat, double lon, double alt){
		super(lat, lon, alt);
	}

	// from an android location, altitude only if it has one
	public GeoPoint(Location loc){
		super(loc.getLatitude(), loc.getLongitude());
		if(loc.hasAltitude())
			this.alt = loc.getAltitude();
	}

	// from another base geopoint
	public GeoPoint(BaseGeoPoint g){
		super(g);
	}

	// only for simulation constructors - simulated flag must always be given
	public GeoPoint(double lat, double lon, double alt, boolean isSimulated){
		this(lat, lon, alt);
		simulated = isSimulated;
	}
	
	// convert to android location, saves the extras, keep the object
	public Location asLocation(){
		Bundle bundle = null;
		// Keeps any extras already on the cached Location, then adds or overwrites the simulated
		// flag.
		if(location != null){
			bundle = location.getExtras();
		}else{
			location = new Location("GeoPoint");
		}
		if(bundle == null)
			bundle = new Bundle();
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(alt);
		location.setTime(timestamp);
		bundle.putBoolean("simulated", isSimulated());
		location.setExtras(bundle);
		return location;
	}
	
	// any location older than 4 seconds is stale
	public boolean isStale(){
		return System.currentTimeMillis() - timestamp > 4000;
	}
	
	public int bearingToMag(GeoPoint to){
		return bearingToMag(to, (float)alt);
	}

	public int bearingToMag(GeoPoint to, float alt){
		float dir = this.bearingToTrueRaw(to) - getDeclination(alt);
		return normalizeDirectionInt(dir);
	}

	public float bearingToMagRaw(GeoPoint to){
		return bearingToMagRaw(to, (float)alt);
	}

    public float bearingToMagRaw(GeoPoint to, float alt){
        return bearingToTrueRaw(to) - getDeclination(alt);
    }

    public int bearingToTrue(GeoPoint to){
        float dir = this.bearingToTrueRaw(to);
        return normalizeDirectionInt(dir);
    }

	public float bearingToTrueRaw(GeoPoint to){
		return asLocation().bearingTo(to.asLocation());
	}
	
	public float distanceToM(GeoPoint to){
		return asLocation().distanceTo(to.asLocation());
	}

	public float distanceToNM(GeoPoint to){
		return (float)(distanceToM(to) * 0.000539956803);
	}

    public float distanceToSM(GeoPoint to){
        return (float)(distanceToM(to) * 0.00062137119);
    }

	public float distanceToMiles(GeoPoint to){
		return (float)BaseActivity.getMilesFromM(distanceToM(to));
	}

	public float distanceToSeconds(GeoPoint to, float kts){
		// Seconds to cover the distance at the given speed in knots: 10 NM at 120 kt gives 300 s.
		// A speed of zero or less returns Float.MAX_VALUE.
		return kts > 0 ? (distanceToNM(to) * 3600) / kts : Float.MAX_VALUE;
	}

	public static float normalizeDirectionFloat(float dir){
		return (float)GeoPoint.normalizeDirectionDouble(dir);
	}

	public static int normalizeDirectionInt(int dir){
		return normalizeDirectionInt(dir, false); // never zero
	}

	public static int normalizeDirectionInt(int dir, boolean zeroalso){
		// Java's remainder keeps the sign of the input, so negatives need 360 added: -90 becomes
		// 270, and 725 becomes 5.
		int res = dir % 360;
		res += (res >= 0 && (zeroalso || res != 0)) ? 0 : 360; // zero becomes 360 unless zeroalso
		return res;
	}

	public static int normalizeDirectionInt(float dir){
		return normalizeDirectionInt(Math.round(dir), false);
	}

	public static int normalizeDirectionInt(float dir, boolean zeroalso){
		return normalizeDirectionInt(Math.round(dir), zeroalso);
	}

	public float getDeclination(float alt){
		if(declination == -1 || dec_lat != lat || dec_lon != lon || dec_alt != alt){
			// Recomputed with the current time only when the point or the altitude has changed
			// since the last call.
			GeomagneticField gmf = new GeomagneticField((float)lat, (float)lon, alt, System.currentTimeMillis());
			declination = gmf.getDeclination();
			dec_lat = lat;
			dec_lon = lon;
			dec_alt = alt;
		}
		return declination;
	}

	public float getDeclination(){
		return getDeclination((float)alt);
	}

	public static GeoPoint getMidPoint(GeoPoint gp1, GeoPoint gp2){

		float brg = gp1.bearingToTrueRaw(gp2);
		float dst = gp1.distanceToNM(gp2) / 2.0f;
		// Walks half the distance along the true bearing from gp1, then averages the two
		// altitudes.
		GeoPoint dest = new GeoPoint(gp1.radial(brg, dst));
		dest.alt = (gp1.alt + gp2.alt) / 2.0;
		return dest;
	}

	public static double normalizeDirectionDouble(double dir){
		double res = dir % 360;
		// For example, 360 gives 0 and -10 gives 350, whereas the int version returns 360 for a
		// zero direction by default.
		res += (res < 0) ? 360 : 0; // can be zero.
		return res;
	}
}
