/*
 * Declares the calls a bound client can make on the audio cache: start or run a download by source
 * URI, delete it, read an item's state, file name and path, and set its status, progress and
 * downloaded flag, with StatusListener told of status changes.
 */
package com.fenvavio.hmadanashawati;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheApi {
	interface StatusListener {
		void onStatusChanged(String name, CacheItem.Status status);
	}

	void setStatusListener(StatusListener listener);

	boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean download(String from);

	boolean delete(String from);

	String getCacheDirectory();

	CacheItem getCacheItem(String from);

	boolean isTracked(String from);

	boolean isDownloaded(String from);

	String getFilePath(String from);

	String getFileName(String from);

	void setStatus(String from, CacheItem.Status status);

	void setDownloaded(String from, boolean downloaded);

	void setProgress(String from, int progress);

	void setProgress(String from, int progress, CacheItem.Status status);
}
