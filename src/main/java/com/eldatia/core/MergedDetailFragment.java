/*
 * Shows one airport in switchable pages: a header, runway and plate lists read from the local
 * database, and weather fetched on demand. onCreateView wires each tab child to showTab, so tab i
 * reveals page i, and it starts loadAirport on a background thread. That thread collects
 * everything first and then posts one Runnable that fills the views. Selecting page 2 triggers
 * loadWeather, which asks the activity's weather source for METAR, TAF, NOTAMs and area forecast;
 * each answer arrives in a callback and reaches the views through post or setText.
 */
package com.eldatia.core;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldatia.core.weather.InternetWeather;
import com.eldatia.core.weather.Metars;
import com.eldatia.core.weather.NOTAM;
import com.eldatia.core.weather.Tafs;
import com.eldatia.core.weather.Weather;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Airport details, weather and other airport information in tabs (tab 2 is the weather).
 */
public class MergedDetailFragment extends BaseFragment {
	/**
	 * Bundle keys for the ident and for the tab to open first.
	 */
	private static final String ARG_ICAO = "com.eldatia.value.icao", ARG_TAB = "com.eldatia.value.tab";
	private String icao;
	private View root;

	public static MergedDetailFragment newInstance(String icao, boolean usePlanView, int tabIndex) {
		MergedDetailFragment fragment = new MergedDetailFragment();
		Bundle args = new Bundle();
		// The ident is trimmed and upper-cased once here, so the query, the header and the
		// signature all use KSEA for " ksea"; a null ident stays null.
		args.putString(ARG_ICAO, icao == null ? null : icao.trim().toUpperCase());
		args.putInt(ARG_TAB, tabIndex);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public String getSignature() {
		// Two instances for the same airport with different start tabs get different signatures,
		// e.g. MergedDetail:KSEA:2.
		return "MergedDetail:" + getArguments().getString(ARG_ICAO) + ":" + getArguments().getInt(ARG_TAB);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		icao = getArguments().getString(ARG_ICAO);
		root = inflater.inflate(R.layout.airport_detail, container, false);
		ViewGroup tabs = root.findViewById(R.id.detail_tabs);
		// Child i of detail_tabs selects child i of detail_pages, so both layouts must list their
		// items in the same order.
		for(int i = 0; i < tabs.getChildCount(); i++) {
			final int tab = i;
			tabs.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { showTab(tab); }
			});
		}
		((TextView) root.findViewById(R.id.detail_name)).setText(icao);
		// Opening on tab 2 starts the weather requests right away.
		showTab(getArguments().getInt(ARG_TAB));
		// The lookup may go to the network when there is no database
		BaseActivity.backgroundTaskShort(new Thread("Airport Detail " + icao) {
			public void run() { loadAirport(); }
		});
		return root;
	}

	private void showTab(int tab) {
		ViewGroup pages = root.findViewById(R.id.detail_pages);
		for(int i = 0; i < pages.getChildCount(); i++)
			pages.getChildAt(i).setVisibility(i == tab ? View.VISIBLE : View.GONE);
		// Weather is requested again each time this page is selected, so returning to it refreshes
		// the reports.
		if(tab == 2) loadWeather();
	}

	private void loadAirport() {
		final BaseActivity activity = baseActivity;
		// Returns quietly when the fragment has no activity.
		if(activity == null) return;
		final BaseActivity.AirportBasics basics = activity.getAirportBasics(icao);
		// Runway ends grouped by runway ("16L/34R"), from the database only
		final LinkedHashMap<String, ArrayList<ImageViewer.Runway>> runways = new LinkedHashMap<String, ArrayList<ImageViewer.Runway>>();
		final LinkedHashMap<String, String> texts = new LinkedHashMap<String, String>();
		Cursor c = null;
		try {
			if(activity.isDatabaseUsable()) {
				// Only rows whose ident contains a hyphen are read, ordered by runway and then by
				// ident, so the ends of one runway arrive one after another.
				c = activity.db.query("airports", ImageViewer.rwyFields, "icao=? AND ident LIKE '%-%'", new String[]{icao}, null, null, "runway, ident");
				while(c.moveToNext()) {
					String runway = c.getString(c.getColumnIndex("runway"));
					// The first row of a runway creates its list and its label, e.g. "16L/34R
					// 11900 x 150 ft  ASPH"; later rows only add their end.
					if(!runways.containsKey(runway)) {
						runways.put(runway, new ArrayList<ImageViewer.Runway>());
						texts.put(runway, String.format(Locale.US, "%s  %d x %d ft  %s", runway, c.getInt(c.getColumnIndex("runwaylen")),
							c.getInt(c.getColumnIndex("runwaywidth")), c.getString(c.getColumnIndex("runwaytype"))));
					}
					runways.get(runway).add(ImageViewer.getRunway(c));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed even after an exception, and the same variable is reused for
			// the plates query.
			Database.safeCloseCursor(c);
		}
		final ArrayList<Plate> plates = new ArrayList<Plate>();
		try {
			if(activity.isDatabaseUsable()) {
				c = activity.db.query("plates", new String[]{"state", "document", "type", "name", "pages"}, "icao=?", new String[]{icao}, null, null, "type, name");
				while(c.moveToNext()) {
					// Each plate of a state points into that state's .fpk pack under procdir.
					Plate plate = new Plate(new File(activity.paths.procdir, c.getString(0) + ".fpk"));
					plate.ident = icao;
					plate.state = c.getString(0);
					plate.document = c.getString(1);
					plate.type = c.getString(2);
					plate.name = c.getString(3);
					plate.maxPage = c.getInt(4);
					plate.directory = activity.paths.procdir;
					plates.add(plate);
				}
				// Sets grFlag on the plates, which the list shows as "(georeferenced)".
				GeoRef.addGeoRefFlag(activity, plates);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Database.safeCloseCursor(c);
		}
		// All view changes happen in this one posted Runnable, because loadAirport runs on a
		// background thread.
		post(new Runnable() {
			public void run() {
				// Without basics, the header keeps the bare ident and the location line reads
				// "Airport not found".
				if(basics != null) {
					((TextView) root.findViewById(R.id.detail_name)).setText(basics.icao + " - " + basics.facility);
					((TextView) root.findViewById(R.id.detail_citystate)).setText(basics.location);
					((TextView) root.findViewById(R.id.detail_info)).setText(String.format(Locale.US, "Elevation %d ft\n%s",
						Math.round(basics.alt), Coordinates.coords2str(basics.lat, basics.lon)));
				} else {
					((TextView) root.findViewById(R.id.detail_citystate)).setText("Airport not found");
				}
				LinearLayout list = root.findViewById(R.id.detail_runways);
				for(String runway : runways.keySet()) {
					// A tap opens the runway finder on the end needing the smaller turn
					TextView row = new TextView(activity);
					row.setText(texts.get(runway));
					row.setPadding(0, BaseActivity.S(6), 0, BaseActivity.S(6));
					ArrayList<ImageViewer.Runway> ends = runways.get(runway);
					// TAG_RUNWAY and TAG_RUNWAY_DIR1 both hold the first end; DIR2 is null for a
					// runway with only one end row.
					row.setTag(R.id.TAG_RUNWAY, ends.get(0));
					row.setTag(R.id.TAG_RUNWAY_DIR1, ends.get(0));
					row.setTag(R.id.TAG_RUNWAY_DIR2, ends.size() > 1 ? ends.get(1) : null);
					row.setOnClickListener(activity.runwayFinder);
					list.addView(row);
				}
				list = root.findViewById(R.id.detail_plates);
				for(final Plate plate : plates) {
					TextView row = new TextView(activity);
					row.setText(plate.type + "  " + plate.name + (plate.grFlag ? "  (georeferenced)" : ""));
					row.setPadding(0, BaseActivity.S(6), 0, BaseActivity.S(6));
					row.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) { plate.show(activity); }
					});
					list.addView(row);
				}
			}
		});
	}

	private void loadWeather() {
		final BaseActivity activity = baseActivity;
		final Weather weather = (activity == null) ? null : activity.getWeatherSource();
		// With no activity or no weather source, no request is made; with an activity, both report
		// panes show the message.
		if(weather == null) {
			if(activity != null) {
				showMetar(activity, null, "No weather source");
				showTaf(activity, null, "No weather source");
			}
			return;
		}
		final Weather.MetarComplete onMetar = new Weather.MetarComplete() {
			// The callback may come from the weather source's thread, so the display is posted; a
			// null metar shows the not-available message.
			public void onMetarComplete(final Metars.Metar metar) {
				post(new Runnable() { public void run() { showMetar(activity, metar, "No METAR available for " + icao); } });
				// the history once the station is known
				if(metar != null) weather.getMetarHistory(metar.airport, new Weather.MetarHistoryComplete() {
					// setText posts its own update, so this callback may run on any thread.
					public void onMetarHistoryComplete(String history) { setText(R.id.detail_history, history); }
				});
			}
		};
		final Weather.TafComplete onTaf = new Weather.TafComplete() {
			public void onTafComplete(final Tafs.Taf taf) {
				post(new Runnable() { public void run() { showTaf(activity, taf, "No TAF available for " + icao); } });
			}
		};
		BaseActivity.backgroundTaskShort(new Thread("Airport Weather " + icao) {
			public void run() {
				// A field without a station of its own gets the nearest one's (30 sm) from the
				// internet; a device source (Baron box, ADS-B) is asked for the field's own reports
				BaseActivity.AirportBasics basics = activity.getAirportBasics(icao);
				// Without basics, even an internet source is asked only for the bare ident.
				if(basics != null && weather instanceof InternetWeather) {
					weather.getMetar(basics, 30, onMetar);
					weather.getTaf(basics, 30, onTaf);
				} else {
					weather.getMetar(icao, onMetar);
					weather.getTaf(icao, onTaf);
				}
			}
		});
		// NOTAMs and the area forecast are requested from the UI thread here; their results reach
		// the views only through setText.
		weather.getNotams(icao, new Weather.NotamsComplete() {
			public void onNotamsComplete(Collection<NOTAM> notams) {
				StringBuilder text = new StringBuilder();
				// Notices are separated by a blank line; an empty collection leaves the pane
				// empty.
				for(NOTAM notam : notams) text.append(text.length() > 0 ? "\n\n" : "").append(notam.text);
				setText(R.id.detail_notams, text);
			}
		});
		weather.getAreaForecast(icao, new Weather.AreaForecastComplete() {
			public void onAreaForecastComplete(Spannable forecast) { setText(R.id.detail_forecast, forecast); }
		});
	}

	private void setText(final int id, final CharSequence text) {
		// Posting keeps every update on the UI thread, whichever thread delivered the result.
		post(new Runnable() { public void run() { ((TextView) root.findViewById(id)).setText(text); } });
	}

	private void showMetar(BaseActivity activity, Metars.Metar metar, String emsg) {
		// Both panes use the same fixed styling arguments; only the report and the fallback
		// message differ.
		activity.showMetar(root, metar, emsg, null, null, View.VISIBLE, BaseActivity.S(4), 16, null, 0x40ffff00, null);
	}

	private void showTaf(BaseActivity activity, Tafs.Taf taf, String emsg) {
		activity.showTaf(root, taf, emsg, null, null, View.VISIBLE, BaseActivity.S(4), 16, null, 0x40ffff00, null);
	}
}
