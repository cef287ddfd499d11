/*
 * Holds per-URL cache records in an insertion-ordered map guarded by the object's own lock.
 * Setters create a record on first use through obtain, while readers fall back to an empty record,
 * so asking never adds entries. Both load and save build their whole result before touching the
 * other side, so a cancel, or a parse failure while loading, leaves the map or the file as it was.
 * mergeFrom folds another map in and, after leaving the lock, deletes downloads the result no
 * longer names.
 */
package com.mivorio.dev898491.app1027826;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's items by URL, saved to and loaded from a file in the app's files (a JSON object:
 * URL -> fileName, downloaded, state, progress). Downloaded files live in the cache folder.
 */
public class AudioCacheMap {

    /**
     * Called after a mergeFrom delete with the URL, the full path of the file it lost and whether
     * deletion worked.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    DeleteListener deleteListener;
    /**
     * Read inside the lock in setStatus but called outside it; null means nobody is told.
     */
    CacheBinding.StatusListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The cache folder, in the shared Download folder. */
    @SuppressWarnings("deprecation")
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AudioCache").getAbsolutePath();
    }

    /** A file name for the URL's download, unique to the URL. */
    public String makeFilename(String url) {
        // The hex hash keeps two URLs that guess the same file name apart; a hash of -1, for
        // example, gives the prefix "ffffffff_".
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A missing key yields CacheItem.empty() instead of null and adds nothing, so getStatus
        // and isCached need no null check.
        return item != null ? item : CacheItem.empty();
    }

    /** The full path of a URL's file, or of a file name in the cache folder; "" when there is none. */
    public synchronized String getPath(String keyOrFileName) {
        if (keyOrFileName == null) {
            return "";
        }
        CacheItem item = items.get(keyOrFileName);
        // The argument is tried as a URL key first, else taken as a file name, so an unknown
        // "x.mp3" gives the cache folder plus /x.mp3.
        String name = item != null ? item.fileName : keyOrFileName;
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /**
     * Called with the lock held. A null key gets a throwaway record, so a setter given null
     * changes nothing in the map.
     */
    private CacheItem obtain(String key) {
        if (key == null) {
            return new CacheItem();
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).downloaded = cached;
    }

    public synchronized void setFilename(String key, String fileName) {
        obtain(key).fileName = fileName != null ? fileName : "";
    }

    public synchronized void setProgress(String key, int percent) {
        obtain(key).progress = percent;
    }

    /** Sets the item's state; the status listener hears of a change. */
    public void setStatus(String key, CacheItem.CacheState state) {
        // The listener is captured inside the lock and run after it is released, so no listener
        // code runs while the lock is held.
        CacheBinding.StatusListener listener;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Setting the same state again returns early, so listeners hear only real changes.
            if (item.state == state) {
                return;
            }
            item.state = state;
            listener = this.statusListener;
        }
        if (listener != null && key != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Takes in the other map's items; where both hold a URL, the other's entry wins, but keeps this one's file
     * when it names none. A downloaded file that the merge leaves unused is deleted (the delete listener hears).
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> theirs;
        // The other map is copied under its own lock, which is released before this one is taken,
        // so the two locks are never held together.
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        final List<String[]> unused = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem item = entry.getValue();
                CacheItem merged = new CacheItem();
                merged.state = item.state;
                merged.progress = item.progress;
                // Example: if mine is a downloaded a.mp3 and theirs names no file, the result
                // keeps a.mp3 and its flag, with state and progress from theirs.
                if (mine != null && item.fileName.length() == 0) {
                    merged.fileName = mine.fileName;
                    merged.downloaded = mine.downloaded;
                } else {
                    merged.fileName = item.fileName;
                    merged.downloaded = item.downloaded;
                    // Example: if mine is a downloaded a.mp3 and theirs is b.mp3, the result is
                    // b.mp3 with theirs' flag, and a.mp3's path is queued for deletion.
                    if (mine != null && mine.downloaded && mine.fileName.length() > 0 && !mine.fileName.equals(item.fileName)) {
                        unused.add(new String[]{entry.getKey(), new File(getDirectory(), mine.fileName).getAbsolutePath()});
                    }
                }
                items.put(entry.getKey(), merged);
            }
        }
        // The delete listener is read only when each delete finishes, so a listener set later
        // still hears the result.
        for (final String[] keyAndPath : unused) {
            new DeleteFileTask(new DeleteFileTask.Callback() {
                @Override
                public void onResult(boolean success) {
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(keyAndPath[0], keyAndPath[1], success);
                    }
                }
            }).execute(keyAndPath[1]);
        }
    }

    /** Replaces the items with those saved in the app's file; FileNotFoundException when there is none. */
    public void load(Context context, String filename, Cancelable cancel) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                // Cancelling mid-read returns before parsing, leaving the map unchanged.
                if (cancel != null && cancel.isCancelled()) {
                    return;
                }
                bytes.write(buffer, 0, n);
            }
        }
        Map<String, CacheItem> loaded = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = entry.optString("fileName", "");
                item.downloaded = entry.optBoolean("downloaded");
                // A missing state reads as NONE, while an unknown name makes valueOf throw
                // IllegalArgumentException, which is caught below.
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
                item.progress = entry.optInt("progress");
                loaded.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // One bad entry fails the whole load, so the map is never half replaced.
            throw new IOException("Unreadable audio cache file " + filename, e);
        }
        if (cancel != null && cancel.isCancelled()) {
            return;
        }
        synchronized (this) {
            items.clear();
            items.putAll(loaded);
        }
    }

    /** Writes the items to the app's file. */
    public void save(Context context, String filename, Cancelable cancel) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("downloaded", item.downloaded)
                            .put("state", item.state.name()).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Cancelling here returns before the file is opened, so the previous save stays intact.
        if (cancel != null && cancel.isCancelled()) {
            return;
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
