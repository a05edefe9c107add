package com.eldatia.core.layers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseGeoPoint;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.ImageViewer;

/**
 * Draws range rings around the current position, either in distance units or in minutes of flight.
 */
public class RingsLayer extends MapPaneDisplayLayer {
	/**
	 * Tri-state: null hides the rings, true draws distance rings, false draws minute rings.
	 */
	private Boolean distance;
	private Paint backPaint = null;
	private Paint forePaint = null;

	public RingsLayer(ImageViewer iv, double scale) {
		super(iv, scale);
		// Background paint (thick and transparent)
		backPaint = new Paint();
		backPaint.setColor(0xb0000000);
		backPaint.setStyle(Paint.Style.STROKE);
		backPaint.setStrokeWidth(iv.S(4));
		backPaint.setStrokeCap(Paint.Cap.ROUND);
		backPaint.setAntiAlias(true);
		backPaint.setTextAlign(Paint.Align.CENTER);
		backPaint.setTextSize(iv.S(16));
		backPaint.setTypeface(Typeface.DEFAULT_BOLD);


		// Foreground paint (thin and colored)
		forePaint = new Paint();

		forePaint.setStrokeWidth(iv.S(3));
		forePaint.setStrokeCap(Paint.Cap.ROUND);
		forePaint.setAntiAlias(true);
		forePaint.setTextAlign(Paint.Align.CENTER);
		forePaint.setTextSize(iv.S(16));
		forePaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	public void setRingType(Boolean distance) {
		this.distance = distance; // true=nm(range), false=min(rng)
		projection.postDraw();
	}

	public void setTextSize(int size){
		backPaint.setTextSize(size);
		forePaint.setTextSize(size);
		projection.postDraw();
	}
	@Override
	/** Called when the MapPane wants us to (re)draw ourselves */
	public void draw(Canvas c, double scale) {

		GeoPoint pt = iv.getMarkerCurrent();

		// Minute rings need the aircraft in the air; distance rings need a current position.
		if ( distance == null 
				|| (!distance && !iv.isInTheAir())
				|| (distance && pt == null) )
			return;

		PointF center = iv.locToNonrotatedXY(pt.lat, pt.lon);

		BaseGeoPoint ptNorth = pt.radial(0., 100 /* NM */); // Calculate location at 100 NM radial location ..to the north
		PointF dNorth = iv.locToNonrotatedXY(ptNorth.lat, ptNorth.lon); // .. to derive the delta Y in screen pixels (possibly under rotation)
		float deltaY = Math.abs(center.y - dNorth.y);

		BaseGeoPoint ptEast = pt.radial(90., 100 /* NM */); // Calculate location at 100 NM radial location ..to the east
		PointF dEast = iv.locToNonrotatedXY(ptEast.lat, ptEast.lon); // .. to derive the delta X in screen pixels (possibly under rotation)
		float deltaX = Math.abs(center.x - dEast.x);

		// ringPixPerNM holds pixels for 100 NM: the mean of the north and east screen distances of
		// a 100 NM radial.
		float ringPixPerNM = (deltaY + deltaX) / 2.0f; // deltaY (N/S direction) should be the same as deltaX (E/W) without rotation

		// The radius is measured on the nonrotated projection, and a circle needs no rotation, so
		// only the centre comes from the rotated one.
		PointF lb = iv.locToXY(pt.lat, pt.lon); // lb = ring center on screen

		float ringPix;

		String postfix = !distance ? "min" : BaseActivity.getDistanceUnits();

		// In minute mode the outer ring is the distance flown in 10 minutes. At 120 kt that is 20
		// NM, so ringPix is 120 / 600 = 0.2 of the 100 NM span. With a unit factor of 1.0 the
		// outer ring is a tenth of that span, i.e. 10 NM.
		if(!distance) // min rings (distance = false)
			ringPix = ringPixPerNM * ((float) iv.getSpeedKT() / 600.0f); // 600 = 10 min expressed in units of kts * 100 NM
		else
			ringPix = ringPixPerNM / ((float) BaseActivity.getUnitFactorFromNM() * 10.0f); // 10 units in NM: 10nm, 5nm, 2nm, 1nm etc..
				
		// Inner rings are 1/2, 1/5 and 1/10 of the outer radius, matching their labels.
		drawRing(c, lb, ringPix, "10 " + postfix);
		drawRing(c, lb, ringPix / 2.0f, "5 " + postfix);
		drawRing(c, lb, ringPix / 5.0f, "2 " + postfix);
		drawRing(c, lb, ringPix / 10.0f, "1 " + postfix);
	}

	private void drawRing(Canvas c, PointF lb, float ringPix, String txtLine) {
		Rect r = new Rect();


		backPaint.getTextBounds(txtLine, 0, txtLine.length(), r);
		// angle (degrees) kept free of the ring on each side of the label
		float txtDeg =  r.width() * 126.0f / (ringPix * (float)Math.PI) ;

		// Rings too small for their label, with a gap of 80° or more per side, are not drawn at
		// all.
		if (txtDeg < 80) {
				// forePaint is shared between text and arcs, so its style is switched to FILL for
				// the labels and back to STROKE before the arcs.
				forePaint.setStyle(Paint.Style.FILL);
				forePaint.setColor(distance ? 0xff10f010 : 0xff00ffff);
				// Each item is drawn first with the thick dark backPaint and then with forePaint
				// on top, which gives an outline.
				c.drawText(txtLine, lb.x, lb.y - ringPix + r.height()/ 2.0f, backPaint); // ring distance label (outside, at top)
				c.drawText(txtLine, lb.x, lb.y - ringPix + r.height()/ 2.0f, forePaint); // ring distance label (outside, at top)
				c.drawText(txtLine, lb.x, lb.y + ringPix + r.height()/ 2.0f, backPaint); // ring distance label (outside, at bottom)
				c.drawText(txtLine, lb.x, lb.y + ringPix + r.height()/ 2.0f, forePaint); // ring distance label (outside, at bottom)

			RectF ringBox = new RectF (lb.x - ringPix,  lb.y - ringPix,  lb.x + ringPix, lb.y + ringPix);

// draw eastern semi-circle
			forePaint.setStyle(Paint.Style.STROKE);
			// Canvas angles run clockwise from east, so 270 is the top. Each sweep stops txtDeg
			// short of top and bottom to leave room for the labels.
			c.drawArc(ringBox, 270 + txtDeg, 180 - 2 * txtDeg, false, backPaint); // Ring stroke for the arc segment
			c.drawArc(ringBox, 270 + txtDeg, 180 - 2 * txtDeg, false, forePaint); // Ring stroke for the arc segment

// draw western semi-circle
			c.drawArc(ringBox, 90 + txtDeg, 180 - 2 * txtDeg, false, backPaint); // Ring stroke for the arc segment
			c.drawArc(ringBox, 90 + txtDeg, 180 - 2 * txtDeg, false, forePaint); // Ring stroke for the arc segment
			}
	}
	public Boolean getRingType() {
		return distance;
	}
}
