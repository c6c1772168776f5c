/*
 * Holds one playlist's tracks, cursor and modes, with a builder that fills it and a loader that
 * persists it. PlaylistBuilder collects AudioItems from resource arrays or expands playlist-file
 * tracks over the network; build() then copies them into a new Playlist and shuffles if asked. The
 * cursor is either -1, for no current track, or a valid index. previous(), advance() and shuffle()
 * move it according to the repeat and shuffle modes. PlaylistLoader writes a Playlist as JSON in
 * the app's private files and reads it back, keeping its progress in a volatile state that another
 * thread may set to CANCELLED.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor, the repeat and shuffle modes, and the playback state
 * the list shows. A track's asset path is folder + "/" + item.uri.
 */
public class Playlist {
    /**
     * ALL_TRACKS wraps at the end of the list; ONE_TRACK repeats only when a track ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL is a user's next; TRACK_ENDED is the service moving on at a track's end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The track type whose file is itself a playlist (m3u or pls) that the manager expands. */
    static final String TYPE_PLAYLIST = "playlist";

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Nothing in this class changes it; callers set it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String folder;
    public String id;
    public String title;
    public String rootPath;
    public String mediaType;
    public String sortOrder;
    public String options;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; any other value is a valid index, and setCurrentIndex, previous,
     * advance and shuffle keep it that way.
     */
    private int currentIndex = -1;

    /**
     * True when a track of the list is a playlist file, which only the manager can expand (it
     * needs the network); false when the list is built from the resources at once.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Matches any entry of the types array without regard to case, so a single playlist-type
        // track makes the whole list need the manager.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (TYPE_PLAYLIST.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    /** Called before lists are compared; there is nothing to set up. */
    public static void prepare() {
    }

    /** The same logical list: the same id. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same instance, or the same id, folder and tracks in the same order. */
    public boolean matches(Object other) {
        if (other == this) return true;
        if (!(other instanceof Playlist)) return false;
        Playlist list = (Playlist) other;
        // Compares the id, then the folder with nulls counted as equal, then each track with
        // AudioItem.matches.
        return isSameAs(list) && equal(folder, list.folder) && isSameOrder(list);
    }

    /** The same tracks in the same order. */
    public boolean isSameOrder(Playlist other) {
        // A null list or a size mismatch fails before any track is compared.
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) return false;
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values, such as a saved index larger than the list, become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test stops -1 from matching when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for -1 or any out-of-range index, so getCurrentItem is null when there is
        // no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /** Moves the cursor back one track, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) return;
        // From the first track, or from none (-1), the cursor goes to the last: with 3 tracks, 0
        // becomes 2.
        currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
    }

    /**
     * Moves the cursor on. At a track's end ONE_TRACK keeps it; past the last track it wraps to
     * the first, except at a track's end with repeat OFF, which leaves no current track (-1).
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) return;
        // ONE_TRACK repeats only at a track's end and only when there is a current track; a manual
        // next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return;
        }
        // From -1 this starts at the first track.
        currentIndex++;
        if (currentIndex >= items.size()) {
            // Traced with 3 tracks at index 2: MANUAL or ALL_TRACKS give 0, while TRACK_ENDED with
            // OFF gives -1. Shuffle mode reorders the list before wrapping, so each pass plays in
            // a new order.
            boolean wrap = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS;
            if (wrap && shuffleMode == ShuffleMode.SHUFFLE) shuffle();
            currentIndex = wrap ? 0 : -1;
        }
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // A new unseeded Random on each call gives a different order each time.
        Collections.shuffle(items, new Random());
        // The current track is found again with List.indexOf after the reorder, so the cursor
        // follows the same track.
        if (current != null) currentIndex = items.indexOf(current);
    }

    private static boolean equal(String a, String b) {
        // Null-safe equality in which two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist: from the screen's four resource arrays (PlaylistBuilder(Context)), or,
     * in a playlist manager, by expanding the arrays on its worker thread
     * (PlaylistBuilder(String, String) and addTracks), where a playlist-type track is fetched and
     * replaced by the tracks it lists.
     */
    public static class PlaylistBuilder {
        public String folder;
        public String id;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String rootPath;
        public String mediaType;
        public String sortOrder;
        public String options;

        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() runs on the main thread while addTracks runs on a worker. Once
         * set, CANCELLED is never overwritten.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(Context context) {
            this.title = null;
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds tracks straight from the four parallel arrays, without expanding playlist-type
         * tracks or using the network.
         */
        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The files array sets the track count, and at() gives null where a shorter array runs
            // out: 3 files and 2 titles leave the third title null.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            return this;
        }

        /**
         * Blocks on HTTP for playlist-type tracks, so it has to run off the main thread.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel() from the main thread may come before the work starts: keep it.
            if (state != PlaylistLoader.LoaderState.CANCELLED) state = PlaylistLoader.LoaderState.RUNNING;
            // Cancel is checked before each track, and tracks added before the cancel stay in the
            // builder.
            for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
                if (TYPE_PLAYLIST.equalsIgnoreCase(at(types, i))) {
                    try {
                        // The playlist track is replaced by its entries and is not added itself.
                        addEntries(files[i]);
                    } catch (IOException e) {
                        // A failed fetch is logged and skipped, and the remaining tracks are still
                        // added.
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
                }
            }
            if (state != PlaylistLoader.LoaderState.CANCELLED) state = PlaylistLoader.LoaderState.DONE;
            return this;
        }

        /** Adds each entry of an m3u or pls file as a remote track. */
        private void addEntries(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second connect and read timeouts put a limit on each fetch.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                // Cancel is also checked on each line, so a long file can stop early.
                while ((line = reader.readLine()) != null && state != PlaylistLoader.LoaderState.CANCELLED) {
                    line = line.trim();
                    if (line.matches("(?i)file\\d+=.*")) line = line.substring(line.indexOf('=') + 1);
                    // Comments, titles and blank lines fail this test and are dropped.
                    if (line.startsWith("http://") || line.startsWith("https://")) {
                        // These entries get only a uri, with no title or description.
                        items.add(new AudioItem(line, null, null, "remote"));
                    }
                }
            } finally {
                // Disconnects even when reading fails.
                connection.disconnect();
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // folder and rootPath fall back to each other, so setting either one fills both.
            playlist.folder = folder != null ? folder : rootPath;
            playlist.rootPath = rootPath != null ? rootPath : folder;
            playlist.id = id;
            playlist.title = title;
            playlist.mediaType = mediaType;
            playlist.sortOrder = sortOrder;
            playlist.options = options;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The builder's items are copied into the playlist's own list.
            playlist.items.addAll(items);
            // Shuffling here only reorders the tracks, because the cursor is still -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private static String at(String[] array, int index) {
            // Returns null for a null array or an index past its end.
            return array != null && index < array.length ? array[index] : null;
        }
    }

    /** Loads or saves one playlist as a JSON file in the app's files. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED while loadFile is reading.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The file's modification time, taken by the last loadFile.
         */
        public long lastModified;

        private final Playlist playlist;
        /**
         * The raw JSON from loadFile; toPlaylist parses it, so loadFile has to run first.
         */
        private String text;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void loadFile(Context context, String fileName) throws IOException {
            File file = context.getFileStreamPath(fileName);
            if (!file.exists()) {
                // A missing file sets FAILED even over CANCELLED, unlike the other state changes.
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            if (state != LoaderState.CANCELLED) state = LoaderState.RUNNING;
            lastModified = file.lastModified();
            StringBuilder builder = new StringBuilder();
            InputStream in = context.openFileInput(fileName);
            try {
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                char[] buffer = new char[8192];
                int count;
                // Stops reading when cancelled, which leaves text partial; the state then stays
                // CANCELLED and does not become DONE.
                while ((count = reader.read(buffer)) > 0 && state != LoaderState.CANCELLED) {
                    builder.append(buffer, 0, count);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                in.close();
            }
            text = builder.toString();
            if (state != LoaderState.CANCELLED) state = LoaderState.DONE;
        }

        public Playlist toPlaylist(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(text);
                Playlist result = new Playlist();
                // optString with a null fallback gives null for an absent key. This matches save,
                // because org.json's put removes a key whose value is null.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.folder = json.optString("folder", null);
                result.rootPath = json.optString("rootPath", null);
                result.mediaType = json.optString("mediaType", null);
                result.sortOrder = json.optString("sortOrder", null);
                result.options = json.optString("options", null);
                // repeatMode and shuffleMode are required: a missing key or an unknown name
                // throws, and that becomes FAILED plus an IOException.
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                // A saved index outside the loaded tracks becomes -1 through setCurrentIndex.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | RuntimeException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file", e);
            }
        }

        /**
         * Writes the Playlist given to the constructor and replaces any existing file, because
         * MODE_PRIVATE does not append.
         */
        public void save(Context context, String fileName) throws IOException {
            // save does not check for cancel, and it sets RUNNING unconditionally.
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("rootPath", playlist.rootPath);
                json.put("mediaType", playlist.mediaType);
                json.put("sortOrder", playlist.sortOrder);
                json.put("options", playlist.options);
                // Enums are stored by name, which toPlaylist reads back with valueOf.
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("items", tracks);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                // An IOException passes through as it is; JSON errors are wrapped in one.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
