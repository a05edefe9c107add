package com.eldatia.core;

import android.graphics.Point;

import java.io.File;
import java.security.MessageDigest;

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

	/** The loose file of panel x,y with signature sig. */
	public File getFile(int x, int y, String sig) {
		// SKEL
		return null;
	}

	/** The FPK pack file that holds panel x,y. */
	public File getFpkFile(int x, int y, String sig) {
		// SKEL
		return null;
	}

	/** The panel's loose file, or the FPK pack that holds it. */
	protected File getFileOrFpk(int x, int y, String ext, boolean hiRes) {
		// SKEL
		return null;
	}

	public void deletePanels() {
		// SKEL
	}

	/** Deletes the panels older than timeStamp (ms since the epoch). */
	public void deletePanels(long timeStamp) {
		// SKEL
	}

	/** [y][x] true for panels whose file is missing or has an old signature. */
	public boolean[][] panelsNeededArray() {
		// SKEL
		return new boolean[0][0];
	}

	/** Feeds the chart's needed panel signatures into md. */
	public void neededDigest(MessageDigest md) {
		// SKEL
	}

	public boolean downloadPanel(AuthFetcher fetcher, int x, int y, String sig, SimpleProgressDialog dialog) {
		// SKEL
		return false;
	}

	public boolean downloadFpk(AuthFetcher fetcher, int x, int y, String sig, String fpkSig, SimpleProgressDialog dialog) {
		// SKEL
		return false;
	}

	public String formatPanelName(int x, int y) {
		// SKEL
		return null;
	}

	/** Loads the panel signatures of this chart from the database into panelSigs. */
	public void cachePanelSigs() {
		// SKEL
	}

	public void calcMilesPerPixel() {
		// SKEL
	}

	/** The variant (radar snapshot 0-9) whose panels are used. */
	public int getVariant() {
		// SKEL
		return 0;
	}

	public void setVariant(int variant) {
		// SKEL
	}

	public void setGetNewFetcher(GetFetcher getFetcher) {
		// SKEL
	}

	/** When set, missing panels are not fetched while offline. */
	public void setRequiresInternet(boolean requiresInternet) {
		// SKEL
	}
}
