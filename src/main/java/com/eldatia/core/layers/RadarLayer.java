/*
 * Shows radar imagery from a Map, letting AbstractMapLayer draw the panels of the SingleMap found
 * for the view center and the current scale. The chart is picked again only when the scale
 * changes, no chart is set, or the center leaves the chart's bounds. resetRadar and setSnapshot
 * change the stored panels or variant and request a redraw; setMap drops panels before switching
 * maps. Source notifications under NID_E_NEXRAD are shown and killed through BaseActivity.
 */
package com.eldatia.core.layers;

import android.graphics.Canvas;
import android.os.Build;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseGeoPoint;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.Map;
import com.eldatia.core.SingleMap;
import com.eldatia.core.weather.Weather;

/** Displays Nexrad Radar map on the ImageViewer
 */
public class RadarLayer extends AbstractMapLayer implements WeatherLayer {
    private Map map;
    private double lastScale = -1.0;
	private int notificationDelay = 5 * 60 * 1000; // 5 minutes
	private ImageViewer iv;

    public RadarLayer(ImageViewer iv, double scale) {
			// Default alpha is 0xff - 0x88 = 119.
			this(iv, scale, 0xff - 0x88);
	}
	public RadarLayer(ImageViewer iv, double scale, int alpha) {
		super(iv, scale);
		this.alpha = alpha;
		this.iv = iv;
		prescale = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) // API level 23 is Android M;
			transparencyColor = 0x00ffffff;
        setLength(2);
    }

    public void setMap(Map newMap) {
    	// Panels loaded for the previous map are dropped before it is replaced.
    	dropPanels();
    	map = newMap;
    }

	public void resetRadar() {
		resetRadar(0);
	}

	/** Update notification informing user of current Nexrad source
	 */

	protected void updateNotification(boolean enable, String msg) {
		if (enable) {
			// NID_E_NEXRAD is shared with the kill calls here and in resetRadar. map must be
			// non-null.
			BaseActivity.showNotification(map.app, BaseActivity.NID_E_NEXRAD, "Weather source: " + msg, notificationDelay);
		}
		else {
			BaseActivity.killNotification(map.app, BaseActivity.NID_E_NEXRAD);
		}
	}

	/**
	 * An excludeAge of 0 deletes every panel of every SingleMap; any other value is passed on to
	 * deletePanels(excludeAge).
	 */
	public void resetRadar(long excludeAge) {

		if (map != null) {
			for (SingleMap single : map.allMaps()) 
				if (excludeAge == 0)
					single.deletePanels();
				else
					single.deletePanels(excludeAge);

			BaseActivity.killNotification(map.app, BaseActivity.NID_E_NEXRAD);
        }
		dropPanels();
		projection.postDraw(); // Reload cleared chart
    }

	public void draw(Canvas c, double scale) {
		BaseGeoPoint center = projection.getCenterLocation();

		if (map == null) return;
		// Otherwise the chosen SingleMap is reused; lastScale records the scale of the last
		// lookup.
		if (scale != lastScale
				|| chart == null || !chart.bounds.containsPoint(center.lat, center.lon)) {

			SingleMap single = map.findMap(center.lat, center.lon, scale, false);
			lastScale = scale;
			setChart(single);
		}

		super.draw(c, scale);
	}

	public void draw(Canvas c, double scale, Weather w) {
		draw(c, scale);
	}

	public void refresh() {
		dirtyPanels();
	}

	protected void updateNexradInfo(String text) {
		if (iv != null && iv.msgBox != null)
			iv.msgBox.setNexrad(text);
	}

	protected void updateNexradLabel(boolean visible) {
		if (iv != null && iv.msgBox != null)
			iv.msgBox.setNexradLabel(visible);
	}

	public int getSnapshot() {
		// Returns 0 when no chart is set.
		return chart != null ? chart.getVariant() : 0;
	}
	
	public void setSnapshot(int snapshot) {
		// && binds tighter than ||, so this returns when there is no map, or when a chart exists
		// and already shows the snapshot; with no chart the variant is still applied to all maps.
		if (map == null || chart != null && chart.getVariant() == snapshot) return;
		
		for (SingleMap single : map.allMaps())
			single.setVariant(snapshot);
		
		if (chart != null)
			chart.setVariant(snapshot);
		refresh();
		projection.postDraw();
	}

	public Map getMap() { return map; }

	public void viewportChanged(Weather weather) {
	}

}
