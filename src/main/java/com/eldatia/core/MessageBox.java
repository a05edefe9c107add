/*
 * Status box that shows four label/value rows (NEXRAD, TFR, ADS-B and xrx) plus a distance value
 * kept in a view outside the box. Every setter posts its work through runOnUiThread, so callers
 * may use any thread, and BaseBox receives the label ids and value ids as parallel arrays paired
 * by index.
 */
package com.eldatia.core;

import android.view.View;
import android.widget.TextView;

public class MessageBox extends BaseBox {

    private TextView distanceView = null;

    /**
     * Each label id sits at the same index as its value id, and setValue is called with those same
     * pairs.
     */
    public MessageBox(View root, ImageViewer mapView, EldaTiaActivity app) {
        super(root, true, true, mapView, app, null, new int[] {
            R.id.mb_nexrad_label,
            R.id.mb_tfr_label,
            R.id.mb_adsb_label,
            R.id.mb_xrx_label,
        }, new int[] {
            R.id.mb_nexrad_value,
            R.id.mb_tfr_value,
            R.id.mb_adsb_value,
            R.id.mb_xrx_value,
        });
        reset();
    }

    public void setNexrad(final String value) {
        app.runOnUiThread(() -> setValue(R.id.mb_nexrad_label, R.id.mb_nexrad_value, value));
    }

    public void setNexradLabel(final boolean loop) {
        app.runOnUiThread(() -> ((TextView)rootView.findViewById(R.id.mb_nexrad_label)).setText("NEXRAD" + (loop ? " (LOOP)" : "")));
    }

    public void setTfr(final String value) {
        app.runOnUiThread(() -> setValue(R.id.mb_tfr_label, R.id.mb_tfr_value, value));
    }

    /**
     * The flag reads in reverse: true shows plain "TFR", false appends " (NO SFRA)".
     */
    public void setTfrLabel(final boolean sfra) {
        app.runOnUiThread(() -> ((TextView)rootView.findViewById(R.id.mb_tfr_label)).setText("TFR" + (sfra ? "" : " (NO SFRA)")));
    }

    public void setAdsb(final String value) {
        setAdsb(value, null);
    }

    /**
     * altColor may be null, which is what the one-argument overload passes.
     */
    public void setAdsb(final String value, final Integer altColor) {
        app.runOnUiThread(() -> setValue(R.id.mb_adsb_label, R.id.mb_adsb_value, value, altColor));
    }

    public void setXrx(final String value) {
        app.runOnUiThread(() -> setValue(R.id.mb_xrx_label, R.id.mb_xrx_value, value));
    }

    /**
     * Restores full opacity before setting the text, so a value set after dimming appears opaque;
     * the inner setDistanceAlpha posts another runnable, which runs after this one.
     */
    public void setDistanceValue(final String value) {
        app.runOnUiThread(() -> {
            setDistanceAlpha(1.0f);
            setValue(getDistanceView(), value);
        });
    }

    public void setDistanceAlpha(final float alpha) {
        app.runOnUiThread(() -> getDistanceView().setAlpha(alpha));
    }

    private TextView getDistanceView() {
        // The distance is held in a separate view.  On first call into this function, get that view
        // by navigating up in the chain...
        if (null == distanceView) {
            distanceView = ((View)rootView.getParent()).findViewById(R.id.mb_distance_value);
        }
        return distanceView;
    }
}
