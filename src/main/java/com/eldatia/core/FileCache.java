/*
 * Keeps a disk cache of HTTP responses, bitmaps and text, each stored at a path built from the
 * CRC32 of its URL inside two levels of hex-named folders, with a companion "meta" file holding
 * the response's ETag and Last-Modified values. Callers go through getCacheBackedHttpUrlStream,
 * which serves the cached file while it is younger than its valid age and otherwise fetches it,
 * sending the saved values back so an unchanged reply only refreshes the file's time. The File
 * objects handed out by cacheFile act as per-path locks shared by every reader and writer of that
 * path. A shared connection state lets repeated failures suspend network use, or a caller force
 * fresh fetches, for a set time. A low-priority thread checks the folders and periodically trims
 * them by age.
 */
package com.eldatia.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eldatia.core.weather.InternetWeather;
import com.eldatia.core.weather.Weather;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;

import org.apache.http.HttpResponse;

public class FileCache {
    private File cacheDir;
    /**
     * Default valid age of 10 minutes, used by validCache when validMap has no entry for a file's
     * path.
     */
    private final long validCacheAgeMillis;
    /**
     * Age of 12 hours handed to the trimmer for every path that staleMap does not override.
     */
    private final long maxCacheAgeMillis;
    /**
     * Minimum gap between trim passes; the trimmer wakes every 10 seconds, so a pass starts up to
     * 10 seconds after the gap has passed.
     */
    private final long cacheTrimFrequency;
    private FileCacheTrimmerThread trimmer;
    /**
     * How long a forced or suspended state lasts before a posted ResumeNormalConnection sets it
     * back to NORMAL.
     */
    private final long connectionStateTimeout;
    private final int connectionEstablishTimeout;
    private final int connectionReadTimeout;
    private ConnectionState connectionState;
    /**
     * Distinct URLs that failed within the last minute, kept synchronized because fetch threads
     * add to it while UnregisterError removes entries on a Handler thread; a URL failing twice
     * counts once.
     */
    private Set<String> connectionErrors1Min;
    /**
     * Each level is named by one hex digit of the checksum, giving 16 × 16 = 256 leaf folders.
     */
    private final int HASH_DIRS_LEVELS = 2;
    private String logTag;
    /**
     * Maps each response header saved in a meta file to the request header that sends its value
     * back on the next conditional request.
     */
    private HashMap<String, String> httpHeaders;
    private final String EXTENSION_HEADERS;
    private final String EXTENSION_TEMP;
    /**
     * Stale ages keyed by full cache file path, not by URL; used by the trimmer in place of
     * maxCacheAgeMillis.
     */
    private HashMap<String, Long> staleMap;
    /**
     * Valid ages keyed by full cache file path; validCache uses an entry here in place of
     * validCacheAgeMillis.
     */
    private HashMap<String, Long> validMap;
    /**
     * Holds one File per path so that synchronized blocks on equal paths lock the same object;
     * entries are never removed in this class.
     */
    private HashMap<String, File> cacheFiles;

    /**
     * Durations in milliseconds, e.g. DAY = 1000 × 60 × 60 × 24 = 86,400,000.
     */
    public static final long MINUTE = (1000 * 60);
    public static final long HOUR = (MINUTE * 60);
    public static final long DAY = (HOUR * 24);

    /**
     * Tells fetchBitmap what to hand back: ALWAYS returns whatever is cached, IF_FETCHED only a
     * bitmap downloaded in that call, and NEVER decodes only to store a crop and then recycles it.
     */
    public static enum BitmapReturn {
        NEVER, ALWAYS, IF_FETCHED,
    }

    /**
     * Stream over a cache file that also carries the File used as that path's lock and whether its
     * content was just downloaded.
     */
    public class CacheFileStream extends FileInputStream {
        /**
         * True when the file was written from a response fetched in the call that opened this
         * stream, which fetchBitmap reads as "not yet cropped".
         */
        public boolean raw = false;
        public File file = null;

        /**
         * The private constructors leave raw false and file null.
         */
        private CacheFileStream(String fileName) throws FileNotFoundException {
            super(fileName);
        }

        private CacheFileStream(File file) throws FileNotFoundException {
            super(file);
        }

        private CacheFileStream(FileDescriptor fd) {
            super(fd);
        }

        /**
         * Looks up the shared File for the path so callers synchronize on the same object as the
         * cache's writers.
         */
        public CacheFileStream(String fileName, boolean raw) throws FileNotFoundException {
            super(fileName);
            this.raw = raw;
            this.file = cacheFile(fileName);
        }

        public CacheFileStream(File file, boolean raw) throws FileNotFoundException {
            super(file);
            this.raw = raw;
            this.file = file;
        }
    }

    private class FileCacheTrimmerThread extends Thread {
        public volatile boolean exit = false;

        public FileCacheTrimmerThread() {
            super("File Cache Trimmer Thread");
            this.setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            // Runs once before the loop, passing each of the 256 leaf folders to
            // BaseActivity.verifyDirExists.
            verifyHashDirsExist(cacheDir + "/", 0);
            long lastTrimmed = 0;
            while (!exit) {
                long currentTime = System.currentTimeMillis();
                // A lastTrimmed of 0 makes the first pass run at once; after that a pass runs when
                // more than cacheTrimFrequency has elapsed.
                if (lastTrimmed == 0 || (currentTime - lastTrimmed) > cacheTrimFrequency) {
                    // Holding the FileCache monitor keeps a trim pass from overlapping deleteAll,
                    // which takes the same lock.
                    synchronized (FileCache.this) {
                        putAgeOverrides();
                        trimHashDirs(cacheDir + "/", 0);
                        lastTrimmed = currentTime;
                    }
                }
                try {
                    // Interrupts only cut the sleep short; the loop ends solely when exit is set.
                    sleep(10000L);
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Recurses one hex digit per level: level 0 visits "0/" to "F/", level 1 appends a second
         * digit, and at level 2 the folder itself, e.g. cacheDir/3/B/, is checked.
         */
        private void verifyHashDirsExist(String dirName, int level) {
            if (level < HASH_DIRS_LEVELS) {
                for (int i = 0; i < 16; i++) {
                    verifyHashDirsExist(String.format("%s%1X/", dirName, i), level + 1);
                }
            } else {
                BaseActivity.verifyDirExists(new File(dirName));
            }
        }

        private void trimHashDirs(String dirName, int level) {
            if (level < HASH_DIRS_LEVELS) {
                for (int i = 0; i < 16; i++) {
                    trimHashDirs(String.format("%s%1X/", dirName, i), level + 1);
                }
            } else {
                // Each leaf folder is trimmed with staleMap so per-path stale ages apply, and
                // maxCacheAgeMillis as the general age.
                BaseActivity.trimFilesByAge(new File(dirName), null, staleMap, maxCacheAgeMillis);
            }
        }
    }

    /**
     * NORMAL fetches when the cache is stale, SUSPENDED skips the network and serves the cache,
     * and FORCED makes validCache report every file stale so each request goes to the network.
     */
    private static enum ConnectionState {
        NORMAL, SUSPENDED, FORCED,
    }

    /**
     * Shared defaults; cacheDir is set and the trimmer started only by the public constructors.
     */
    private FileCache() {
        validCacheAgeMillis = (MINUTE * 10);
        maxCacheAgeMillis = (HOUR * 12);
        cacheTrimFrequency = (5 * MINUTE);
        connectionStateTimeout = (30 * 1000);
        connectionEstablishTimeout = (10 * 1000);
        connectionReadTimeout = (30 * 1000);
        connectionState = ConnectionState.NORMAL;
        connectionErrors1Min = Collections.synchronizedSet(new HashSet<String>());
        EXTENSION_HEADERS = "meta";
        EXTENSION_TEMP = "temp";
        staleMap = new HashMap<String, Long>();
        validMap = new HashMap<String, Long>();
        cacheFiles = new HashMap<String, File>();
        logTag = this.getClass().getSimpleName();
        httpHeaders = new HashMap<String, String>();
    }

    public FileCache(String cacheFolder) {
        this(new File(cacheFolder));
    }

    public FileCache(File cacheFolder) {
        this();
        cacheDir = cacheFolder;
        // The trimmer reads cacheDir, so the folder must be assigned before this line.
        trimmer = BaseActivity.backgroundTaskLong(new FileCacheTrimmerThread());
        // Keys are saved response headers, values the request headers that echo them.
        httpHeaders.put("ETag", "If-None-Match");
        httpHeaders.put("Last-Modified", "If-Modified-Since");
    }

    // The overrides name URLs of the current data server, which an activity sets after the cache
    // is built (and the user may change), so they are put for each server when first used.
    private String overridesMetarsUrl;

    /**
     * Called under validMap's lock from both the trimmer and each fetch; the comparison with the
     * current METAR URL makes repeat calls return at once, so the entries are only added when that
     * URL changes.
     */
    private void putAgeOverrides() {
        synchronized (validMap) {
            if (Weather.getUrlMetars().equals(overridesMetarsUrl))
                return;
            overridesMetarsUrl = Weather.getUrlMetars();
            // TFR files are kept for a week before they are trimmed as stale.
            staleMap.put(cacheFileName(Weather.getUrlTfrs()), (7 * DAY));
            staleMap.put(cacheFileName(Weather.getUrlTfrs(), null, EXTENSION_HEADERS), (7 * DAY));
            // Both the body and its meta file get the same age, so validators and content are
            // treated as stale together.
            validMap.put(cacheFileName(Weather.getUrlTfrs()), (5 * MINUTE));
            validMap.put(cacheFileName(Weather.getUrlTfrs(), null, EXTENSION_HEADERS), (5 * MINUTE));
            validMap.put(cacheFileName(Weather.getUrlMetars()), (5 * MINUTE));
            validMap.put(cacheFileName(Weather.getUrlMetars(), null, EXTENSION_HEADERS), (5 * MINUTE));
            // Radar timestamps use a shorter valid cache age.
            for (int i = 0; i < 10; i++) {
                validMap.put(cacheFileName(InternetWeather.getUrlRadarTimestamp("CONUS", i)), 5 * MINUTE);
                validMap.put(cacheFileName(InternetWeather.getUrlRadarTimestamp("CONUS", i), null, EXTENSION_HEADERS), 5 * MINUTE);
            }
        }
    }

    public void resumeNormalConnection(Handler handler) {
        resumeNormalConnection(handler, 0);
    }

    /**
     * With a null handler nothing is posted, so a forced or suspended state then lasts until
     * another call resets it.
     */
    public void resumeNormalConnection(Handler handler, long delay) {
        if (handler != null) {
            handler.postDelayed(new ResumeNormalConnection(handler), delay);
        }
    }

    /**
     * FORCED ends connectionStateTimeout (30 seconds) later, through the posted runnable.
     */
    public void forceConnection(Handler handler) {
        connectionState = ConnectionState.FORCED;
        resumeNormalConnection(handler, connectionStateTimeout);
    }

    public boolean isConnectionForced() {
        return (connectionState == ConnectionState.FORCED);
    }

    public void suspendConnection(Handler handler, boolean force) {
        // Suspends when force is set or more than two distinct URLs failed in the last minute,
        // e.g. on the third failing URL; otherwise the current state, including FORCED, is kept.
        connectionState = (force || connectionErrors1Min.size() > 2) ? ConnectionState.SUSPENDED : connectionState;
        // Posts a resume only when suspended; if the state was already SUSPENDED, another resume
        // is posted and the first to run ends the suspension.
        if (isConnectionSuspended()) {
            resumeNormalConnection(handler, connectionStateTimeout);
        }
    }

    public boolean isConnectionSuspended() {
        return (connectionState == ConnectionState.SUSPENDED);
    }

    private class ResumeNormalConnection implements Runnable {
        private Handler handler;

        public ResumeNormalConnection(Handler handler) {
            super();
            this.handler = handler;
        }

        @Override
        public void run() {
            // Removes any still-pending posts of this same instance only; other
            // ResumeNormalConnection instances stay queued and each sets NORMAL when it runs.
            handler.removeCallbacks(this);
            connectionState = ConnectionState.NORMAL;
        }
    }

    private void registerError(BaseActivity activity, String urlString) {
        connectionErrors1Min.add(urlString);
        // Without an activity the timer runs on a Handler bound to the main looper.
        Handler handler = activity != null ? activity.getHandler() : new Handler(Looper.getMainLooper());
        // The entry is removed 60 seconds after this error; if the same URL failed again
        // meanwhile, this earlier removal still drops it.
        handler.postDelayed(new UnregisterError(urlString), 60L * 1000L);
        // Passing false leaves the decision to the error count.
        suspendConnection(handler, false);
    }

    private class UnregisterError implements Runnable {
        private String errorUrl;

        public UnregisterError(String urlString) {
            super();
            this.errorUrl = urlString;
        }

        @Override
        public void run() {
            connectionErrors1Min.remove(errorUrl);
        }
    }

    String cacheFileName(String url) {
        return cacheFileName(url, null, null);
    }

    /**
     * Example: if the checksum formats to "1A2B3C4D", the result is cacheDir/1/A/1A2B3C4D, or
     * cacheDir/1/A/p_1A2B3C4D.meta with prefix "p" and extension "meta". A null URL yields null.
     */
    String cacheFileName(String url, String prefix, String extension) {
        if (url == null) {
            return null;
        }
        CRC32 crc32 = new CRC32();
        crc32.reset();
        // getBytes uses the platform default charset, so the checksum depends on it for non-ASCII
        // URLs.
        crc32.update(url.getBytes());
        StringBuilder path = new StringBuilder(cacheDir.getPath());
        path.append("/");
        // %08X pads to eight upper-case hex digits, so the first two characters always exist and
        // match the folder names made by the trimmer.
        String sum = String.format("%08X", crc32.getValue());
        for (int i = 0; i < HASH_DIRS_LEVELS; i++) {
            path.append(sum.charAt(i));
            path.append("/");
        }
        return path.toString() + (prefix != null ? (prefix + "_") : "") + sum + (extension != null ? ("." + extension) : "");
    }

    /**
     * Returns the same File instance for equal path strings, which is what makes
     * synchronized(cache) exclude other users of that path; a null name fails here because new
     * File(null) throws NullPointerException.
     */
    File cacheFile(String fileName) {
        synchronized (cacheFiles) {
            if (!cacheFiles.containsKey(fileName)) {
                cacheFiles.put(fileName, new File(fileName));
            }
            return cacheFiles.get(fileName);
        }
    }

    boolean cacheStream(String url, InputStream response) {
        boolean result = false;
        if (response != null) {
            try {
                File cache = cacheFile(cacheFileName(url));
                // Writing to a temp file and renaming it while holding the body's lock means
                // readers locking the same File see either the old content or the complete new
                // one.
                synchronized (cache) {
                    // The temp file is guarded by the body's File, not by its own.
                    File cacheTemp = cacheFile(cacheFileName(url, null, EXTENSION_TEMP));
                    result = BaseActivity.streamToFile(response, cacheTemp);
                    if (result) {
                        if (cache.exists()) {
                            cache.delete();
                        }
                        cacheTemp.renameTo(cache);
                    }
                }
            } catch (Exception e) {
                if (EldaTiaActivity.isOutOfSpace(e)) {
                    BaseActivity.handleOutOfSpace(logTag);
                } else {
                    e.printStackTrace();
                }
            }
        } else {
            // A null response stores an empty file, which existsCache then reports as present.
            result = cacheText(url, "");
        }
        return result;
    }

    /**
     * The name is hashed like a URL, so the bitmap lands at the same path a fetch of that string
     * uses.
     */
    boolean cacheBitmap(String cacheFileName, Bitmap bitmap) {
        boolean result = false;
        if (bitmap != null) {
            try {
                File cache = cacheFile(cacheFileName(cacheFileName));
                synchronized (cache) {
                    FileOutputStream cacheStream = new FileOutputStream(cache);
                    try {
                        // result becomes true once compress and flush return without throwing;
                        // out-of-space failures go to handleOutOfSpace.
                        bitmap.compress(Bitmap.CompressFormat.WEBP, 100, cacheStream);
                        cacheStream.flush();
                        result = true;
                    } finally {
                        cacheStream.close();
                    }
                }
            } catch (Exception e) {
                if (EldaTiaActivity.isOutOfSpace(e)) {
                    BaseActivity.handleOutOfSpace(logTag);
                } else {
                    e.printStackTrace();
                }
            }
        } else {
            result = cacheText(cacheFileName, "");
        }
        return result;
    }

    public boolean cacheText(String requestURL, String responseText) {
        return cacheText(requestURL, null, null, responseText);
    }

    /**
     * Overwrites the file at the path built from URL, prefix and extension; null text writes an
     * empty file, and the result is false when writing throws.
     */
    public boolean cacheText(String requestURL, String prefix, String extension, String responseText) {
        File cache = cacheFile(cacheFileName(requestURL, prefix, extension));
        boolean result = false;
        try {
            synchronized (cache) {
                FileWriter cacheText = new FileWriter(cache);
                try {
                    cacheText.write(responseText != null ? responseText : "");
                    cacheText.flush();
                } finally {
                    cacheText.close();
                }
                result = true;
            }
        } catch (Exception e) {
            if (EldaTiaActivity.isOutOfSpace(e)) {
                BaseActivity.handleOutOfSpace(logTag);
            } else {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null when the file is missing or reading throws.
     */
    private String fetchTextFromCache(String url, String extension) {
        String result = null;
        try {
            File cache = cacheFile(cacheFileName(url, null, extension));
            if (cache != null && cache.exists()) {
                synchronized (cache) {
                    FileInputStream responseStream = new FileInputStream(cache);
                    result = loadStringFromStream(responseStream);
                    responseStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Empties the file rather than deleting it, so it still exists but holds nothing.
     */
    void resetCache(String url, String prefix, String extension) {
        cacheText(url, prefix, extension, "");
    }

    /**
     * Runs on a background thread under the FileCache monitor, so it waits for any trim pass in
     * progress.
     */
    public void deleteAll() {
        BaseActivity.backgroundTaskShort(new Thread("Complete Cache Delete Thread") {
            @Override
            public void run() {
                synchronized (FileCache.this) {
                    BaseActivity.deleteFiles(cacheDir, null);
                }
            }
        });
    }

    /**
     * Deletion runs on a background thread, so the file may still exist when this method returns.
     */
    public void deleteCache(final String url) {
        BaseActivity.backgroundTaskShort(new Thread("Cache Delete Thread (" + url + ")") {
            @Override
            public void run() {
                deleteCache(url, null, null);
            }
        });
    }

    /**
     * With no extension, deletes the body and then recurses once for its meta file; that call has
     * an extension and stops there.
     */
    void deleteCache(String url, String prefix, String extension) {
        File cache = cacheFile(cacheFileName(url, prefix, extension));
        synchronized (cache) {
            if (cache.exists()) {
                cache.delete();
            }
            if (extension == null) {
                deleteCache(url, prefix, EXTENSION_HEADERS);
            }
        }
    }

    /**
     * Sets the modification time to now so validCache treats the file as freshly fetched, and with
     * no extension does the same for the meta file.
     */
    void blessCache(String url, String prefix, String extension) {
        File cache = cacheFile(cacheFileName(url, prefix, extension));
        synchronized (cache) {
            if (cache.exists()) {
                // When setLastModified returns false, growing the file by one byte and shrinking
                // it back writes to it, which updates the time while leaving the content
                // unchanged.
                if (!cache.setLastModified(System.currentTimeMillis())) {
                    try {
                        RandomAccessFile cacheAccess = new RandomAccessFile(cache, "rw");
                        try {
                            long cacheLength = cacheAccess.length();
                            cacheAccess.setLength(cacheLength + 1);
                            cacheAccess.setLength(cacheLength);
                        } finally {
                            cacheAccess.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (extension == null) {
                blessCache(url, prefix, EXTENSION_HEADERS);
            }
        }
    }

    boolean validCache(String url, String prefix, String extension) {
        return validCache(cacheFile(cacheFileName(url, prefix, extension)));
    }

    boolean validCache(File cache) {
        boolean result = !isConnectionForced();
        if (result) {
            long fileAge;
            synchronized (cache) {
                // A missing file gets age -1, which the check below rejects.
                fileAge = cache.exists() ? (System.currentTimeMillis() - cache.lastModified()) : -1L;
            }
            // Example: a METAR body written 6 minutes ago has a 5 minute override and is stale,
            // while a file with no override and the same age is valid under the 10 minute default.
            long validCacheAge = this.validMap.containsKey(cache.getPath()) ? this.validMap.get(cache.getPath()) : this.validCacheAgeMillis;
            // A modification time in the future gives a negative age and also counts as stale.
            result = (fileAge < validCacheAge) && (fileAge >= 0);
        }
        return result;
    }

    boolean existsCache(String url, String prefix, String extension) {
        File cache = cacheFile(cacheFileName(url, prefix, extension));
        return cache.exists();
    }

    /**
     * Returns the saved Last-Modified header as milliseconds, else the body file's modification
     * time, else 0 when neither exists.
     */
    public long getLastModified(String url) {
        long lastModified = 0;
        String lastModifiedString = getCachedHeader(url, "Last-Modified");
        if (lastModifiedString != null) {
            try {
                // Parses the HTTP date form with the US locale so day and month names read the
                // same on any device; an unparseable value leaves 0 and falls through.
                lastModified = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(lastModifiedString).getTime();
            } catch (ParseException e) {
            }
        }
        if (lastModified == 0) {
            File modifiedFile = cacheFile(cacheFileName(url));
            if (modifiedFile.exists()) {
                lastModified = modifiedFile.lastModified();
            }
        }
        return lastModified;
    }

    /**
     * Meta lines have the form "Name=value"; a line is used only when splitting on "=" yields two
     * parts, so values containing "=" are skipped. Returns null when there is no meta file or no
     * line matches.
     */
    private String getCachedHeader(String url, String headerName) {
        String headersString = fetchTextFromCache(url, EXTENSION_HEADERS);
        if (headersString != null) {
            String[] headers = headersString.split("\n");
            for (String header : headers) {
                String[] headerValues = header.split("=");
                if (headerValues.length == 2) {
                    if (headerValues[0].equals(headerName)) {
                        return headerValues[1];
                    }
                }
            }
            return null;
        } else {
            return headersString;
        }
    }

    /**
     * Sends authenticated requests through AuthFetcher and saves the validators of its response
     * through the callback below.
     */
    private class CacheAuthFetcher extends AuthFetcher {
        public CacheAuthFetcher(BaseActivity activity, String urlString) {
            super(activity, urlString, true);
        }

        @Override
        public void responseCallback(HttpResponse response) {
            headersSaveResponse(urlString, response);
        }
    }

    /**
     * Passes no crop and treats the given name as the URL.
     */
    public Bitmap fetchBitmap(String cacheFileName, BitmapReturn bitmapReturn) {
        return fetchBitmap(cacheFileName, bitmapReturn, null, null);
    }

    /**
     * Fetches a bitmap from url, mapping NEVER to IF_FETCHED so a new download comes back, and if
     * one does and cacheFileName is set, queues deletion of that entry, decodes what is cached
     * under cacheFileName, draws the fetched bitmap over it at the origin, recycles the fetched
     * one and stores the result under cacheFileName. Returns that result, or null under NEVER.
     */
    public Bitmap fetchBitmap(String cacheFileName, BitmapReturn bitmapReturn, String url, final Integer cropTop, final Integer cropHeight) {
        Bitmap rawBitmap = fetchBitmap(url, (bitmapReturn == BitmapReturn.NEVER ? BitmapReturn.IF_FETCHED : bitmapReturn), cropTop, cropHeight);
        Bitmap croppedBitmap = null;
        if (rawBitmap != null && cacheFileName != null) {
            deleteCache(cacheFileName);
            croppedBitmap = fetchBitmap(cacheFileName, BitmapReturn.ALWAYS, cropTop, cropHeight);
            if (croppedBitmap != null) {
                Canvas croppedCanvas = new Canvas(croppedBitmap);
                croppedCanvas.drawBitmap(rawBitmap, 0, 0, null);
                rawBitmap.recycle();
                cacheBitmap(cacheFileName, croppedBitmap);
                if (bitmapReturn == BitmapReturn.NEVER) {
                    croppedBitmap.recycle();
                    croppedBitmap = null;
                }
            }
        }
        return croppedBitmap;
    }

    public Bitmap fetchBitmap(String url, BitmapReturn bitmapReturn, final Integer cropTop, final Integer cropHeight) {
        Bitmap bitmap = null;
        CacheFileStream httpInputStream = getCacheBackedHttpUrlStream(url);
        if (httpInputStream != null) {
            // The lock is held through decoding, cropping and writing back, so no writer replaces
            // the file meanwhile.
            synchronized (httpInputStream.file) {
                try {
                    // Decodes when the file exists and ALWAYS was asked, or the file was just
                    // fetched and either IF_FETCHED was asked or a crop is due. Example: NEVER
                    // with crop values and a fresh download decodes, crops and stores; NEVER on an
                    // older cached file decodes nothing.
                    if (httpInputStream.file.exists() &&
                            (bitmapReturn == BitmapReturn.ALWAYS ||
                                    (httpInputStream.raw && (bitmapReturn == BitmapReturn.IF_FETCHED
                                            || (cropTop != null && cropHeight != null))))) {
                        bitmap = loadBitmapFromStream(httpInputStream);
                        httpInputStream.close();
                        if (bitmap != null) {
                            // Only freshly fetched files are cropped; the crop is written back
                            // under the same URL, so later reads come from the cache already
                            // cropped and with raw false, which prevents cropping twice.
                            if (httpInputStream.raw && cropTop != null && cropHeight != null) {
                                bitmap = clipBitmap(bitmap, cropTop, cropHeight);
                                cacheBitmap(url, bitmap);
                            }
                        } else {
                            // A null decode lands in the catch below, which removes the entry so
                            // the next call fetches again.
                            throw new Exception("Error decoding bitmap.");
                        }
                    }
                } catch (OutOfMemoryError oom) {
                    BaseActivity.handleOutOfMemory("decoding bitmap from cache");
                } catch (Exception e) {
                    if (EldaTiaActivity.isOutOfSpace(e)) {
                        BaseActivity.handleOutOfSpace(logTag);
                    }
                    // Any failure here, including an out-of-space write, queues deletion of the
                    // body and its meta file.
                    deleteCache(url);
                } finally {
                    try {
                        httpInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Recycles what the caller did not ask for: every bitmap under NEVER, and under
            // IF_FETCHED one read from an older cache file.
            if ((bitmapReturn == BitmapReturn.NEVER ||
                    (bitmapReturn == BitmapReturn.IF_FETCHED && !httpInputStream.raw))
                    && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * A validCacheAge of 0 adds no override, so the path keeps its existing or default valid age.
     */
    public CacheFileStream getCacheBackedHttpUrlStream(String url) {
        return getCacheBackedHttpUrlStream(url, 0L);
    }

    public CacheFileStream getCacheBackedHttpUrlStream(String url, long validCacheAge) {
        return getCacheBackedHttpUrlStream(url, false, null, false, validCacheAge);
    }

    public CacheFileStream getCacheBackedHttpUrlStream(String url, boolean auth, BaseActivity activity, boolean forceGzip) {
        return getCacheBackedHttpUrlStream(url, auth, activity, forceGzip, 0L);
    }

    /**
     * Serves the cache file for url, downloading it first when stale and the network is usable; a
     * failed download falls back to the existing file. Returns null when no cache file exists
     * afterwards, when auth is asked without a cookie, or on any exception.
     */
    public CacheFileStream getCacheBackedHttpUrlStream(String url, boolean auth, BaseActivity activity, boolean forceGzip, long validCacheAge) {
        InputStream responseStream = null;
        boolean responseFetched = false;
        CacheFileStream cacheStream = null;
        HttpURLConnection connection = null;
        try {
            String cachePath = cacheFileName(url);
            File cacheFile = cacheFile(cachePath);
            // Refreshes the age overrides before this path's valid age is checked.
            putAgeOverrides();
            synchronized (cacheFile) {
                // The first age given for a path is kept; later calls with another age do not
                // replace it, and an entry from putAgeOverrides takes precedence.
                if (validCacheAge > 0 && !validMap.containsKey(cachePath)) {
                    validMap.put(cachePath, validCacheAge);
                    validMap.put(cacheFileName(url, null, EXTENSION_HEADERS), validCacheAge);
                }
                if (!validCache(cacheFile)) {
                    if (NetworkState.active() && !isConnectionSuspended()) {
                        CacheAuthFetcher fetcher = null;
                        if (auth) {
                            if (!AuthFetcher.hasCookie()) {
                                // Without the cookie nothing is fetched and not even the cached
                                // copy is returned.
                                return null;
                            }
                            fetcher = new CacheAuthFetcher(activity, url);
                            fetcher.setForceUngzip(forceGzip);
                        } else {
                            connection = (HttpURLConnection) new URL(url).openConnection();
                            connection.setConnectTimeout(connectionEstablishTimeout);
                            connection.setReadTimeout(connectionReadTimeout);
                            connection.setRequestProperty("User-Agent", BaseActivity.httpUserAgent);
                            // Adds conditional request headers from the validators saved with the
                            // previous response.
                            headersLoadRequest(connection);
                        }
                        try {
                            // Tags this thread's network traffic with its id so Android's traffic
                            // statistics can attribute it.
                            TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
                            responseStream = new BufferedInputStream(auth ? fetcher.httpInputStream() : connection.getInputStream());
                            // Only the plain connection is checked for an unchanged reply; an
                            // authenticated response is always written to the cache.
                            if (connection != null && responseFakeNotModified(connection) == HttpURLConnection.HTTP_NOT_MODIFIED) {
                                Log.v(logTag, url + (auth ? " (auth)" : "") + " no change");
                                // An unchanged reply just refreshes the times of body and meta
                                // file, and raw stays false.
                                blessCache(url, null, null);
                            } else {
                                Log.v(logTag, url + (auth ? " (auth)" : "") + " fetching");
                                responseFetched = cacheStream(url, responseStream);
                                if (!responseFetched) {
                                    // Throwing routes the failure to the catch below, which
                                    // records the error and lets the older cache be served.
                                    throw new Exception("Failed caching http stream" + (auth ? " (auth)." : "."));
                                }
                                // For an authenticated request connection is null and this saves
                                // nothing; those validators arrive through
                                // CacheAuthFetcher.responseCallback.
                                headersSaveResponse(connection);
                            }
                        } catch (Exception e) {
                            if (EldaTiaActivity.isOutOfSpace(e)) {
                                BaseActivity.handleOutOfSpace(logTag);
                            }
                            // Each recorded error may suspend the connection; execution still goes
                            // on to open whatever cache file exists.
                            registerError(activity, url);
                            // Unlike getResponseCode, the status line does not throw again here.
                            Log.v(logTag, url + (auth ? " (auth)" : "") + " download failed ("
                                    + (connection != null ? connection.getHeaderField(0) : -1) + "), force cache");
                        } finally {
                            if (responseStream != null) {
                                responseStream.close();
                            }
                        }
                    } else {
                        Log.v(logTag, url + (auth ? " (auth)" : "")
                                + ((!NetworkState.active()) ? " no connection" : " connection suspended")
                                + ", force cache");
                    }
                } else {
                    Log.v(logTag, url + (auth ? " (auth)" : "") + " valid cache");
                }
                // Opens the file whether fetched or not; when none exists the constructor throws
                // FileNotFoundException, caught below, and null is returned.
                cacheStream = new CacheFileStream(cacheFile, responseFetched);
            }
        } catch (Exception e) {
            if (EldaTiaActivity.isOutOfSpace(e)) {
                BaseActivity.handleOutOfSpace(logTag);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return cacheStream;
    }

    /**
     * Sends each saved validator as the request header httpHeaders maps it to, e.g. a saved ETag
     * line becomes If-None-Match with the same value.
     */
    private void headersLoadRequest(HttpURLConnection connection) {
        if (connection != null) {
            String headersString = fetchTextFromCache(connection.getURL().toString(), EXTENSION_HEADERS);
            if (headersString != null) {
                String[] headers = headersString.split("\n");
                for (String header : headers) {
                    String[] headerValues = header.split("=");
                    if (headerValues.length == 2) {
                        if (httpHeaders.containsKey(headerValues[0])) {
                            connection.setRequestProperty(httpHeaders.get(headerValues[0]), headerValues[1]);
                        }
                    }
                }
            } else {
                Log.v(logTag, connection.getURL().toString() + " no saved headers");
            }
        }
    }

    /**
     * Writes only validators present in the response, yet always overwrites the meta file, so a
     * response without them clears older ones.
     */
    private void headersSaveResponse(String urlString, HttpResponse response) {
        if (response != null) {
            StringBuilder builder = new StringBuilder();
            for (String header : httpHeaders.keySet()) {
                if (response.containsHeader(header)) {
                    String headerValue = response.getFirstHeader(header).getValue();
                    if (headerValue != null) {
                        builder.append(header);
                        builder.append("=");
                        builder.append(headerValue);
                        builder.append("\n");
                    }
                }
            }
            cacheText(urlString, null, EXTENSION_HEADERS, builder.toString());
        }
    }

    private void headersSaveResponse(HttpURLConnection connection) {
        if (connection != null) {
            StringBuilder builder = new StringBuilder();
            for (String header : httpHeaders.keySet()) {
                String headerValue = connection.getHeaderField(header);
                if (headerValue != null) {
                    builder.append(header);
                    builder.append("=");
                    builder.append(headerValue);
                    builder.append("\n");
                }
            }
            cacheText(connection.getURL().toString(), null, EXTENSION_HEADERS, builder.toString());
        }
    }

    /**
     * Treats a 200 as 304 when each validator sent equals its counterpart in the response.
     * Example: sent If-None-Match "x" and If-Modified-Since T, received ETag "x" and Last-Modified
     * T, so 304 is returned; if Last-Modified is missing it stays 200. Other codes return
     * unchanged.
     */
    private int responseFakeNotModified(HttpURLConnection connection) throws IOException {
        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            boolean allHeadersChanged = true;
            for (String header : httpHeaders.keySet()) {
                String requestValueString = connection.getRequestProperty(httpHeaders.get(header));
                String responseValueString = connection.getHeaderField(header);
                // Stays true only while every pair so far has both values present and equal; the
                // first mismatch ends the loop.
                allHeadersChanged = requestValueString != null
                        && responseValueString != null
                        && requestValueString.equals(responseValueString);
                if (!allHeadersChanged) {
                    break;
                }
            }
            if (allHeadersChanged) {
                responseCode = HttpURLConnection.HTTP_NOT_MODIFIED;
            }
        }
        return responseCode;
    }

    /**
     * Keeps rows cropTop to cropTop + cropHeight, cut short at the bottom: a 600-pixel-high image
     * with top 100 and height 400 gives 400 rows, with top 300 gives 300. On success the input is
     * recycled; on OutOfMemoryError the uncropped input is returned.
     */
    private Bitmap clipBitmap(Bitmap rawBitmap, final Integer cropTop, final Integer cropHeight) {
        Bitmap croppedBitmap = null;
        if (rawBitmap != null) {
            try {
                int clippedHeight = Math.min(rawBitmap.getHeight() - cropTop, cropHeight);
                // ARGB_4444 uses two bytes per pixel, half of ARGB_8888.
                croppedBitmap = Bitmap.createBitmap(rawBitmap.getWidth(), clippedHeight, Bitmap.Config.ARGB_4444);
                Canvas croppedCanvas = new Canvas(croppedBitmap);
                // Drawing at -cropTop shifts the rows above the crop out of the new bitmap.
                croppedCanvas.drawBitmap(rawBitmap, 0, -cropTop, null);
                rawBitmap.recycle();
            } catch (OutOfMemoryError oom) {
                BaseActivity.handleOutOfMemory("clipping bitmap");
                croppedBitmap = rawBitmap;
            }
        }
        return croppedBitmap;
    }

    public Bitmap loadBitmapFromStream(InputStream inputStream) {
        return BitmapFactory.decodeStream(inputStream, null, Util.getDefaultBitmapFactoryOptions(false));
    }

    /**
     * Joins lines with "\n" and drops the final line break, so "a\nb\n" and "a\r\nb" both read as
     * "a\nb"; returns null if reading throws.
     */
    public String loadStringFromStream(InputStream inputStream) {
        String result = null;
        try {
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream), 8192);
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = inputReader.readLine()) != null) {
                if (builder.length() > 0) builder.append('\n');
                builder.append(line);
            }
            inputReader.close();
            result = builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
