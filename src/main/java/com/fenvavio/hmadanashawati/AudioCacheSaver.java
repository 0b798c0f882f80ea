/*
 * Runs as a foreground service: onCreate calls startForeground with the shared notification, then
 * onHandleIntent looks up the map registered under FILENAME, writes it with writeMap and
 * broadcasts SAVED, CANCELLED or ERROR together with FILENAME. A name with no registered map
 * counts as ERROR. AudioCacheUpdater reuses both foregroundNotification and writeMap.
 */
package com.fenvavio.hmadanashawati;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the registered cache map of FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the services started with startForegroundService show, on the
	 * "audio_cache" channel that AudioCacheService makes.
	 */
	static Notification foregroundNotification(Context context) {
		// Ongoing and without a timestamp, so it stays up with no time shown while a save runs;
		// the channel id must match the one AudioCacheService creates.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOngoing(true).setShowWhen(false).build();
	}

	/**
	 * Writes the map to the app's private file of that name.
	 */
	static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE truncates the file first, so the map's contents replace what was there.
		try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			map.write(stream);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra("com.fenvavio.hmadanashawati.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "SAVED";
		// cancelled is checked once before the write; a destroy that begins during the write does
		// not interrupt it.
		if (cancelled) {
			result = "CANCELLED";
		} else if (map == null) {
			result = "ERROR";
		} else {
			try {
				writeMap(this, filename, map);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.fenvavio.hmadanashawati.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory("android.intent.category.DEFAULT");
		broadcast.putExtra("com.fenvavio.hmadanashawati.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
