/*
 * Robolectric tests of how AudioCacheService writes its item map to app files and reads it back.
 * The service does not do this itself: it starts AudioCacheSaver or AudioCacheLoader with an
 * intent. Each test takes that intent with nextStarted, passes it to host, then waits for the
 * SAVED, LOADED or ERROR broadcast. A null from nextStarted shows that no worker was started. The
 * tests also cover the save skipped when nothing changed, the save on destroy, a load queued
 * behind a running save, and merging in another file.
 */
package com.fenvavio.hmadanashawati;

import static com.fenvavio.hmadanashawati.AudioCacheServiceTest.BROADCAST;
import static com.fenvavio.hmadanashawati.AudioCacheServiceTest.EXTRA;
import static com.fenvavio.hmadanashawati.AudioCacheServiceTest.PREFIX;
import static com.fenvavio.hmadanashawati.LocalBroadcasts.host;
import static com.fenvavio.hmadanashawati.LocalBroadcasts.nextStarted;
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
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private static final String URI = "http://host/saved.mp3";

    private Application app;
    private LocalBroadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only these three broadcasts are collected, so await can wait on any of them.
        broadcasts = new LocalBroadcasts(app, BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "ERROR");
    }

    /**
     * The action goes in the intent's action string and the cache file goes in the FILENAME extra,
     * which is the form onStartCommand reads.
     */
    private Intent action(String action, String filename) {
        return new Intent(PREFIX + "AudioCache.action." + action)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** A service that has saved one downloaded item to the file. */
    private ServiceController<AudioCacheService> savedService(String filename) throws Exception {
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        // The item gets a file name, the downloaded flag and a status, so a reload can check that
        // each field comes back.
        service.cacheMap.setFileName(URI, "saved.mp3");
        service.setDownloaded(URI, true);
        service.setStatus(URI, CacheItem.Status.DOWNLOADED);
        // No save has run yet, so ONLY_IF_CHANGED still lets this first save go ahead; the SAVED
        // wait below confirms it.
        service.onStartCommand(action("SAVE_CACHE", filename)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        host(nextStarted());
        assertEquals(filename, broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        return controller;
    }

    @Test
    public void saveWritesTheMapAndTheServiceSavesChangesOnDestroy() throws Exception {
        ServiceController<AudioCacheService> controller = savedService("save.cache");
        assertTrue(app.getFileStreamPath("save.cache").exists());
        AudioCacheService service = controller.get();

        // Nothing has changed since the save.
        service.onStartCommand(action("SAVE_CACHE", "save.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        // Right after a save with no change in between, ONLY_IF_CHANGED starts no saver.
        assertNull(nextStarted());

        // Destroy saves to whichever file is current, so the test sets it here.
        service.currentFile = "save.cache";
        // The pause moves the change below to a later millisecond than the save, so the change
        // counts as newer.
        Thread.sleep(2);
        service.setStatus("http://host/later.mp3", CacheItem.Status.READY);
        controller.destroy();
        // Destroying the service with an unsaved change starts a saver for the current file.
        Intent save = nextStarted();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("save.cache", save.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void openingASavedFileLoadsItsItemsIntoAFreshMap() throws Exception {
        savedService("open.cache");
        // This drops the in-memory map registered under the file name, so the items checked below
        // can only come from the file on disk.
        AudioCacheService.registerMap("open.cache", null);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();

        service.selectCacheFile("open.cache", false);
        // The loader has not run yet, so the freshly selected map is still empty.
        assertFalse(service.isTracked(URI));
        host(nextStarted());

        assertEquals("open.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(URI));
        assertEquals("saved.mp3", service.getFileName(URI));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(URI).status);

        // Loading a file that does not exist ends in an ERROR broadcast, not LOADED.
        service.onStartCommand(action("LOAD_CACHE", "missing.cache"), 0, 1);
        host(nextStarted());
        broadcasts.await(BROADCAST + "ERROR");
    }

    @Test
    public void aLoadAskedForDuringASaveWaitsForIt() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setStatus(URI, CacheItem.Status.READY);
        service.onStartCommand(action("SAVE_CACHE", "wait.cache"), 0, 1);
        // The saver intent is held back and not run, so the save stays in progress.
        Intent save = nextStarted();

        service.onStartCommand(action("LOAD_CACHE", "wait.cache"), 0, 1);
        // While a save is pending, a load request starts nothing.
        assertNull(nextStarted());

        host(save);
        broadcasts.await(BROADCAST + "SAVED");
        // The held-back load starts only after the save reports SAVED.
        Intent load = nextStarted();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("wait.cache", load.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void aChangeWhileASaveRunsStaysUnsaved() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setStatus(URI, CacheItem.Status.READY);
        service.onStartCommand(action("SAVE_CACHE", "during.cache"), 0, 1);
        Intent save = nextStarted();
        // The pause puts the next change at a later time than the moment the save started.
        Thread.sleep(2);
        service.setStatus(URI, CacheItem.Status.QUEUED);
        host(save);
        broadcasts.await(BROADCAST + "SAVED");

        // The change came after the save began, so the file is still behind and this request
        // starts a saver again.
        service.onStartCommand(action("SAVE_CACHE", "during.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertEquals(AudioCacheSaver.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void mergingAnotherFileJoinsItsItemsAndDeletesIt() throws Exception {
        // This is a separate map with capacity 10, written directly to an app file as the source
        // for the merge.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus(URI, CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.writeMap(app, "other.cache", other);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setStatus("http://host/own.mp3", CacheItem.Status.READY);

        // The loader is run directly with MERGE_AND_DELETE, so the file's items are added to the
        // service's existing map rather than replacing it.
        host(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals("other.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isTracked(URI));
        assertTrue(service.isTracked("http://host/own.mp3"));
        // The file is deleted after the LOADED broadcast, so the test polls for the deletion.
        LocalBroadcasts.await(() -> !app.getFileStreamPath("other.cache").exists());
        // Merging and deleting sets the notfound_ flag for the file name in the service's
        // preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0)
                .getBoolean("notfound_other.cache", false));
        assertNull(AudioCacheService.getMap("other.cache"));
    }
}
