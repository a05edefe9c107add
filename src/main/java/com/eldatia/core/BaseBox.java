package com.eldatia.core;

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

	/** title may be null; labelIds and valueIds pair up by position. */
	public BaseBox(View rootView, boolean hideEmpty, boolean hideBox, ImageViewer mapView, EldaTiaActivity app, String title, int[] labelIds, int[] valueIds) {
		// SKEL
		this.rootView = rootView;
		this.mapView = mapView;
		this.app = app;
		this.labelIds = labelIds;
		this.valueIds = valueIds;
	}

	/** Clears every value. */
	public void reset() {
		// SKEL
	}

	/** Shows value in the row of label and value ids; null hides the row. */
	public void setValue(int labelId, int valueId, String value) {
		setValue(labelId, valueId, value, null);
	}

	/** As setValue, with the value in altColor when given. */
	public void setValue(int labelId, int valueId, String value, Integer altColor) {
		// SKEL
	}

	public void setValue(TextView view, String value) {
		// SKEL
	}
}
