/*
 * Keeps an in-memory map of cached audio items for one current cache file and drives separate
 * loader, saver, downloader and updater services by intents. It turns their local broadcasts back
 * into AudioCache broadcasts and item status changes. The instance shares state across these
 * callbacks: currentFile, loadingFile, savingFile, pendingFile, queuedUrls, activeDownloads and
 * the change and save times. A static registry maps cache file names to their maps, so a map
 * outlives the service that filled it. Each download moves the service into the foreground with a
 * progress notification. When the last tracked download ends, the service saves any unsaved
 * changes and leaves the foreground.
 */
package com.mivorio.dev898491.app1027826;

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

/**
 * Clients that bind get a ServiceBinder wrapping this instance and call the public methods
 * directly. Started intents are routed through onStartCommand.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Static registry keyed by cache file name, shared by all instances. It stays null until the
     * first putCacheMap, and getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Installed as the statusListener of whichever map becomes current. Every item status change
     * stamps lastChangeTime, broadcasts STATUS_CHANGE with the state name and item key, then
     * forwards the change to the external listener if one is set.
     */
    private CacheBinding.StatusListener itemListener = new CacheBinding.StatusListener() {
        @Override
        public final void onStatusChanged(String from, CacheItem.CacheState status) {
            // saveIfChanged compares this time against lastSaveTime, so any status change makes
            // the next conditional save run.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev898491.app1027826.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev898491.app1027826.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev898491.app1027826.extra.FILE", from);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(from, status);
            }
        }
    };
    /**
     * Optional external listener; it is null-checked before each use.
     */
    private CacheBinding.StatusListener listener;
    /**
     * Name of the cache file the loader is currently reading, or empty. startLoader will not start
     * the same name twice, and CANCELLED, FILE_NOT_FOUND and ERROR replies are ignored unless they
     * name it.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the saver is currently writing, or empty. startSaver skips a second
     * save of the same name, and saver replies for other names are ignored.
     */
    private String savingFile;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads this service is tracking. download() raises it, and the receivers lower
     * it on a terminal event for a tracked URL. It is clamped at zero, and reaching zero triggers
     * the save and stopForeground.
     */
    private int activeDownloads;
    private String currentFile = "";
    /**
     * A cache name whose load waits for the running save. Every saver outcome for savingFile
     * starts its loader and clears it.
     */
    private String pendingFile = "";
    /**
     * Wall-clock milliseconds of the last item change, load or merge. hasChangedSinceSave compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URLs seen as queued or downloading. It holds null instead of an empty set, so every removal
     * path resets it to null once empty; isQueued treats null as not queued.
     */
    private Set<String> queuedUrls;
    /**
     * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast carrying
     * a localized message with the path.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built with the delete listener at construction. onCreate attaches itemListener, and the map
     * is replaced whenever the current file changes.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Handles loader replies. The MERGE_AND_DELETE extra separates merge requests from
     * mergeAndDelete and ordinary loads from startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.mivorio.dev898491.app1027826.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFile = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FILENAME");
                if (loadedFile != null && loadedFile.length() > 0) {
                    // Merge loads are not checked against loadingFile, because mergeAndDelete
                    // starts the loader without setting it.
                    if (intent.getBooleanExtra("com.mivorio.dev898491.app1027826.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeIntoCurrent(loadedFile)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(loadedFile);
                        }
                    } else if (loadedFile.equals(AudioCacheService.this.currentFile)) {
                        AudioCacheService.this.setCurrentFile(loadedFile, true);
                        if (loadedFile.equals(AudioCacheService.this.pendingFile)) {
                            AudioCacheService.this.pendingFile = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(loadedFile);
                        // Clearing loadingFile lets the same file be loaded again later.
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev898491.app1027826.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFile = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FILENAME");
                if (cancelledFile != null && cancelledFile.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(cancelledFile);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev898491.app1027826.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String missingFile = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FILENAME");
                // A missing merge source is recorded in preferences, so mergeAndDelete will not
                // start a loader for that name again.
                if (intent.getBooleanExtra("com.mivorio.dev898491.app1027826.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, missingFile);
                } else if (missingFile != null && missingFile.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev898491.app1027826.AudioCacheLoader.broadcast.ERROR".equals(action) && !intent.getBooleanExtra("com.mivorio.dev898491.app1027826.extra.MERGE_AND_DELETE", false) && (filename = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FILENAME")) != null && filename.equals(AudioCacheService.this.loadingFile)) {
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.loadingFile = "";
            }
        }
    }

    /**
     * Stores the boolean "notfound_<filename>" in the private "AudioCacheService" preferences,
     * which mergeAndDelete reads back. Null or empty names are ignored, and apply() writes
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        SharedPreferences.Editor editor;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null && (editor = prefs.edit()) != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Folds the map registered under filename into the current one and retires that file. The map
     * in use is merged into the loaded map, which then becomes current and is registered under
     * currentFile. The source file is deleted in the background, its name is marked not found, and
     * its registry entry is removed. Example: with current "a" and loaded "b", map(b) absorbs
     * map(a)'s items, the registry maps "a" to map(b) and drops "b", and file "b" is deleted. It
     * returns false for an empty name, the current name, or a name with no registered map.
     */
    private boolean mergeIntoCurrent(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFile)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                map.deleteListener = this.cacheMapListener;
                map.statusListener = this.itemListener;
                // The merge is skipped when there is no current map or it is the same object,
                // since merging a map into itself is pointless.
                if (!(map == this.cacheMap || this.cacheMap == null)) {
                    map.mergeFrom(this.cacheMap);
                }
                this.cacheMap = map;
                putCacheMap(this.currentFile, this.cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                final String inpath = file.getAbsolutePath();
                if (file.exists()) {
                    new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public final void onResult(boolean success) {
                            // Removing the merged cache file needs no follow-up.
                        }
                    }).execute(inpath);
                }
                // The name is marked even when the async delete later fails, so the same file is
                // never merged twice.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles saver replies for savingFile. Each of SAVED, CANCELLED and ERROR clears savingFile
     * and then starts any pending load, so a load that waited on the save always starts. Only
     * SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.mivorio.dev898491.app1027826.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFile = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FILENAME");
                if (savedFile != null && savedFile.equals(AudioCacheService.this.savingFile)) {
                    // Stamped on receipt, so changes made before now count as saved until the next
                    // item change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev898491.app1027826.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev898491.app1027826.extra.FILENAME", savedFile);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev898491.app1027826.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFile = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FILENAME");
                if (cancelledFile != null && cancelledFile.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(cancelledFile);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev898491.app1027826.AudioCacheSaver.broadcast.ERROR".equals(action) && (filename = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FILENAME")) != null && filename.equals(AudioCacheService.this.savingFile)) {
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFile = "";
                if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                    AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                    AudioCacheService.this.pendingFile = "";
                }
            }
        }
    }

    /**
     * Handles downloader events. inCurrent is true when the event is tagged with the current cache
     * file name. Events for another file are still applied to the current map when that map
     * already holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean inCurrent;
            boolean handled;
            long progress;
            long total;
            String updaterPath;
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.AUDIO_CACHE_FILENAME");
            boolean unknown = false;
            if (cacheName == null || !cacheName.equals(AudioCacheService.this.currentFile)) {
                inCurrent = false;
            } else {
                inCurrent = true;
            }
            // Downloads started outside download() also join queuedUrls here, so their end is
            // tracked too.
            if ("com.mivorio.dev898491.app1027826.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI");
                if (from != null && from.length() > 0 && (inCurrent || AudioCacheService.this.cacheMap.contains(from))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addQueued(from);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev898491.app1027826.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", from);
                    downloadingIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // Marks the item cached and DOWNLOADED, fires any autoplay intent, updates queue
            // bookkeeping, and rebroadcasts the event. For another cache file it also hands the
            // result to the updater.
            if ("com.mivorio.dev898491.app1027826.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // unknown is only computed for foreign events; for the current file it stays
                    // false.
                    if (!inCurrent) {
                        unknown = !AudioCacheService.this.cacheMap.contains(from);
                    }
                    if (inCurrent || !unknown) {
                        String toPath = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setCached(from, true);
                        AudioCacheService.this.cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent comes back from the downloader inside the
                        // event. A cancelled intent is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // handled must be computed before the URL is removed from the queue below,
                        // or isQueued would always be false here.
                        if (inCurrent || AudioCacheService.this.isQueued(from)) {
                            handled = true;
                        } else {
                            handled = false;
                        }
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(from);
                            if (AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(from, toPath);
                        // Only tracked downloads lower the counter. At zero the map is saved if
                        // changed and the foreground notification is removed.
                        if (handled) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is recorded in that file by
                    // AudioCacheUpdater. The updater gets all original extras plus the file name,
                    // key and path. This runs whether or not the current map knows the URL.
                    if (!inCurrent && (updaterPath = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.TO_PATH")) != null && updaterPath.length() > 0 && cacheName != null && cacheName.length() > 0 && from != null && from.length() > 0) {
                        // Downloads for another cache file are recorded in that file by the updater.
                        Intent pintent = new Intent("com.mivorio.dev898491.app1027826.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            pintent.putExtras(intent.getExtras());
                        }
                        pintent.putExtra("com.mivorio.dev898491.app1027826.extra.AUDIO_CACHE_FILENAME", cacheName);
                        pintent.putExtra("com.mivorio.dev898491.app1027826.extra.KEY", from);
                        pintent.putExtra("com.mivorio.dev898491.app1027826.extra.PATH", updaterPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, pintent);
                        return;
                    }
                    return;
                }
                return;
            }
            // Updates the download notification with the target file name and byte progress. The
            // name is taken after the last '/', or after the last '\\' if there is none; for
            // example "/data/x/a.mp3" becomes "a.mp3".
            if ("com.mivorio.dev898491.app1027826.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI");
                if (from != null && from.length() > 0 && (inCurrent || AudioCacheService.this.cacheMap.contains(from))) {
                    progress = intent.getLongExtra("com.mivorio.dev898491.app1027826.extra.PROGRESS_BYTES", 0L);
                    total = intent.getLongExtra("com.mivorio.dev898491.app1027826.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.TO_PATH");
                    String toPathName = "";
                    if (toPath != null) {
                        toPathName = toPath;
                        int slash = toPathName.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toPathName.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            toPathName = toPathName.substring(slash + 1);
                        }
                    }
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(toPathName).setProgress((int) total, (int) progress, false).build();
                    // Uses the same id as startForeground in download(), so this update replaces
                    // the foreground notification rather than adding one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    return;
                }
                return;
            }
            // Marks the item CANCELLED. The queue and counter bookkeeping then matches the
            // DOWNLOADED case, but no DOWNLOADED broadcast is sent.
            if ("com.mivorio.dev898491.app1027826.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI");
                if (from != null && from.length() > 0 && (inCurrent || AudioCacheService.this.cacheMap.contains(from))) {
                    AudioCacheService.this.cacheMap.setStatus(from, CacheItem.CacheState.CANCELLED);
                    if (inCurrent || AudioCacheService.this.isQueued(from)) {
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(from);
                            if (AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            // Marks the item ERROR. A non-empty message is forwarded in an ERROR broadcast;
            // otherwise broadcastError sends a generic one. Queue and counter bookkeeping follows
            // as for cancellation.
            if ("com.mivorio.dev898491.app1027826.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI");
                if (from != null && from.length() > 0 && (inCurrent || AudioCacheService.this.cacheMap.contains(from))) {
                    AudioCacheService.this.cacheMap.setStatus(from, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.ERROR_MESSAGE");
                    if (message == null || message.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev898491.app1027826.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev898491.app1027826.extra.ERROR_MESSAGE", message);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    }
                    if (inCurrent || AudioCacheService.this.isQueued(from)) {
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(from);
                            if (AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers a map under a name, or removes the entry when map is null. Null or empty names are
     * ignored, and the ConcurrentHashMap is created on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Saves the current map under currentFile only when something changed since the last SAVED
     * reply. startSaver skips the save when currentFile is empty.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Makes filename current. With no registered map, it creates and registers an empty map and
     * starts the loader; the LOADED handler later swaps in the loaded map. With a registered map,
     * it adopts that map's listeners and optionally merges in the items in use. currentFile is set
     * last.
     */
    private void setCurrentFile(String filename, boolean includeExisting) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            this.cacheMap = new AudioCacheMap(this.cacheMapListener);
            this.cacheMap.statusListener = this.itemListener;
            putCacheMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            map.deleteListener = this.cacheMapListener;
            map.statusListener = this.itemListener;
            if (includeExisting && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        }
        this.currentFile = filename;
    }

    /**
     * Both times start at 0, so this stays false until the first change. It uses strict
     * comparison, so a change stamped at the same millisecond as the save counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once on the "audio_cache" channel and reused, so progress updates modify the same
     * builder. setOnlyAlertOnce keeps repeated updates silent, and setOngoing keeps the
     * notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void saveToCache(String cacheName) {
        startSaver(cacheName, this.cacheMap);
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name before
     * the saver starts. A second save of the name already being saved is skipped. The saver is
     * started with startForegroundService.
     */
    private void startSaver(String cacheName, AudioCacheMap map) {
        if (cacheName != null && cacheName.length() > 0 && map != null && !cacheName.equals(this.savingFile)) {
            Intent pintent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(cacheName, map);
            pintent.putExtra("com.mivorio.dev898491.app1027826.extra.FILENAME", cacheName);
            this.savingFile = cacheName;
            ContextCompat.startForegroundService(this, pintent);
        }
    }

    /**
     * Creates the set on first use, matching the null-when-empty rule for queuedUrls.
     */
    private void addQueued(String fromUrl) {
        if (this.queuedUrls == null) {
            this.queuedUrls = new ArraySet<>();
        }
        this.queuedUrls.add(fromUrl);
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in other cache files. SAVED fires
     * autoplay and broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR all release queue and counter
     * tracking, but only for queued URLs.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String from;
            boolean handled;
            PendingIntent autoPlayIntent;
            String action = intent.getAction();
            if ("com.mivorio.dev898491.app1027826.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String savedUrl = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.KEY");
                if (savedUrl != null && savedUrl.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY", false) && (autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY_INTENT")) != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    if (AudioCacheService.this.isQueued(savedUrl)) {
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(savedUrl);
                            if (AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(savedUrl, toPath);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    // An unqueued URL still gets its DOWNLOADED broadcast, but the counter is left
                    // alone.
                    AudioCacheService.this.broadcastDownloaded(savedUrl, toPath);
                }
            } else if ("com.mivorio.dev898491.app1027826.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String cancelledUrl = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.KEY");
                if (cancelledUrl != null && cancelledUrl.length() > 0 && AudioCacheService.this.isQueued(cancelledUrl)) {
                    if (AudioCacheService.this.queuedUrls != null) {
                        AudioCacheService.this.queuedUrls.remove(cancelledUrl);
                        if (AudioCacheService.this.queuedUrls.isEmpty()) {
                            AudioCacheService.this.queuedUrls = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev898491.app1027826.AudioCacheUpdater.broadcast.ERROR".equals(action) && (from = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.KEY")) != null && from.length() > 0) {
                if (AudioCacheService.this.isQueued(from)) {
                    handled = true;
                } else {
                    handled = false;
                }
                if (handled) {
                    if (AudioCacheService.this.queuedUrls != null) {
                        AudioCacheService.this.queuedUrls.remove(from);
                        if (AudioCacheService.this.queuedUrls.isEmpty()) {
                            AudioCacheService.this.queuedUrls = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Delegates to the current map; the call is ignored once onDestroy has cleared it.
     */
    public final void setItemProgress(String key, int percent) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, percent);
        }
    }

    /**
     * Sets the cached flag through the current map; the call is ignored when there is no map.
     */
    public final void setItemFlag(String key, boolean isDownloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(key, isDownloaded);
        }
    }

    /**
     * Routed through the map, so itemListener stamps the change time and broadcasts STATUS_CHANGE.
     */
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    /**
     * Each bind returns a new binder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The LocalBroadcastManager is fetched first because every receiver and broadcast helper uses
     * it. On Android O and later, the low-importance "audio_cache" channel is created before any
     * notification uses it. Each receiver is registered only if it is still null, so repeated
     * calls do not register twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationManager = notificationManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map is replaced when it is null or AudioCacheMap.EMPTY, so item writes never land in
        // that shared instance.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.cacheMapListener);
        }
        this.cacheMap.statusListener = this.itemListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev898491.app1027826.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev898491.app1027826.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev898491.app1027826.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev898491.app1027826.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev898491.app1027826.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev898491.app1027826.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev898491.app1027826.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev898491.app1027826.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
            this.savingFile = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev898491.app1027826.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev898491.app1027826.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev898491.app1027826.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev898491.app1027826.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loadingFile = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev898491.app1027826.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev898491.app1027826.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev898491.app1027826.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent action; the intent and its action must be non-null. Every branch
     * returns START_NOT_STICKY, so the system does not restart the service after it is killed.
     * START and SET_ITEM only keep the service started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean saveCurrent;
        boolean useCurrent;
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev898491.app1027826.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev898491.app1027826.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FILENAME");
            // A missing or empty FILENAME means the current file, when one is set. Otherwise the
            // given value is passed on, and startSaver ignores it if empty.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                saveCurrent = true;
            } else {
                saveCurrent = false;
            }
            String cacheName = saveCurrent ? this.currentFile : filename;
            // With ONLY_IF_CHANGED set, the save runs only after changes since the last SAVED
            // reply; without it, the save always runs.
            if (!intent.getBooleanExtra("com.mivorio.dev898491.app1027826.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveToCache(cacheName);
                return START_NOT_STICKY;
            }
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev898491.app1027826.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                useCurrent = true;
            } else {
                useCurrent = false;
            }
            // The file name defaults to the current file exactly as in SAVE_CACHE.
            startLoader(useCurrent ? this.currentFile : filename);
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev898491.app1027826.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else {
            // DOWNLOAD and DELETE forward their extras to download() and deleteFromCache(). Any
            // other action is ignored.
            if (action.equals("com.mivorio.dev898491.app1027826.AudioCache.action.DOWNLOAD")) {
                String from = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI");
                download(from, intent.getBooleanExtra("com.mivorio.dev898491.app1027826.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY_INTENT"));
                return START_NOT_STICKY;
            } else if (!action.equals("com.mivorio.dev898491.app1027826.AudioCache.action.DELETE")) {
                return START_NOT_STICKY;
            } else {
                String from = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI");
                deleteFromCache(from);
                return START_NOT_STICKY;
            }
        }
    }

    /**
     * The receivers are unregistered before the final save, so this instance never sees that
     * save's reply. Detaching the listeners stops the map, which stays in the static registry,
     * from calling back into the destroyed service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Sets loadingFile before starting the loader, so a repeat request for the same name is
     * ignored until a reply clears it. A matching pendingFile is cleared because its load has now
     * started.
     */
    final void startLoader(String cacheName) {
        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(this.loadingFile)) {
            Intent pintent = new Intent(this, AudioCacheLoader.class);
            pintent.putExtra("com.mivorio.dev898491.app1027826.extra.FILENAME", cacheName);
            this.loadingFile = cacheName;
            startService(pintent);
            if (cacheName.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }

    /**
     * Tells clients the named cache file is now loaded or merged.
     */
    final void broadcastLoaded(String cacheName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev898491.app1027826.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev898491.app1027826.extra.FILENAME", cacheName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations; only the file name is sent.
     */
    final void broadcastCancelled(String cacheName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev898491.app1027826.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev898491.app1027826.extra.FILENAME", cacheName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: FILE is empty and no ERROR_MESSAGE is included.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev898491.app1027826.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev898491.app1027826.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a message, sent for failed deletes, where filename holds the item key.
     */
    final void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev898491.app1027826.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev898491.app1027826.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev898491.app1027826.extra.FILE", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished download. It is sent for the current file's events and for updater
     * SAVED replies.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev898491.app1027826.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev898491.app1027826.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a removed cached file with the item key and its former path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev898491.app1027826.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev898491.app1027826.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe against both a null set and a null URL.
     */
    final boolean isQueued(String fromUrl) {
        return this.queuedUrls != null && fromUrl != null && this.queuedUrls.contains(fromUrl);
    }

    /**
     * Returns true when the URL is already queued, already cached with its file present, or a
     * download was started. It returns false with no map, an empty URL, or no network. A cached
     * item whose file is missing is downloaded again. The service enters the foreground before the
     * downloader starts, and the URL joins the queue only after startService.
     */
    public final boolean download(final String fromUrl, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isQueued(fromUrl)) {
            return true;
        }
        if (this.cacheMap == null || fromUrl == null || fromUrl.length() <= 0) {
            return false;
        }
        if (!overwrite && this.cacheMap.isCached(fromUrl)) {
            String toPath = this.cacheMap.getPath(fromUrl);
            // Example: with overwrite false and the file present, the item becomes READY and
            // ALREADY_IN_CACHE is sent; no download starts and the counter is not raised.
            if (new File(toPath).exists()) {
                this.cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
                Intent cachedIntent = new Intent();
                cachedIntent.setAction("com.mivorio.dev898491.app1027826.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", fromUrl);
                cachedIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TO_PATH", toPath);
                this.broadcastManager.sendBroadcast(cachedIntent);
                return true;
            }
        }
        if (NetworkUtils.isAvailable()) {
            Notification notification = getNotificationBuilder().setContentText("").build();
            // This increment is balanced by the decrements in the downloader and updater
            // receivers.
            this.activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            this.cacheMap.setStatus(fromUrl, CacheItem.CacheState.QUEUED);
            // The cache directory is created before the downloader needs to write into it.
            new File(this.cacheMap.getDirectory()).mkdirs();
            String filename = this.cacheMap.makeFilename(fromUrl);
            this.cacheMap.setFilename(fromUrl, filename);
            Intent pintent = new Intent(this, FileDownloader.class);
            pintent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", fromUrl);
            pintent.putExtra("com.mivorio.dev898491.app1027826.extra.TO_PATH", this.cacheMap.getPath(fromUrl));
            pintent.putExtra("com.mivorio.dev898491.app1027826.extra.ACCEPT_HEADER", "audio/*");
            pintent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY", autoPlay);
            // Tags the request with the current file so FileDownloaderReceiver can tell, via
            // inCurrent, whether the reply belongs to it or must go to the updater.
            pintent.putExtra("com.mivorio.dev898491.app1027826.extra.AUDIO_CACHE_FILENAME", this.currentFile);
            pintent.putExtra("com.mivorio.dev898491.app1027826.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                pintent.putExtra("com.mivorio.dev898491.app1027826.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            pintent.putExtra("com.mivorio.dev898491.app1027826.extra.OVERWRITE", false);
            // text/html responses are listed as unacceptable alongside the audio Accept header.
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            pintent.putStringArrayListExtra("com.mivorio.dev898491.app1027826.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(pintent);
            addQueued(fromUrl);
            return true;
        }
        return false;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String fromUrl) {
        return download(fromUrl, false, false, null);
    }

    /**
     * Asks the downloader to cancel, but only for items that are QUEUED or DOWNLOADING. Status and
     * counter updates happen later, when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String fromUrl) {
        if (this.cacheMap == null || fromUrl == null || fromUrl.length() <= 0) {
            return;
        }
        CacheItem.CacheState cstate = this.cacheMap.getStatus(fromUrl);
        if (cstate == CacheItem.CacheState.QUEUED || cstate == CacheItem.CacheState.DOWNLOADING) {
            Intent pintent = new Intent("com.mivorio.dev898491.app1027826.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            pintent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", fromUrl);
            pintent.putExtra("com.mivorio.dev898491.app1027826.extra.TIMESTAMP", System.currentTimeMillis());
            pintent.putExtra("com.mivorio.dev898491.app1027826.extra.AUDIO_CACHE_FILENAME", this.currentFile);
            startService(pintent);
        }
    }

    /**
     * Returns false for an empty URL, no map, or an item that is not cached; otherwise it returns
     * true before any async delete finishes. With an empty path nothing changes. A missing file is
     * just marked uncached and READY, with no broadcast.
     */
    public final boolean deleteFromCache(final String fromUrl) {
        if (this.cacheMap == null || fromUrl == null || fromUrl.length() <= 0 || !this.cacheMap.isCached(fromUrl)) {
            return false;
        }
        final String toPath = this.cacheMap.getPath(fromUrl);
        if (toPath == null || toPath.length() <= 0) {
            return true;
        } else if (!new File(toPath).exists()) {
            this.cacheMap.setCached(fromUrl, false);
            this.cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
            return true;
        } else {
            // The map is captured so the delete result updates the map in use at call time, even
            // if the current file changes meanwhile.
            final AudioCacheMap map = this.cacheMap;
            new DeleteFileTask(new DeleteFileTask.Callback() {
                @Override
                public final void onResult(boolean success) {
                    if (success) {
                        map.setCached(fromUrl, false);
                        map.setStatus(fromUrl, CacheItem.CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(fromUrl, toPath);
                        return;
                    }
                    AudioCacheService.this.broadcastErrorMessage(fromUrl, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
                }
            }).execute(toPath);
            return true;
        }
    }

    /**
     * Switches the current cache file; filename must be non-null, and the same name does nothing.
     * With no current name yet, items gathered so far are merged into the new file's map.
     * Otherwise the old map is re-registered and saved under its name, then the switch happens
     * without a merge.
     */
    public final void switchToFile(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap == null) {
                setCurrentFile(filename, false);
            } else if (!filename.equals(this.currentFile)) {
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                putCacheMap(this.currentFile, this.cacheMap);
                saveToCache(this.currentFile);
                setCurrentFile(filename, false);
            }
        }
    }

    /**
     * Asks the loader to load filename for merging into the current map, which the loader receiver
     * completes via mergeIntoCurrent. Names marked not found and the current file are skipped.
     * loadingFile is not set, so this neither blocks nor is blocked by startLoader.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound && !filename.equals(this.currentFile)) {
                Intent pintent = new Intent(this, AudioCacheLoader.class);
                pintent.putExtra("com.mivorio.dev898491.app1027826.extra.FILENAME", filename);
                pintent.putExtra("com.mivorio.dev898491.app1027826.extra.MERGE_AND_DELETE", true);
                startService(pintent);
            }
        }
    }

    /**
     * Falls back to CacheItem.empty() when there is no map.
     */
    public final CacheItem getCacheItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Reports false when there is no map.
     */
    public final boolean hasItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(key);
        }
        return false;
    }

    /**
     * Reports whether the current map marks the key cached; false when there is no map.
     */
    public final boolean isInCache(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Returns an empty path when there is no map.
     */
    public final String getFilePath(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(fromUri);
        }
        return "";
    }
}
