/*
 * Shows the stored quick weather airports as a list that starts with the idents and swaps each
 * line for its raw METAR as it arrives. The idents live in a "quickweather" table of the user
 * database. addAirports creates and fills that table, then posts showQuickWeather, which leads
 * back to onCreateView.
 */
package com.eldatia.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.eldatia.core.weather.Metars;
import com.eldatia.core.weather.Weather;

import java.util.ArrayList;
import java.util.Set;

/**
 * The quick weather list: the METARs of a user-chosen list of airports, kept in the user database.
 */
public class QuickWeatherFragment extends BaseFragment {
	public static QuickWeatherFragment newInstance() {
		return new QuickWeatherFragment();
	}

	/** One line an airport: its ident until its METAR arrives. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The adapter wraps this list, so changing an entry and calling notifyDataSetChanged is
		// enough to update the screen.
		final ArrayList<String> lines = new ArrayList<String>();
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(baseActivity, android.R.layout.simple_list_item_1, lines);
		ListView list = new ListView(baseActivity);
		list.setAdapter(adapter);
		SQLiteDatabase db = Database.openUserDatabase(baseActivity.paths.cdbloc.toString());
		Cursor c = null;
		// Before addAirports has run the table does not exist and the query throws; the list then
		// stays empty.
		try {
			c = db.query("quickweather", new String[] { "icao" }, null, null, null, null, "icao");
			while (c.moveToNext())
				lines.add(c.getString(0));
		} catch (Exception e) {
			// no list yet
		} finally {
			Database.safeCloseCursor(c);
			Database.safeCloseDatabase(db);
		}
		Weather weather = baseActivity.getWeatherSource();
		// With no weather source, the lines keep their idents.
		for (int i = 0; weather != null && i < lines.size(); i++) {
			// Each callback replaces its own line by index, so a METAR that arrives late still
			// lands on the right airport; a null METAR leaves the ident in place.
			final int row = i;
			weather.getMetar(lines.get(i), new Weather.MetarComplete() {
				public void onMetarComplete(Metars.Metar metar) {
					if (metar != null) {
						lines.set(row, metar.raw);
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
		return list;
	}

	/** Adds the airports to the stored list (clearing it first when asked), then shows the list. */
	public static void addAirports(Set<String> icaos, boolean clear, SQLiteDatabase dbUser, final BaseActivity activity) {
		// The primary key on icao together with INSERT OR IGNORE keeps each airport once, even
		// when it is added twice.
		dbUser.execSQL("CREATE TABLE IF NOT EXISTS quickweather (icao TEXT PRIMARY KEY)");
		if (clear)
			dbUser.delete("quickweather", null, null);
		for (String icao : icaos)
			dbUser.execSQL("INSERT OR IGNORE INTO quickweather (icao) VALUES (?)", new String[] { icao });
		// The screen is shown through a post, after the caller's writes to the database have
		// finished.
		activity.post(new Runnable() {
			public void run() {
				activity.showQuickWeather();
			}
		});
	}
}
