package com.eldatia.core.layers;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.eldatia.core.ImageViewer;
import com.eldatia.core.SingleMap;

/**
 * A layer that draws the visible panels of a chart, loading or fetching them as needed.
 */
public abstract class AbstractMapLayer extends DisplayLayer {
	protected SingleMap chart;
	/** Paint alpha of the panels. */
	protected int alpha = 0xff;
	/** Whether panels are scaled when loaded rather than when drawn. */
	protected boolean prescale = true;
	/** The colour the panel buffer is erased with. */
	protected int transparencyColor = 0;

	public AbstractMapLayer(ImageViewer iv, double sscale) {
		super(iv, sscale);
	}

	/** Sets how many panel buffers are kept (2 swaps between a shown and a loading one). */
	public void setLength(int length) {
		// SKEL
	}

	public void setChart(SingleMap chart) {
		// SKEL
		this.chart = chart;
	}

	/** Drops the loaded panels. */
	public void dropPanels() {
		// SKEL
	}

	/** Marks the loaded panels for reloading from disk. */
	public void dirtyPanels() {
		// SKEL
	}

	@Override
	public void draw(Canvas canvas, double scale) {
		// SKEL
	}

	/** Called after each draw; allPanelsDrawn is false while panels are still missing. */
	protected void drawComplete(boolean allPanelsDrawn, Canvas canvas, double scale, Rect rect, int pass) {
	}
}
