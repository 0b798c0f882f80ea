/*
 * Handles LOAD, EXPAND and SAVE intents one by one on the IntentService worker thread, around a
 * single static current playlist that all three actions read or replace. Every step goes through
 * setStatus, which sets a field and commits the status to shared preferences, so other components
 * can ask about progress through the static checks. Results go out as local broadcasts whose
 * actions share getActionPrefix. CANCEL is caught in onStartCommand on the main thread, where it
 * flags the running loader or expander and calls stopSelf.
 */
package com.fenvavio.hmadanashawati;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists asynchronously.
 */

public class PlaylistManager extends IntentService {

    /**
     * Action: Load a playlist file.
     * Extras: FILENAME = Filename of the playlist file to load.
     * MAX_AGE_MILLISECS = Maximum age of a playlist file that may be considered as valid.
     * In milliseconds.
     */
    private static final String ACTION_LOAD = "com.fenvavio.hmadanashawati.Audioplayer_1599414518_7fd121d8a1.PlaylistManager.action.LOAD";

    /**
     * Action: Save the current playlist.
     * Extras: FILENAME = Filename of the playlist file to save.
     */
    private static final String ACTION_SAVE = "com.fenvavio.hmadanashawati.Audioplayer_1599414518_7fd121d8a1.PlaylistManager.action.SAVE";

    /**
     * Action: Expand the current playlist.
     * Extras: FILES_RES_ID = Androids resource id (R.array.xyz) of the file names to expand.
     * TITLES_RES_ID = Resource id of the string array with track titles.
     * DESCRIPTIONS_RES_ID = Resource id of the string array with track descriptions.
     * TRACK_TYPES_RES_ID = Resource id of the string array with track types.
     * SAVE_AFTER_EXPANDING = If the playlist should be saved after expanding.
     * FILENAME = Filename used in case of automatic saving.
     */
    private static final String ACTION_EXPAND = "com.fenvavio.hmadanashawati.Audioplayer_1599414518_7fd121d8a1.PlaylistManager.action.EXPAND";

    /**
     * Action: Cancel the current processing (loading or expanding).
     */
    private static final String ACTION_CANCEL = "com.fenvavio.hmadanashawati.Audioplayer_1599414518_7fd121d8a1.PlaylistManager.action.CANCEL";

    /**
     * Broadcast: Playlist loaded.
     * Extras: FILENAME = Filename of the playlist.
     * PLAYLIST_ID = ID of the loaded playlist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvavio.hmadanashawati.Audioplayer_1599414518_7fd121d8a1.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast: Playlist was not loaded.
     * Extras: STATUS = Actual status.
     * FILENAME = Filename of the playlist.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvavio.hmadanashawati.Audioplayer_1599414518_7fd121d8a1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast: Playlist was expanded from the resource arrays.
     * Extras: PLAYLIST_ID = ID of the expanded playlist.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvavio.hmadanashawati.Audioplayer_1599414518_7fd121d8a1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast: Playlist was saved.
     * Extras: FILENAME = Filename of the playlist.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvavio.hmadanashawati.Audioplayer_1599414518_7fd121d8a1.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast: Error during loading, expanding or saving or cancelling the operation.
     * Extras: STATUS = Actual status.
     * FILENAME = Filename of the playlist.
     * PLAYLIST_ID = ID of the playlist.
     */
    private static final String BROADCAST_ERROR = "com.fenvavio.hmadanashawati.Audioplayer_1599414518_7fd121d8a1.PlaylistManager.broadcast.ERROR";

    /**
     * Extras.
     */
    private static final String EXTRA_FILENAME = "com.fenvavio.hmadanashawati.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra, so a sender must store a long; an extra of another type is ignored
     * and the 24-hour default applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvavio.hmadanashawati.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvavio.hmadanashawati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The four resource ids are read as ints and must each name a string array resource.
     */
    private static final String EXTRA_FILES_RES_ID = "com.fenvavio.hmadanashawati.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvavio.hmadanashawati.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvavio.hmadanashawati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvavio.hmadanashawati.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * STATUS carries the name of a PlaylistStatus constant, the same form that saveStatus stores.
     */
    private static final String EXTRA_STATUS = "com.fenvavio.hmadanashawati.PlaylistManager.extra.STATUS";
    /**
     * Present on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and on ERROR broadcasts only when an id is
     * known.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.fenvavio.hmadanashawati.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Default maximum age of the playlist file that can be loaded (24 hours in milliseconds).
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    /**
     * Actual processing status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared preferences file name for saving the playlist manager settings.
     */
    private static final String PLAYLIST_MANAGER_SETTINGS_NAME = "com.fenvavio.hmadanashawati.Audioplayer_1599414518_7fd121d8a1.PlaylistManager";

    /**
     * Loader class.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander class.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Currently loaded playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set in onCreate and used by every broadcast, so nothing may broadcast before the service is
     * created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * @param context      Context.
     * @param filename     Filename of the playlist to load.
     * @return             An intent that loads the playlist without an age limit.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // Naming the component class makes this an explicit intent that only PlaylistManager
        // receives.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns the age check in loadPlaylist off, because that check needs maxAge > 0. So
        // this intent accepts a file of any age. An intent without this extra gets the 24-hour
        // default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handle action LOAD in the provided background thread.
     *
     * @param filename     The filename of the playlist to load.
     * @param maxAge       The maximum age in milliseconds a playlist file can have. If older
     *                     the file is considered to be stale and loading will be aborted.
     * @return             Playlist object, if loading was successful.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;

        // Each load gets a new loader in the field that onStartCommand and onDestroy flag; a
        // CANCEL that came before this line only reaches this load through the cancelled flag.
        loader = new Playlist.PlaylistLoader();

        try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null and leaves the status as the caller set it (LOADING),
            // for the caller to mark it cancelled. A failed load ends as ERROR_LOADING.
            if (loader.isCancelled()) {
                return null;
            }
            // FAILED means the file was read but its JSON lacked a numeric timestamp or a tracks
            // array.
            if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Age is measured from the time taken before the load. For example, now = 100000 and
            // timestamp = 40000 gives 60000 ms, which passes a 24-hour limit (86400000). A
            // negative age means the timestamp is after now, and it counts as stale too.
            long fileAge = now - loader.timestamp;
            // A maxAge of 0 or less skips the check. With the default, a file saved 25 hours
            // earlier gives fileAge 90000000, over 86400000, so it is STALE.
            if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Reached only after load ended in DONE, which the Playlist constructor needs for the
            // loader's JSON.
            pl = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent assigns currentPlaylist. During
            // this call, getCurrentPlaylist still returns the previous playlist.
            AudioService.onPlaylistLoaded(pl);
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell it
            // from a read or parse error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Non-null only for a fresh, fully parsed file.
        return pl;
    }

    /**
     * Load status from saved settings.
     *
     * @return    Saved status, or UNKNOWN if none has been saved.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerSettings =
                context.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_NAME, Context.MODE_PRIVATE);
        if (playlistManagerSettings != null && playlistManagerSettings.contains("STATUS")) {
            // The stored string must name a PlaylistStatus constant, because valueOf throws for
            // any other text. Renaming a constant breaks reading a value saved under the old name.
            status = PlaylistStatus.valueOf(playlistManagerSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Keep this in step with the ACTION_ and BROADCAST_ strings, which start with this prefix. The
     * EXTRA_ keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.fenvavio.hmadanashawati.Audioplayer_1599414518_7fd121d8a1.PlaylistManager.";
    }

    /**
     * Set the current playlist.
     *
     * @param playlist  Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that the next EXPAND or SAVE intent works from.
        currentPlaylist = playlist;
    }

    /**
     * Handle action SAVE in the provided background thread.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // The filename may be null here; broadcastError then leaves the filename extra out.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is persisted before the write so isSavingOrExpanding reports true while it runs.
        // It also makes onDestroy leave the loader alone.
        setStatus(PlaylistStatus.SAVING);
        // This replaces any earlier load's loader in the field, so a CANCEL during the save flags
        // this loader, whose save never checks its state.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            // On success save stamps the time, writes the file and sets the loader to DONE.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set status and save it to settings.
     *
     * @param status    Status to save.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting because broadcastError reads the field, not the
        // preferences.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Broadcast that the playlist has been saved.
     *
     * @param filename    Playlist filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        // Sent only after save returned normally and SAVED was committed.
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Save status to SharedPreferences.
     *
     * @param key              Setting key.
     * @param playlistStatus   Status value.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        // The same private preferences file that loadStatus reads, so the static checks see this
        // value.
        SharedPreferences playlistManagerSettings = getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_NAME, Context.MODE_PRIVATE);
        if (playlistManagerSettings != null) {
            SharedPreferences.Editor editor = playlistManagerSettings.edit();
            if (editor != null) {
                // The constant's name is stored, and loadStatus turns it back with valueOf.
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously. The new status is stored before any following
                // broadcast reaches receivers that call loadStatus.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error processing and the current status.
     *
     * @param filename    Filename, if it was part of the error.
     * @param playlistId  Playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        // Every failure uses this one action; receivers tell load, expand, save and cancel
        // failures apart only by STATUS.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so setStatus must run before each call.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // Extras are left out when null, so receivers can test hasExtra for the filename and the
        // playlist id.
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * @return  Currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Null until a first successful load, expansion or setCurrentPlaylist.
        return currentPlaylist;
    }

    /**
     * These static checks read the persisted status, not an instance field, so any component can
     * call them with just a context. A status saved before the process ended stays until the next
     * setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = loadStatus(context);
        // UNKNOWN, the result when nothing was ever saved, counts as neither.
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = loadStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader holds the playlist being written, so its state is left alone.
        // Otherwise a load that is STARTED or RUNNING is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoadState.STARTED ||
                        loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            // CANCELLED makes load stop after its current read and skip parsing.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpandState.STARTED ||
                        expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            // cancel makes build return null at its next per-track check.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the service is restarted; nothing is done
        // then.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename check, so isLoadingOrExpanding is true from
            // the start.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to 24 hours, while buildLoadIntent's 0 removes the limit.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel arrives through onStartCommand while this runs on the worker thread.
            // Cancellation wins over a successfully loaded playlist: the playlist is dropped and
            // currentPlaylist keeps its old value.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                // A status of FRESH set during the load is overwritten here, so the stored value
                // matches the error broadcast.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // Broadcast playlist loaded event.
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only after a successful load, and before the
                // broadcast, so receivers that call getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                // The id comes from the JSON id field and is "" when that field is missing.
                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(playlistLoadedIntent);
            } else {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status says why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Persisted before any check, so isExpanding and isLoadingOrExpanding report true
            // while the arrays are read and the tracks built.
            setStatus(PlaylistStatus.EXPANDING);
            // The source is copied into a local so every later step uses the same playlist even if
            // setCurrentPlaylist runs meanwhile.
            final Playlist sourcePlaylist = currentPlaylist;
            // Expanding needs a playlist from an earlier load or setCurrentPlaylist to supply the
            // id, name and other metadata.
            if (sourcePlaylist == null) {
                // Broadcast playlist cancel/error event.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept for the error broadcasts below; the expanded playlist gets the same id.
            final String playlistId = sourcePlaylist.id;
            // A missing resource id reads as 0. getStringArray throws Resources.NotFoundException
            // for 0, and nothing here catches it, so all four ids must be supplied.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a filename other than "". A null filename passes this
            // test and later ends in ERROR_SAVING inside savePlaylist.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // Only a cancel that came before this point is caught here, before any expander
            // exists; later cancels reach the expander check below.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else {
                Resources resources = getResources();
                // When getResources returns null nothing is built, and the ERROR_EXPANDING branch
                // below runs.
                if (resources != null) {
                    // Stored in the field before building, so onStartCommand and onDestroy can
                    // cancel it during the build.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    // Each array is read in full before build starts; the files array alone sets
                    // the track count.
                    String[] playlistFiles = resources.getStringArray(filesResId);
                    String[] playlistTitles = resources.getStringArray(titlesResId);
                    String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                    String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
                    // Metadata is copied from the source playlist, while the tracks come only from
                    // the resources, so the source's own tracks are not carried over.
                    expander.directory = sourcePlaylist.directory;
                    expander.folderName = sourcePlaylist.folderName;
                    expander.description = sourcePlaylist.description;
                    expander.trackType = sourcePlaylist.trackType;
                    expandedPlaylist = expander.withTracks(playlistFiles, playlistTitles,
                            playlistDescriptions, playlistTrackTypes).build();
                }
            }
            // A cancel during expansion takes priority over a built playlist. currentPlaylist then
            // stays the source playlist.
            if (expander != null && expander.isCancelled()) {
                // Only the expander's state decides here; onStartCommand sets it together with the
                // cancelled flag.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                // AudioService receives the source playlist, not the expanded one, and it is told
                // before currentPlaylist changes.
                setStatus(PlaylistStatus.EXPANDED);
                // Notify the audio service about the playlist that was expanded.
                AudioService.onPlaylistExpanded(sourcePlaylist);
                // Broadcast playlist expanded event.
                Intent playlistExpandedIntent = new Intent();
                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(playlistExpandedIntent);
                // The save runs after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    // The expanded object itself is written, the same one now held in
                    // currentPlaylist.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // Broadcast playlist cancel/error event.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Reached when no playlist was built and the expander was not cancelled, as when
                // getResources is null.
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // This saves whatever currentPlaylist is when the intent is handled, not when it was
            // sent.
            setStatus(PlaylistStatus.SAVING);
            // A missing FILENAME gives null, which savePlaylist reports as ERROR_SAVING with no
            // filename extra; SAVING is set before that check so it is stored from the start.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread right away, unlike onHandleIntent, which
                // is queued. These flags let the work already running on the worker thread see the
                // cancel.
                cancelled = true;
                // Only the loader and expander held in the fields right now are flagged; one
                // created later by a queued intent starts in STARTED.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which flags the loader and expander again if they
                // are still STARTED or RUNNING.
                stopSelf();
            }
        }
        // The super call still queues the CANCEL intent, which does nothing when onHandleIntent
        // reaches it.
        return super.onStartCommand(intent, flags, startId);
    }
}
