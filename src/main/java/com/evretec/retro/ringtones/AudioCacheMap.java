package com.evretec.retro.ringtones;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The cache entries of one cache file, keyed by URL, in insertion order and limited in number.
 * The main thread, CacheSyncTask and the loader, saver and updater threads all use it, so every
 * access holds the map's lock. The callbacks are called after the lock is released.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With a limit of 0, every newly added key evicts all earlier entries that are not kept; kept
     * entries stay.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a callback set on one thread is seen by the others without taking the lock.
     */
    public volatile PlaylistTask.StatusCallback statusCallback;
    public volatile DeleteCallback deleteCallback;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxEntries, DeleteCallback deleteCallback) {
        this.maxEntries = maxEntries;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the entry is kept, names a file and has not been reset to size 0. Whether the
     * file exists is not checked.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Only size 0 means reset; setPath sets -1 for an unknown size, which still counts as
        // cached.
        return item != null && item.keep && item.fileName.length() > 0 && item.size != 0;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    public void setState(String key, CacheItem.CacheState state) {
        // Evicted paths are gathered under the lock and their files deleted after it, so file work
        // and callbacks never run with the lock held.
        Map<String, String> evicted = new LinkedHashMap<>();
        CacheItem.CacheState oldState;
        synchronized (this) {
            CacheItem item = obtain(key, evicted);
            oldState = item.status;
            item.status = state;
        }
        // Sent outside the lock; nothing is sent when the state did not change.
        notifyState(key, oldState, state);
        deleteFiles(evicted);
    }

    public void setKeep(String key, boolean keep) {
        Map<String, String> evicted = new LinkedHashMap<>();
        synchronized (this) {
            obtain(key, evicted).keep = keep;
        }
        deleteFiles(evicted);
    }

    /**
     * The directory and the file name joined by "/", or "" when the key has no file name.
     */
    public synchronized String getCachePath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return pathOf(item.fileName);
    }

    /**
     * The app's cache folder on shared storage; the path is returned whether or not the folder
     * exists or the storage is mounted.
     */
    public String getDirectory() {
        // A fixed folder under the shared storage root.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evretec.retro.ringtones/cache/audio").getPath();
    }

    /**
     * A path in the directory that no entry records and no file occupies. The name comes from
     * the URL's last path segment, reduced to safe characters, with its extension kept; a number
     * is added before the extension when the name is taken.
     */
    public synchronized String getNewPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // A URL with no path segment gives no name and ends up as "audio".
        if (name == null) {
            name = "";
        }
        int dot = name.lastIndexOf('.');
        String stem = dot >= 0 ? name.substring(0, dot) : name;
        String extension = dot >= 0 ? name.substring(dot) : "";
        // For example "My Song!.mp3" becomes stem "My_Song_" and extension ".mp3".
        stem = stem.replaceAll("[^A-Za-z0-9._-]", "_");
        extension = extension.replaceAll("[^A-Za-z0-9._-]", "_");
        if (stem.length() == 0) {
            stem = "audio";
        }

        Set<String> used = new HashSet<>();
        for (CacheItem item : items.values()) {
            used.add(item.fileName);
        }
        File directory = new File(getDirectory());
        String fileName = stem + extension;
        int number = 1;
        // For example, with "a.mp3" taken the result is "a_1.mp3", then "a_2.mp3". The name is not
        // reserved; it counts as used only once setPath records it or a file exists.
        while (used.contains(fileName) || new File(directory, fileName).exists()) {
            fileName = stem + "_" + number + extension;
            ++number;
        }
        return pathOf(fileName);
    }

    /**
     * Records the file name of path; the directory part is not stored. The new file's size is
     * not known, so an entry reset to size 0 counts as cached again once its new file is kept.
     */
    public void setPath(String key, String path) {
        Map<String, String> evicted = new LinkedHashMap<>();
        synchronized (this) {
            CacheItem item = obtain(key, evicted);
            // Only the name is stored, so every path follows getDirectory.
            item.fileName = new File(path).getName();
            item.size = -1;
        }
        deleteFiles(evicted);
    }

    /**
     * A copy of the entry, or CacheItem.empty() when the key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public void setSize(String key, long size) {
        Map<String, String> evicted = new LinkedHashMap<>();
        synchronized (this) {
            obtain(key, evicted).size = size;
        }
        deleteFiles(evicted);
    }

    public void setSizeAndState(String key, long size, CacheItem.CacheState state) {
        Map<String, String> evicted = new LinkedHashMap<>();
        CacheItem.CacheState oldState;
        synchronized (this) {
            CacheItem item = obtain(key, evicted);
            item.size = size;
            oldState = item.status;
            item.status = state;
        }
        notifyState(key, oldState, state);
        deleteFiles(evicted);
    }

    /**
     * Copies in the entries of other; for a key in both maps, other's entry replaces this one's.
     * Keys new to this map are added at the end, in other's order.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Other's entries are copied under its own lock before this lock is taken, so the two
        // locks are never held together.
        Map<String, CacheItem> incoming = other.copyItems();
        Map<String, CacheItem.CacheState> changes = new LinkedHashMap<>();
        Map<String, String> evicted = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                // A key already present keeps its place; LinkedHashMap does not move a key on put.
                CacheItem old = items.put(entry.getKey(), entry.getValue());
                CacheItem.CacheState oldState = old != null ? old.status : CacheItem.CacheState.NONE;
                if (oldState != entry.getValue().status) {
                    changes.put(entry.getKey(), entry.getValue().status);
                }
            }
            // No entry is spared, so merged entries can be evicted too, oldest first, when the map
            // is over its limit.
            trim(null, evicted);
        }
        for (Map.Entry<String, CacheItem.CacheState> change : changes.entrySet()) {
            // A null old state always differs from the new one, so each recorded change is sent.
            notifyState(change.getKey(), null, change.getValue());
        }
        deleteFiles(evicted);
    }

    /**
     * Reads a cache file from the app's private files into a new map of the default size.
     * FileNotFoundException means there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file, which callers tell apart
        // from other read errors.
        try (InputStream in = context.openFileInput(filename)) {
            FileUtils.copy(in, bytes);
        }
        JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        // The limit is not stored in the file. Entries are added directly without trimming, so a
        // file with more entries than the limit loads whole and is trimmed on the next new key.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.keep = object.getBoolean("keep");
            item.fileName = object.getString("fileName");
            item.status = CacheItem.CacheState.valueOf(object.getString("status"));
            item.size = object.getLong("size");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    /**
     * Writes the map to the app's private file of that name, replacing it. The file is a JSON
     * array with one object per entry, in the map's order.
     */
    void write(Context context, String filename) throws IOException {
        byte[] bytes;
        try {
            // toJson holds the lock only while building the snapshot; the file is written without
            // it.
            bytes = toJson().toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }

    private synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("keep", item.keep);
            object.put("fileName", item.fileName);
            object.put("status", item.status.name());
            object.put("size", item.size);
            array.put(object);
        }
        return array;
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * The entry of key, added when it is not tracked. Called with the lock held.
     */
    private CacheItem obtain(String key, Map<String, String> evicted) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new entry is spared, so if every older entry is kept the map stays over its
            // limit.
            trim(item, evicted);
        }
        return item;
    }

    /**
     * While the map is over its limit, removes the oldest entry that is not kept, sparing added,
     * the entry being added. The path of each removed entry that names a file goes into evicted,
     * so the file can be deleted once the lock is released. Called with the lock held.
     */
    private void trim(CacheItem added, Map<String, String> evicted) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Example: limit 2 with A (kept), B and C; adding D removes B, then C, leaving A and D.
        while (items.size() > maxEntries && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (!item.keep && item != added) {
                iterator.remove();
                if (item.fileName.length() > 0) {
                    evicted.put(entry.getKey(), pathOf(item.fileName));
                }
            }
        }
    }

    private String pathOf(String fileName) {
        return getDirectory() + "/" + fileName;
    }

    private void notifyState(String key, CacheItem.CacheState oldState,
            CacheItem.CacheState newState) {
        PlaylistTask.StatusCallback callback = statusCallback;
        if (callback != null && oldState != newState) {
            callback.onStatusChanged(key, newState);
        }
    }

    /**
     * Deletes the files of evicted entries that still exist and reports each result.
     */
    private void deleteFiles(Map<String, String> evicted) {
        for (Map.Entry<String, String> entry : evicted.entrySet()) {
            File file = new File(entry.getValue());
            // Files already gone are neither deleted nor reported.
            if (file.exists()) {
                boolean success = file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(entry.getKey(), entry.getValue(), success);
                }
            }
        }
    }
}
