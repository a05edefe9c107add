/*
 * Draws the visible panels of a chart under the map rotation, starting a background load for each
 * missing panel that stores the result and asks for a redraw. draw and the loaders share the panel
 * maps under the layer's lock. panels is keyed by chart, scale, variant and cell, but shown only
 * by cell, so a cell keeps its last image while a panel of another variant or scale loads. After
 * each pass, subclasses learn through drawComplete what was covered and how many panels are still
 * missing.
 */
package com.eldatia.core.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.Boundary;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.SingleMap;

import java.util.HashMap;
import java.util.HashSet;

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

	/** Loaded panels by key; a null value is a panel that could not be had. */
	private final HashMap<String, Bitmap> panels = new HashMap<String, Bitmap>();
	/**
	 * Keys with a load under way, so draw starts only one load per panel.
	 */
	private final HashSet<String> loading = new HashSet<String>();
	/** The bitmap last drawn in each cell, kept on screen while the cell's new panel loads. */
	private final HashMap<String, Bitmap> shown = new HashMap<String, Bitmap>();
	/**
	 * With the default of 1, a cell whose panel is missing is erased instead of showing its
	 * previous bitmap.
	 */
	private int length = 1;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint erase = new Paint();

	public AbstractMapLayer(ImageViewer iv, double sscale) {
		super(iv, sscale);
	}

	/** Sets how many panel buffers are kept (2 swaps between a shown and a loading one). */
	public void setLength(int length) {
		this.length = length;
	}

	public void setChart(SingleMap chart) {
		this.chart = chart;
	}

	/** Drops the loaded panels. */
	public synchronized void dropPanels() {
		panels.clear();
		shown.clear();
	}

	/** Marks the loaded panels for reloading from disk. */
	public synchronized void dirtyPanels() {
		// Unlike dropPanels, this keeps shown, so with setLength above 1 the cells keep their old
		// bitmaps while they reload.
		panels.clear();
	}

	@Override
	public boolean reduceMemory() {
		dropPanels();
		return true;
	}

	private static String key(SingleMap c, int x, int y) {
		// Chart name, scale and variant keep the panels of different charts or variants apart in
		// the cache.
		return c.name + "/" + c.scale + "/" + c.getVariant() + "/" + x + "/" + y;
	}

	/** Loads one panel in the background and asks for a redraw when it is there. */
	private void load(final SingleMap c, final int x, final int y, final int sampleSize, final String key) {
		// Called from draw with the lock held; the loader takes the same lock to store its result,
		// and a null result is stored too, which stops further attempts until the panels are
		// cleared.
		loading.add(key);
		BaseActivity.backgroundTaskShort(new Runnable() {
			public void run() {
				Bitmap b = c.loadPanel(x, y, sampleSize);
				synchronized (AbstractMapLayer.this) {
					loading.remove(key);
					panels.put(key, b);
				}
				projection.postDraw();
			}
		}, "Map Panel Loader");
	}

	@Override
	public void draw(Canvas canvas, double scale) {
		// Read once, so a setChart during the pass cannot switch charts midway.
		final SingleMap c = chart;
		if (c == null)
			return;
		GeoPoint center = projection.getCenterLocation();
		PointF pivot = projection.locToNonrotatedXY(center.lat, center.lon);
		Boundary view = projection.getLatLonBoundary();
		Point nw = c.getPanel(view.north, view.west), se = c.getPanel(view.south, view.east);
		boolean allDrawn = true;
		int missing = 0;
		Rect drawn = new Rect();
		HashSet<String> visible = new HashSet<String>();
		paint.setAlpha(alpha);
		erase.setColor(transparencyColor);
		canvas.save();
		// Panel rectangles are computed unrotated, and the canvas is turned about the screen
		// position of the centre.
		canvas.rotate(projection.getMapRotation().degrees, pivot.x, pivot.y);
		synchronized (this) {
			// The panels under the view's corners, clamped to 0..maxx-1 and 0..maxy-1.
			for (int y = Math.max(0, nw.y); y <= Math.min(c.maxy - 1, se.y); y++) {
				for (int x = Math.max(0, nw.x); x <= Math.min(c.maxx - 1, se.x); x++) {
					Boundary b = c.panelBoundary(x, y);
					PointF tl = projection.locToNonrotatedXY(b.north, b.west);
					PointF br = projection.locToNonrotatedXY(b.south, b.east);
					RectF r = new RectF(tl.x, tl.y, br.x, br.y);
					String key = key(c, x, y), cell = x + "/" + y;
					visible.add(key);
					Bitmap bitmap = panels.get(key);
					if (!panels.containsKey(key)) {
						if (!loading.contains(key)) {
							// a panel shown much smaller than its size is loaded smaller
							int sampleSize = 1;
							// For panelWidth 512 and a cell 100 px wide, 400 <= 512 gives 2, then
							// 800 stops the loop, so a half-size panel is loaded.
							while (prescale && r.width() * sampleSize * 4 <= c.panelWidth)
								sampleSize *= 2;
							load(c, x, y, sampleSize, key);
						}
						allDrawn = false;
						missing++;
						bitmap = length > 1 ? shown.get(cell) : null;
					} else if (bitmap != null) {
						shown.put(cell, bitmap);
					}
					if (bitmap != null) {
						canvas.drawBitmap(bitmap, null, r, paint);
						drawn.union((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
					} else {
						canvas.drawRect(r, erase);
					}
				}
			}
			// keep the memory for what is on screen
			if (panels.size() > 4 * visible.size() + 16)
				panels.keySet().retainAll(visible);
		}
		canvas.restore();
		drawComplete(allDrawn, canvas, scale, drawn, missing);
	}

	/** Called after each draw; allPanelsDrawn is false while panels are still missing. */
	protected void drawComplete(boolean allPanelsDrawn, Canvas canvas, double scale, Rect rect, int missing) {
	}
}
