/*
 * Holds the CacheItem records keyed by URI in an access-ordered LinkedHashMap, picks unused file
 * names in the public Music folder, and serialises the records with DataOutputStream so that read
 * can rebuild them in the same order. Every lookup through get or put reorders entries, so reads
 * count as uses too. Status changes reach statusListener while the map's lock is still held.
 */
package com.fenvavio.hmadanashawati;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URI in least-recently-used order. Past the capacity the least recently used
 * item is dropped, its downloaded file is deleted and deleteCallback is told. Used from the
 * service's thread and from worker threads, so every access holds the map's lock.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleted(String name, String path, boolean success);
	}

	/**
	 * With capacity 0 every added item is dropped at once by removeEldestEntry, so EMPTY always
	 * stays empty; such items are never marked downloaded on insertion, so no file is touched.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both fields are volatile and may be assigned without the lock; each use copies the field
	 * into a local before the null check, so a concurrent change cannot fall between check and
	 * call.
	 */
	volatile AudioCacheApi.StatusListener statusListener;
	volatile DeleteCallback deleteCallback;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		// The third argument true orders iteration from least to most recently used and makes get
		// and put move an entry to the end. removeEldestEntry runs after each put: with capacity 2
		// holding a and b, adding c gives size 3, drops a and keeps b and c.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= capacity) {
					return false;
				}
				dropped(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	/**
	 * Only items marked downloaded lose a file; success is whatever File.delete returns, which is
	 * false when the file was already gone.
	 */
	private void dropped(String uri, CacheItem item) {
		if (item.downloaded) {
			String path = filePath(item);
			boolean success = new File(path).delete();
			DeleteCallback callback = deleteCallback;
			if (callback != null) {
				callback.onDeleted(uri, path, success);
			}
		}
	}

	/**
	 * The item of the URI, added when it is new.
	 */
	private CacheItem item(String uri) {
		// Adding a new entry here can push the eldest out past capacity, and that deletes the
		// eldest item's file.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * containsKey is not a use, so unlike getItem it leaves the order alone.
	 */
	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	public synchronized CacheItem getItem(String uri) {
		// get counts as a use, so even this read moves an existing entry to the most recent end; a
		// miss returns a fresh item without adding it.
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	public synchronized void setDownloaded(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	public synchronized void setStatus(String uri, CacheItem.Status status) {
		item(uri).status = status;
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	public synchronized void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	public synchronized void setProgress(String uri, int progress, CacheItem.Status status) {
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	public synchronized String getFileName(String uri) {
		return getItem(uri).fileName;
	}

	public synchronized void setFileName(String uri, String fileName) {
		item(uri).fileName = fileName;
	}

	/**
	 * A name from the URI's last path segment that neither a file in the directory nor another
	 * item has yet: "a.mp3", then "a-1.mp3", "a-2.mp3" and so on.
	 */
	public synchronized String createFileName(String uri) {
		// Everything from the first ? or # on is removed before baseName sees the URI.
		String segment = AudioCacheService.baseName(uri.replaceFirst("[?#].*$", ""));
		if (segment.length() == 0) {
			segment = "audio";
		}
		// dot > 0 keeps a leading dot in the stem: ".mp3" has no extension and goes on to
		// ".mp3-1", while "a.b.mp3" splits into "a.b" and ".mp3".
		int dot = segment.lastIndexOf('.');
		String stem = dot > 0 ? segment.substring(0, dot) : segment;
		String extension = dot > 0 ? segment.substring(dot) : "";
		String name = segment;
		// The current name is tested before each change, so i only grows after a clash; checking
		// other items as well as the disk keeps two pending downloads of one segment apart.
		for (int i = 1; new File(getDirectory(), name).exists() || isTaken(name); i++) {
			name = stem + "-" + i + extension;
		}
		return name;
	}

	/**
	 * Scans every item without touching the order; its caller already holds the lock.
	 */
	private boolean isTaken(String fileName) {
		for (CacheItem item : items.values()) {
			if (fileName.equals(item.fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The directory and file name, or "" when the item has no file name.
	 */
	public synchronized String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? filePath(item) : "";
	}

	private String filePath(CacheItem item) {
		return item.fileName.length() > 0
				? new File(getDirectory(), item.fileName).getAbsolutePath()
				: "";
	}

	/**
	 * Where downloads go: the app's folder in the public Music directory.
	 */
	public String getDirectory() {
		// Not synchronized and rebuilt on each call; the folder is not created here.
		return new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MUSIC), "hmadanashawati").getAbsolutePath();
	}

	/**
	 * The other map's items join this one and replace those with the same URI.
	 */
	public void merge(AudioCacheMap other) {
		// The other map's items are copied under its own lock and added under this one, so the two
		// locks are never held together and two maps merging into each other cannot deadlock. The
		// copies stop the maps from sharing CacheItem objects. putAll follows the other map's
		// order, so its most recent item ends most recent here, and items pushed past capacity are
		// dropped along with their files.
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			items.putAll(copies);
		}
	}

	/**
	 * Writes the items, least recently used first, so that read restores their order.
	 */
	public synchronized void write(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		// Format: an int count, then for each item the URI, file name, downloaded flag, status
		// name and progress; writeUTF limits each string to 65535 encoded bytes.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.fileName);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
		}
		// Flushed but not closed; the caller owns the stream.
		out.flush();
	}

	/**
	 * Entries are added to whatever the map already holds, and a repeated URI replaces the earlier
	 * one; items arrive least recently used first, so the last one read ends most recent. A count
	 * of zero or less reads nothing more, and a truncated stream throws with the items read so far
	 * kept.
	 */
	public synchronized void read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem();
			String uri = in.readUTF();
			item.fileName = in.readUTF();
			item.downloaded = in.readBoolean();
			try {
				// An unknown status name becomes an IOException, so callers handle a single
				// failure type.
				item.status = CacheItem.Status.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			item.progress = in.readInt();
			items.put(uri, item);
		}
	}
}
