/*
 * Builds its view in code: a title bar with optional runway, page and share buttons above a
 * PlateImage that fills the rest. The Plate comes from the arguments. showPage decodes the chosen
 * page, looks up a georeference for the first page only, and hands the latest flight data to the
 * listener at once. The listener, registered from onResume to onPause, maps the own position
 * through that georeference into the image's ownship, which onDraw draws as a circle. Share sends
 * the current page's uri to a chooser.
 */
package com.eldatia.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.flightdata.FlightDataSource;

import java.io.InputStream;

/**
 * Shows an approach plate or other document, page by page, with the own ship on a georeferenced
 * plate, the runway its approach leads to, and a share button.
 */
public class PlateFragment extends BaseFragment {
	private Plate plate;
	/** -1 for a single page plate, else 1..maxPage. */
	private int page = -1;
	private GeoRef georef;
	PlateImage image;
	/**
	 * Created only for multi-page plates, and null otherwise; showPage checks for that.
	 */
	private TextView pageLabel;

	/** The plate's image with the own ship where the georeference puts it. */
	static class PlateImage extends ImageView {
		/** The own ship in image pixels, or null when not on the plate. */
		float[] ownship;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		PlateImage(Context context) {
			super(context);
			setScaleType(ScaleType.FIT_CENTER);
			paint.setColor(Color.MAGENTA);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (ownship == null) return;
			// The point is kept in bitmap pixels; mapPoints applies the FIT_CENTER scaling to a
			// copy so ownship stays unscaled, and padding is added because the image matrix leaves
			// it out.
			float[] p = ownship.clone();
			getImageMatrix().mapPoints(p);
			canvas.drawCircle(p[0] + getPaddingLeft(), p[1] + getPaddingTop(), BaseActivity.S(8), paint);
		}
	}

	public static PlateFragment newInstance(Plate plate) {
		PlateFragment fragment = new PlateFragment();
		Bundle args = new Bundle();
		// Sent as a Parcelable in the arguments, so the plate is still there when the fragment is
		// recreated from them.
		args.putParcelable(BaseActivity.ELDATIA_VALUE_PLATE, plate);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		plate = getArguments().getParcelable(BaseActivity.ELDATIA_VALUE_PLATE);
		// A plate with two or more pages starts on page 1; a single-page plate keeps -1.
		if (plate.maxPage > 1) page = 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(baseActivity);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(baseActivity);
		root.addView(bar);
		TextView title = new TextView(baseActivity);
		title.setText(plate.name);
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		// the runway of an approach plate opens the runway finder
		if (plate.plateRunway != null) {
			// The tag carries the runway object that runwayFinder reads on a tap.
			Button rwy = button(bar, "RWY " + plate.plateRunway.runwayname);
			rwy.setTag(R.id.TAG_RUNWAY, plate.plateRunway);
			rwy.setOnClickListener(baseActivity.runwayFinder);
		}
		if (plate.maxPage > 1) {
			// The arrows pass page-1 or page+1; showPage ignores values outside 1..maxPage, so on
			// page 1 of 3 a press of < does nothing.
			button(bar, "<").setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showPage(page - 1); } });
			pageLabel = new TextView(baseActivity);
			bar.addView(pageLabel);
			button(bar, ">").setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showPage(page + 1); } });
		}
		button(bar, "Share").setOnClickListener(new View.OnClickListener() { public void onClick(View v) { share(); } });
		image = new PlateImage(baseActivity);
		root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		// First display, with page -1 or 1.
		showPage(page);
		return root;
	}

	private Button button(LinearLayout bar, String text) {
		Button b = new Button(baseActivity);
		b.setText(text);
		bar.addView(b);
		return b;
	}

	private void showPage(int p) {
		// Only multi-page plates are range-checked; single-page plates are only ever shown with
		// -1.
		if (plate.maxPage > 1 && (p < 1 || p > plate.maxPage)) return;
		page = p;
		if (pageLabel != null) pageLabel.setText(page + "/" + plate.maxPage);
		Bitmap bmp = null;
		// A null stream, or data that fails to decode, clears the image with a null bitmap.
		InputStream in = plate.getInputStream(baseActivity, page);
		if (in != null) {
			bmp = BitmapFactory.decodeStream(in);
			try { in.close(); } catch (Exception ignored) {}
		}
		image.setImageBitmap(bmp);
		// The old position is cleared before the new georeference is set, so the dot from the
		// previous page is not drawn over this one.
		image.ownship = null;
		// the Charts table references the plate's first page
		georef = (bmp != null && page <= 1) ? GeoRef.lookup(baseActivity, plate.document, bmp.getWidth(), bmp.getHeight()) : null;
		FlightDataSource.FlightData fd = FlightDataManager.getFlightData();
		// Handing over the current fix now places the dot without waiting for the next position
		// update.
		if (fd != null) listener.onFlightDataChanged(fd);
	}

	private void share() {
		Uri uri = plate.getUri(baseActivity, page);
		// Nothing happens when the plate has no uri for this page.
		if (uri == null) return;
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
			.putExtra(Intent.EXTRA_SUBJECT, plate.name).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(send, "Share " + plate.name));
	}

	private final FlightDataSource.FlightDataListener listener = new FlightDataSource.FlightDataListener() {
		public void onFlightDataAvailable() {}

		public void onFlightDataUnavailable() {
			onFlightDataChanged(null);
		}

		public void onFlightDataChanged(FlightDataSource.FlightData fd) {
			// georef is read once into a local, so a showPage running meanwhile cannot change it
			// between map and valid.
			final GeoRef g = georef;
			float[] p = (g != null && fd != null && fd.LOC != null) ? g.map(fd.LOC.getLatitude(), fd.LOC.getLongitude()) : null;
			// A point outside the georeference's valid area hides the dot; a lost fix arrives as
			// null through onFlightDataUnavailable and hides it too.
			image.ownship = (p != null && g.valid(p[0], p[1])) ? p : null;
			// postInvalidate works from any thread, so the redraw is safe to request from a flight
			// data callback.
			image.postInvalidate();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and removing the listener in onPause means positions arrive only while
		// the plate is on screen.
		FlightDataManager.registerDataListener(baseActivity, listener);
	}

	@Override
	public void onPause() {
		super.onPause();
		FlightDataManager.unregisterDataListener(baseActivity, listener);
	}
}
