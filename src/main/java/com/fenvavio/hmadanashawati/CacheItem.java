/*
 * A mutable record with public fields and no locking of its own; AudioCacheMap changes items only
 * under its lock and gives other maps copies when merging. A new item has an empty file name, is
 * not downloaded, is READY and has progress 0.
 */
package com.fenvavio.hmadanashawati;

/**
 * One cached URI: the name of its file in the cache directory, whether that file is downloaded,
 * its status and its download progress.
 */
public class CacheItem {
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String fileName = "";
	public boolean downloaded;
	public Status status = Status.READY;
	public int progress;

	/**
	 * Stands for "no such item": no file name, not downloaded, READY.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.fileName = fileName;
		item.downloaded = downloaded;
		item.status = status;
		item.progress = progress;
		return item;
	}
}
