/*
 * Keeps the ImageViewer given to DisplayLayer in iv, for subclasses that draw over the map view.
 */
package com.eldatia.core.layers;

import com.eldatia.core.ImageViewer;

/**
 * A layer drawn over the map view, with the view at hand.
 */
public abstract class MapPaneDisplayLayer extends DisplayLayer {
	protected ImageViewer iv;

	public MapPaneDisplayLayer(ImageViewer iv, double sscale) {
		super(iv, sscale);
		this.iv = iv;
	}
}
