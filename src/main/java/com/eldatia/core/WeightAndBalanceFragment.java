/*
 * Builds the weight and balance screen in code: a spinner of the aircraft files in wbdir, a
 * scrolling list of station rows, and a totals line. Picking an aircraft calls load, which
 * rebuilds the rows and the arms list from the file. Every weight edit calls compute, which sums
 * over the parallel weights and arms lists.
 */
package com.eldatia.core;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The weight and balance screen. Each aircraft is a text file in the wb/ folder, one loading
 * station a line: "name,weight,arm" (a line starting with # is a comment). The weights can be
 * changed on screen; the total weight, moment and centre of gravity follow.
 */
public class WeightAndBalanceFragment extends BaseFragment {
	private LinearLayout stations;
	private TextView total;
	/**
	 * Parallel to arms: index i holds row i's weight field and arm. load clears and refills both
	 * lists together.
	 */
	private ArrayList<EditText> weights = new ArrayList<EditText>();
	private ArrayList<Double> arms = new ArrayList<Double>();

	public static WeightAndBalanceFragment newInstance() {
		return new WeightAndBalanceFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		final File[] files = BaseActivity.getFiles(baseActivity.paths.wbdir, ".txt");
		ArrayList<String> names = new ArrayList<String>();
		// A null file array is treated as no files. Names drop ".txt", and their order matches
		// files, so a spinner position indexes files directly.
		for (File f : (files != null) ? files : new File[0])
			names.add(f.getName().replaceFirst("\\.txt$", ""));
		// Returns before stations and total exist, so load and compute must never run in this
		// case.
		if (names.isEmpty()) {
			TextView none = new TextView(getContext());
			none.setText("No aircraft: put one file per aircraft (lines of name,weight,arm) in " + baseActivity.paths.wbdir);
			root.addView(none);
			return root;
		}
		Spinner aircraft = new Spinner(getContext());
		aircraft.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, names));
		root.addView(aircraft);
		stations = new LinearLayout(getContext());
		stations.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(stations);
		// Weight 1 with height 0 lets the scroll view take the leftover height, which keeps the
		// totals line visible below it.
		root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		total = new TextView(getContext());
		total.setTextSize(18);
		root.addView(total);
		aircraft.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// May also fire for the initial selection. load clears first, so a second load
				// only rebuilds the same rows.
				load(files[position]);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		load(files[0]);
		return root;
	}

	private void load(File file) {
		stations.removeAllViews();
		weights.clear();
		arms.clear();
		try {
			for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")) {
				// Splits on commas with any surrounding spaces, so " Pilot , 170 , 37" gives
				// Pilot, 170 and 37. Extra fields are ignored, and trim also strips a carriage
				// return.
				String[] fields = line.trim().split("\\s*,\\s*");
				// Blank lines split to a single empty field and are skipped, as are short lines
				// and # comments.
				if (fields.length < 3 || fields[0].startsWith("#"))
					continue;
				// The arm is parsed before the row is created, so a bad arm throws before either
				// list grows and the lists stay parallel. Because the catch is outside the loop,
				// lines after a bad one are not shown.
				arms.add(Double.parseDouble(fields[2]));
				LinearLayout row = new LinearLayout(getContext());
				TextView name = new TextView(getContext());
				name.setText(fields[0] + " (arm " + fields[2] + ")");
				row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				EditText weight = new EditText(getContext());
				weight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				// Not parsed here; compute skips text that doesn't parse.
				weight.setText(fields[1]);
				weight.setEms(5);
				weight.addTextChangedListener(new TextWatcher() {
					// The listener is added after setText, so filling the rows doesn't recompute
					// once per row.
					public void afterTextChanged(Editable s) { compute(); }
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});
				weights.add(weight);
				row.addView(weight);
				stations.addView(row);
			}
		} catch (Exception e) {
			baseActivity.toast("Cannot read " + file.getName() + ": " + e.getMessage());
		}
		// Also runs after a read error, over the rows loaded so far. With no rows it shows weight
		// 0 and CG "---".
		compute();
	}

	// Total weight, moment (weight times arm) and the centre of gravity, moment over weight
	private void compute() {
		double weight = 0, moment = 0;
		for (int i = 0; i < weights.size(); i++) {
			try {
				// Empty or non-numeric fields are skipped, counting as zero weight.
				double w = Double.parseDouble(weights.get(i).getText().toString());
				weight += w;
				moment += w * arms.get(i);
			} catch (NumberFormatException ignored) {}
		}
		// Example: 170 at arm 37 and 30 at arm 95 give weight 200, moment 6290 + 2850 = 9140, and
		// CG 9140 / 200 = 45.70. The CG shows "---" unless the weight is positive.
		total.setText(String.format(Locale.US, "Weight %.1f  Moment %.1f  CG %s", weight, moment,
			(weight > 0) ? String.format(Locale.US, "%.2f", moment / weight) : "---"));
	}
}
