/*
 * Keeps one CacheItem per uri with its state, progress, cached flag and file name, and turns uris
 * into file paths under a single external cache directory. Instance data is guarded by the map's
 * own lock. File access in read and write takes the class lock, so a read and a write on any map
 * never overlap. read and write move the whole map to and from a private file as JSON. setStatus
 * is the one setter that also notifies a listener, and it does so after releasing the lock.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map of uri to CacheItem. The service changes it on the main thread while the saver, loader and
 * updater read or write it on their worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String url, String fileName, boolean deletedReferences);
    }

    /**
     * One shared instance with no delete listener; anything set on it is seen by every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Notified of each setStatus change, and only after the map's lock has been released.
     */
    public StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Only touched while holding this map's lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the other map's entries in; where both know a uri, the other map's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock and the copy is added under this one, so the
        // two locks are never held together and two maps merging into each other cannot deadlock.
        // The copy is shallow: both maps then hold the same CacheItem objects, so a later change
        // through one shows in the other.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized boolean isInCache(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        // True if either the cached flag or the DOWNLOADED state is set; an unknown uri gives
        // false.
        return item != null && (item.cached || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    /**
     * Absolute path of the uri's file, or "" if it has none. A bare file name that is not a key
     * is resolved against the cache directory.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        String name = item != null ? item.filePath : uri;
        if (name == null || name.length() == 0 || (item == null && name.indexOf('/') >= 0)) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            getOrCreate(uri).state = state;
        }
        // Read into a local once so the check and the call see the same listener even if the field
        // changes in between; calling it outside the lock lets it call back into the map.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        // Unknown uris report NONE rather than null.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The cache lives where Context.getExternalCacheDir would put it; no Context is needed.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.JalteRen.ringthonepubgmobileofflinefree/cache/audio").getAbsolutePath();
    }

    /**
     * A name from the uri's last path segment, made unique against the files in the cache
     * directory and the names the other entries hold.
     */
    public synchronized String createFileName(String uri) {
        String base = Uri.parse(uri).getLastPathSegment();
        base = base != null ? base.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (base.length() == 0) {
            base = "audio";
        }
        String name = base;
        // If "my_song.mp3" is taken, the tries go "1_my_song.mp3", "2_my_song.mp3" and so on, each
        // checked against the disk and the other entries.
        for (int i = 1; isNameUsed(uri, name); i++) {
            name = i + "_" + base;
        }
        return name;
    }

    /**
     * Callers hold the lock. The uri's own entry is skipped, so asking again for the same uri can
     * return the name it already holds, unless that file already exists on disk, which is checked
     * first.
     */
    private boolean isNameUsed(String uri, String name) {
        if (new File(getDirectory(), name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!uri.equals(entry.getKey()) && name.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setFileName(String uri, String name) {
        getOrCreate(uri).filePath = name;
    }

    public synchronized void setCached(String uri, boolean cached) {
        getOrCreate(uri).cached = cached;
    }

    public synchronized void setProgress(String uri, int progress) {
        getOrCreate(uri).progress = progress;
    }

    public synchronized CacheItem getItem(String uri) {
        return items.get(uri);
    }

    /**
     * Callers hold the lock; a new entry starts with CacheItem's defaults, so any setter adds the
     * uri to the map.
     */
    private CacheItem getOrCreate(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Reads a map saved by write from the app's private file; FileNotFoundException if there is
     * none. The listeners are left null.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Only the file read is under the class lock, so it never overlaps a write of the same or
        // another file; parsing happens after the lock is released.
        synchronized (AudioCacheMap.class) {
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            Iterator<String> uris = json.keys();
            while (uris.hasNext()) {
                String uri = uris.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                // Every field must be present. A missing key or wrong type raises JSONException
                // and an unknown state name raises IllegalArgumentException; both leave as
                // IOException, so callers handle one failure type.
                item.cached = entry.getBoolean("cached");
                item.filePath = entry.getString("filePath");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
                map.items.put(uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes the map to the app's private file as one JSON object keyed by uri.
     */
    void write(Context context, String fileName) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Entries are turned into JSON under the map lock, and that lock is released before
            // the class lock is taken for the file, so a write never holds both.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("cached", item.cached)
                            .put("filePath", item.filePath)
                            .put("state", item.state.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        synchronized (AudioCacheMap.class) {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }
}
