/*
 * Tests AudioCacheMap without the service: how it picks a free file name, how its items survive a
 * write and read through a byte stream in least-recently-used order, and how merging copies items
 * in.
 */
package com.fenvavio.hmadanashawati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void aNewFileNameClashesWithNoFileAndNoItem() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The directory may not exist yet, so it is created before a file is placed in it.
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getDirectory(), "song.mp3").createNewFile());
        map.setFileName("http://a/x.mp3", "song-1.mp3");

        // song.mp3 is taken on disk and song-1.mp3 by an item, so the next free suffix is 2. The
        // query string does not reach the file name.
        assertEquals("song-2.mp3", map.createFileName("http://b/dir/song.mp3?session=1"));
        // A URI with no extension gives a bare name with no suffix.
        assertEquals("track", map.createFileName("http://b/track"));
    }

    @Test
    public void aMapReadBackHasTheSameItemsInTheSameOrder() throws Exception {
        // A capacity of 2 means a third item forces an eviction.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setFileName("http://a/1.mp3", "1.mp3");
        map.setStatus("http://a/2.mp3", CacheItem.Status.READY);
        map.setDownloaded("http://a/1.mp3", true);
        // This setProgress overload also sets the status, here ERROR at 50.
        map.setProgress("http://a/1.mp3", 50, CacheItem.Status.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(2, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        // 2.mp3 was used least recently, so it goes first.
        read.setStatus("http://a/3.mp3", CacheItem.Status.READY);

        // Reading the map back kept the usage order, so the third item pushed out 2.mp3.
        assertFalse(read.contains("http://a/2.mp3"));
        CacheItem item = read.getItem("http://a/1.mp3");
        assertTrue(item.downloaded);
        assertEquals("1.mp3", item.fileName);
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertEquals(50, item.progress);
    }

    @Test
    public void mergedItemsReplaceThoseOfTheSameUriAsCopies() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("http://a/1.mp3", CacheItem.Status.ERROR);
        map.setStatus("http://a/2.mp3", CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://a/1.mp3", CacheItem.Status.DOWNLOADED);

        map.merge(other);
        // Changing the other map after the merge leaves the merged item unchanged, which shows it
        // was copied.
        other.setStatus("http://a/1.mp3", CacheItem.Status.QUEUED);

        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("http://a/1.mp3").status);
        assertTrue(map.contains("http://a/2.mp3"));
    }
}
