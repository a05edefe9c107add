/*
 * Parses an XML map description into Map groups and answers chart lookups against them. Each group
 * holds its charts (built as RectProjMap) and the rectangular Suggestions that point at them.
 * parseMapData runs a SAX handler that starts a new Map at each map element. It attaches chart,
 * panels, panel, bounds and suggestion data to the most recently opened map or chart, so element
 * order in the XML matters; postParse then links charts to the fpk chart that covers them. findMap
 * and goodMap look a position up in the suggestions and chart bounds, and getStates intersects a
 * chart's bounds with state boundaries. cleanDir deletes cached panel files that no row of the
 * panelsigs table refers to, while neededDigest and the type's .sig file track download state.
 */
package com.eldatia.core;

import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Map {
    public EldaTiaActivity app;
    public String name;
    public String type;
    boolean suggestionsChecked = false;
    /**
     * Both lists stay null until the parse handler fills them, and the lookup and cleanup methods
     * iterate them without a null check, so they must be set first.
     */
    public ArrayList<SingleMap> charts = null;
    public ArrayList<SingleMap.Suggestion> suggestions = null;

    public Map(EldaTiaActivity app) {
        this.app = app;
    }

    /**
     * Finds the chart whose name matches baseName ignoring case, then collects every StateBoundary
     * abbreviation whose overlaps test passes against that chart's bounds, in
     * StateBoundaries.boundaries order; an unknown name yields the one-element array {"AK"}, and
     * no overlap yields an empty array.
     */
    public String[] getStates(String baseName) {

        ArrayList<String> intersects = new ArrayList<String>();

        SingleMap base = null;
        for (SingleMap m : charts) {
            if (m.name.equalsIgnoreCase(baseName)) {
                base = m;
                break;
            }
        }
        if (base == null) return new String[] { "AK" };
        for (StateBoundary b : StateBoundaries.boundaries) {
            if (b.overlaps(base.bounds)) {
                intersects.add(b.abbrev);
            }
        }
        // The array is sized to the list, so the copy fills it exactly and an empty list gives a
        // zero-length array.
        int i = 0;
        Iterator<String> it = intersects.iterator();
        String[] arr = new String[intersects.size()];
        while (it.hasNext()) {
            arr[i++] = it.next();
        }
        return arr;
    }

    /**
     * True only when map is non-null and some suggestion both contains the point (all four edges
     * inclusive) and belongs to a chart whose name equals map exactly, case-sensitively, unlike
     * the case-insensitive match in getStates.
     */
    public boolean goodMap(double latitude, double longitude, String map) {
        if (map != null) {
            for(SingleMap.Suggestion s: suggestions) {
                if (latitude >= s.south && latitude <= s.north && longitude >= s.west && longitude <= s.east) {
                    if (map.equals(s.chart.name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scans every suggestion, keeping a single best one: containing the point matters first,
     * closeness to the requested scale second. If no usable suggestion remains, it falls back to
     * chart bounds.
     */
    public SingleMap findMap(double latitude, double longitude, double milesPerInch, boolean anyName) {
        SingleMap.Suggestion best = null;

        // Divides by pixels per inch (18 for hialt, 24 otherwise) to get the wanted miles per
        // pixel; for example, 48 miles per inch gives 2.0 on a sectional and about 2.67 on hialt.
        double desiredMilesPerPixel = milesPerInch / (type.equals("hialt") ? 18 : 24);

        boolean radar = type.equals("radar");

        for(SingleMap.Suggestion s: suggestions) {
            if (best == null) {
                best =  s;
                continue;
            }

            // A suggestion containing the point wins over one that doesn't
            if (s.containsPoint(latitude, longitude) && !best.containsPoint(latitude, longitude)) {
                best = s;
                continue;
            }
            // Reaching the scale test means both or neither of s and best contain the point.
            if (!s.containsPoint(latitude, longitude) && best.containsPoint(latitude, longitude)) continue;

            // Trace with a desired 2.0: best 3.0 and s 1.0 takes 1.0 through the first branch,
            // then s 1.5 takes over through the second because 1.5 is at most 2.0 and coarser than
            // 1.0, and s 2.5 is then rejected by both branches.
            if (best.chart.milesPerPixel >= desiredMilesPerPixel && s.chart.milesPerPixel < best.chart.milesPerPixel) {
                best = s;
            } else if (s.chart.milesPerPixel <= desiredMilesPerPixel &&  s.chart.milesPerPixel > best.chart.milesPerPixel) {
                best = s;
            }
        }
        // Without anyName the winner must contain the point; an empty suggestion list leaves best
        // null either way.
        if (!anyName && (best != null)) {
            if (!best.containsPoint(latitude,longitude)) {
                best = null; // no good
            }
        }
        if (best != null) return best.chart;
        // Falls back to the first chart, in list order, whose bounds contain the point with
        // inclusive edges.
        for(SingleMap m: charts) {
            if (latitude >= m.bounds.south && latitude <= m.bounds.north && longitude >= m.bounds.west && longitude <= m.bounds.east) {
                return m;
            }
        }
        return (anyName) ? charts.get(0) : null;  // give up, return the "main" map
    }

    /**
     * Works in two phases that share the used set: it records the file name of every panel listed
     * in panelsigs for each chart, then deletes unlisted files in the 16 hex subdirectories. The
     * progress total of charts.size() + 16 counts one step per chart and one per directory.
     */
    public void cleanDir(SimpleProgressDialog dialog) {
        HashSet<String> used = new HashSet<String>();
        dialog.update("Removing expired charts from " + type, charts.size() + 16, 0);
        int progress = 0;
        for(SingleMap map: charts) {
            // A chart whose fpkChart is another chart contributes no names; only charts with no
            // link or that link to themselves are queried.
            if (map.fpkChart == null || map.fpkChart == map) {
                String url = map.rawUrl;
                String file_name = url.substring(url.lastIndexOf("/") + 1);
                // The base name runs from after the last '/' up to the first '-', so
                // ".../abc-12.png" gives "abc"; a file name without '-' makes indexOf return -1
                // and substring throw.
                String base_name = file_name.substring(0, file_name.indexOf('-'));
                Cursor panels = null;
                try {
                    // Selects rows whose key starts with the base name followed by '-' and whose
                    // scale equals this chart's scale.
                    panels = app.db.query("panelsigs", new String[]{
                            "x", "y", "sig"
                    }, "key like ? and scale = ?", new String[]{base_name + "-%", Integer.toString(map.scale)}, null, null, null);

                    while(panels.moveToNext()) {

                        int x = panels.getInt(0);
                        int y = panels.getInt(1);
                        String sig = panels.getString(2);

                        File panelFile = null;
                        // Charts with an fpk URL resolve panel files through getFpkFile, others
                        // through getFile; only the bare file name is recorded, so a recorded name
                        // keeps a file of that name in any of the hex directories.
                        if (map.rawFpkUrl != null) {
                            panelFile = map.getFpkFile(x, y, sig);
                        } else {
                            panelFile = map.getFile(x, y, sig);
                        }

                        if (panelFile != null) {
                            used.add(panelFile.getName());
                        }
                    }
                 } finally {
                    // Runs in finally so the cursor is closed even when reading a row throws.
                    Database.safeCloseCursor(panels);
                }
            }
            progress++;
            dialog.update(progress);
        }

        // The 16 lowercase hex digits name the subdirectories under app.paths.dir/type.
        String[] hex_letters = new String[] { "0", "1", "2", "3" , "4", "5", "6",
            "7", "8", "9", "a", "b", "c", "d", "e", "f"};

        for(String letter : hex_letters) {
            File base_dir = new File(app.paths.dir, type);
            File letter_dir = new File(base_dir, letter);
            // listFiles returns null for a missing or unreadable directory, which is skipped but
            // still counts toward progress.
            File[] files = letter_dir.listFiles();
            if (files != null) for(File file : files) {
                String name = file.getName();
                if (!used.contains(name)) {
                    file.delete();
                }
            }
            progress++;
            dialog.update(progress);
        }
    }



    /**
     * For each chart with an fpk URL, every chart in the same Map with the same name and an equal
     * or smaller scale, itself included, gets fpkChart set to it. When several fpk charts qualify,
     * the last one in list order wins: with "X" at scales 1, 2(fpk) and 4(fpk), all three end up
     * linked to the scale-4 chart.
     */
    private static void postParse(ArrayList<Map> maps) {
        for(Map map: maps) {
            for(SingleMap single: map.charts) {
                if (single.rawFpkUrl == null) continue;
                for(SingleMap looker: map.charts) {
                    if (looker.name.equals(single.name) && looker.scale <= single.scale) {
                        looker.fpkChart = single;
                    }
                }
            }
        }
    }


    /**
     * SAXParser.parse treats this String as a URI to read the XML from, not as the XML text
     * itself.
     */
    public static ArrayList<Map> parseMapData(
            String rawBytes,
            EldaTiaActivity activity,
            boolean parseSigs
    ) throws IOException, SAXException, ParserConfigurationException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // the handler matches on localName, which only a namespace-aware parser fills
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();
        MapsXMLHandler localxmlhandler = new MapsXMLHandler(activity, parseSigs);
        sp.parse(rawBytes, localxmlhandler);
        postParse(localxmlhandler.maps);
        return localxmlhandler.maps;
    }

    /**
     * Same pipeline as the String overload but reads the XML from the stream; the result lists
     * maps in document order with fpk links already set.
     */
    public static ArrayList<Map> parseMapData(
            InputStream rawBytes,
            EldaTiaActivity activity,
            boolean parseSigs
    ) throws IOException, SAXException, ParserConfigurationException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // the handler matches on localName, which only a namespace-aware parser fills
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();
        MapsXMLHandler localxmlhandler = new MapsXMLHandler(activity, parseSigs);
        sp.parse(rawBytes, localxmlhandler);
        postParse(localxmlhandler.maps);
        return localxmlhandler.maps;
    }

    /**
     * Feeds every chart, in list order, into one SHA1 digest, so reordering charts changes the
     * string; any exception is logged and null is returned.
     */
    public String neededDigest() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            for(SingleMap m: charts) {
                m.neededDigest(md);
            }
            return Util.sha1ToString(md);
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("EldaTia", "caught exception " + e + " HUH?");
            return null;
        }
    }

    /**
     * The mark file is "<type>.sig" in the app directory, for example sectional.sig; both mark
     * methods below go through it.
     */
    public File getSigFile() {
        return new File(app.paths.dir, type + ".sig");
    }

    public String currentDownloadMark() {
        return Util.readMark(app, getSigFile());
    }

    public void setDownloadMark(String mark) {
        Util.writeMark(app, getSigFile(), mark);
    }

    /**
     * Returns the charts list object itself, so changes made through it change this Map.
     */
    public ArrayList<SingleMap> allMaps() {
        return charts;
    }

    /**
     * Overrides only startElement, so closing tags are ignored. newMap and newChart keep pointing
     * at the last opened map and chart until the next one opens, which is how child elements find
     * their owner. A panels, panel, bounds or suggestion element before any chart element would
     * dereference a null newChart.
     */
    private static class MapsXMLHandler extends DefaultHandler
    {

        EldaTiaActivity app;
        RectProjMap newChart = null;
        Map newMap;
        /**
         * storeSigs, fixed per parse, decides whether panel signatures are recorded; useSigs is
         * reset at each map element and copied into that map's charts.
         */
        boolean storeSigs;
        boolean useSigs;
        ArrayList<Map> maps = new ArrayList<Map>();

        public MapsXMLHandler(EldaTiaActivity app, boolean storeSigs) {
            this.app = app;
            this.storeSigs = storeSigs;
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qualName, Attributes attributes) {

            if (localName.equals("map")) {
                newMap = new Map(app);
                newMap.charts = new ArrayList<SingleMap>();
                newMap.suggestions = new ArrayList<SingleMap.Suggestion>();
                newMap.type = attributes.getValue("type");
                newMap.name = attributes.getValue("name");
                // Fills a display name from the type only when the name attribute is absent; an
                // unlisted type keeps a null name.
                if (newMap.name == null) {
                    if (newMap.type.equals("sectional")) {
                        newMap.name = "Sectional";
                    } else if (newMap.type.equals("tac")) {
                        newMap.name = "Terminal";
                    } else if (newMap.type.equals("heli")) {
                        newMap.name = "Helicopter";
                    } else if (newMap.type.equals("hialt")) {
                        newMap.name = "High Altitude";
                    } else if (newMap.type.equals("loalt")) {
                        newMap.name = "Low Altitude";
                    } else if (newMap.type.equals("nexrad")) {
                        newMap.name = "NEXRAD";
                    }
                }
                // Only the exact value "true" enables signatures; a missing attribute or any other
                // text disables them.
                useSigs = attributes.getValue("usessigs") != null && attributes.getValue("usessigs").equals("true");
                maps.add(newMap);
            }

            if (localName.equals("chart")) {
                String scale_str = attributes.getValue("scale");
                int scale = 1;
                // Integer.decode also accepts 0x, # and leading-zero octal forms, so "010" gives
                // 8; with no scale attribute the scale is 1.
                if (scale_str != null) scale = Integer.decode(scale_str);
                newChart = new RectProjMap(app, scale);
                newChart.name = attributes.getValue("name");
                newChart.rawUrl = BaseActivity.getEldaTiaPartialUrl(attributes.getValue("url"));
                newChart.rawFpkUrl = BaseActivity.getEldaTiaPartialUrl(attributes.getValue("fpkUrl"));
                newChart.type = newMap.type;
                if (newChart.type.equals("nexrad")) {
                    newChart.mimeType = "image/gif";
                }
                // A "%s" placeholder in the URL turns signatures on for this chart even when the
                // map does not.
                newChart.useSigs = useSigs || newChart.rawUrl.contains("%s");
                newChart.dirName = attributes.getValue("dir");
                if (newChart.dirName == null) {
                    newChart.dirName = newChart.type;
                }
                newMap.charts.add(newChart);
            } else if (localName.equals("panels")) {
                // The grid is maxx columns by maxy rows, so panelSigs is indexed [y][x]; it is
                // allocated here, and panel elements seen before it are skipped by the null check
                // below. lonDegrees is only read when latDegrees is present, and the caching and
                // miles-per-pixel steps run after sizes and scale are set.
                newChart.panelWidth = Integer.decode(attributes.getValue("width"));
                newChart.panelHeight = Integer.decode(attributes.getValue("height"));
                newChart.maxx = Integer.decode(attributes.getValue("x"));
                newChart.maxy = Integer.decode(attributes.getValue("y"));
                String latStr = attributes.getValue("latDegrees");
                if (latStr != null) {
                    double lonOffset = Double.parseDouble(attributes.getValue("lonDegrees"));
                    double latOffset = Double.parseDouble(attributes.getValue("latDegrees"));
                    newChart.setScale(lonOffset, latOffset);
                }
                newChart.panelSigs = new int[newChart.maxy][newChart.maxx];
                newChart.cachePanelSigs();
                newChart.calcMilesPerPixel();
            } else if (localName.equals("panel")) {
                // The hex sha is parsed as a long and cast to int, keeping the low 32 bits:
                // "ffffffff" and "1ffffffff" both store -1. x and y must lie within the grid
                // declared by panels.
                if (storeSigs && newChart.panelSigs != null) {
                    synchronized(newChart.panelSigs) {
                        int x = Integer.decode(attributes.getValue("x"));
                        int y = Integer.decode(attributes.getValue("y"));
                        int sig = (int)Long.parseLong(attributes.getValue("sha"), 16);
                        newChart.panelSigs[y][x] = sig;
                    }
                }
            } else if (localName.equals("bounds")) {
                // Boundary takes its arguments in north, south, east, west order.
                newChart.bounds = new Boundary(
                    Double.parseDouble(attributes.getValue("north")),
                    Double.parseDouble(attributes.getValue("south")),
                    Double.parseDouble(attributes.getValue("east")),
                    Double.parseDouble(attributes.getValue("west"))
                );
            } else if (localName.equals("suggestion")) {
                double north = Double.parseDouble(attributes.getValue("north"));
                double south = Double.parseDouble(attributes.getValue("south"));
                double east = Double.parseDouble(attributes.getValue("east"));
                double west = Double.parseDouble(attributes.getValue("west"));
                // The suggestion keeps a reference to the current chart but is stored on the map,
                // which is how findMap and goodMap reach s.chart.
                SingleMap.Suggestion suggestion = new SingleMap.Suggestion(newChart, north, south, east, west);
                newMap.suggestions.add(suggestion);

            }
        }
    }
}
