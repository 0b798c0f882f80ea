/*
 * Handles one intent at a time on the IntentService worker thread. It reads the private file named
 * by FILENAME into a new AudioCacheMap and registers that map with AudioCacheService unless
 * destruction has begun. It then sends one local broadcast whose action ends in LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR. The broadcast echoes FILENAME and MERGE_AND_DELETE, which this class
 * passes through unchanged, so the receiver decides what the flag means.
 */
package com.fenvavio.hmadanashawati;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new map and registers it with
 * AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Set in onDestroy on the main thread and read on the worker thread, hence volatile; a map
	 * that finishes reading after that point is read but never registered.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Reads the app's private file of that name into a new map of the service's capacity.
	 */
	static AudioCacheMap readMap(Context context, String filename) throws IOException {
		// With no delete callback, an entry dropped past capacity during read still has its
		// downloaded file deleted, but nobody is told.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
		try (InputStream stream = context.openFileInput(filename)) {
			map.read(stream);
		}
		return map;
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
		boolean mergeAndDelete = intent.getBooleanExtra(
				"com.fenvavio.hmadanashawati.extra.MERGE_AND_DELETE", false);
		String result = "LOADED";
		try {
			AudioCacheMap map = readMap(this, filename);
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerMap(filename, map);
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.fenvavio.hmadanashawati.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory("android.intent.category.DEFAULT");
		broadcast.putExtra("com.fenvavio.hmadanashawati.extra.FILENAME", filename);
		broadcast.putExtra("com.fenvavio.hmadanashawati.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
