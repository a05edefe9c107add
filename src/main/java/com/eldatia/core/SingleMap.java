/*
 * Describes one chart as a maxx by maxy grid of panels with an abstract projection, and turns grid
 * cells into urls and files. A panel's image comes from its loose file, from an FPK pack of
 * fpkChart, or from a download made on demand. Signed charts (useSigs) name panels by their
 * signature, so a changed signature becomes a new file. Unsigned charts name panels by y, x and
 * variant. The panel sizes, grid, panelSigs and bounds must be set before the panel methods are
 * used.
 */
package com.eldatia.core;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import androidx.preference.PreferenceManager;

import org.syvarel.filepack.FilePack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * One chart: a grid of panels with its projection, panel files and downloads.
 */
public abstract class SingleMap {
	/** Makes the fetcher for one panel url; the third argument is a mime type or an index url. */
	public interface GetFetcher {
		BaseFetcher getNewFetcher(String url, boolean attemptLocalInternetFilename, String mimeTypeOrIndex);
	}

	/** A box where the chart is the preferred choice. */
	public static class Suggestion extends Boundary {
		public SingleMap chart;

		public Suggestion(SingleMap chart, double north, double south, double east, double west) {
			super(north, south, east, west);
			this.chart = chart;
		}
	}

	public EldaTiaActivity app;
	public String name, type, dirName, mimeType;
	/** Panel url paths; "%s" in rawUrl is the panel signature. */
	public String rawUrl, rawFpkUrl;
	public boolean useSigs = false;
	public int scale;
	public int panelWidth, panelHeight;
	public int maxx, maxy;
	/** Panel signatures, indexed [y][x]. */
	public int[][] panelSigs;
	public Boundary bounds;
	public double milesPerPixel;
	/** The chart whose FPK pack holds this chart's panels, or null. */
	public SingleMap fpkChart;
	/**
	 * Selects the variant folder and url for unsigned charts; signed charts ignore it.
	 */
	private int variant = 0;
	private GetFetcher getFetcher = null;
	/**
	 * Defaults to true, so loadPanel skips fetching while offline unless this is cleared.
	 */
	private boolean requiresInternet = true;

	public SingleMap(EldaTiaActivity app, int scale) {
		this.app = app;
		this.scale = scale;
	}

	public void setPanelSize(int panelWidth, int panelHeight) {
		this.panelWidth = panelWidth;
		this.panelHeight = panelHeight;
	}

	public abstract double latToAbsY(double lat);

	public abstract double lonToAbsX(double lon);

	public abstract GeoPoint absXYToLoc(double x, double y);

	public abstract Boundary panelBoundary(int x, int y);

	protected abstract Point panelForLocation(double latitude, double longitude);

	/** The panel's signature as in panelsigs: 8 hex digits. */
	private String getSig(int x, int y) {
		// A signature of 255 gives "000000ff"; a negative int prints as its unsigned 32-bit value,
		// so -1 gives "ffffffff".
		return String.format("%08x", panelSigs[y][x]);
	}

	/** The file name part of a url path. */
	private static String fileName(String url) {
		// Without a slash, lastIndexOf gives -1 and the whole string is returned.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** The full url of a panel path; charts of other hosts (Baron) carry full urls. */
	private static String fullUrl(String url) {
		return url.startsWith("http") ? url : BaseActivity.getEldaTiaFullUrl(url);
	}

	/** A panel's url: rawUrl with the signature, or else with y, x and the variant. */
	private String panelUrl(int x, int y) {
		// The format arguments are y, x, variant in that order, so rawUrl's placeholders must
		// follow the same order.
		return useSigs ? String.format(rawUrl, getSig(x, y)) : String.format(rawUrl, y, x, variant);
	}

	/** The loose file of panel x,y with signature sig. */
	public File getFile(int x, int y, String sig) {
		return getFile(x, y, sig, variant);
	}

	private File getFile(int x, int y, String sig, int variant) {
		// The first hex digit of the signature spreads panels over up to 16 subfolders; signature
		// "0a1b2c3d" goes in dirName/0.
		if (useSigs)
			return new File(app.paths.dir, dirName + "/" + sig.charAt(0) + "/" + String.format(fileName(rawUrl), sig));
		// unsigned panels (radar) live in the folder of their variant
		return new File(app.paths.panels, variant + "/" + name + "-" + scale + "-" + String.format(fileName(rawUrl), y, x, variant));
	}

	/** The FPK pack file that holds panel x,y. */
	public File getFpkFile(int x, int y, String sig) {
		return new File(app.paths.dir, dirName + "/" + sig.charAt(0) + "/" + String.format(fileName(rawFpkUrl), sig));
	}

	/** The panel's loose file, or the FPK pack that holds it. */
	protected File getFileOrFpk(int x, int y, String ext, boolean hiRes) {
		File file = getFile(x, y, useSigs ? getSig(x, y) : ext);
		if (fpkChart == null || file.exists())
			return file;
		// a pack cell of the fpk chart covers fpkChart.scale / scale panels of this chart each way
		int fx = x * scale / fpkChart.scale, fy = y * scale / fpkChart.scale;
		File pack = fpkChart.getFpkFile(fx, fy, fpkChart.getSig(fx, fy));
		return pack.exists() ? pack : file;
	}

	/** The panel x,y that holds a position; x or y are out of the grid outside the chart. */
	public Point getPanel(double latitude, double longitude) {
		return panelForLocation(latitude, longitude);
	}

	/**
	 * The image of panel x,y from its loose file or FPK pack, fetched first when missing; null when
	 * the chart has no such panel or it cannot be had. sampleSize > 1 decodes it smaller.
	 */
	public Bitmap loadPanel(int x, int y, int sampleSize) {
		// Outside the grid, or a signature of 0 on a signed chart, means the chart has no panel
		// there.
		if (x < 0 || y < 0 || x >= maxx || y >= maxy || (useSigs && panelSigs[y][x] == 0))
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		File file = getFileOrFpk(x, y, null, false);
		try {
			// A pack holds many panels under their loose file names; the lookup gives the size,
			// and that many bytes are read from where the channel stands after it.
			if (file.getName().endsWith(".fpk")) {
				try (FileInputStream in = new FileInputStream(file)) {
					FileChannel channel = in.getChannel();
					// A negative size means the pack lacks this panel.
					int size = new FilePack(channel).getFile(getFile(x, y, getSig(x, y)).getName());
					if (size < 0)
						return null;
					ByteBuffer buf = ByteBuffer.allocate(size);
					while (buf.hasRemaining() && channel.read(buf) > 0);
					return BitmapFactory.decodeByteArray(buf.array(), 0, size, opts);
				}
			}
			if (!file.exists()) {
				if (requiresInternet && !NetworkState.internet())
					return null;
				String url = fullUrl(panelUrl(x, y));
				BaseFetcher fetcher = getFetcher != null ? getFetcher.getNewFetcher(url, true, mimeType) : new AuthFetcher(app, url, true, mimeType);
				// A failed fetch returns null; the temporary file has already been removed.
				if (!download(fetcher, url, file, null))
					return null;
			}
			try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
				return BitmapFactory.decodeStream(in, null, opts);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Fetches url to file through a temporary file; failures are noted on the dialog. */
	private boolean download(BaseFetcher fetcher, String url, File file, SimpleProgressDialog dialog) {
		File tmp = new File(file.getPath() + ".tmp");
		try {
			file.getParentFile().mkdirs();
			fetcher.setURL(url);
			fetcher.httpDownload(tmp);
			// A rename that fails counts as a failed download.
			return tmp.renameTo(file);
		} catch (Exception e) {
			Util.downloadLogEntry(String.format("%s: %s", url, e));
			if (dialog != null) {
				// Flags are OR-ed, so one failure anywhere in a batch stays set until the dialog's
				// next show.
				dialog.errConnection |= EldaTiaActivity.isConnection(e);
				dialog.errOutOfSpace |= EldaTiaActivity.isOutOfSpace(e);
			}
			tmp.delete();
			return false;
		}
	}

	public void deletePanels() {
		deletePanels(Long.MAX_VALUE);
	}

	/** Deletes the panels older than timeStamp (ms since the epoch). */
	public void deletePanels(long timeStamp) {
		// Unsigned charts are swept over variants 0 to 9; signed charts have one file per panel.
		for (int v = 0; v < (useSigs ? 1 : 10); v++) {
			for (int y = 0; y < maxy; y++) {
				for (int x = 0; x < maxx; x++) {
					File file = getFile(x, y, useSigs ? getSig(x, y) : null, v);
					// Long.MAX_VALUE is later than any file time, so the no-argument form deletes
					// every panel.
					if (file.lastModified() < timeStamp)
						file.delete();
				}
			}
		}
	}

	/** The selected states and territories (their abbrev preference is set). */
	private ArrayList<StateBoundary> selectedStates() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ArrayList<StateBoundary> states = new ArrayList<StateBoundary>();
		for (StateBoundary b : StateBoundaries.boundaries) {
			if (prefs.getBoolean(b.abbrev, false))
				states.add(b);
		}
		return states;
	}

	/** [y][x] true for the signed panels that overlap a selected state. */
	private boolean[][] panelsWanted() {
		boolean[][] wanted = new boolean[maxy][maxx];
		// Unsigned charts come back all false, so they never count as needed and add nothing to
		// the digest.
		if (!useSigs)
			return wanted;
		ArrayList<StateBoundary> states = selectedStates();
		for (int y = 0; y < maxy; y++) {
			for (int x = 0; x < maxx; x++) {
				if (panelSigs[y][x] == 0)
					continue;
				Boundary b = panelBoundary(x, y);
				// A panel is wanted when any selected state's box overlaps it; with no states
				// selected, nothing is.
				for (StateBoundary state : states)
					wanted[y][x] |= state.overlaps(b);
			}
		}
		return wanted;
	}

	/** [y][x] true for panels whose file is missing or has an old signature. */
	public boolean[][] panelsNeededArray() {
		boolean[][] needed = panelsWanted();
		for (int y = 0; y < maxy; y++) {
			for (int x = 0; x < maxx; x++) {
				// When the chart has FPK urls, the pack file is checked instead of the loose
				// panel.
				if (needed[y][x])
					needed[y][x] = !(rawFpkUrl != null ? getFpkFile(x, y, getSig(x, y)) : getFile(x, y, getSig(x, y))).exists();
			}
		}
		return needed;
	}

	/** Feeds the chart's needed panel signatures into md. */
	public void neededDigest(MessageDigest md) {
		boolean[][] wanted = panelsWanted();
		for (int y = 0; y < maxy; y++) {
			for (int x = 0; x < maxx; x++) {
				// Row by row, then column by column, so the same wanted set always gives the same
				// digest.
				if (wanted[y][x])
					md.update(getSig(x, y).getBytes());
			}
		}
	}

	public boolean downloadPanel(AuthFetcher fetcher, int x, int y, String sig, SimpleProgressDialog dialog) {
		// sig names both the url and the file, so the downloaded panel is found by the next
		// panelsNeededArray check.
		return download(fetcher, fullUrl(String.format(rawUrl, sig)), getFile(x, y, sig), dialog);
	}

	public boolean downloadFpk(AuthFetcher fetcher, int x, int y, String sig, String fpkSig, SimpleProgressDialog dialog) {
		return download(fetcher, fullUrl(String.format(rawFpkUrl, fpkSig)), getFpkFile(x, y, sig), dialog);
	}

	/** The panel's name, as the key column of panelsigs has it. */
	public String formatPanelName(int x, int y) {
		return String.format("%s-%d-%d", name, x, y);
	}

	/** Loads the panel signatures of this chart from the database into panelSigs. */
	public void cachePanelSigs() {
		Cursor c = null;
		try {
			c = app.db.query("panelsigs", new String[] {"x", "y", "sig"}, "name=? and scale=?", new String[] {name, Integer.toString(scale)}, null, null, null);
			// Parsing as long lets 8 hex digits above 7fffffff fit; the int cast keeps their bits,
			// so "ffffffff" becomes -1 and getSig prints it back the same.
			synchronized (panelSigs) {
				while (c.moveToNext()) {
					int x = c.getInt(0), y = c.getInt(1);
					// Rows outside the current grid are skipped, not stored out of bounds.
					if (x < maxx && y < maxy)
						panelSigs[y][x] = (int)Long.parseLong(c.getString(2), 16);
				}
			}
		} catch (Exception e) {
			// no airports database yet: the signatures of map.xml are used
		} finally {
			Database.safeCloseCursor(c);
		}
	}

	/** Statute miles per panel pixel, from the latitude span of a panel. */
	public void calcMilesPerPixel() {
		Boundary b = panelBoundary(0, 0);
		// A panel spanning 0.5° of latitude over 512 pixels gives 0.5 × 60 × 1.150779448 / 512 ≈
		// 0.0674.
		milesPerPixel = (b.north - b.south) * 60 * 1.150779448 / panelHeight;
	}

	/** The variant (radar snapshot 0-9) whose panels are used. */
	public int getVariant() {
		return variant;
	}

	public void setVariant(int variant) {
		this.variant = variant;
	}

	public void setGetNewFetcher(GetFetcher getFetcher) {
		this.getFetcher = getFetcher;
	}

	/** When set, missing panels are not fetched while offline. */
	public void setRequiresInternet(boolean requiresInternet) {
		this.requiresInternet = requiresInternet;
	}
}
