package com.eldatia.core.weather;

import android.view.View;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.Boundary;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The METARs, keyed by station; safe to use from several threads.
 */
public class Metars {
	/** One METAR with the position and elevation (ft) of its station. */
	public static class Metar {
		public String raw, airport;
		public double lat, lon, alt;
		public int priority;

		/** Parses "[METAR|SPECI] [COR] ICAO ddhhmmZ ..."; sets airport. */
		public Metar(String raw) {
			// SKEL
			this.raw = raw;
		}

		/**
		 * One METAR from a feed line: with routeCsv a row of the aviationweather.gov CSV, otherwise
		 * a line of the data server's feed. Null for blank, header or unusable lines.
		 */
		public static Metar parse(String line, boolean routeCsv) {
			// SKEL
			return null;
		}

		/** True once the station position is known. */
		public boolean isValidSupplementalData() {
			// SKEL
			return false;
		}

		public MetarParser getMetarParser() {
			// SKEL
			return null;
		}

		/** The surface wind at the station, or null when the METAR has none. */
		public Winds.Wind getWind() {
			// SKEL
			return null;
		}

		/** True until the user has seen this METAR (setOld). */
		public boolean isNew() {
			// SKEL
			return false;
		}

		/** Marks the METAR as seen, shown in view. */
		public void setOld(BaseActivity activity, View view) {
			// SKEL
		}

		/** Pressure altitude in ft, or null when unknown. */
		public Double getPressureAlt() {
			// SKEL
			return null;
		}

		/** Density altitude in ft, or null when unknown. */
		public Double getDensityAlt() {
			// SKEL
			return null;
		}
	}

	/** The decoded fields of a METAR. */
	public static class MetarParser {
		/** True when the METAR is too old to rely on. */
		public boolean isStale() {
			// SKEL
			return false;
		}

		/** Minutes since the observation time. */
		public int getAge() {
			// SKEL
			return 0;
		}
	}

	private final HashMap<String, Metar> metars = new HashMap<String, Metar>();

	public synchronized Metar getMetar(String icao) {
		return icao == null ? null : metars.get(icao);
	}

	public synchronized void updateMetar(Metar metar) {
		if (metar != null)
			metars.put(metar.airport, metar);
	}

	/** Merges the list in, by station. */
	public synchronized void updateMetars(List<Metar> list) {
		for (Metar metar : list)
			updateMetar(metar);
	}

	/** Replaces all METARs with the list. */
	public synchronized void setMetars(List<Metar> list) {
		metars.clear();
		updateMetars(list);
	}

	public synchronized LinkedList<Metar> getForBoundary(Boundary boundary) {
		LinkedList<Metar> result = new LinkedList<Metar>();
		for (Metar metar : metars.values()) {
			if (boundary.containsPoint(metar.lat, metar.lon))
				result.add(metar);
		}
		return result;
	}

	/** Records that the station has no METAR, so it is not asked for again soon. */
	public synchronized void unavailable(String icao) {
		// SKEL
	}

	public synchronized void reset() {
		metars.clear();
	}

	public synchronized int getCount() {
		return metars.size();
	}
}
