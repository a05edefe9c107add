/*
 * Shows NEXRAD radar over the base map by downloading radar tiles and a per-snapshot timestamp
 * file over the network, and can loop through older snapshots. updateMaps reads the current
 * snapshot's timestamp through the file cache and resets the radar layer when that timestamp
 * changes. The inner layer uses the stored timestamp in drawComplete to report data age and to
 * drop a stale cached timestamp. setupMapLayer builds the layer and gives every chart of the radar
 * map an authenticated tile fetcher. syncLoopRadar starts or stops a low-priority thread that
 * steps snapshots through setNexradNextSnapshot, sharing weatherLayer with the UI thread.
 */
package com.eldatia.core.weather;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.eldatia.core.AuthFetcher;
import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseFetcher;
import com.eldatia.core.Database;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.FileCache;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.Map;
import com.eldatia.core.NetworkState;
import com.eldatia.core.R;
import com.eldatia.core.SingleMap;
import com.eldatia.core.layers.RadarLayer;
import com.eldatia.core.layers.TfrLayer;

import java.io.IOException;

/** Weather on top of the EldaTia base map via internet (wifi, 3g, ..) */
public class InternetWeather extends Weather implements AuthFetcher.OnCookieChanged {

    /**
     * Region used in every timestamp URL built in this class.
     */
    public static final String NEXRAD_REGION = "CONUS";

    /**
     * Seconds a frame stays on screen while looping: older snapshots hold 1 s, the latest
     * (snapshot 0) holds 3 s, as used in readyForNextSnapshot.
     */
    private static final int NEXRAD_LOOP_OLDER_FRAME_TIME = 1;
    private static final int NEXRAD_LOOP_LATEST_FRAME_TIME = 3;

    private Map radarMap;
    CheckBox looperCheckBox = null;
    CheckBox radarCheckBox = null;

    /**
     * Radar layer that remembers the current snapshot's data timestamp and when its tiles were all
     * drawn, which paces the looper.
     */
    private class InternetRadarLayer extends RadarLayer {

        private NexradLooperThread looper;
        /**
         * Last-modified time in millis of the snapshot's timestamp file, 0 while unknown.
         */
        long timeStamp;
        /**
         * Millis when the first swapped draw of the current snapshot completed; 0 until then and
         * reset by setSnapshot.
         */
        long tsAllTilesDrawn;
        final int minPerSnapshot;
        
        SingleMap.GetFetcher tileFetcher;

        public InternetRadarLayer(ImageViewer iv, double scale) {
            super(iv, scale);
            
            // Minutes between server snapshots, 30 on the alternate server and 15 otherwise; sets
            // how old data may get before its cached timestamp is dropped.
            minPerSnapshot = BaseActivity.isServerAlternate(iv.app) ? 30 : 15;            
            // Handed to each chart so tiles download through an AuthFetcher bound to the activity;
            // the local-filename flag is ignored.
            tileFetcher = new SingleMap.GetFetcher() {              
                @Override
                public BaseFetcher getNewFetcher(String url, boolean attemptLocalInternetFilename, String mimeType) {
                    return new AuthFetcher(InternetWeather.this.baseActivity, url, true, mimeType);
                }
            };
        }
        
        @Override
        protected void drawComplete(boolean swapped, Canvas canvas,
                double scale, Rect r, int missing) {
            // Stays as the status text when swapped is false; a swapped draw replaces it with the
            // data age.
            String netState = NetworkState.internet() ? "downloading .." : "no connection";
            if (swapped) {
                if (timeStamp != 0) {
                    final int nexradAge = (int) ((System.currentTimeMillis() - timeStamp) / 60000L);
                    // Stale when older than the snapshot's expected age: with 15 minutes and
                    // snapshot 2, anything over 45 minutes deletes the cached timestamp so the
                    // next update fetches it again, but only while online.
                    if(nexradAge > minPerSnapshot * (getSnapshot() + 1)) {
                        if (NetworkState.internet())
                            BaseActivity.fileCache.deleteCache(getUrlRadarTimestamp(NEXRAD_REGION, getSnapshot()));
                    }
                    netState = "age " + TfrLayer.getAgeString(nexradAge);
                } else {
                    netState = "age unknown";
                }
                // remember when all tiles of this snapshot were first drawn
                if (tsAllTilesDrawn == 0) tsAllTilesDrawn = System.currentTimeMillis();
            }
            // Shows the "internet" notification only while the draw is not swapped and the network
            // is active.
            updateNotification(!swapped && NetworkState.active(), "internet");
            updateNexradInfo(netState);
        }

        @Override
        public void resetRadar(long ts) {
            timeStamp = ts;
            super.resetRadar(ts);
        }

        @Override
        public void setSnapshot(int snapshot) {
            // Clearing tsAllTilesDrawn makes the looper wait for the new snapshot's tiles;
            // updateMaps then fetches that snapshot's timestamp, and an IOException is only
            // printed.
            super.setSnapshot(snapshot);
            tsAllTilesDrawn = 0L;
            try {
                InternetWeather.this.updateMaps();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void startLoop() {
            // Starts at most one looper until stopLoop clears the reference.
            if (looper == null)
                looper = BaseActivity.backgroundTaskLong(new NexradLooperThread(this));

            updateNexradLabel(true);
        }

        public void stopLoop() {
            if (looper != null) {
                // The thread sees the flag after its current sleep and then returns to snapshot 0
                // itself; dropping the reference lets a later startLoop create a fresh thread.
                looper.exit = true;
                looper = null;
            }

            updateNexradLabel(false);
        }

        public boolean readyForNextSnapshot() {
            int ss = getSnapshot();
            // the latest frame stays visible longer than older ones, counted from when all its tiles were drawn
            long timeToWait = (ss == 0 ? NEXRAD_LOOP_LATEST_FRAME_TIME : NEXRAD_LOOP_OLDER_FRAME_TIME) * 1000L;
            // A negative snapshot is always ready; otherwise all tiles must be drawn and the frame
            // time passed, e.g. snapshot 0 drawn at t becomes ready at t + 3000 ms.
            return (ss < 0 || (tsAllTilesDrawn > 0 && (System.currentTimeMillis() - tsAllTilesDrawn >= timeToWait)));
        }

        public boolean isLooping() {
            return  looper != null;
        }
    }

    public InternetWeather(BaseActivity activity, Runnable notifyUi, Database db) {
        super(activity, notifyUi, db);

        weatherLayerResource = R.id.internetlayers_container;
        supportsAirSigmets = true;
        // Registers for cookie changes so onCookieChanged can restart updates.
        AuthFetcher.addCookieWatcher(this);
    }

    public static String getUrlRadarTimestamp() {
        return getUrlRadarTimestamp(NEXRAD_REGION, 0);
    }

    public static String getUrlRadarTimestamp(String region, int snapshot) {
        // For region CONUS and snapshot 2 the path is /ss/maps/radar/CONUS/2/radar_update.txt,
        // expanded by getEldaTiaFullUrl.
        return BaseActivity.getEldaTiaFullUrl(
                String.format("/ss/maps/radar/%s/%d/radar_update.txt", region, snapshot));
    }

    public void setRadarMap(Map map) {
        radarMap = map;
        // Also applied to a layer that already exists.
        if (weatherLayer != null) {
                ((RadarLayer) weatherLayer).setMap(radarMap);
        }
    }

    protected void setUpdates(boolean on) {
        // Without an auth cookie updates are disabled whatever on is.
        if (!AuthFetcher.hasCookie())
            disableUpdates();
        else
            super.setUpdates(on);
    }

    public void updateMaps() throws IOException {
        // Nothing to refresh until setupMapLayer has created the layer.
        if(weatherLayer == null) {
            return;
        }
        final InternetRadarLayer radarLayer = (InternetRadarLayer) weatherLayer;
        
        final String tsUrl = getUrlRadarTimestamp(NEXRAD_REGION, radarLayer.getSnapshot());        
        FileCache.CacheFileStream tsFile = BaseActivity.fileCache.getCacheBackedHttpUrlStream(tsUrl, true, baseActivity, false);
        if(tsFile != null) {
            // Holds the cached file's lock while reading its time and closing the stream.
            synchronized(tsFile.file) {
                try {
                    // read last-updated timestamp
                    long timeStamp = BaseActivity.fileCache.getLastModified(tsUrl);
                    // A raw stream resets the radar, and the override also stores the time;
                    // otherwise only the time is recorded and tiles are kept.
                    if(radarLayer.timeStamp != timeStamp) {
                            // new radar data is available, reset maps layer
                        if (tsFile.raw)
                            radarLayer.resetRadar(timeStamp);
                        else
                            radarLayer.timeStamp = timeStamp;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        tsFile.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else {
            // With no timestamp stream the radar is reset without a time.
            radarLayer.resetRadar();
        }
    }

    protected void setUpdates() {
        // Updates run only while radar is shown.
        setUpdates(getShowRadar());
    }

    public void setupMapLayer(final EldaTiaActivity activity, final ImageViewer iv) {
        if (getShowRadar()) {
            // A new layer, with its fetcher wired into the charts, is made only when none exists
            // or a different layer type is present.
            if (weatherLayer == null || (weatherLayer != null && !(weatherLayer instanceof InternetRadarLayer))) {
                InternetRadarLayer layer = new InternetRadarLayer(iv, iv.getScreenScale());
                layer.setMap(radarMap);
                weatherLayer = layer;

                if (radarMap != null) {
                    for(SingleMap singleMap : radarMap.charts) {                            
                        singleMap.setGetNewFetcher(layer.tileFetcher);
                    }
                }
            }
            updateFromCacheIfNeeded(false);
            syncLoopRadar();
        } else
            tearDownNexrad();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // Stops the looper and drops the layer after the base deactivation.
        tearDownNexrad();
    }
    
    private void tearDownNexrad() {
        if(weatherLayer != null) {
            ((InternetRadarLayer)weatherLayer).stopLoop();
            // A later setupMapLayer call then builds a new layer.
            weatherLayer = null;
        }
    }

    public void syncLoopRadar() {
        super.syncLoopRadar();

        if (weatherLayer != null) {
            InternetRadarLayer radarLayer = (InternetRadarLayer) weatherLayer;

            if (getLoopRadar()) {
                radarLayer.startLoop();
            } else {
                radarLayer.stopLoop();
            }
        }
    }

    public void setupLayerSelector(final EldaTiaActivity activity, final ImageViewer iv, View btnWeather, View radar) {
        super.setupLayerSelector(activity, iv, btnWeather, radar);
        // looper only on nexrad radar layer
        looperCheckBox = (CheckBox)radar.findViewById(R.id.radar_loop);
        looperCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setLoopRadar(isChecked);
            }
        });
        looperCheckBox.setChecked(getLoopRadar());
        looperCheckBox.setVisibility(getShowRadar() ? View.VISIBLE : View.GONE);

        radarCheckBox = (CheckBox)radar.findViewById(R.id.layer_radar);
        // Removing the listener first keeps the initial setChecked from calling setShowRadar and
        // setupMapLayer.
        radarCheckBox.setOnCheckedChangeListener(null);
        radarCheckBox.setChecked(getShowRadar());
        radarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setShowRadar(isChecked);
                setupMapLayer(activity, iv);
                if (getShowRadar()) {
                    baseActivity.toast("NEXRAD base reflectivity imagery requires network and is delayed");
                    looperCheckBox.setVisibility(View.VISIBLE);
                } else {
                    iv.msgBox.setNexrad(null); // Hide AGE
                    looperCheckBox.setVisibility(View.GONE);
                }
                iv.redrawNowAsync();
            }
        });
    }

    public int getNexradSnapshot() {
        // 0, the latest snapshot, when there is no layer.
        return weatherLayer != null ? ((InternetRadarLayer) weatherLayer).getSnapshot() : 0;
    }

    public boolean setNexradSnapshot(int snapshot, boolean force) {
        if(snapshot >= 0 && weatherLayer != null) {
            InternetRadarLayer radarLayer = (InternetRadarLayer)weatherLayer;
            // Without force the snapshot changes only when it differs and the current frame has
            // been shown long enough; true means it changed.
            if(force || (radarLayer.getSnapshot() != snapshot && radarLayer.readyForNextSnapshot())) {
                radarLayer.setSnapshot(snapshot);
                return true;
            }
        }
        return false;
    }

    public int setNexradNextSnapshot() {
        int snapshot = getNexradSnapshot();
        if(snapshot < 0) {
            return snapshot;
        }

        // Steps down by one modulo 10: 3 gives 2 and 0 wraps to 9.
        int older = (snapshot + 9) % 10; // older: -1 mod 10
        if(setNexradSnapshot(older, false)) {
            return older;
        }

        // Unchanged when the current frame is not ready yet.
        return snapshot; // busy
    }

    @Override
    public void onCookieChanged() {
        wakeUpUpdatesIfNeeded(true);
    }

    private class NexradLooperThread extends Thread {

        /**
         * Volatile because stopLoop writes it from another thread.
         */
        public volatile boolean exit = false;
        private InternetRadarLayer radar;

        public NexradLooperThread(InternetRadarLayer radar) {
            super("NEXRAD Looper Thread");
            setPriority(MIN_PRIORITY);

            this.radar = radar;
        }

        @Override
        public void run() {
            // Polls every 500 ms; an interrupt is ignored, so only the exit flag ends the loop,
            // after which snapshot 0 is forced back.
            while(!exit) {
                if(radar.readyForNextSnapshot()) {
                    setNexradNextSnapshot();
                }

                try {
                    sleep(500L);
                } catch (InterruptedException e) {}
            }

            // go back to the latest frame
            setNexradSnapshot(0, true);
        }
    }
}
