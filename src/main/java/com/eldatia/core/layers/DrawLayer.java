/*
 * Lets the user scribble freehand strokes on the map and keeps them between sessions. record
 * toggles a scribble mode that shows the tool bar built by setTools. While that mode is on,
 * handleMotion turns touch moves into points of a Drawing whose coordinates are converted through
 * iv between the screen and longitude/latitude. The color buttons swap the paint used for new
 * strokes. Strokes are loaded from shared preferences on the first draw that has a context and are
 * saved when scribble mode ends.
 */
package com.eldatia.core.layers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.eldatia.core.Drawing;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.R;

import java.util.ArrayList;

public class DrawLayer extends MapPaneDisplayLayer {
	
	Paint masterPaint;
	PointF startPoint = null;
	boolean scribbling;
	private Drawing drawing = new ImageViewDrawing();
	boolean initialized = false;
	LinearLayout colorButtonViews;
	ArrayList<ImageButton> colorButtons = new ArrayList<ImageButton>(5);
	
	/**
	 * Adapts Drawing to the map. Points are kept as (lon, lat) in x, y order, which is why
	 * pointToXy swaps them back for locToXY.
	 */
	class ImageViewDrawing extends Drawing {

		@Override
		public PointF pointToXy(float lon, float lat) {
			return iv.locToXY(lat, lon);
		}

		@Override
		public PointF xyToPoint(float x, float y) {
			GeoPoint gp = iv.xyToLoc(x, y);
			return new PointF((float)gp.lon, (float)gp.lat);
		}

	}
	
	private boolean pressedDown = false;
	
	public DrawLayer(ImageViewer iv, double sscale) {
		super(iv, sscale);
		masterPaint = new Paint();
		masterPaint.setARGB(255, 0, 0, 0);
		masterPaint.setStrokeWidth((float)(sscale * 3));
		masterPaint.setStyle(android.graphics.Paint.Style.STROKE);
	}
	
	/**
	 * Must run before record, which shows and hides this same tool bar; the bar starts hidden.
	 */
	public void setTools(LinearLayout tools) {
		colorButtonViews = tools;
		setupColorButton(tools, R.id.redscribbles, R.drawable.pencil_red_off, R.drawable.pencil_red_on, 0);
		setupColorButton(tools, R.id.bluescribbles, R.drawable.pencil_blue_off, R.drawable.pencil_blue_on, 1);
		setupColorButton(tools, R.id.greenscribbles, R.drawable.pencil_green_off, R.drawable.pencil_green_on, 2);
		setupColorButton(tools, R.id.yellowscribbles, R.drawable.pencil_yellow_off, R.drawable.pencil_yellow_on, 3);
		setupColorButton(tools, R.id.blackscribbles, R.drawable.pencil_black_off, R.drawable.pencil_black_on, 4);

		ImageButton undo = (ImageButton)tools.findViewById(R.id.undoscribbles);
		undo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				drawing.removeLast();
				iv.redrawNowAsync();
			}
		});
		ImageButton clear = (ImageButton)tools.findViewById(R.id.clearscribbles);
		clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				drawing.reset();
				iv.redrawNowAsync();
			}
		});

		ImageButton done = (ImageButton)tools.findViewById(R.id.donescribbles);
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				record(false);
			}
		});
		tools.setBackgroundColor(0xb1ffffff);
		tools.setVisibility(View.GONE);
	}

	private void setupColorButton(LinearLayout tools, int buttonId, int pencilOffDrawable, int pencilOnDrawable, final int buttonColor) {
		ImageButton button = (ImageButton)tools.findViewById(buttonId);
		// These two string resource ids serve only as tag keys for storing each button's off and
		// on drawables.
		final int pencilOff = R.string.pencil_off;
		final int pencilOn = R.string.pencil_on;
		button.setTag(pencilOff, iv.getResources().getDrawable(pencilOffDrawable));
		button.setTag(pencilOn, iv.getResources().getDrawable(pencilOnDrawable));
		// Index 4 starts highlighted, matching the black masterPaint set in the constructor.
		button.setImageDrawable((Drawable)button.getTag(buttonColor == 4 ? pencilOn : pencilOff));
		colorButtons.add(button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				for (ImageButton button : colorButtons)
					button.setImageDrawable((Drawable)button.getTag(pencilOff));
				((ImageButton)view).setImageDrawable((Drawable)view.getTag(pencilOn));
				// A new Paint is built instead of changing masterPaint in place, so a stroke
				// holding the old Paint object keeps its color; width and style carry over through
				// the copy.
				Paint newpaint = new Paint(DrawLayer.this.masterPaint);
				newpaint.setColor(Drawing.ColorRGB[buttonColor]);
				DrawLayer.this.masterPaint = newpaint;
			}
		});
	}
	
	@Override
	public void draw(Canvas canvas, double xoff) {
		// Loading waits for the first draw where iv.ctx exists and runs only once; thaw gets the
		// masterPaint current at that moment.
		if (!initialized && iv.ctx != null) {
			load(iv.ctx);
			initialized = true;
		}
		drawing.draw(canvas);
	}

	public void record() {
		record(!scribbling);
	}

	public void record(boolean record)
	{
		scribbling = record;
		if (record) {
			colorButtonViews.setVisibility(View.VISIBLE);
			colorButtonViews.bringToFront();
			// Map following is suspended while scribbling and restored when scribbling ends, which
			// is also when the strokes are saved.
			iv.setFollowTemp(false);
		} else {
			colorButtonViews.setVisibility(View.GONE);
			save(iv.ctx);
			iv.restoreFollow();
		}
	}
	
	public boolean handleMotion(MotionEvent event, float offsetY) {
		// Returning false lets other handlers take the event; in scribble mode every event is
		// consumed.
		if (!scribbling)
			return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A stroke is not started on touch down. The down point is held until the first move
			// to a different position, so a tap adds nothing.
			startPoint = new PointF(event.getX(), event.getY());
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			pressedDown = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// start a stroke once the touch has moved away from where it went down
			if (startPoint != null && (startPoint.x != event.getX() || startPoint.y != event.getY())) {
				pressedDown = true;
				// Both the held start point and the later points are shifted by offsetY on the y
				// axis only.
				drawing.addStart(masterPaint, startPoint.x, startPoint.y - offsetY);
				startPoint = null;
			}
			if (startPoint == null && pressedDown) {
				// Redraws only when addPoint reports that it took the point.
				if (drawing.addPoint(event.getX(), event.getY() - offsetY))
					iv.redrawNowAsync();
			}
		}
		return true;
	}
	
	private void save(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("map_scribbles", drawing.freeze());
		// commit writes synchronously, so the save is finished before record restores following.
		editor.commit();
	}
	

	private void load(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String scribbleText = prefs.getString("map_scribbles", "");
		drawing.thaw(scribbleText, masterPaint);
	}
	
}
