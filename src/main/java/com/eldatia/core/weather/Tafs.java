package com.eldatia.core.weather;

import java.util.HashMap;

/**
 * The TAFs, keyed by station (a null key finds nothing).
 */
public class Tafs extends HashMap<String, Tafs.Taf> {
	/** One TAF; rawFormatted has line breaks before each change group. */
	public static class Taf {
		public String raw, airport, rawFormatted;

		/** Parses "[TAF] [AMD|COR] ICAO ..."; sets airport and rawFormatted. */
		public Taf(String raw) {
			// SKEL
			this.raw = raw;
		}

		public TafParser getTafParser() {
			// SKEL
			return null;
		}
	}

	/** The decoded fields of a TAF. */
	public static class TafParser {
		/** True when the TAF is too old to rely on. */
		public boolean isStale() {
			// SKEL
			return false;
		}

		/** Minutes since the issue time. */
		public int getAge() {
			// SKEL
			return 0;
		}
	}
}
