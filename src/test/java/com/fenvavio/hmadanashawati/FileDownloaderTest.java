/*
 * Runs AudioCacheService and FileDownloader end to end against a real HTTP server on the loopback
 * address. A test usually starts a download through the service's onStartCommand, takes the
 * FileDownloader intent that the service started, and hosts it. It then waits on the main looper
 * until the broadcast it expects has been recorded. The cases cover a first download and a cache
 * hit, an HTML reply, an HTTP error, a target file that already exists, and downloads that end
 * after the current cache file has been switched.
 */
package com.fenvavio.hmadanashawati;

import static com.fenvavio.hmadanashawati.AudioCacheServiceTest.BROADCAST;
import static com.fenvavio.hmadanashawati.AudioCacheServiceTest.EXTRA;
import static com.fenvavio.hmadanashawati.AudioCacheServiceTest.PREFIX;
import static com.fenvavio.hmadanashawati.LocalBroadcasts.host;
import static com.fenvavio.hmadanashawati.LocalBroadcasts.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The downloader's own broadcast actions, kept apart from the service's BROADCAST prefix
     * imported from AudioCacheServiceTest.
     */
    private static final String DOWNLOADER = PREFIX + "FileDownloader.broadcast.";

    private Application app;
    private HttpServer server;
    private String base;
    private LocalBroadcasts broadcasts;
    private AudioCacheService service;

    /**
     * Every request to the path gets the same status, Content-Type and UTF-8 body. For the empty
     * 404 body, sendResponseHeaders gets a length of 0, so the server sends the body chunked and
     * closing the stream ends it.
     */
    private void serve(String path, int code, String type, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/one.mp3", 200, "audio/mpeg", "first audio bytes");
        serve("/two.mp3", 200, "audio/mpeg; charset=binary", "second audio bytes");
        // Served under an .mp3 path but typed as HTML, so the download has to be rejected by its
        // Content-Type and not by its extension.
        serve("/page.mp3", 200, "text/html; charset=utf-8", "<html>sign in</html>");
        serve("/gone.mp3", 404, "audio/mpeg", "");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Listens for the service's broadcasts and for the downloader's own ERROR and DOWNLOADED,
        // because the tests that host FileDownloader directly only see the latter.
        broadcasts = new LocalBroadcasts(app, BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", DOWNLOADER + "ERROR",
                DOWNLOADER + "DOWNLOADED");
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Clears older broadcasts so that await only matches this download's. It then returns the
     * intent the service started, which must be hosted before any transfer happens.
     */
    private Intent download(String uri) {
        broadcasts.received.clear();
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        return nextStarted();
    }

    @Test
    public void downloadsIntoTheCacheAndReportsWhatIsAlreadyThere() throws Exception {
        // After the loop, the test expects the action of this PendingIntent to be the first
        // broadcast the app sent.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // Both files take the same steps, but two's Content-Type carries a charset parameter that
        // must still be accepted as audio.
        for (String name : new String[] {"one", "two"}) {
            String uri = base + "/" + name + ".mp3";
            broadcasts.received.clear();
            service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
                    .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            // The foreground notification is already up before the downloader runs, and hosting
            // the started intent is what performs the transfer.
            host(nextStarted());

            Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
            // Only actions under BROADCAST are listed, stripped of the prefix and in arrival
            // order, so exactly one DOWNLOADING followed by one DOWNLOADED must arrive.
            assertEquals("[DOWNLOADING, DOWNLOADED]", broadcasts.actions(BROADCAST).toString());
            assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
            String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
            // The target is the cache directory plus the URI's last path segment, for example
            // one.mp3 for base/one.mp3.
            assertEquals(new File(service.getCacheDirectory(), name + ".mp3").getAbsolutePath(), path);
            assertEquals((name.equals("one") ? "first" : "second") + " audio bytes",
                    new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            assertTrue(service.isDownloaded(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        }
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The progress notification is the foreground one, removed when the last download ends.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // No downloader is hosted for this request: the service answers from its cache with
        // ALREADY_IN_CACHE and marks the item READY.
        download(base + "/one.mp3");
        assertEquals(base + "/one.mp3",
                broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(base + "/one.mp3").status);
        // Neither a file already there nor an empty URI keeps the service in the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(service.download(""));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void anHtmlReplyEndsInError() throws Exception {
        String uri = base + "/page.mp3";
        // The started downloader is hosted at once; the service itself only records the outcome.
        host(download(uri));

        // The error message names the rejected type, and no file is left at the path the URI maps
        // to.
        assertTrue(broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void theDownloaderRefusesAnHttpErrorAndAnExistingFile() throws Exception {
        // A file already at the target path must come through unchanged.
        File existing = new File(app.getCacheDir(), "existing.mp3");
        Files.write(existing.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        for (String uri : new String[] {base + "/gone.mp3", base + "/one.mp3"}) {
            broadcasts.received.clear();
            File to = uri.endsWith("gone.mp3") ? new File(app.getCacheDir(), "gone.mp3") : existing;
            // Hosts FileDownloader without the service, giving it only a source and a target. Both
            // the 404 and the occupied target must end in the downloader's ERROR broadcast,
            // carrying the same URI.
            host(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri)
                    .putExtra(EXTRA + "TO_PATH", to.getAbsolutePath()));

            Intent error = broadcasts.await(DOWNLOADER + "ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FROM_URI"));
            assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
        assertFalse(new File(app.getCacheDir(), "gone.mp3").exists());
        assertEquals("kept", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));
    }

    /** Starts the download under first.cache, then makes second.cache current. */
    private Intent downloadThenSwitch(String uri) {
        // Each switch starts a service of its own, and nextStarted takes that intent off the queue
        // so that download's nextStarted returns the downloader.
        service.selectCacheFile("first.cache", false);
        nextStarted();
        Intent downloader = download(uri);
        service.selectCacheFile("second.cache", false);
        nextStarted();
        return downloader;
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        String uri = base + "/two.mp3";
        Intent downloader = downloadThenSwitch(uri);

        // Ending after the switch, the downloader's DOWNLOADED leads the service to start
        // AudioCacheUpdater, which is hosted next to record the result.
        host(downloader);
        broadcasts.await(DOWNLOADER + "DOWNLOADED");
        Intent update = nextStarted();
        assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());
        host(update);

        Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        // The now-current second cache does not track the URI, while first.cache, read from
        // storage, holds it as downloaded at the broadcast path.
        assertFalse(service.isTracked(uri));
        AudioCacheMap first = AudioCacheLoader.readMap(app, "first.cache");
        assertTrue(first.isDownloaded(uri));
        assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), first.getFilePath(uri));
    }

    @Test
    public void aDownloadFailingAfterASwitchIsReleased() throws Exception {
        String uri = base + "/gone.mp3";
        Intent downloader = downloadThenSwitch(uri);

        host(downloader);
        broadcasts.await(DOWNLOADER + "ERROR");

        // After the failure the service has left the foreground. A new request for the same URI
        // must again produce a downloader intent, so the failed one no longer holds it.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(download(uri));
    }
}
