/*
 * Holds playlist metadata and tracks in public fields. PlaylistLoader reads a private JSON file
 * into a JSONObject that the Playlist(PlaylistLoader, Context) constructor then maps onto fields,
 * and it also writes a playlist out with a timestamp. PlaylistExpander builds a new playlist from
 * parallel string arrays. Both helpers keep a volatile state that another thread may set to
 * CANCELLED and that they poll inside their loops.
 */
package com.fenvavio.hmadanashawati;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is stored as JSON in a private file of the app.
 */
public class Playlist {

    public String id = "";
    public String name = "";
    public String directory = "";
    public String folderName = "";
    public String description = "";
    public String trackType = "";
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Called only from PlaylistExpander; the other fields stay "" and tracks starts empty.
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that the loader has read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Precondition: load, not save, must have ended in DONE on this loader, because only that
        // sets json; otherwise json is null here.
        JSONObject json = loader.json;
        // optString gives "" for a missing key, so absent fields stay empty rather than null.
        id = json.optString("id");
        name = json.optString("name");
        directory = json.optString("directory");
        folderName = json.optString("folderName");
        description = json.optString("description");
        trackType = json.optString("trackType");
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Array entries that are not objects are skipped, so the track count can be lower than
            // the array length.
            JSONObject track = array.optJSONObject(i);
            if (track != null) {
                tracks.add(new Track(track.optString("file"), track.optString("title"),
                        track.optString("description"), track.optString("type")));
            }
        }
    }

    /**
     * Reads and writes playlist files.
     */
    public static class PlaylistLoader {
        public enum LoadState { STARTED, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Volatile because PlaylistManager sets CANCELLED on the main thread while load runs on
         * its worker thread.
         */
        public volatile LoadState state = LoadState.STARTED;
        /**
         * Time of saving, in milliseconds.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Filled only by a successful load; save never sets it.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the app's private file. A file that cannot be parsed ends in state FAILED.
         *
         * @throws java.io.FileNotFoundException  When the file is missing.
         * @throws IOException                    When a read fails.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does nothing, leaving state CANCELLED and json
            // null.
            if (isCancelled()) return;
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The cancel check follows each read, so at most one more buffer is read after a
                // cancel, and the stream is still closed.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) return;
            try {
                // The whole file is decoded as UTF-8 in one go. A missing or non-numeric timestamp
                // or a missing tracks array throws JSONException and gives FAILED; getJSONArray is
                // called only as that check. timestamp is assigned before the tracks check, so a
                // FAILED load may still have changed it.
                JSONObject read = new JSONObject(bytes.toString("UTF-8"));
                timestamp = read.getLong("timestamp");
                read.getJSONArray("tracks");
                json = read;
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        /**
         * Writes the playlist to the app's private file, with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            // Needs the constructor that takes a playlist; after the no-argument one, playlist is
            // null.
            try {
                JSONObject out = new JSONObject();
                // Taken before the write, and this is the value PlaylistManager later compares
                // against its age limit.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("directory", playlist.directory);
                out.put("folderName", playlist.folderName);
                out.put("description", playlist.description);
                out.put("trackType", playlist.trackType);
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                out.put("tracks", array);
                // MODE_PRIVATE replaces the file, and the JSON text is written as UTF-8 in a
                // single call.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, so callers catch one type.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with one track for each entry of the given arrays.
     */
    public static class PlaylistExpander {
        public enum ExpandState { STARTED, RUNNING, CANCELLED, DONE }

        public volatile ExpandState state = ExpandState.STARTED;
        public String directory = "";
        public String folderName = "";
        public String description = "";
        public String trackType = "";
        private final String id;
        private final String name;
        /**
         * files starts empty, so build without withTracks gives a playlist with no tracks.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * The arrays are stored as given; files sets the track count, and every other array must
         * be at least as long, because entry i is read from each.
         */
        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions,
                                           String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * @return  The playlist, with track i taken from entry i of each array, or null when
         *          cancelled.
         */
        public Playlist build() {
            if (isCancelled()) return null;
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist(id, name);
            playlist.directory = directory;
            playlist.folderName = folderName;
            playlist.description = description;
            playlist.trackType = trackType;
            // Cancellation is checked before each track, so a cancel after the last track still
            // ends in DONE and returns the playlist.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) return null;
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = ExpandState.DONE;
            return playlist;
        }
    }
}
