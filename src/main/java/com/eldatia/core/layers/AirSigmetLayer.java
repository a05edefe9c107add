/*
 * Draws weather advisory polygons as outlined, pattern-filled map areas. Each draw call takes the
 * polygon list and a type mask from its Weather argument. It projects each selected polygon to
 * screen points through iv, clips it to a slightly enlarged screen rectangle and strokes the
 * outline. The clipped areas are unioned into a BitmapData per type, and a second pass fills each
 * non-empty union once with its tiled pattern. The regions, paths and the single Paint are reused
 * across calls and cleared at the start of each one.
 */
package com.eldatia.core.layers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.SparseArray;

import com.eldatia.core.ImageViewer;
import com.eldatia.core.R;
import com.eldatia.core.Util;
import com.eldatia.core.weather.AIRSIGMET;
import com.eldatia.core.weather.Weather;

import java.util.LinkedList;

public class AirSigmetLayer extends MapPaneDisplayLayer implements WeatherLayer {

	private Paint SIGAIRMETPaint = new Paint();

	private LinkedList<AIRSIGMET> airsigmets;

	private Region screen = new Region();
	private Region visPath = new Region();

	private Matrix matrix = new Matrix();

	private Path tmpPath = new Path();

	private int screen_margin = 0;

	/**
	 * Keyed by advisory type value; several keys map to the same BitmapData object, so polygons of
	 * those types merge into one region and are filled as one shape.
	 */
	private SparseArray<BitmapData>bitmaps = new SparseArray<BitmapData>();

	private boolean combineFills = true;
	private boolean showEdges = true;
	public int opacity = 255;

	public AirSigmetLayer(ImageViewer iv, double sscale) {
		super(iv, sscale);
		// The clip rectangle extends 5 scaled pixels past each screen edge, so where a polygon is
		// cut by the clip its new boundary lies off screen and no stroke is drawn along the screen
		// border.
		screen_margin = S(5);
		SIGAIRMETPaint.setAntiAlias(true);
		SIGAIRMETPaint.setStrokeWidth(S(2));
		bitmaps.put(2, new BitmapData(iv, R.drawable.convect, 16711816)); //#FF0088
		bitmaps.put(130, bitmaps.get(2));
		bitmaps.put(1, new BitmapData(iv, R.drawable.icing, 136)); //#88
		bitmaps.put(129, new BitmapData(iv, R.drawable.icingsigmet, 136));
		bitmaps.put(8, new BitmapData(iv, R.drawable.ifr, 65280)); //#00FF00
		bitmaps.put(136, bitmaps.get(8));
		bitmaps.put(16, new BitmapData(iv, R.drawable.mtnobsc, 34816)); //#008800
		bitmaps.put(144, bitmaps.get(16));
		bitmaps.put(4, new BitmapData(iv, R.drawable.turb, 16776960)); //#FFFF00
		bitmaps.put(132, new BitmapData(iv, R.drawable.turbsigmet, 16776960));
		bitmaps.put(32, new BitmapData(iv, R.drawable.volcano, 8913032)); //#880088
		bitmaps.put(160, bitmaps.get(32));
		bitmaps.put(64, new BitmapData(iv, R.drawable.outlook, 16750848)); //#FF9900
		bitmaps.put(192, bitmaps.get(64));
	}

	/**
	 * Holds one tiled fill pattern, its outline color and the union of the clipped areas that use
	 * it in the current frame; path is rebuilt from region after every addRegion.
	 */
	private class BitmapData {
		BitmapShader shader;
		Path path = new Path();
		Region region = new Region();
		int width, height, color;

		public BitmapData(ImageViewer iv, int id, int color) {
			// Tiles are scaled to 96 scaled pixels; width and height keep the real bitmap size,
			// which draw uses as the period of the pattern offset.
			Bitmap bitmap = Util.createScaledBitmap(iv.getResources(), id, S(96), S(96), true);
			shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			this.color = color;
		}

		public void addRegion(Region r) {
			region.op(r, Region.Op.UNION);
			updatePath();
		}

		public void clearRegion() {
			region.setEmpty();
			path.reset();
		}

		private void updatePath() {
			// don't ever reset here
			path.set(region.getBoundaryPath());
			path.close();
		}

	}

	@Override
	public void refresh() { }

	@Override
	public void viewportChanged(Weather weather) { }

	@Override
	public void draw(Canvas canvas, double xoff, Weather weather) {
		// The two-argument draw passes null here, so that form never draws anything.
		if (weather == null)
			return;
		int filter = weather.getAirSigmetMask();
		airsigmets = weather.getAirSigmets();
		if (filter == 0 || airsigmets == null || airsigmets.size() == 0)
			return;

		screen.set(-screen_margin, -screen_margin, iv.getMyWidth() + screen_margin, iv.getMyHeight() + screen_margin);

		// Every region from the previous frame is cleared before new polygons are unioned in;
		// shared entries are cleared more than once, which only repeats the reset.
		for (int i = 0 ; i < bitmaps.size(); i++) {
			BitmapData data = bitmaps.valueAt(i);
			data.clearRegion();
		}

		// The paint still carries the last pattern shader from the fill loop of the previous call;
		// without this reset the outlines would be drawn with the bitmap pattern.
		SIGAIRMETPaint.setShader(null);
		// draw polygons and stuff to regions
		for (AIRSIGMET airsigmet : airsigmets) {
			// A polygon is drawn when any of its type bits is set in the mask, e.g. type 130 with
			// mask 2 gives 2 > 0. Paths of two points or fewer cannot enclose an area and are
			// skipped.
			airsigmet.visible = (airsigmet.type & filter) > 0;
			if (!airsigmet.visible || airsigmet.path.length <= 2)
				continue;
			tmpPath.reset();
			PointF point = iv.locToXY(airsigmet.path[0].getLatitude(), airsigmet.path[0].getLongitude());
			tmpPath.moveTo(point.x, point.y);
			for (int i = 1; i < airsigmet.path.length; i++) {
				point = iv.locToXY(airsigmet.path[i].getLatitude(), airsigmet.path[i].getLongitude());
				tmpPath.lineTo(point.x, point.y);
			}
			tmpPath.close();
			// setPath clips the polygon to screen and returns false when nothing is left, so
			// polygons wholly off screen are marked not visible and skipped.
			airsigmet.visible = visPath.setPath(tmpPath, screen);
			if (airsigmet.visible) {
				BitmapData data = bitmaps.get(airsigmet.type);
				data.addRegion(visPath);
				// get the on-screen outline of the polygon
				tmpPath.set(visPath.getBoundaryPath());
				tmpPath.close();
				if (!combineFills) {
					SIGAIRMETPaint.setStyle(Paint.Style.FILL);
					SIGAIRMETPaint.setColor(data.color);
					// The color ints carry no alpha byte, so alpha has to be set after setColor;
					// this per-polygon tint uses a tenth of opacity, 25 at 255.
					SIGAIRMETPaint.setAlpha(opacity/10);
					canvas.drawPath(tmpPath, SIGAIRMETPaint);
				}
				if (showEdges) {
					SIGAIRMETPaint.setStyle(Paint.Style.STROKE);
					SIGAIRMETPaint.setColor(airsigmet.sigmet ? 0xFF0000 : data.color);
					SIGAIRMETPaint.setAlpha(opacity);
					canvas.drawPath(tmpPath, SIGAIRMETPaint);
				}
			}
		}

		// fill in the visible regions with repeating patterns
		SIGAIRMETPaint.setStyle(Paint.Style.FILL);
		float offsetX = iv.getXPos();
		float offsetY = iv.getYPos();
		for (int i = 0 ; i < bitmaps.size(); i++) {
			BitmapData data = bitmaps.valueAt(i);
			if (data.region.isEmpty())
				continue;
			matrix.reset();
			// Shifts the tile origin by the view position modulo the tile size, so the pattern
			// phase follows iv.getXPos(); e.g. width 96 and offsetX 200 give 96 - 8 = 88.
			matrix.setTranslate(data.width - offsetX % data.width, data.height - offsetY % data.height);
			data.shader.setLocalMatrix(matrix);
			SIGAIRMETPaint.setShader(data.shader);
			SIGAIRMETPaint.setAlpha(opacity);
			// Each union is filled with one drawPath, so overlapping polygons of the same type are
			// not painted twice.
			canvas.drawPath(data.path, SIGAIRMETPaint);
		}
	}

	@Override
	public void draw(Canvas canvas, double xoff) {
		draw(canvas, xoff, null);
	}

}
