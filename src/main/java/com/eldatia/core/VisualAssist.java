/*
 * A custom view that draws a runway relative to the aircraft in track-up form. The track, distance
 * and course setters ask for a redraw; the other setters take effect at the next one. onDraw puts
 * the aircraft at the horizontal centre, 80% of the way down. It places the runway at angle course
 * minus track, at a radius that grows with distance, and rotates the runway by heading minus
 * track.
 */
package com.eldatia.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The runway finder's picture of the runway and the aircraft approaching it, track up: the
 * aircraft low in the middle, the runway at its bearing and distance (the edge stands for 10 miles
 * or more), turned to its heading.
 */
public class VisualAssist extends View {
	/**
	 * size 2 and transparency 170 are the defaults until setPlaneIconParams is called.
	 */
	private int track, course, mag, length, width, shape, size = 2, transparency = 170;
	/**
	 * Any negative value hides the runway and its name; only the identifier and the aircraft are
	 * drawn.
	 */
	private double distance = -1;
	private String name = "", ident = "";
	private boolean grass;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public VisualAssist(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The aircraft's magnetic track in degrees. */
	public void setTrack(int track) {
		this.track = track;
		postInvalidate();
	}

	/** The distance to the runway; -1 when unknown. */
	public void setDistance(double distance) {
		this.distance = distance;
		postInvalidate();
	}

	/** The magnetic bearing to the runway. */
	public void setCourse(int course) {
		this.course = course;
		postInvalidate();
	}

	public void setRunwaySize(int length, int width) {
		this.length = length;
		this.width = width;
	}

	public void setRunwayName(String name) {
		this.name = name;
	}

	public void setIdentifier(String ident) {
		this.ident = ident;
	}

	public void setIsGrass(boolean grass) {
		this.grass = grass;
	}

	/** The runway's magnetic heading. */
	public void setRunwayAlignment(int mag) {
		this.mag = mag;
	}

	public void setPlaneIconParams(int shape, int size, int transparency) {
		this.shape = shape;
		this.size = size;
		this.transparency = transparency;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// s multiplies every length and text size.
		float w = getWidth(), h = getHeight(), px = w / 2, py = h * 0.8f, s = BaseActivity.S(1);
		paint.setTextSize(14 * s);
		paint.setColor(Color.WHITE);
		canvas.drawText(ident, 4 * s, 16 * s, paint);
		if (distance >= 0) {
			// the runway at its bearing from the track, nearer as the distance shrinks
			double r = Math.min(distance / 10, 1) * py * 0.9, rel = Math.toRadians(course - track);
			// Screen y grows downward, so the cosine is subtracted. rel 0 puts the runway straight
			// above the aircraft.
			float rx = px + (float) (r * Math.sin(rel)), ry = py - (float) (r * Math.cos(rel));
			// The runway is always 40*s long, and its width follows the real width-to-length ratio
			// with a floor of 4*s. For example, 3000 by 75 gives 1*s, raised to 4*s.
			// Math.max(length, 1) avoids dividing by zero before the size is set.
			float len = 40 * s, wid = Math.max(4 * s, len * width / Math.max(length, 1));
			canvas.save();
			// Rotates about the runway's own centre. save and restore keep the rotation off the
			// name label and the aircraft.
			canvas.rotate(mag - track, rx, ry);
			paint.setColor(grass ? Color.rgb(0, 140, 0) : Color.GRAY);
			canvas.drawRect(rx - wid / 2, ry - len / 2, rx + wid / 2, ry + len / 2, paint);
			canvas.restore();
			paint.setColor(Color.WHITE);
			canvas.drawText(name, rx + wid + 4 * s, ry, paint);
		}
		// the aircraft, in the user's shape, size and opacity (planetrans, 0-255)
		float a = (4 + 4 * size) * s;
		paint.setColor(Color.argb(transparency, 255, 255, 0));
		// Shape 0 is a triangle pointing up, in the direction of the track; any other shape is a
		// circle. With size 2, a is 12*s.
		if (shape == 0) {
			Path p = new Path();
			p.moveTo(px, py - a);
			p.lineTo(px + a * 0.7f, py + a * 0.7f);
			p.lineTo(px - a * 0.7f, py + a * 0.7f);
			p.close();
			canvas.drawPath(p, paint);
		} else canvas.drawCircle(px, py, a, paint);
	}
}
