/*
 * Static turn and sequencing geometry for the moving map. getStandardTurnCenter derives the turn
 * radius from ground speed and offsets the centre perpendicular to the course. shouldSequence
 * gates the flight plan's rule on a positive speed.
 */
package com.eldatia.core;

/**
 * The moving map's turn and leg sequencing maths, shared by the map and the flight plan.
 */
public class Wallpaper {
	/** The centre of a standard-rate turn, and where on its circle (radial, radius in NM) the aircraft is. */
	public static class TurnCenterPoint {
		/**
		 * The turn centre, one radius away from the aircraft.
		 */
		public GeoPoint geo;
		/**
		 * Degrees as seen from the centre, normalized through normalizeDirectionFloat.
		 */
		public float radial;
		public float radius;
	}

	/**
	 * The centre of a standard-rate turn (3 degrees a second, a full circle in two minutes) to the
	 * right or left from position, speed in knots and true course.
	 */
	public static TurnCenterPoint getStandardTurnCenter(GeoPoint position, float speed, int crs, boolean right) {
		TurnCenterPoint tcp = new TurnCenterPoint();
		// Two minutes of flight make the circumference: 120 kt gives a radius of about 0.64 NM.
		tcp.radius = (float) (speed / 30.0 / (2 * Math.PI));
		// The centre lies along course plus 90 for a right turn or minus 90 for a left one. Course
		// 090 turning right puts it due south (180) of the aircraft.
		tcp.geo = new GeoPoint(position.radial(crs + (right ? 90 : -90), tcp.radius));
		// Seen from the centre the aircraft sits opposite the side it turns to.
		tcp.radial = GeoPoint.normalizeDirectionFloat(crs + (right ? -90 : 90));
		return tcp;
	}

	/** True when the aircraft at cur should sequence from leg from-to onto leg to-next. */
	public static boolean shouldSequence(int speed, int crs, GeoPoint cur, GeoPoint from, GeoPoint to, GeoPoint next) {
		// Standing still never sequences; otherwise the flight plan's rule on the course flown.
		return speed > 0 && FlightPlan.shouldSequence(crs, cur.asLocation(), from.asLocation(), to.asLocation(),
				next.asLocation());
	}
}
