/*
 * Holds Tfr records parsed from an XML file and answers which of them cover a map point.
 * parseTfrXml clears the old parse-error notification, then runs a namespace-aware SAX parse in
 * which TfrSetHandler adds finished records to a fresh set. Its finally block sets both
 * timestamps, so a set is returned even when the parse fails part-way. The handler copies child
 * text into per-field builders and builds one Tfr at each record end tag. Date elements only mark
 * which builder gets the text of their following numeric child. activeTfrs filters the parsed set
 * by render scale and containment.
 */
package com.eldatia.core.weather;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.ErrorDialog;
import com.eldatia.core.ImageViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Objects;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class TfrSet extends ArrayList<Tfr> {
	private static final long serialVersionUID = 1L;

	public static final TfrSet Unavailable = new TfrSet();
	
	/**
	 * Set from the first updated date in the file; if there is none, it falls back to the file's
	 * last-modified time. It stays -1 only until parseTfrXml finishes.
	 */
	public long tsModified = -1;
	public long tsTimestamp = -1;

	/**
	 * A record matches only when its renderScale is exactly equal to the argument. The result is
	 * ordered with the earliest active time first, and Collections.sort keeps ties in set order.
	 */
	public LinkedList<Tfr> activeTfrs(double lat, double lon, double renderScale, ImageViewer map) {
		LinkedList<Tfr> ret = new LinkedList<Tfr>();
		
		for (Tfr tfr : this) {
			if (tfr.renderScale != renderScale || !tfr.contains(lat, lon, map))
				continue;
			ret.add(tfr);
		}
		
		Collections.sort(ret, (Tfr lhs, Tfr rhs) -> Long.compare(lhs. active.getMillis(), rhs.active.getMillis()));
		
		return ret;
	}

	private static class TfrSetHandler extends DefaultHandler {
		TfrSet tfrs;
		BaseActivity activity;
		StringBuilder current;
		
		StringBuilder active;
		StringBuilder bounds;
		StringBuilder comment;
		StringBuilder expires;
		StringBuilder modified;
		StringBuilder maxAlt;
		StringBuilder minAlt;
		StringBuilder name;
		StringBuilder type;
		
		StringBuilder dateType;
		
		public TfrSetHandler(BaseActivity activity, TfrSet set) {
			super();
			tfrs = set;
			this.activity = activity;
			modified = null;
		}
		
		/**
		 * Case-insensitive: "tfr" or "tfr" followed by a digit, as in "TFR12", counts as a record
		 * tag; "tfrx" does not. The length check keeps charAt(3) in range.
		 */
		private boolean isTfrTag(String localName) {
			return (localName.length()>3 && localName.substring(0,3).equalsIgnoreCase("tfr") && Character.isDigit(localName.charAt(3)))
					|| localName.equalsIgnoreCase("tfr");
		}
		
		/**
		 * The trailing letter becomes a suffix, e.g. "5000A" gives "5000 AGL" and "18000M" gives
		 * "18000 MSL". Other text is returned unchanged, and a missing or empty value gives
		 * "unknown".
		 */
		private String parseAltitude(StringBuilder sb) {
			if (sb == null || sb.length() == 0)
				return "unknown";
			
			String s = sb.toString();
			if (s.charAt(s.length() - 1) == 'A')
				s = s.substring(0, s.length() - 1) + " AGL";
			else if (s.charAt(s.length() - 1) == 'M')
				s = s.substring(0, s.length() - 1) + " MSL";

			return s;
		}
		
		// External entities resolve to nothing
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
		
	    @Override
		public void characters(char ch[], int start, int length) {
			// Text is kept only while a capture target is set, and split character callbacks
			// append to the same builder.
			if (current != null)
				current.append(ch, start, length);
		}
	    
        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) {
        	// Clearing the fields keeps values from the previous record from leaking into this
        	// one; modified and dateType are left alone.
        	if (isTfrTag(localName)) {
        		this.name = this.comment = this.bounds = this.minAlt = this.maxAlt = 
        				this.active = this.expires = this.type = null;
        	} else if (localName.equalsIgnoreCase("name")) {
        		current = this.name = new StringBuilder();
        	} else if (localName.equalsIgnoreCase("type")) {
        		current = this.type = new StringBuilder();
        	} else if (localName.equalsIgnoreCase("bound")) {
        		current = this.bounds = new StringBuilder();
        	} else if (localName.equalsIgnoreCase("comment")) {
        		current = this.comment = new StringBuilder();
        	} else if (localName.equalsIgnoreCase("minalt")) {
        		current = this.minAlt = new StringBuilder();
        	} else if (localName.equalsIgnoreCase("maxalt")) {
        		current = this.maxAlt = new StringBuilder();
        	} else if (localName.equalsIgnoreCase("active")) {
        		// Date elements start no capture themselves; their text is taken only from a
        		// numeric child, through dateType.
        		dateType =  this.active = new StringBuilder();
        	} else if (localName.equalsIgnoreCase("expires")) {
        		dateType = this.expires = new StringBuilder();
        	} else if (localName.equalsIgnoreCase("updated") && modified == null) {
        		dateType = this.modified = new StringBuilder();
        	} else if (localName.equalsIgnoreCase("numeric") && dateType != null) {
        		current = dateType;
        	}
        }
        
        @Override
        public void endElement(String uri, String localName, String name) {
        	// Cleared at every end tag, so text between closing a child and opening the next is
        	// dropped.
        	current = null;
        	if ((localName.length()>3 && localName.substring(0,3).equalsIgnoreCase("tfr") && Character.isDigit(localName.charAt(3)))
					|| localName.equalsIgnoreCase("tfr")) {
        		// A record with no bounds, or with bounds of "None", is skipped without a dialog.
        		if (bounds == null || bounds.length() == 0 || bounds.toString().trim().equals("None"))
        			return;
        		try {
					// A missing child reads as empty text, so it cannot end the parse of the file
					Tfr tfr = new Tfr(Objects.toString(this.name, ""), Objects.toString(this.comment, ""), Objects.toString(this.type, ""), this.bounds.toString(), 
									parseAltitude(this.minAlt), parseAltitude(this.maxAlt), 
									Objects.toString(this.active, ""), Objects.toString(this.expires, ""));
					tfrs.add(tfr);
				} catch (Tfr.BoundaryParseError e) {
					ErrorDialog dlg = new ErrorDialog(activity, "TFR Boundary", String.format(
							"Failed to parse boundary \"%s\" for TFR \"%s\"", 
							this.bounds.toString().trim(),
							Objects.toString(this.name, "").trim()), e);
					// NID_E_TFR_PARSING is the same one parseTfrXml clears before each parse, so a boundary
					// error is removed on the next load.
					dlg.setNotificationID(BaseActivity.NID_E_TFR_PARSING);
					activity.post(dlg);
				}
       		} else if (dateType != null && localName.equalsIgnoreCase("numeric")) {
        		// A reference comparison; only the updated date is parsed here, while active and
        		// expires go to Tfr as raw text.
        		if (dateType == modified)
        			tfrs.tsModified = Tfr.TfrDate.parse(modified.toString());        		
        		dateType = current = null;
        	}
        }
	}

	public static TfrSet parseTfrXml(BaseActivity activity, File file) {
		TfrSet set = new TfrSet();
		
		try {		
			BaseActivity.killNotification(activity, BaseActivity.NID_E_TFR_PARSING);
			SAXParserFactory	factory 	= SAXParserFactory.newInstance();		
			// the handler matches on localName, which only a namespace-aware parser fills
			factory.setNamespaceAware(true);
			SAXParser			parser		= factory.newSAXParser();
			
			TfrSetHandler handler = new TfrSetHandler(activity, set);
			try (FileInputStream in = new FileInputStream(file)) {
				parser.parse(in, handler);
			}
		} catch (Exception e) {
			BaseActivity.showNotification(activity, BaseActivity.NID_E_TFR_PARSING, e);
		} finally {
			// Runs after success and failure alike. File.lastModified gives 0 for a missing file.
			set.tsTimestamp = file.lastModified();
			if (set.tsModified < 0)
				set.tsModified = set.tsTimestamp;
		}

		return set;
	}

}
