/*
 * Robolectric tests of AudioCacheService on its own. They cover the START action, binding to get
 * the service as an AudioCacheApi, the status listener and STATUS_CHANGE broadcast, item queries
 * and setters, deleting a downloaded file, and dropping the least recently used item when the
 * cache is over capacity. The action, extra and broadcast prefixes defined here are shared with
 * AudioCacheFilesTest.
 */
package com.fenvavio.hmadanashawati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The action, extra and broadcast names are all built by appending to these strings.
     */
    static final String PREFIX = "com.fenvavio.hmadanashawati.";
    static final String EXTRA = PREFIX + "extra.";
    static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

    private Application app;
    private AudioCacheService service;
    private LocalBroadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        broadcasts = new LocalBroadcasts(app, BROADCAST + "STATUS_CHANGE", BROADCAST + "DELETED",
                BROADCAST + "ERROR");
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** A tracked item whose downloaded file is on disk. */
    private File downloadedItem(String uri, String fileName) throws Exception {
        // The item must be tracked and named before getFilePath can give a path to create.
        service.setStatus(uri, CacheItem.Status.DOWNLOADED);
        service.cacheMap.setFileName(uri, fileName);
        service.setDownloaded(uri, true);
        File file = new File(service.getFilePath(uri));
        // The cache directory may not exist yet, so it is created first.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void startAndBindHandTheServiceAndReportStatusChanges() {
        // START returns START_NOT_STICKY, so the system does not restart the service after it is
        // killed.
        assertEquals(Service.START_NOT_STICKY,
                service.onStartCommand(new Intent(PREFIX + "AudioCache.action.START"), 0, 1));
        // The binder carries the service object itself, so calls through the API reach the same
        // instance.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
        assertEquals(service, api);
        List<String> heard = new ArrayList<>();
        api.setStatusListener((name, status) -> heard.add(name + "=" + status));

        api.setStatus("http://host/a.mp3", CacheItem.Status.QUEUED);

        // The listener has already fired by the time setStatus returns.
        assertEquals("[http://host/a.mp3=QUEUED]", heard.toString());
        Intent change = broadcasts.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/a.mp3", change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void queriesAndSettersThroughTheBinder() {
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
        String uri = "http://host/b.mp3";
        assertFalse(api.isTracked(uri));
        // An untracked URI gives an empty path, not null.
        assertEquals("", api.getFilePath(uri));

        api.setProgress(uri, 40, CacheItem.Status.DOWNLOADING);
        // This setProgress overload changes only the progress, so the DOWNLOADING status set above
        // stays.
        api.setProgress(uri, 60);
        api.setDownloaded(uri, true);
        service.cacheMap.setFileName(uri, "b.mp3");

        CacheItem item = api.getCacheItem(uri);
        assertTrue(api.isTracked(uri));
        assertTrue(api.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(60, item.progress);
        assertEquals("b.mp3", api.getFileName(uri));
        // The file path is the cache directory joined with the item's file name.
        assertEquals(new File(api.getCacheDirectory(), "b.mp3").getAbsolutePath(), api.getFilePath(uri));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String uri = "http://host/c.mp3";
        File file = downloadedItem(uri, "c.mp3");

        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", uri), 0, 1);

        Intent deleted = broadcasts.await(BROADCAST + "DELETED");
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        // Deleting keeps the item tracked, clears its downloaded flag and returns it to READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        // An item never downloaded cannot be deleted.
        assertFalse(service.delete("http://host/never.mp3"));
    }

    @Test
    public void theLeastRecentlyUsedItemPastTheCapacityIsDropped() throws Exception {
        String oldest = "http://host/oldest.mp3";
        File file = downloadedItem(oldest, "oldest.mp3");
        service.setStatus("http://host/kept.mp3", CacheItem.Status.READY);
        // Using the oldest item makes the other one the least recently used.
        service.getCacheItem(oldest);
        // Two items plus capacity − 1 more is one over capacity, so exactly one item is evicted:
        // kept, because reading oldest made kept the least recently used.
        for (int i = 0; i < AudioCacheService.cacheCapacity() - 1; i++) {
            service.setStatus("http://host/" + i + ".mp3", CacheItem.Status.READY);
        }

        assertFalse(service.isTracked("http://host/kept.mp3"));
        assertTrue(service.isTracked(oldest));
        // This extra item makes oldest the least recently used. Evicting it also deletes its file
        // and broadcasts DELETED.
        service.setStatus("http://host/last.mp3", CacheItem.Status.READY);

        assertFalse(service.isTracked(oldest));
        assertFalse(file.exists());
        Intent deleted = broadcasts.await(BROADCAST + "DELETED");
        assertEquals(oldest, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertNotNull(deleted.getStringExtra(EXTRA + "TO_PATH"));
    }
}
