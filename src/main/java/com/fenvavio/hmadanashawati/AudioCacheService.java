/*
 * Runs an Android service that keeps a cache of downloaded audio files. One active AudioCacheMap
 * records each source URI's status and local path. Saving, loading, downloading and updating other
 * cache files are handed to separate services through intents. Those services answer with local
 * broadcasts, which four inner receivers turn into map updates and into the service's own
 * AudioCache broadcasts. A static registry makes maps reachable by cache filename, and a
 * foreground notification stays up while a counter of started downloads is above zero. Unsaved
 * changes are found by comparing the last map change with the start of the last successful save,
 * and a load requested during a save waits until the saver reports back.
 */
package com.fenvavio.hmadanashawati;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Registry of maps keyed by cache filename. It is static, so it outlives and is shared across
	 * service instances. It stays null until the first registerMap call with a non-empty name, and
	 * it is a ConcurrentHashMap so other components can look maps up through getMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Assigned only in onCreate. Every broadcast helper below dereferences it, so nothing may
	 * broadcast before onCreate has run.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Non-empty while a save is in flight. The saver receiver clears it on SAVED, CANCELLED or
	 * ERROR for the matching name. While it is set, startSaver refuses the same name and
	 * startLoader defers every load.
	 */
	private String savingFilename;
	/**
	 * Name of the load in flight. startLoader skips a request for this same name, and the loader
	 * receiver resets it to empty when the matching load reports back.
	 */
	private String loadingFilename;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of startForegroundNotification calls not yet balanced by finishDownload. The
	 * notification is removed only when this drops to zero.
	 */
	private int foregroundCount;
	/**
	 * Cache file that the active cacheMap belongs to; empty until selectCacheFile sets it.
	 * Downloads are tagged with it so that replies can be matched to the active map.
	 */
	String currentFile = "";
	/**
	 * Holds only one deferred load, so a later request replaces an earlier one. If loads of A and
	 * then B arrive during a save, only B runs afterwards.
	 */
	private String pendingLoad = "";
	/**
	 * The start of the last save that reported SAVED. Changes made while it ran stay unsaved.
	 */
	private long lastSaveTime;
	/**
	 * Set by startSaver just before the saver service starts. It becomes lastSaveTime only when
	 * that save reports SAVED.
	 */
	private long saveStartTime;
	/**
	 * Stamped on every map status change and after every load. If a change happens at 1000, a save
	 * starts at 1200 and another change comes at 1300, SAVED sets lastSaveTime to 1200, so 1300 >
	 * 1200 keeps hasUnsavedChanges true.
	 */
	private long lastChangeTime;
	/**
	 * Optional outside listener. mapStatusListener forwards to it after broadcasting, and it may
	 * be null.
	 */
	private AudioCacheApi.StatusListener statusListener;
	/**
	 * Attached to every map this service adopts. A failed deletion turns into an error broadcast
	 * whose message includes the path; a successful one sends DELETED.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleted(String name, String path, boolean success) {
			if (success) {
				broadcastDeleted(name, path);
			} else
				broadcastErrorMessage(name,
						getString(R.string.unable_to_delete_file,
								path));
		}
	};
	/**
	 * Active map, swapped by selectCacheFile and mergeAndDeleteCache and set to null in onDestroy.
	 * The public accessors below check it for null for that reason.
	 */
	AudioCacheMap cacheMap;
	/**
	 * URIs with a download in progress. removePending resets the set to null once it is empty, so
	 * every reader must check for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Installed as the status listener of the active map. It stamps the change time, broadcasts
	 * STATUS_CHANGE with the enum constant's name, then forwards the event to statusListener if
	 * one is set.
	 */
	private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
		@Override
		public final void onStatusChanged(String name, CacheItem.Status status) {
			// This stamp is what makes hasUnsavedChanges true after any status change, including
			// changes made by the receivers.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.fenvavio.hmadanashawati.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra(
					"com.fenvavio.hmadanashawati.extra.STATUS",
					status.name());
			intent.putExtra(
					"com.fenvavio.hmadanashawati.extra.FILE",
					name);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(name, status);
			}
		}
	};

	public AudioCacheService() {
		super();
		// The map exists as soon as the object is built, but its status listener is attached only
		// in onCreate.
		cacheMap = new AudioCacheMap(cacheCapacity(), deleteCallback);
	}

	/**
	 * Fixed capacity passed to every AudioCacheMap the service creates.
	 */
	static int cacheCapacity() {
		return 1024;
	}

	/**
	 * Each call must be paired with exactly one finishDownload. The same notification id is used
	 * later by the progress updates, so they replace this notification instead of adding new ones.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification,
				notification);
	}

	/**
	 * A null URI or an empty (null) set counts as not pending.
	 */
	final boolean isPending(String from) {
		return pendingDownloads != null && from != null
				&& pendingDownloads.contains(from);
	}

	/**
	 * Records a finished download in a cache file other than the current one. Nothing happens
	 * unless all three strings are non-empty. The downloader broadcast's extras, including the
	 * autoplay ones, are copied first, and the three keys are then written over them.
	 */
	private void startUpdaterService(String filename, String fromUri,
			String toPath, Intent intent) {
		if (filename != null && !filename.isEmpty() && fromUri != null
				&& !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
			Intent updateIntent = new Intent(
					"com.fenvavio.hmadanashawati.AudioCacheUpdater.action.SET_DOWNLOADED",
					null, getApplicationContext(), AudioCacheUpdater.class);
			if (intent != null) {
				updateIntent.putExtras(intent.getExtras());
			}
			updateIntent.putExtra(
					"com.fenvavio.hmadanashawati.extra.AUDIO_CACHE_FILENAME",
					filename);
			updateIntent.putExtra(
					"com.fenvavio.hmadanashawati.extra.KEY", fromUri);
			updateIntent.putExtra(
					"com.fenvavio.hmadanashawati.extra.PATH", toPath);
			ContextCompat.startForegroundService(this,
					updateIntent);
		}
	}

	/**
	 * An empty or null name is ignored. A null map removes the entry, and any other map replaces
	 * the one stored under that name.
	 */
	public static void registerMap(String name, AudioCacheMap cacheMap) {
		if (name != null && name.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMap != null) {
				cacheMaps.put(name, cacheMap);
			} else
				cacheMaps.remove(name);
		}
	}

	/**
	 * The saver intent carries only the filename, so the map is first published with registerMap
	 * where getMap can reach it. A request for the name already being saved is dropped. A
	 * different name overwrites savingFilename, so a later reply about the earlier name no longer
	 * matches and is ignored by the saver receiver.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null
				&& !filename.equals(savingFilename)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			registerMap(filename, cacheMap);
			saveIntent.putExtra(
					"com.fenvavio.hmadanashawati.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this,
					saveIntent);
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is stored
	 * under that name.
	 */
	public static AudioCacheMap getMap(String filename) {
		return filename != null && filename.length() > 0 && cacheMaps != null
				? cacheMaps.get(filename)
				: null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder that wraps this service is created on every bind.
		return new ServiceBinder<>(this);
	}

	/**
	 * Sent when a download is recorded. It carries the same FROM_URI and TO_PATH extras as the
	 * deleted and already-in-cache broadcasts.
	 */
	final void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.fenvavio.hmadanashawati.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.fenvavio.hmadanashawati.extra.FROM_URI", from);
		intent.putExtra(
				"com.fenvavio.hmadanashawati.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on. The channel is low importance,
		// hidden on the lock screen, and has no badge, lights or vibration, so download progress
		// stays quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache", getString(
							R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(
					Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The EMPTY sentinel is replaced as if it were null, so the active map is always a real,
		// writable instance after onCreate.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(cacheCapacity(), deleteCallback);
		}
		cacheMap.statusListener = mapStatusListener;
		// Each receiver is registered only while its field is null, so a repeated onCreate does
		// not register it twice. onDestroy sets the fields back to null.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvavio.hmadanashawati.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction(
					"com.fenvavio.hmadanashawati.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction(
					"com.fenvavio.hmadanashawati.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction(
					"com.fenvavio.hmadanashawati.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction(
					"com.fenvavio.hmadanashawati.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(
					downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvavio.hmadanashawati.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction(
					"com.fenvavio.hmadanashawati.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction(
					"com.fenvavio.hmadanashawati.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.saverReceiver = new AudioCacheSaverReceiver();
			this.broadcastManager.registerReceiver(
					this.saverReceiver, intentFilter);
			// Resetting to empty here makes sure no earlier save blocks startSaver or startLoader
			// in a new instance.
			this.savingFilename = "";
		}
		if (this.loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvavio.hmadanashawati.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction(
					"com.fenvavio.hmadanashawati.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction(
					"com.fenvavio.hmadanashawati.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction(
					"com.fenvavio.hmadanashawati.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(
					loaderReceiver, intentFilter);
			loadingFilename = "";
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvavio.hmadanashawati.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction(
					"com.fenvavio.hmadanashawati.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction(
					"com.fenvavio.hmadanashawati.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(
					updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are removed first, so no late replies can change state while the service
		// tears down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFilename before the saveIfChanged call below keeps startSaver from
			// refusing the final save because an earlier one was still in flight.
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This must run before cacheMap is set to null, because startSaver passes the map to the
		// registry for the saver.
		saveIfChanged();
		if (cacheMap != null) {
			// The map can stay in the static registry after this service is gone. Detaching its
			// listener and callback stops it from calling back into this dead instance.
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Writes the flag "notfound_" plus the filename into the private "AudioCacheService"
	 * preferences. A null or empty name is ignored, and apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	// Adopts the loaded cache map of another file, then deletes that file.
	private boolean mergeAndDeleteCache(String filename) {
		// Returns false for a null or empty name, for the current file's own name, or when no map
		// is registered under that name. merge is called on the loaded map with the active map as
		// its argument. The loaded map then becomes active and is registered under currentFile.
		if (filename != null && filename.length() > 0
				&& !filename.equals(currentFile)) {
			AudioCacheMap map = getMap(filename);
			if (map != null) {
				map.deleteCallback = deleteCallback;
				map.statusListener = mapStatusListener;
				if (map != cacheMap && cacheMap != null)
					map.merge(cacheMap);
				cacheMap = map;
				registerMap(currentFile, cacheMap);
				// getFileStreamPath resolves the name inside the app's private files directory.
				// The deletion result is ignored.
				File file = getFileStreamPath(filename);
				String path = file.getAbsolutePath();
				if (file.exists()) {
					new DeleteFileTask(new DeleteFileTask.DeleteResultListener() {
						@Override
						public final void onDeleted(boolean success) {
						}
					}).execute(path);
				}
				// The file is flagged as not found even if it did not exist. Its registry entry is
				// removed so the name no longer resolves through getMap.
				markNotFound(this, filename);
				if (cacheMaps != null) {
					cacheMaps.remove(filename);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Reuses the TO_PATH extra key to carry the path of the deleted file.
	 */
	final void broadcastDeleted(String from,
			String path) {
		Intent intent = new Intent();
		intent.setAction("com.fenvavio.hmadanashawati.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.fenvavio.hmadanashawati.extra.FROM_URI", from);
		intent.putExtra(
				"com.fenvavio.hmadanashawati.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent and its action are used directly, so every start request must carry an
		// action. START only starts the service, and SET_ITEM and unknown actions are ignored.
		// START_NOT_STICKY means the system does not restart the service with a null intent after
		// killing it.
		String action = intent.getAction();
		if (!action.equals(
				"com.fenvavio.hmadanashawati.AudioCache.action.START")) {
			String filename;
			if (action.equals(
					"com.fenvavio.hmadanashawati.AudioCache.action.SAVE_CACHE")) {
				filename = intent.getStringExtra(
						"com.fenvavio.hmadanashawati.extra.FILENAME");
				// When no filename is given, SAVE_CACHE and LOAD_CACHE fall back to currentFile.
				// If both are empty, startSaver or startLoader ignores the request.
				if ((filename == null || filename.length() == 0)
						&& currentFile != null && currentFile.length() > 0)
					filename = currentFile;
				// A save always runs unless ONLY_IF_CHANGED is true and hasUnsavedChanges is
				// false.
				if (!intent.getBooleanExtra(
						"com.fenvavio.hmadanashawati.extra.ONLY_IF_CHANGED",
						false) || hasUnsavedChanges())
					saveCache(filename);
			} else if (action.equals(
					"com.fenvavio.hmadanashawati.AudioCache.action.LOAD_CACHE")) {
				filename = intent.getStringExtra(
						"com.fenvavio.hmadanashawati.extra.FILENAME");
				if ((filename == null || filename.length() == 0)
						&& currentFile != null && currentFile.length() > 0)
					filename = currentFile;
				startLoader(filename);
			} else if (!action.equals(
					"com.fenvavio.hmadanashawati.AudioCache.action.SET_ITEM")) {
				if (action.equals(
						"com.fenvavio.hmadanashawati.AudioCache.action.DOWNLOAD")) {
					startDownload(
							intent.getStringExtra(
									"com.fenvavio.hmadanashawati.extra.FROM_URI"),
							intent.getBooleanExtra(
									"com.fenvavio.hmadanashawati.extra.OVERWRITE",
									false),
							intent.getBooleanExtra(
									"com.fenvavio.hmadanashawati.extra.AUTOPLAY",
									false),
							intent.getParcelableExtra(
									"com.fenvavio.hmadanashawati.extra.AUTOPLAY_INTENT"));
				} else if (action.equals(
						"com.fenvavio.hmadanashawati.AudioCache.action.DELETE")) {
					delete(intent.getStringExtra(
							"com.fenvavio.hmadanashawati.extra.FROM_URI"));
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, instead of onBind, for later clients.
		return true;
	}

	/**
	 * Saves the active map under currentFile. startSaver ignores the request while currentFile is
	 * empty.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * Used by startDownload when the file is already on disk, so listeners get a path without any
	 * download taking place.
	 */
	private void sendAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.fenvavio.hmadanashawati.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.fenvavio.hmadanashawati.extra.FROM_URI",
				fromUri);
		intent.putExtra(
				"com.fenvavio.hmadanashawati.extra.TO_PATH",
				toPath);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	private boolean hasUnsavedChanges() {
		// Strict comparison: both times start at zero, so nothing counts as unsaved until some
		// change stamps lastChangeTime.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The builder is created once and reused. setContentText and setProgress change it in place,
	 * so each build() keeps whatever progress was last set on it.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory("service")
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("").setOnlyAlertOnce(true).setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Setting the set back to null when it becomes empty is what isPending and addPending rely on.
	 */
	private void removePending(String from) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(from);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Counts are clamped at zero, so an extra call cannot drive the counter negative. With two
	 * downloads the count goes 2 to 1 to 0, and only the second call saves any pending changes and
	 * removes the notification.
	 */
	private void finishDownload() {
		foregroundCount--;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Cuts at the last '/' and looks for '\' only when there is no '/'. So "dir/x.mp3" and
	 * "C:\x.mp3" both give "x.mp3", "a/b\c.mp3" gives "b\c.mp3", and null gives "".
	 */
	static String baseName(String str) {
		if (str == null) {
			return "";
		}
		int i = str.lastIndexOf('/');
		if (i < 0) {
			i = str.lastIndexOf('\\');
		}
		if (i >= 0) {
			return str.substring(i + 1);
		}
		return str;
	}

	private void addPending(String from) {
		if (pendingDownloads == null) {
			// The set is created lazily. Because it is a set, adding a URI that is already pending
			// does not count it twice.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(from);
	}

	/**
	 * Used for cancelled saves and cancelled loads alike; only the FILENAME extra tells them
	 * apart.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.fenvavio.hmadanashawati.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.fenvavio.hmadanashawati.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	public final boolean download(String from) {
		// Shortcut for callers that need neither overwrite nor autoplay.
		return startDownload(from, false, false, null);
	}

	/**
	 * Skips a file that is already loading. loadingFilename stays set until the loader receiver
	 * reports back. While a save runs, the load waits in pendingLoad.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			if (savingFilename != null && savingFilename.length() > 0) {
				pendingLoad = filename;
				return;
			}
			// The loader starts through startService, unlike the saver and updater, which are
			// started as foreground services.
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(
					"com.fenvavio.hmadanashawati.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			// This clears a deferred request once it finally runs, for example when the saver
			// receiver replays it.
			if (filename.equals(pendingLoad)) {
				pendingLoad = "";
			}
		}
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.fenvavio.hmadanashawati.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.fenvavio.hmadanashawati.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Carries an empty FILE extra and no message, so receivers cannot tell which file failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.fenvavio.hmadanashawati.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.fenvavio.hmadanashawati.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String from, String error) {
		Intent intent = new Intent();
		intent.setAction("com.fenvavio.hmadanashawati.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.fenvavio.hmadanashawati.extra.ERROR_MESSAGE", error);
		intent.putExtra(
				"com.fenvavio.hmadanashawati.extra.FILE", from);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each outcome acts only when its filename matches savingFilename, so replies for superseded
	 * saves are ignored. Only SAVED moves lastSaveTime forward; CANCELLED and ERROR leave the map
	 * counted as unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (
					"com.fenvavio.hmadanashawati.AudioCacheSaver.broadcast.SAVED".equals(
							action)) {
				String filename = intent.getStringExtra(
						"com.fenvavio.hmadanashawati.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = saveStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.fenvavio.hmadanashawati.AudioCache.broadcast.SAVED");
					savedIntent.addCategory("android.intent.category.DEFAULT");
					savedIntent.putExtra(
							"com.fenvavio.hmadanashawati.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					// savingFilename must be cleared before startLoader runs; otherwise the
					// deferred load would be deferred again. The reset after the call also drops
					// the request when startLoader skipped it because the same file is already
					// loading.
					savingFilename = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						startLoader(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if (
					"com.fenvavio.hmadanashawati.AudioCacheSaver.broadcast.CANCELLED".equals(
							action)) {
				String filename = intent.getStringExtra(
						"com.fenvavio.hmadanashawati.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						startLoader(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if (
					"com.fenvavio.hmadanashawati.AudioCacheSaver.broadcast.ERROR".equals(
							action)) {
				String filename = intent.getStringExtra(
						"com.fenvavio.hmadanashawati.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						startLoader(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFile = intent
					.getStringExtra("com.fenvavio.hmadanashawati.extra.AUDIO_CACHE_FILENAME");
			// A reply counts as current when its cache-file tag equals currentFile. Otherwise it
			// still changes the active map, but only if that map already tracks the URI.
			boolean isCurrent = cacheFile != null && cacheFile.equals(currentFile);
			if ("com.fenvavio.hmadanashawati.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.fenvavio.hmadanashawati.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrent || cacheMap.contains(fromUri))) {
					String toPath = intent
							.getStringExtra("com.fenvavio.hmadanashawati.extra.TO_PATH");
					// The URI is also marked pending here, but foregroundCount is not incremented
					// for it.
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					addPending(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.fenvavio.hmadanashawati.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory("android.intent.category.DEFAULT");
					downloadingIntent.putExtra(
							"com.fenvavio.hmadanashawati.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra(
							"com.fenvavio.hmadanashawati.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			// This is a separate if, not an else-if. The action strings differ, so at most one
			// branch runs either way.
			if ("com.fenvavio.hmadanashawati.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.fenvavio.hmadanashawati.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.contains(fromUri)) {
						String toPath = intent
								.getStringExtra("com.fenvavio.hmadanashawati.extra.TO_PATH");
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						// Autoplay fires from the downloader's reply. A PendingIntent that was
						// cancelled in the meantime is skipped without notice.
						if (intent.getBooleanExtra(
								"com.fenvavio.hmadanashawati.extra.AUTOPLAY", false)) {
							PendingIntent autoplay = intent.getParcelableExtra(
									"com.fenvavio.hmadanashawati.extra.AUTOPLAY_INTENT");
							if (autoplay != null) {
								try {
									autoplay.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// wasPending must be read before removePending erases the URI. A
						// current-file reply always counts, so it always ends one foreground slot.
						boolean wasPending = isCurrent || isPending(fromUri);
						removePending(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (wasPending) {
							finishDownload();
						}
					}
					// A download tagged with another cache file is also written into that file
					// through the updater, even if the active map tracked it too. A null tag makes
					// startUpdaterService do nothing.
					if (!isCurrent) {
						String toPath = intent
								.getStringExtra("com.fenvavio.hmadanashawati.extra.TO_PATH");
						startUpdaterService(cacheFile, fromUri, toPath, intent);
					}
				}
			} else if (
					"com.fenvavio.hmadanashawati.FileDownloader.broadcast.PROGRESS".equals(
							action)) {
				String fromUri = intent
						.getStringExtra("com.fenvavio.hmadanashawati.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrent || cacheMap.contains(fromUri))) {
					long progressBytes = intent
							.getLongExtra("com.fenvavio.hmadanashawati.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent
							.getLongExtra("com.fenvavio.hmadanashawati.extra.TOTAL_BYTES", 0);
					String toPath = intent
							.getStringExtra("com.fenvavio.hmadanashawati.extra.TO_PATH");
					// When the total is missing it defaults to 0, and setProgress(0, 0, false)
					// shows no progress bar. The same notification id as startForeground makes
					// this an update of the foreground notification.
					String fileName = toPath != null ? AudioCacheService.baseName(toPath) : "";
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) totalBytes, (int) progressBytes, false).build();
					notificationManager.notify(R.id.audio_download_notification,
							notification);
				}
			} else if (
					"com.fenvavio.hmadanashawati.FileDownloader.broadcast.CANCELLED".equals(
							action)) {
				String fromUri = intent.getStringExtra(
						"com.fenvavio.hmadanashawati.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrent || cacheMap.contains(fromUri))) {
					// The status changes, but a foreground slot is released only when the download
					// is counted as pending or belongs to the current file.
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					if (isCurrent || isPending(fromUri)) {
						removePending(fromUri);
						finishDownload();
					}
				} else if (isPending(fromUri)) {
					// Started under another cache file whose map is no longer current.
					removePending(fromUri);
					finishDownload();
				}
			} else if (
					"com.fenvavio.hmadanashawati.FileDownloader.broadcast.ERROR".equals(
							action)) {
				String fromUri = intent.getStringExtra(
						"com.fenvavio.hmadanashawati.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrent || cacheMap.contains(fromUri))) {
					// A downloader message is passed on with the URI as FILE; without one the
					// generic error, with an empty FILE, is sent.
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
					String errorMsg = intent
							.getStringExtra("com.fenvavio.hmadanashawati.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.fenvavio.hmadanashawati.AudioCache.broadcast.ERROR");
						errorIntent.addCategory("android.intent.category.DEFAULT");
						errorIntent.putExtra(
								"com.fenvavio.hmadanashawati.extra.ERROR_MESSAGE", errorMsg);
						errorIntent.putExtra(
								"com.fenvavio.hmadanashawati.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(errorIntent);
					} else
						broadcastError();
					if (isCurrent || isPending(fromUri)) {
						removePending(fromUri);
						finishDownload();
					}
				} else if (isPending(fromUri)) {
					removePending(fromUri);
					finishDownload();
				}
			}
		}
	}

	final void selectCacheFile(String filename, boolean merge) {
		// With no registered map, a fresh empty map is made active and registered, and a load
		// starts. The loader reply then calls this method again and finds the registered map. With
		// a registered map and merge set, the outgoing map's entries are merged into it.
		// currentFile changes last.
		AudioCacheMap newMap = getMap(filename);
		if (newMap == null) {
			cacheMap = new AudioCacheMap(cacheCapacity(), deleteCallback);
			cacheMap.statusListener = mapStatusListener;
			registerMap(filename, cacheMap);
			startLoader(filename);
		} else {
			newMap.deleteCallback = deleteCallback;
			newMap.statusListener = mapStatusListener;
			if (merge && cacheMap != null && newMap != cacheMap)
				newMap.merge(cacheMap);
			cacheMap = newMap;
		}
		currentFile = filename;
	}

	/**
	 * A URI already pending returns true without touching the notification. Otherwise the
	 * foreground notification starts before any check, and paths that start no download end it
	 * again with finishDownload.
	 */
	public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI that is already pending returns before any check of the map or the network.
		if (isPending(from)) {
			return true;
		}
		String to;
		startForegroundNotification(getNotificationBuilder().setContentText("").build());
		if (cacheMap != null && from != null && from.length() > 0) {
			// Even without overwrite, a map entry marked downloaded whose file is missing from
			// disk falls through to a new download.
			if (!overwrite && cacheMap.isDownloaded(from)) {
				to = cacheMap.getFilePath(from);
				File file = new File(to);
				if (file.exists()) {
					cacheMap.setStatus(from, CacheItem.Status.READY);
					sendAlreadyInCache(from, to);
					finishDownload();
					return true;
				}
			}
			// Without a network the method goes on to finishDownload and returns false without
			// changing the status.
			if (NetworkUtils.isAvailable()) {
				cacheMap.setStatus(from, CacheItem.Status.QUEUED);
				new File(cacheMap.getDirectory()).mkdirs();
				to = cacheMap.createFileName(from);
				cacheMap.setFileName(from, to);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.fenvavio.hmadanashawati.extra.FROM_URI", from);
				intent.putExtra("com.fenvavio.hmadanashawati.extra.TO_PATH", cacheMap.getFilePath(from));
				intent.putExtra("com.fenvavio.hmadanashawati.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.fenvavio.hmadanashawati.extra.AUTOPLAY", autoplay);
				// The downloader is tagged with currentFile so its replies can be matched, and so
				// downloads from an older cache file go through the updater.
				intent.putExtra("com.fenvavio.hmadanashawati.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.fenvavio.hmadanashawati.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.fenvavio.hmadanashawati.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The OVERWRITE extra sent to the downloader is always false; the overwrite
				// argument only decides whether the on-disk check above is skipped.
				intent.putExtra("com.fenvavio.hmadanashawati.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.fenvavio.hmadanashawati.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(intent);
				// The URI is marked pending only after the downloader has been started, and it
				// keeps the foreground slot taken above until a receiver calls finishDownload.
				addPending(from);
				return true;
			}
		}
		// This releases the foreground slot taken at the start when the map is null, the URI is
		// empty, or there is no network.
		finishDownload();
		return false;
	}

	public final boolean delete(final String from) {
		// Returns false when there is no map, the URI is empty, there is no network, or the entry
		// is not marked downloaded.
		if (cacheMap == null
				|| from == null
				|| from.length() <= 0
				|| !NetworkUtils.isAvailable()
				|| !cacheMap.isDownloaded(from)) {
			return false;
		}
		// An empty stored path still returns true, but changes nothing.
		final String filePath = cacheMap.getFilePath(from);
		if (filePath != null && filePath.length() > 0) {
			File file = new File(filePath);
			if (file.exists()) {
				// The map is reset only after the background delete reports success, and the
				// outcome is announced by broadcast later. A file that is already gone is reset at
				// once, with no DELETED broadcast.
				new DeleteFileTask(new DeleteFileTask.DeleteResultListener() {
					@Override
					public final void onDeleted(boolean success) {
						if (success) {
							cacheMap.setDownloaded(from, false);
							cacheMap.setStatus(from,
									CacheItem.Status.READY);
							broadcastDeleted(from, filePath);
						} else
							broadcastErrorMessage(from, getString(
									R.string.unable_to_delete_file,
									filePath));
					}
				}).execute(filePath);
			} else {
				cacheMap.setDownloaded(from, false);
				cacheMap.setStatus(from,
						CacheItem.Status.READY);
			}
		}
		return true;
	}

	public final void setStatusListener(AudioCacheApi.StatusListener listener) {
		statusListener = listener;
	}

	public final String getCacheDirectory() {
		// Each accessor below uses the active map and falls back to "", false, CacheItem.empty(),
		// or doing nothing when the map is null, which it is after onDestroy.
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}

	public final CacheItem getCacheItem(String from) {
		return cacheMap != null ? cacheMap.getItem(from) : CacheItem.empty();
	}

	public final boolean isTracked(String from) {
		if (cacheMap != null) {
			return cacheMap.contains(from);
		}
		return false;
	}

	public final boolean isDownloaded(String from) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(from);
		}
		return false;
	}

	public final String getFilePath(String from) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(from);
		}
		return "";
	}

	public final String getFileName(String from) {
		if (cacheMap != null) {
			return cacheMap.getFileName(from);
		}
		return "";
	}

	public final void setStatus(String from, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(from, status);
		}
	}

	public final void setDownloaded(String from, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(from, downloaded);
		}
	}

	public final void setProgress(String from, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(from, progress);
		}
	}

	public final void setProgress(String from, int progress, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setProgress(from, progress, status);
		}
	}

	/**
	 * Only a normal LOADED reply resets loadingFilename. A merge-and-delete reply leaves it
	 * untouched, and a load for a file that is no longer current is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvavio.hmadanashawati.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.fenvavio.hmadanashawati.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.fenvavio.hmadanashawati.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (mergeAndDeleteCache(filename)) {
							// Stamping the change time makes the merged map count as unsaved, so a
							// later saveIfChanged writes it under currentFile.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFile)) {
						selectCacheFile(filename, true);
						if (filename.equals(pendingLoad)) {
							pendingLoad = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if ("com.fenvavio.hmadanashawati.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.fenvavio.hmadanashawati.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.fenvavio.hmadanashawati.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.fenvavio.hmadanashawati.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.fenvavio.hmadanashawati.extra.MERGE_AND_DELETE", false);
				// For a merge-and-delete load, a missing file is only flagged in preferences and
				// no error is broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.fenvavio.hmadanashawati.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.fenvavio.hmadanashawati.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.fenvavio.hmadanashawati.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are ignored without any broadcast.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles the updater's replies for downloads tagged with a cache file other than the current
	 * one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,
                                    Intent intent) {
			String action = intent.getAction();
			if (
					"com.fenvavio.hmadanashawati.AudioCacheUpdater.broadcast.SAVED".equals(
							action)) {
				String fromUri = intent.getStringExtra(
						"com.fenvavio.hmadanashawati.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra(
							"com.fenvavio.hmadanashawati.extra.PATH");
					// Autoplay for a download recorded in another cache file fires here, once the
					// updater has saved it.
					if (intent.getBooleanExtra(
							"com.fenvavio.hmadanashawati.extra.AUTOPLAY", false)) {
						PendingIntent autoplay = intent.getParcelableExtra(
								"com.fenvavio.hmadanashawati.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// DOWNLOADED is broadcast either way, but a foreground slot is released only
					// for a URI still pending in this instance.
					if (isPending(fromUri)) {
						removePending(fromUri);
						broadcastDownloaded(fromUri, toPath);
						finishDownload();
					} else
						broadcastDownloaded(fromUri, toPath);
				}
			} else if (
					"com.fenvavio.hmadanashawati.AudioCacheUpdater.broadcast.CANCELLED".equals(
							action)) {
				String fromUri = intent.getStringExtra(
						"com.fenvavio.hmadanashawati.extra.KEY");
				// A cancelled or failed update releases a pending slot and broadcasts nothing.
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
					removePending(fromUri);
					finishDownload();
				}
			} else if (
					"com.fenvavio.hmadanashawati.AudioCacheUpdater.broadcast.ERROR".equals(
							action)) {
				String fromUri = intent.getStringExtra(
						"com.fenvavio.hmadanashawati.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
					removePending(fromUri);
					finishDownload();
				}
			}
		}
	}
}
