package com.eldatia.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The runway finder's picture of the runway and the aircraft approaching it.
 */
public class VisualAssist extends View {
	public VisualAssist(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The aircraft's magnetic track in degrees. */
	public void setTrack(int track) {
		// SKEL
	}

	/** The distance to the runway; -1 when unknown. */
	public void setDistance(double distance) {
		// SKEL
	}

	/** The magnetic bearing to the runway. */
	public void setCourse(int course) {
		// SKEL
	}

	public void setRunwaySize(int length, int width) {
		// SKEL
	}

	public void setRunwayName(String name) {
		// SKEL
	}

	public void setIdentifier(String ident) {
		// SKEL
	}

	public void setIsGrass(boolean grass) {
		// SKEL
	}

	/** The runway's magnetic heading. */
	public void setRunwayAlignment(int mag) {
		// SKEL
	}

	public void setPlaneIconParams(int shape, int size, int transparency) {
		// SKEL
	}
}
