/*
 * Holds a sound list and the index of the current track, and moves that index with wrap-around
 * under the repeat rules. PlaylistBuilder fills the list from four parallel resource arrays and
 * can be cancelled from another thread between tracks. PlaylistLoader writes a playlist as one
 * JSON object to a private app file and reads it back. The Playlist(PlaylistLoader, Context)
 * constructor then copies what was loaded. Both helpers expose a volatile state field, so another
 * thread can see progress or set it to CANCELLED while a load or expansion is running.
 */
package com.evretec.retro.ringtones;

import android.content.Context;
import android.os.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of sounds with the track that is current and the repeat and shuffle modes.
 */
public class Playlist {
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum Origin {
        MANUAL
    }

    /**
     * Why the playlist moves on: the user asked for it, or the current sound came to its end.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    public String id;
    public String title;
    public String folder;
    public String url;
    public Origin origin;
    public PlaylistBuilder.ExpandState state;
    public List<AudioItem> items = new ArrayList<>();
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public int resumePosition;
    /**
     * -1 means no track is current; getCurrentItem then returns null.
     */
    int currentIndex = -1;
    boolean autoPlay;

    Playlist() {
    }

    /**
     * Takes every field of the loader's playlist, so load must have finished first; otherwise
     * loader.playlist is null and the first read throws. items is assigned, not copied, so this
     * playlist and the loaded one share one list.
     */
    Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        title = loaded.title;
        folder = loaded.folder;
        url = loaded.url;
        origin = loaded.origin;
        state = loaded.state;
        items = loaded.items;
        ownerClassName = loaded.ownerClassName;
        repeatMode = loaded.repeatMode;
        shuffleMode = loaded.shuffleMode;
        resumePosition = loaded.resumePosition;
        currentIndex = loaded.currentIndex;
        autoPlay = loaded.autoPlay;
    }

    /**
     * Playlists hold no shared state, so there is nothing to set up before they are compared.
     */
    static void prepare() {
    }

    /**
     * Whether the app's playlists are loaded and expanded by a playlist manager, or built straight
     * from the resource arrays.
     */
    static boolean isExpandable(Context context) {
        // Read from a boolean resource, so the answer can differ by build or configuration, not at
        // run time.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int getCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for any index outside 0..size-1, including the -1 of no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // Both checks are needed: with no current track, -1 never matches a row, and an index left
        // past the end after the list shrank is not reported as current.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * The same playlist, though perhaps another copy of it or another version of its items.
     */
    public boolean isSameAs(Playlist other) {
        // Compares ids only. A playlist whose id is null is never the same as any other, not even
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // Steps back and wraps from the first track, or from no track, to the last. With 3 items:
        // 2 goes to 1, 0 goes to 2, and -1 goes to 2.
        currentIndex = (currentIndex > 0 ? currentIndex : items.size()) - 1;
        return true;
    }

    /**
     * A manual move always goes on, wrapping at the end. At the end of a sound, ONE_TRACK stays
     * on it, ALL_TRACKS goes on and wraps, and OFF does not move: false means playback stops.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            } else if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
        }
        // Wraps past the end. With 3 items: 2 goes to 0, and -1 (no track) goes to 0.
        currentIndex = (currentIndex + 1) % items.size();
        return true;
    }

    public static class PlaylistBuilder {
        public enum ExpandState {
            PENDING, RUNNING, EXPANDED, CANCELLED
        }

        public String id;
        public String name;
        public Origin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        /**
         * Volatile, so a cancel() from another thread is seen by the loop in setTracks on its next
         * step.
         */
        public volatile ExpandState expandState = ExpandState.PENDING;
        public int currentIndex = -1;
        public boolean autoPlay;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Leaves id and name null; the caller sets the public fields before calling build.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays line up index by index: one sound each.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cleared first, so a second call replaces the tracks instead of adding to them.
            // titles, descriptions and types must be at least as long as files, or the loop throws
            // ArrayIndexOutOfBoundsException. A cancel stops the loop and leaves only the tracks
            // added so far.
            items.clear();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
        }

        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            expandState = ExpandState.RUNNING;
            setTracks(files, titles, descriptions, types);
            // If cancel() came in while the tracks were being added, the state stays CANCELLED
            // instead of being overwritten with EXPANDED.
            if (!isCancelled()) {
                expandState = ExpandState.EXPANDED;
            }
            return this;
        }

        public void cancel() {
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }

        /**
         * The playlist gets its own copy of the item list, so a later setTracks does not change
         * it. folder, url and resumePosition are not set here and keep their defaults: null, null
         * and 0.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = name;
            playlist.origin = origin;
            playlist.state = expandState;
            playlist.items = new ArrayList<>(items);
            playlist.ownerClassName = ownerClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.currentIndex = currentIndex;
            playlist.autoPlay = autoPlay;
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time of the save, and loads it
     * back.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Nothing in this class sets CANCELLED; another thread writes it, and load checks it
         * between items.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // Reads the whole file into memory as UTF-8 before parsing it. A missing or unreadable
            // file throws out of this method unchanged, and state stays RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                FileUtils.copy(in, bytes);
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                loaded.id = optString(json, "id");
                loaded.title = optString(json, "title");
                loaded.folder = optString(json, "folder");
                loaded.url = optString(json, "url");
                loaded.ownerClassName = optString(json, "ownerClassName");
                // id, title, folder, url, ownerClassName, origin and state are optional. The keys
                // read with getString, getInt, getBoolean, getJSONArray or getLong are required,
                // and a missing one throws JSONException.
                loaded.origin = json.has("origin") ? Origin.valueOf(json.getString("origin")) : null;
                loaded.state = json.has("state") ? PlaylistBuilder.ExpandState.valueOf(json.getString("state")) : null;
                // An unknown enum name throws IllegalArgumentException. It is caught below and
                // reported as a file that is not a saved playlist, like any JSON error.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.resumePosition = json.getInt("resumePosition");
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.autoPlay = json.getBoolean("autoPlay");
                JSONArray array = json.getJSONArray("items");
                // After a cancel, the remaining items are skipped. The playlist is still stored
                // with the items read so far, and state stays CANCELLED.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(optString(entry, "title"), optString(entry, "uri"),
                            optString(entry, "description"), AudioItem.Type.valueOf(entry.getString("type")));
                    item.album = optString(entry, "album");
                    item.artist = optString(entry, "artist");
                    item.year = optString(entry, "year");
                    loaded.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                if (!isCancelled()) {
                    state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of the same name. The playlist given to the
            // constructor must be non-null.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // With org.json, put with a null value stores no key. So a null title, album
                    // and the like is simply absent from the file, and optString reads it back as
                    // null.
                    array.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year)
                            .put("description", item.description).put("type", item.type.name()));
                }
                // The save time is taken before the write, so timestamp is set even if the write
                // then fails. An IOException from the write leaves state at RUNNING.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("folder", playlist.folder).put("url", playlist.url)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("origin", playlist.origin != null ? playlist.origin.name() : null)
                        .put("state", playlist.state != null ? playlist.state.name() : null)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("resumePosition", playlist.resumePosition)
                        .put("currentIndex", playlist.currentIndex).put("autoPlay", playlist.autoPlay)
                        .put("items", array);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * A key that was saved with a null value is absent, and reads back as null.
         */
        private static String optString(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }
    }
}
