/*
 * Each intent runs on the IntentService worker thread, so downloads wait in a queue. A run refuses
 * an existing TO_PATH unless OVERWRITE is set, broadcasts DOWNLOADING, opens an HttpURLConnection
 * with an optional Accept header, and rejects non-2xx replies and listed MIME types. It then
 * streams the body into the file with PROGRESS broadcasts at most every 250 ms and ends with one
 * DOWNLOADED, CANCELLED or ERROR broadcast. Cancelling is possible only through onDestroy.
 */
package com.fenvavio.hmadanashawati;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time. Every broadcast carries the
 * extras that the download was started with.
 */
public class FileDownloader extends IntentService {
	private static final long PROGRESS_INTERVAL_MILLIS = 250;
	/**
	 * Set in onDestroy on the main thread and polled between buffer reads on the worker thread.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	private void broadcast(Intent started, String result, String errorMessage, long progressBytes,
			long totalBytes) {
		Intent intent = new Intent("com.fenvavio.hmadanashawati.FileDownloader.broadcast." + result);
		intent.addCategory("android.intent.category.DEFAULT");
		// All extras of the starting intent are copied, so every result carries FROM_URI, TO_PATH
		// and any extras the caller added.
		intent.putExtras(started);
		if (errorMessage != null) {
			intent.putExtra("com.fenvavio.hmadanashawati.extra.ERROR_MESSAGE", errorMessage);
		}
		if ("PROGRESS".equals(result)) {
			intent.putExtra("com.fenvavio.hmadanashawati.extra.PROGRESS_BYTES", progressBytes);
			intent.putExtra("com.fenvavio.hmadanashawati.extra.TOTAL_BYTES", totalBytes);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String from = intent.getStringExtra("com.fenvavio.hmadanashawati.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.fenvavio.hmadanashawati.extra.TO_PATH");
		File file = new File(toPath);
		if (file.exists() && !intent.getBooleanExtra("com.fenvavio.hmadanashawati.extra.OVERWRITE", false)) {
			broadcast(intent, "ERROR", "File exists: " + toPath, 0, 0);
			return;
		}
		broadcast(intent, "DOWNLOADING", null, 0, 0);
		HttpURLConnection connection = null;
		String result = "DOWNLOADED";
		String errorMessage = null;
		// Becomes true just before the file is opened, so the clean-up below deletes only a file
		// this run created or truncated, never one refused at the exists check or after an HTTP or
		// MIME failure.
		boolean writing = false;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = intent.getStringExtra("com.fenvavio.hmadanashawati.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			String contentType = connection.getContentType();
			// Parameters are cut and the case folded, so "Audio/MPEG; charset=x" compares as
			// "audio/mpeg"; with no Content-Type the type is "".
			String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(
					"com.fenvavio.hmadanashawati.extra.UNACCEPTABLE_MIME_TYPES");
			if (code < 200 || code > 299) {
				result = "ERROR";
				errorMessage = "HTTP " + code + " " + connection.getResponseMessage() + ": " + from;
			} else if (unacceptable != null && unacceptable.contains(mimeType)) {
				result = "ERROR";
				errorMessage = "Unacceptable content type " + mimeType + ": " + from;
			} else {
				// -1 when the server sends no length, and that value goes out as TOTAL_BYTES.
				long total = connection.getContentLengthLong();
				long progress = 0;
				// Starting at 0 makes the first chunk always produce a PROGRESS broadcast.
				long lastBroadcast = 0;
				byte[] buffer = new byte[8192];
				writing = true;
				try (InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(file)) {
					for (int n; (n = in.read(buffer)) != -1; ) {
						// The check follows a read, so on cancel the chunk just read is not
						// written.
						if (cancelled) {
							result = "CANCELLED";
							break;
						}
						out.write(buffer, 0, n);
						progress += n;
						long now = System.currentTimeMillis();
						if (now - lastBroadcast >= PROGRESS_INTERVAL_MILLIS) {
							lastBroadcast = now;
							broadcast(intent, "PROGRESS", null, progress, total);
						}
					}
				}
			}
		} catch (IOException e) {
			result = "ERROR";
			errorMessage = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// No partial file stays.
		if (writing && !"DOWNLOADED".equals(result)) {
			file.delete();
		}
		// Byte counts go only on PROGRESS broadcasts, so the final one has none.
		broadcast(intent, result, errorMessage, 0, 0);
	}
}
