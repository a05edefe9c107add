/*
 * Projects between latitude/longitude and absolute pixel positions on a spherical Mercator tile
 * grid, using metres as the middle step, and reads a tile map XML document into a Map that holds
 * one chart per zoom level. Pixel y counts up from the southern edge while panel rows count down
 * from the north, so panelBoundary and panelYForLat flip the row index. Every conversion
 * multiplies or divides by res, which stays zero until setPanelSize runs, so the XML handler calls
 * it on each chart it builds. Tiles of all charts share one wx directory and are named by type,
 * scale and panel.
 */
package com.eldatia.core;

import android.graphics.Point;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SpMercProjMap extends SingleMap {
    /**
     * Half the equatorial circumference of a sphere of radius 6378137 m, which is the distance in
     * metres from the projection's centre to each of its edges.
     */
    final double originShift = 2 * Math.PI * 6378137 / 2.0; // 20037508.342789244
    double initialResolution, res;
    /**
     * Seconds since the epoch; the XML handler passes the parsed Time element, or the current time
     * when that cannot be parsed.
     */
    public long timeStamp;

    public SpMercProjMap(EldaTiaActivity app, int scale, long timeStamp) {
        super(app, scale);
        this.timeStamp = timeStamp;
    }

    @Override
    public void setPanelSize(int panelWidth, int panelHeight) {
        super.setPanelSize(panelWidth, panelHeight);
        // Metres per pixel at scale 0, where one panel spans the whole world width of 2 ×
        // originShift.
        initialResolution = 2 * Math.PI * 6378137 / panelWidth; // 156543.03392804062 for tileSize 256 pixels
        // Each scale step halves the metres per pixel: with 256-pixel panels and scale 3, res is
        // 156543.03 / 8 ≈ 19567.88.
        res = initialResolution / Math.pow(2, scale);
    }

    private double latToMeters (double lat) {
        // Mercator northing in degrees, ln(tan(45° + lat/2)). Lat 0 gives ln 1 = 0, and lat
        // 85.0511 gives 180, which the next line turns into originShift metres.
        double my = Math.log(Math.tan((lat + 90.0) * Math.PI / 360.0)) / (Math.PI / 180.0);
        return my * originShift / 180.0;
    }

    private double lonToMeters (double lon) {
        return lon * originShift / 180.0;
    }

    private double metersToPixelX (double mx) {
        // Adding originShift moves the origin to the west edge, so x runs from 0 to 2 ×
        // originShift / res, for example 0 to 2048 pixels at scale 3 with 256-pixel panels.
        return (mx + originShift) / res;
    }

    private double metersToPixelY (double my) {
        // The same shift applies to y, so pixel 0 is the southern edge and y grows northward.
        return (my + originShift) / res;
    }

    private double metersToLon (double mx) {
        return (mx / originShift) * 180.0;
    }

    private double metersToLat (double my) {
        final double d2r = Math.PI / 180;
        double lat = (my / originShift) * 180.0;
        // Inverse Mercator, 2·atan(e^y) − π/2 with y in radians; my = 0 gives 2·atan(1) − π/2 = 0
        // degrees.
        return (1/d2r) * (2 * Math.atan( Math.exp( lat * Math.PI / 180.0)) - Math.PI / 2.0);
    }

    private double pixelsToMetersX (double absX) {
        return (absX * res) - originShift;
    }

    private double pixelsToMetersY(double absY) {
        return (absY * res) - originShift;
    }

    @Override
    public double latToAbsY(double lat) {
        return metersToPixelY(latToMeters(lat));
    }

    @Override
    public double lonToAbsX(double lon) {
        return metersToPixelX(lonToMeters(lon));
    }

    public double absXToLon(double x) {
        return metersToLon(pixelsToMetersX(x));
    }

    public double absYToLat(double y) {
        return metersToLat(pixelsToMetersY(y));
    }

    @Override
    public GeoPoint absXYToLoc(double x, double y) {
        return new GeoPoint(absYToLat(y), absXToLon(x));
    }

    @Override
    public Boundary panelBoundary(int x, int y) {
        // Panel rows arrive counted from the north, but pixel y counts from the south. At scale 2
        // with 256-pixel panels, row 0 becomes 3 and covers pixels 768 to 1024, whose top converts
        // back to +originShift, about 85.05° north.
        y = (int)Math.pow(2, scale) - 1 - y;
        double north, south, east, west;
        double xmax = (x + 1) * panelWidth;
        double xmin = x * panelWidth;
        double ymin = y * panelHeight;
        double ymax = (y + 1) * panelHeight;
        west = pixelsToMetersX(xmin);
        south = pixelsToMetersY(ymin);
        east = pixelsToMetersX(xmax);
        north = pixelsToMetersY(ymax);
        south = metersToLat(south);
        north = metersToLat(north);
        west = metersToLon(west);
        east = metersToLon(east);
        return new Boundary(north, south, east, west);
    }

    private int panelXForLon(double lon) {
        double x = lonToAbsX(lon);
        // A pixel on a panel edge goes to the panel on its west: with 256-pixel panels, x = 512
        // gives ceil(2) − 1 = 1, and so does x = 300.
        return (int)Math.ceil(x / panelWidth) - 1;
    }

    private int panelYForLat(double lat) {
        double y = latToAbsY(lat);
        int yPanel = (int)Math.ceil(y / panelHeight) - 1;
        // Converts the south-up row to the north-down numbering that panelBoundary expects, so the
        // two round-trip.
        return (int)Math.pow(2, scale) - 1 - yPanel;
    }

    @Override
    protected Point panelForLocation(double latitude, double longitude) {
        return new Point(panelXForLon(longitude), panelYForLat(latitude));
    }

    /**
     * Lets parseTmsXml build charts of a subclass that the caller chooses.
     */
    public static interface CreateMap {
        public SpMercProjMap create(EldaTiaActivity app, int scale, long timeStamp);
    }

    /**
     * SAX handler whose fields carry values from earlier elements to later ones. The Time text,
     * the TileFormat size and extension, and the BoundingBox edges are read only when a TileSet
     * starts, so they must come before it in the document. Each TileSet uses whatever values were
     * seen last.
     */
    private static class TileMapHandler extends DefaultHandler {
        EldaTiaActivity app;
        public ArrayList<SpMercProjMap> charts;
        public ArrayList<SingleMap.Suggestion> suggestions;
        String type;
        double east, west, south, north;
        String extension;
        int width, height;
        CreateMap mapCreator;

        boolean inTime = false;
        String timeStamp = "";
        SimpleDateFormat dateParser;

        public TileMapHandler(EldaTiaActivity app, String type, CreateMap mapCreator) {
            super();
            charts = new ArrayList<SpMercProjMap>();
            suggestions = new ArrayList<SingleMap.Suggestion>();
            this.app = app;
            this.type = type;
            this.mapCreator = mapCreator;
            // The pattern treats Z as literal text, so the zone is set to UTC here; otherwise the
            // parsed instant would be read in the device's zone.
            dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may deliver one text node in several chunks, so the text is appended for as long
            // as the parser is inside Time.
            if (inTime)
                timeStamp += new String(ch, start, length);
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
        {
            SingleMap.Suggestion sugg;
            if (qName.equals("TileSet")) {
                // A missing or non-numeric order throws here, which ends the whole parse in
                // parseTmsXml's catch.
                int scale = Integer.valueOf(atts.getValue("order"));
                // Without a readable Time the tiles count as fetched now.
                Date date = new Date();
                try {
                    date = dateParser.parse(timeStamp);
                } catch (ParseException e) {
                    Log.v("EldaTia", "failed to parse baron timestamp " + timeStamp);
                }
                // getTime is in milliseconds; dividing by 1000 gives the seconds that the
                // constructor stores.
                SpMercProjMap chart = mapCreator.create(app, scale, date.getTime()/1000);
                // wx radar tiles must be requested as wm tiles, not tms, so alter the url
                chart.rawUrl = String.format("%s/%%2$s/%%1$s.%s", atts.getValue("href"), extension);
                // In the template built above, the doubled %% survive as %2$s and %1$s. A later
                // format call therefore puts its second argument before its first in the path,
                // with the TileFormat extension after the dot.
                chart.rawUrl = chart.rawUrl.replace("/tms/", "/gt/");
                chart.type = type;
                chart.mimeType = "image/png";
                chart.name = type;
                chart.dirName = type;
                // There are 2^scale panels per side, so scale 3 gives 8 by 8.
                chart.maxx = (int) Math.pow(2, scale);
                chart.maxy = chart.maxx;
                // Every chart from one document gets the bounds of the last BoundingBox read
                // before its TileSet.
                chart.bounds = new Boundary(north, south, east, west);
                // Sets res for this chart's scale; without it every projection would divide by
                // zero.
                chart.setPanelSize(width, height);
                // Metres × 39.37 inches per metre ÷ 12 ÷ 5280 gives miles, so 1609.344 units per
                // pixel comes to about 1.0 mile per pixel.
                chart.milesPerPixel = Double.valueOf(atts.getValue("units-per-pixel")) * 39.37 / 12 / 5280; // meters to miles
                sugg = new SingleMap.Suggestion(chart, north, south, east, west);
                charts.add(chart);
                suggestions.add(sugg);
            } else if (qName.equals("TileFormat")) {
                extension = atts.getValue("extension");
                width = Integer.valueOf(atts.getValue("width"));
                height = Integer.valueOf(atts.getValue("height"));
            } else if (qName.equals("Time")) {
                inTime = true;
            } else if (qName.equals("BoundingBox")) {
                double minx = Double.valueOf(atts.getValue("minx"));
                double miny = Double.valueOf(atts.getValue("miny"));
                double maxx = Double.valueOf(atts.getValue("maxx"));
                double maxy = Double.valueOf(atts.getValue("maxy"));
                // Longitudes are linear, degrees = metres × 180 / originShift, so originShift maps
                // to 180. Latitudes take the inverse Mercator, so originShift maps to 85.0511.
                north = metersToLat(maxy);
                south = metersToLat(miny);
                west = metersToLatLon(minx);
                east = metersToLatLon(maxx);
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName)
        {
            // Stops collecting text, so any characters outside Time are ignored.
            if (qName.equals("Time"))
                inTime = false;
        }

        /**
         * Linear scale from metres to degrees: originShift gives 180 and −originShift gives −180.
         */
        public double metersToLatLon(double meters) {
            return meters * 180 / (2 * Math.PI * 6378137 / 2.0); // 20037508.342789244
        }

        public double metersToLat(double meters) {
            // atan(sinh(y)) is the Gudermannian form of the inverse Mercator and gives the same
            // latitude as the outer class's 2·atan(e^y) − π/2.
            return Math.toDegrees(Math.atan(Math.sinh(Math.toRadians(metersToLatLon(meters)))));
        }
    }

    /**
     * Parses the XML into a ReducedScaleMap of type radar whose charts and suggestions come from
     * TileMapHandler. tilerUrl becomes every chart's type, name, directory name and tile file
     * prefix. Any failure is printed and the map is still returned.
     */
    public static Map parseTmsXml(EldaTiaActivity app, String tilerUrl, String xml, CreateMap mapCreator) {
        SAXParser xp;
        SAXParserFactory spf;
        final Map map = new ReducedScaleMap(app);
        map.charts = new ArrayList<SingleMap>();
        map.type = "radar";
        /* Get a SAXParser from the SAXPArserFactory. */
        spf = SAXParserFactory.newInstance();
        try {
            // external entities are not needed to read the tile map
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // parser does not support these features
        }
        try {
            xp = spf.newSAXParser();
            TileMapHandler handler = new TileMapHandler(app, tilerUrl, mapCreator);
            // getBytes encodes the string in the platform's default charset before the parser
            // reads it.
            xp.parse(new ByteArrayInputStream(xml.getBytes()), handler);
            // Charts are copied only after a full parse, so an exception leaves the chart list
            // empty and the suggestions unset by this method.
            for (SpMercProjMap chart : handler.charts)
                map.charts.add(chart);
            map.suggestions = handler.suggestions;
        } catch (Exception e) {
            System.out.println("Exception caught " + e);
        }
        return map;
    }

    @Override
    public File getFile(int x, int y, String ext) {
        // All types and scales share the wx folder; mkdirs creates it on first use and does
        // nothing once it exists.
        File dir = new File(app.paths.dir + "/wx");
        dir.mkdirs();
        // ext is ignored and the name always ends in .png: type radar, scale 3, x 2, y 5 gives
        // radar-3_2-5.png.
        return new File(dir, String.format("%s-%d_%d-%d.png", type, scale, x, y));
    }

    @Override
    protected File getFileOrFpk(int x, int y, String ext, boolean hiRes) {
        // hiRes has no effect here.
        return getFile(x, y, ext);
    }

    /**
     * A Map that, for a given location, prefers a chart two scale levels coarser than the one the
     * base search picks.
     */
    static class ReducedScaleMap extends Map {

        public ReducedScaleMap(EldaTiaActivity app) {
            super(app);
        }

        @Override
        public SingleMap findMap(double latitude, double longitude, double scaleWidth, boolean scaleLand) {
            SingleMap nominal = super.findMap(latitude, longitude, scaleWidth, scaleLand);
            if (nominal == null)
                return null;
            for (SingleMap chart : charts) {
                // Each lower scale doubles the metres per pixel, so a chart at scale − 2 covers
                // four times the width per panel. If no chart has that scale, the nominal one is
                // kept.
                if (chart.scale == nominal.scale - 2)
                    return chart;
            }
            return nominal;
        }
    }

    @Override
    public void deletePanels() {
        // Clears every file in the shared wx folder, which holds tiles of all types and scales.
        // Does nothing when the folder does not exist.
        File dir = new File(app.paths.dir + "/wx");
        if (!dir.isDirectory()) {
            return;
        }
        File[] contents = dir.listFiles();
        for (File file : contents) {
            file.delete();
        }
    }

}
