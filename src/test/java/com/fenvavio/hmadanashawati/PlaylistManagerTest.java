/*
 * Runs PlaylistManager's load, save, expand and cancel commands and checks the broadcasts they end
 * with. Each command is sent as an explicit intent and hosted, or passed straight to the service's
 * handlers. The test then waits for the outcome broadcast and reads its STATUS, FILENAME or
 * PLAYLIST_ID extra. The current playlist is static and shared between tests, so setUp clears it.
 * The last test writes statuses directly into the preferences the manager reads them from.
 */
package com.fenvavio.hmadanashawati;

import static com.fenvavio.hmadanashawati.LocalBroadcasts.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts come from the manager's own prefix, while extras use this fixed
     * string.
     */
    private static final String ACTION = PlaylistManager.getActionPrefix() + "action.";
    private static final String BROADCAST = PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String EXTRA = "com.fenvavio.hmadanashawati.PlaylistManager.extra.";

    private Application app;
    private LocalBroadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Covers every outcome action, so statusOf can wait for a failure as well as a success.
        broadcasts = new LocalBroadcasts(app, BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
        PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * A one-track playlist named after its id, for example "saved" becomes "Name of saved".
     */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistExpander(id, "Name of " + id)
                .withTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio"})
                .build();
    }

    /**
     * Explicit, so that host can resolve PlaylistManager from the component; the filename may be
     * null or empty.
     */
    private Intent intent(String action, String filename) {
        return new Intent(ACTION + action, null, app, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** The status that the next broadcast of the action carries. */
    private String statusOf(String action, Intent intent) throws Exception {
        broadcasts.received.clear();
        host(intent);
        return broadcasts.await(BROADCAST + action).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws Exception {
        new Playlist.PlaylistLoader(playlist("saved")).save(app, "load.json");

        host(PlaylistManager.buildLoadIntent(app, "load.json"));

        Intent loaded = broadcasts.await(BROADCAST + "PLAYLIST_LOADED");
        assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("Name of saved", current.name);
        assertEquals("A", current.tracks.get(0).title);
        // After a successful load, the persisted status reads FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.loadStatus(app));
    }

    @Test
    public void aLoadThatFailsSaysWhy() throws Exception {
        assertEquals("NOT_FOUND", statusOf("PLAYLIST_NOT_LOADED", intent("LOAD", "missing.json")));
        new Playlist.PlaylistLoader(playlist("old")).save(app, "old.json");
        // The 5 ms sleep makes the saved file older than the 1 ms limit given below, so the load
        // is refused as STALE.
        Thread.sleep(5);
        assertEquals("STALE", statusOf("PLAYLIST_NOT_LOADED",
                intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        // Mode 0 is MODE_PRIVATE; the text written is not a playlist, so loading it ends in
        // ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", statusOf("PLAYLIST_NOT_LOADED", intent("LOAD", "broken.json")));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
        // An empty filename ends in ERROR and not in PLAYLIST_NOT_LOADED, yet it carries the same
        // ERROR_LOADING status.
        assertEquals("ERROR_LOADING", statusOf("ERROR", intent("LOAD", "")));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        // Saving fails both when there is no current playlist and, once there is one, when the
        // filename is empty.
        assertEquals("ERROR_SAVING", statusOf("ERROR", intent("SAVE", "save.json")));
        PlaylistManager.setCurrentPlaylist(playlist("current"));
        assertEquals("ERROR_SAVING", statusOf("ERROR", intent("SAVE", "")));

        host(intent("SAVE", "save.json"));

        assertEquals("save.json", broadcasts.await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Reads the file back through the same loader and constructor that a load uses, to check
        // that the saved id round-trips.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "save.json");
        assertEquals("current", new Playlist(loader, app).id);
    }

    @Test
    public void expandGivesATrackPerArrayEntryAndSaves() throws Exception {
        // With no current playlist, expanding fails before any resources are read.
        assertEquals("ERROR_EXPANDING", statusOf("ERROR", intent("EXPAND", "expanded.json")));
        Playlist source = playlist("source");
        source.directory = "music";
        PlaylistManager.setCurrentPlaylist(source);

        // Four parallel resource arrays give the tracks. The expanded playlist gets one track per
        // entry in playlist_files, with the file and title at the same index, and it keeps the
        // source's directory.
        host(intent("EXPAND", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));

        assertEquals("source", broadcasts.await(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        assertEquals(files.length, expanded.tracks.size());
        Playlist.Track last = expanded.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1], last.file);
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[files.length - 1], last.title);
        assertEquals("music", expanded.directory);
        // SAVE_AFTER_EXPANDING leads to a separate save, so the test waits for PLAYLIST_SAVED
        // before checking that the status reads SAVED.
        broadcasts.await(BROADCAST + "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.loadStatus(app));
    }

    @Test
    public void cancelEndsTheRunningLoadOrExpansion() throws Exception {
        new Playlist.PlaylistLoader(playlist("cancelled")).save(app, "cancel.json");
        PlaylistManager.setCurrentPlaylist(playlist("kept"));
        for (String[] run : new String[][] {{"LOAD", "CANCELLED_LOADING"}, {"EXPAND", "CANCELLED_EXPANDING"}}) {
            broadcasts.received.clear();
            // A fresh service for each run, so the cancel from the run before cannot carry over.
            PlaylistManager manager =
                    Robolectric.buildService(PlaylistManager.class).create().get();
            // The cancel arrives on the main thread while the work is under way on the worker's.
            manager.onStartCommand(intent("CANCEL", null), 0, 1);
            // Called straight on the test thread after the cancel, so the work starts with the
            // cancel already received. It must end in the run's CANCELLED status and leave the
            // current playlist unchanged.
            manager.onHandleIntent(intent(run[0], "cancel.json"));

            assertEquals(run[1], broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals("kept", PlaylistManager.getCurrentPlaylist().id);
        }
    }

    @Test
    public void anyComponentReadsThePersistedStatus() {
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
            // Writes into the preferences file the manager reads its status from. commit writes
            // synchronously, so loadStatus sees the value at once.
            app.getSharedPreferences("com.fenvavio.hmadanashawati.Audioplayer_1599414518_7fd121d8a1.PlaylistManager", 0)
                    .edit().putString("STATUS", status.name()).commit();
            assertEquals(status, PlaylistManager.loadStatus(app));
            // EXPANDING counts for both combined checks, LOADING only for loading-or-expanding,
            // and SAVING only for saving-or-expanding.
            assertEquals(status == PlaylistStatus.EXPANDING, PlaylistManager.isExpanding(app));
            assertEquals(status != PlaylistStatus.SAVING, PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(status != PlaylistStatus.LOADING, PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
