/*
 * Handles only the SET_DOWNLOADED action. It takes the map registered under AUDIO_CACHE_FILENAME
 * or, failing that, reads the saved file, and records KEY's file name, downloaded flag and
 * DOWNLOADED status. It then writes the map back and broadcasts SAVED, CANCELLED or ERROR with all
 * the incoming extras. It runs in the foreground with the notification that AudioCacheSaver
 * builds.
 */
package com.fenvavio.hmadanashawati;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that ended after a switch to another cache file in the file it was started
 * under: KEY is marked downloaded at PATH in that file's map, and the file is saved.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification,
				AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.fenvavio.hmadanashawati.AudioCacheUpdater.action.SET_DOWNLOADED"
				.equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.fenvavio.hmadanashawati.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.fenvavio.hmadanashawati.extra.KEY");
		String path = intent.getStringExtra("com.fenvavio.hmadanashawati.extra.PATH");
		String result = "SAVED";
		if (cancelled) {
			result = "CANCELLED";
		} else {
			try {
				// The registered map, else the one saved in the file.
				AudioCacheMap map = AudioCacheService.getMap(filename);
				if (map == null) {
					// A missing saved file throws FileNotFoundException, an IOException, so the
					// result is ERROR and nothing is written.
					map = AudioCacheLoader.readMap(this, filename);
				}
				// The file name is set before setStatus, so a status listener on a registered map
				// already finds the new path when it is told.
				map.setFileName(key, AudioCacheService.baseName(path));
				map.setDownloaded(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				AudioCacheSaver.writeMap(this, filename, map);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.fenvavio.hmadanashawati.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory("android.intent.category.DEFAULT");
		// KEY, PATH and the extras that the service copied (AUTOPLAY, AUTOPLAY_INTENT) go back.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
