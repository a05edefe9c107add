/*
 * Shows and hides rows of paired label and value views inside rootView. It can hide each empty
 * row, and it can hide the whole box when every value is empty. Every setValue call ends with both
 * visibility rules applied, so callers only pass the new text or null.
 */
package com.eldatia.core;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

/**
 * A status box on the map: rows of labels and values, each row shown only while it has a value.
 */
public class BaseBox {
	protected View rootView;
	protected ImageViewer mapView;
	protected EldaTiaActivity app;
	protected int[] labelIds, valueIds;
	private boolean hideEmpty, hideBox;
	private ColorStateList valueColors;

	/** title may be null; labelIds and valueIds pair up by position. */
	public BaseBox(View rootView, boolean hideEmpty, boolean hideBox, ImageViewer mapView, EldaTiaActivity app, String title, int[] labelIds, int[] valueIds) {
		this.rootView = rootView;
		this.mapView = mapView;
		this.app = app;
		this.labelIds = labelIds;
		this.valueIds = valueIds;
		this.hideEmpty = hideEmpty;
		this.hideBox = hideBox;
		// The first value view's colours are saved so that a row can return to them after an
		// altColor.
		valueColors = ((TextView)rootView.findViewById(valueIds[0])).getTextColors();
	}

	/** Clears every value. */
	public void reset() {
		// labelIds and valueIds must be the same length, because the loop indexes both by the
		// label count.
		for (int i = 0; i < labelIds.length; i++)
			setValue(labelIds[i], valueIds[i], null);
	}

	/** Shows value in the row of label and value ids; null hides the row. */
	public void setValue(int labelId, int valueId, String value) {
		setValue(labelId, valueId, value, null);
	}

	/** As setValue, with the value in altColor when given. */
	public void setValue(int labelId, int valueId, String value, Integer altColor) {
		TextView valueView = rootView.findViewById(valueId);
		if (altColor != null)
			valueView.setTextColor(altColor);
		else
			valueView.setTextColor(valueColors);
		setValue(valueView, value);
		if (hideEmpty)
			rootView.findViewById(labelId).setVisibility(value == null ? View.GONE : View.VISIBLE);
		if (hideBox) {
			boolean any = false;
			for (int id : valueIds)
				any |= ((TextView)rootView.findViewById(id)).getText().length() > 0;
			rootView.setVisibility(any ? View.VISIBLE : View.GONE);
		}
	}

	public void setValue(TextView view, String value) {
		view.setText(value == null ? "" : value);
		if (hideEmpty)
			view.setVisibility(value == null ? View.GONE : View.VISIBLE);
	}
}
