/*
 * Draws obstacles from the database's obstacles table as tower or balloon bitmaps at their map
 * positions. viewportChanged loads database boxes for the visible boundary through obstacleBoxes,
 * keeps obstacles reachable within 600 seconds at the current speed, and swaps the result into
 * visibleObstacles through layerDataWrite; draw reads that list through layerDataRead. Each
 * obstacle's bitmap code gets its lit, tall and balloon bits at load time. At draw time a close
 * obstacle also gets a red or yellow bit, and an alpha that fades as the clearance between the
 * current altitude and the obstacle grows.
 */
package com.eldatia.core.layers;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.Boundary;
import com.eldatia.core.BoundingBoxes;
import com.eldatia.core.Database;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.R;
import com.eldatia.core.Util;

import java.util.ArrayList;

/**
 * Displays nearby obstacles stored in a database table on the map, colored and faded
 * according to the clearance between the current altitude and the obstacle.
 */
public class ObstaclesLayer extends MapPaneDisplayLayer {

    BaseActivity app;
    /**
     * Shared by every obstacle drawn; its alpha is set again before each drawBitmap.
     */
    Paint paint;

    /* Bitmap resources */
    private Bitmap[] towerBitmaps;
    /**
     * Bit values combined into a bitmap code that indexes towerBitmaps: 1 lit, 2 tall, 4 balloon,
     * 8 red, 16 yellow; the zero-valued names only name the unset case. A lit tall red tower is
     * 1|2|8 = 11.
     */
    private final int TOWER_UNLIT = 0;
    private final int TOWER_LIT = 1;
    private final int TOWER_SHORT = 0;
    private final int TOWER_TALL = 2;
    private final int TOWER_BALLOON = 4;
    private final int TOWER_GRAY = 0;
    private final int TOWER_RED = 8;
    private final int TOWER_YELLOW = 16;
    // structure which dynamically loads areas of the db as we pan the map
    private ObstacleBoxes obstacleBoxes = new ObstacleBoxes();

    private boolean inAirCheck = true; // flag to disable "in-air" qualification
    private ArrayList<Obstacle> visibleObstacles = new ArrayList<Obstacle>();
    /**
     * Highest MSL altitude among visibleObstacles, rebuilt on each viewportChanged; draw uses it
     * to skip the whole list when even the tallest obstacle is more than SAFE_ALT_CLEARANCE below.
     */
    private int visibleObstaclesMaxMSL = 0;

    // Obstacles more than SAFE_ALT_CLEARANCE below the current altitude will be hidden
    private final int SAFE_ALT_CLEARANCE = 3000;

    public ObstaclesLayer(BaseActivity app, ImageViewer iv, double scale) {
        super(iv, scale);
        this.app = app;
        paint = new Paint();
        paint.setColor(Color.RED);

        // indexed by bitmap code: lit/tall/balloon bits combined with the color bits
        int[] resources = {
                R.drawable.tower_unlit_grey,
                R.drawable.tower_lit_grey,
                R.drawable.tower_unlit_tall_grey,
                R.drawable.tower_lit_tall_grey,
                R.drawable.balloon_grey,
                0,
                0,
                0,
                R.drawable.tower_unlit_red,
                R.drawable.tower_lit_red,
                R.drawable.tower_unlit_tall_red,
                R.drawable.tower_lit_tall_red,
                R.drawable.balloon_red,
                0,
                0,
                0,
                R.drawable.tower_unlit_yellow,
                R.drawable.tower_lit_yellow,
                R.drawable.tower_unlit_tall_yellow,
                R.drawable.tower_lit_tall_yellow,
                R.drawable.balloon_yellow,
                0,
                0,
                0,
                0,
                0
        };
        // Codes from populateBox and draw are 0-4, 8-12 or 16-20, all with a resource; slots whose
        // id is 0 stay null.
        towerBitmaps = new Bitmap[26];
        Resources r = iv.getResources();
        for (int i = 0; i < 26; i++) {
            if (resources[i] != 0) {
                towerBitmaps[i] = Util.decodeBitmapResource(r, resources[i]);
            }
        }
    }

    @Override
    public void draw(Canvas c, double scale) {
        final double SCALE_MAX = 1.0;
        final double FADE_START = 1000.0; // clearance above an obstacle where it starts to fade
        final double FADE_END = 2900.0; // clearance where the final fade-out starts
        final double YELLOW_CLEARANCE = 200.0; // clearance above which a close obstacle is yellow instead of red
        final int ALPHA_FULL = 255;
        final int ALPHA_VISIBLE = 224;
        final int ALPHA_HIDDEN = 144;
        final double altitude = iv != null ? iv.getAltitude() : 0.0;

        // All three conditions must hold: scale at most 1.0, a nonzero altitude, and the tallest
        // visible obstacle within 3000 of the altitude. With an empty list the max is 0, so any
        // altitude above 3000 draws nothing.
        if (!(scale > SCALE_MAX) && // max useful scale for obstacles
                altitude != 0.0 && // there is noplace to fly with altitude 0
                !(((altitude) - visibleObstaclesMaxMSL) > SAFE_ALT_CLEARANCE)) {
            // A redraw is requested when layerDataRead returns false.
            if (!layerDataRead(new Runnable() {
                @Override
                public void run() {
                    for (final Obstacle o : visibleObstacles) {
                        if (((altitude) - o.geo.alt) > SAFE_ALT_CLEARANCE) {
                            continue;
                        }

                        PointF pt = projection.locToXY(o.geo.lat, o.geo.lon);
                        int bitmapCode = o.bitmapCode;
                        int alpha;

                        /* Fading the obstacle out as we climb away from it */
                        if ((altitude) - o.geo.alt > FADE_START) {
                            // Between FADE_START and FADE_END alpha falls linearly from 224, e.g.
                            // clearance 1500 gives 224 - round(500 * 80 / 2000) = 204 and
                            // clearance 2900 gives 148. Past FADE_END it falls from 144 by 1.44
                            // per unit, reaching 0 at clearance 3000, where the SAFE_ALT_CLEARANCE
                            // skip begins. Faded obstacles keep the gray bitmap.
                            alpha = (altitude) - o.geo.alt > FADE_END
                                    ? ALPHA_HIDDEN - Math.round((float) ((altitude) - o.geo.alt - FADE_END) * 144.0F / 100.0F)
                                    : ALPHA_VISIBLE - Math.round((float) ((altitude) - o.geo.alt - FADE_START) * 80.0F / 2000.0F);
                        }
                        else {
                            // At clearance 1000 or less the obstacle is opaque and colored: yellow
                            // above 200, red at 200 or less, including obstacles above the current
                            // altitude, whose clearance is negative.
                            alpha = ALPHA_FULL;
                            if ((altitude) - o.geo.alt > YELLOW_CLEARANCE)
                                bitmapCode |= TOWER_YELLOW;
                            else
                                bitmapCode |= TOWER_RED;
                        }
                        paint.setAlpha(alpha);
                        // The bitmap's bottom center sits on the obstacle's position.
                        c.drawBitmap(towerBitmaps[bitmapCode],
                                pt.x - towerBitmaps[bitmapCode].getWidth() / 2,
                                pt.y - towerBitmaps[bitmapCode].getHeight(),
                                paint);
                    }
                }
            }))
                projection.postDraw();
        }
    }

    @Override
    public void viewportChanged() {
        /* Creating a structure of close-by obstacles */

        if (iv != null && app != null && app.db != null && app.db.isSchemaAtLeast(1, 3)) {
            // swap in the temp array with a new populated one later
            final ArrayList<Obstacle> tempObstacles = new ArrayList<Obstacle>();

            // This read block fills tempObstacles and visibleObstaclesMaxMSL; the write block
            // after it then makes tempObstacles the new visibleObstacles.
            layerDataRead(new Runnable() {
                @Override
                public void run() {
                    visibleObstaclesMaxMSL = 0;
                    // With the check on and the aircraft not in the air, nothing is added, so the
                    // new list is empty and the max altitude stays 0.
                    if (!inAirCheck || iv.isInTheAir()) // If we are in the air, or always check is not selected.
                    {
                        Boundary b = iv.getLatLonBoundary();
                        obstacleBoxes.add(b);
                        // Dump any obstacle nodes which have timed out since "now"
                        obstacleBoxes.timeout(10 * 1000);

                        GeoPoint p = iv.getMarkerCurrent();
                        for (BoundingBoxes.BoundaryInfo info : obstacleBoxes.boundaries) {
                            if (info.data == null) // the data  hasn't arrived yet
                                continue;

                            for (Obstacle obstacle : (ObstacleList) info.data) {
                                // Add only close-by/threatening obstacles
                                if (p.distanceToSeconds(obstacle.geo, (float) iv.getSpeedKT()) <= 600) { // 10 min
                                    tempObstacles.add(obstacle);
                                    visibleObstaclesMaxMSL = Math.max(visibleObstaclesMaxMSL, (int) obstacle.geo.alt);
                                }
                            }
                        }
                    }
                }
            });
            layerDataWrite(new Runnable() {
                @Override
                public void run() {
                    visibleObstacles = tempObstacles;
                }
            });
        }
    }

    public void toggleInAirCheck() {
        inAirCheck = !inAirCheck;
    }

    private class ObstacleBoxes extends BoundingBoxes<ObstacleList> {
        final String[] columns = {
                "lat", "lon",
                "msl", "agl", "lights", "type"
        };

        /**
         * Queries the half-open box south <= lat < north and west <= lon < east, ordered by msl.
         * On any exception the trace is printed and the result is null if the query failed, or the
         * list built so far; viewportChanged skips boxes whose data is null.
         */
        public ObstacleList populateBox(Boundary b) {
            ObstacleList obstacleList = null;
            Cursor c = null;
            try {
                c = app.db.query("obstacles",
                        columns,
                        "lat >= ? and lat < ? and lon >= ? and lon < ?",
                        new String[]{
                                Double.toString(b.south),
                                Double.toString(b.north),
                                Double.toString(b.west),
                                Double.toString(b.east)
                        },
                        null, null, "msl");

                obstacleList = new ObstacleList(c.getCount());
                while (c.moveToNext()) {
                    Obstacle obstacle = new Obstacle();
                    obstacle.geo = new GeoPoint(
                            c.getFloat(c.getColumnIndex("lat")),
                            c.getFloat(c.getColumnIndex("lon")),
                            c.getInt(c.getColumnIndex("msl"))
                    );

                    // Indices 3, 4 and 5 follow the order of the columns array, so reordering it
                    // changes what these reads return.
                    int agl = c.getInt(3); // select the fourth column (agl)
                    char lights = c.getString(4).charAt(0); // select the fifth column (lights)

                    String type = c.getString(5);
                    if (type.equals("B")) { // balloon
                        obstacle.bitmapCode = TOWER_BALLOON;
                    } else {
                        // A lights code of N or U gives an unlit tower and any other code a lit
                        // one; agl below 1000 is short, otherwise tall. Balloons (type B) ignore
                        // both.
                        obstacle.bitmapCode = (lights == 'N' || lights == 'U') ? TOWER_UNLIT : TOWER_LIT;
                        obstacle.bitmapCode |= ((agl < 1000) ? TOWER_SHORT : TOWER_TALL);
                    }
                    obstacleList.add(obstacle);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Runs on success and after an exception, so the cursor is closed either way.
                Database.safeCloseCursor(c);
            }
            return obstacleList;
        }
    }

    private static class Obstacle {
        int bitmapCode;
        GeoPoint geo;
    }

    private static class ObstacleList extends ArrayList<Obstacle> {
        private static final long serialVersionUID = -1371345504853823939L;

        public ObstacleList(int count) {
            super(count);
        }
    }
}
