/*
 * Maps station idents to parsed TAFs. Each Taf hands its raw text to a TafParser, which skips
 * leading TAF/AMD/COR tokens, takes a four-character station and reads the next token as the issue
 * time. The Taf copies the station out and builds a copy of the text with each change group on its
 * own indented line.
 */
package com.eldatia.core.weather;

import java.util.HashMap;

/**
 * The TAFs, keyed by station (a null key finds nothing).
 */
public class Tafs extends HashMap<String, Tafs.Taf> {
	/** One TAF; rawFormatted has line breaks before each change group. */
	public static class Taf {
		public String raw, airport, rawFormatted;
		private TafParser parser;

		/** Parses "[TAF] [AMD|COR] ICAO ..."; sets airport and rawFormatted. */
		public Taf(String raw) {
			this.raw = raw;
			parser = new TafParser(raw);
			// Null when no token after the TAF/AMD/COR prefix looks like a letter followed by
			// three letters or digits.
			airport = parser.station;
			// a PROB group keeps its TEMPO on the same line
			rawFormatted = raw.trim().replaceAll("(?<!PROB\\d\\d)\\s+(?=(FM\\d{6}|TEMPO|BECMG|PROB\\d\\d)\\b)", "\n  ");
		}

		public TafParser getTafParser() {
			return parser;
		}
	}

	/** The decoded fields of a TAF. */
	public static class TafParser {
		String station;
		/** Issue time in ms, 0 when unknown. */
		long time;

		TafParser(String raw) {
			String[] tokens = raw.trim().split("\\s+");
			int i = 0;
			while (i < tokens.length && tokens[i].matches("TAF|AMD|COR")) i++;
			// When the station does not match, i stays put, so that same token is the one tried as
			// the issue time.
			if (i < tokens.length && tokens[i].matches("[A-Z][A-Z0-9]{3}")) station = tokens[i++];
			if (i < tokens.length) time = Metars.issueTime(tokens[i]);
		}

		/** True when the TAF is older than the 6 hours after which the next one is issued. */
		public boolean isStale() {
			// The limit is 360 minutes. A time of 0 gives an age of decades, so an unknown issue
			// time always counts as stale.
			return getAge() > 6 * 60;
		}

		/** Minutes since the issue time. */
		public int getAge() {
			// Truncates to whole minutes, so 90 s gives 1. An issue time in the future gives a
			// negative age.
			return (int) ((System.currentTimeMillis() - time) / 60000);
		}
	}
}
