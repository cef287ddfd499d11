/*
 * Records a finished audio download in a cache map saved to disk. It works as an IntentService, so
 * requests are handled one at a time on a worker thread. onStartCommand counts every start in
 * pendingJobs and, on Android O and later, moves the service to the foreground under the channel
 * created in onCreate. onHandleIntent checks the extras, loads the map, marks the key as
 * downloaded, saves it and reports saved, cancelled or error by local broadcast. It then leaves
 * the foreground once the counter reaches zero. A cancel token shared through a volatile field
 * lets a CANCEL start or onDestroy interrupt the load or save in progress.
 */
package com.mivorio.dev898491.app1027826;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheUpdater extends IntentService {
    /**
     * The same channel id is used to create the channel in onCreate and to build the foreground
     * notification in onStartCommand, so the two must stay equal.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    private boolean foregroundActive;
    /**
     * This counter goes up on the main thread for each start and down on the worker after each
     * handled intent, so the foreground notification stays up while work is still queued.
     */
    private final AtomicInteger pendingJobs = new AtomicInteger();

    /**
     * The worker thread writes this field, and the main thread reads it in onStartCommand and
     * onDestroy, so it must be volatile to be seen across threads.
     */
    private volatile Cancelable cancelToken;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras so receivers can tell which item was cancelled.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev898491.app1027826.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Extras are copied only when the request carries any, so an intent without extras still
     * produces an error broadcast.
     */
    private void broadcastError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev898491.app1027826.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private static final String ACTION_CANCEL =
            "com.mivorio.dev898491.app1027826.AudioCacheUpdater.action.CANCEL";

    private static final String ACTION_SET_DOWNLOADED =
            "com.mivorio.dev898491.app1027826.AudioCacheUpdater.action.SET_DOWNLOADED";


    /**
     * All three extras below are required; a missing or empty value in any of them ends the
     * request with an error broadcast.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.mivorio.dev898491.app1027826.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY =
            "com.mivorio.dev898491.app1027826.extra.KEY";
    private static final String EXTRA_PATH =
            "com.mivorio.dev898491.app1027826.extra.PATH";

    private static final String ACTION_BASE =
            "com.mivorio.dev898491.app1027826.AudioCacheUpdater.";

    /**
     * Receivers listen for this action; it carries the original request's extras.
     */
    public static final String ACTION_BROADCAST_SAVED = ACTION_BASE
            + "broadcast.SAVED";



    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any intent is handled, because every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, which is also the only case where
        // onStartCommand goes to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            nm.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Reads the field once into a local, so that the worker clearing it at the same moment
        // cannot leave a null between the check and the call.
        Cancelable token = cancelToken;
        if (token != null) {
            token.cancel();
            cancelToken = null;
        }

        if (foregroundActive) {
            stopForeground(true);
            foregroundActive = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every path leaves this block so the foreground state is cleared below once no other job is queued.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                final String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                if (audioCacheFileName == null || audioCacheFileName.length() <= 0) {
                    broadcastError(intent);
                    break handling;
                }
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    broadcastError(intent);
                    break handling;
                }
                final String path = intent.getStringExtra(EXTRA_PATH);
                if (path == null || path.length() <= 0) {
                    broadcastError(intent);
                    break handling;
                }

                // A new map is loaded from disk for each request, so entries already saved are
                // kept when the map is written back.
                AudioCacheMap cacheMap = new AudioCacheMap();

                // The token is published before the load starts, so a cancel that arrives during
                // the load reaches it.
                Cancelable token = cancelToken = new CancelFlag();
                try {
                    cacheMap.load(this, audioCacheFileName, token);
                    // A cancelled load returns normally, so cancellation is detected only by
                    // checking the token afterwards.
                    if (token.isCancelled()) {
                        broadcastCancelled(intent);
                        cancelToken = null;
                        break handling;
                    }
                    cancelToken = null;
                } catch (FileNotFoundException e) {
                    // This only happens if there isn't a cache file - that's OK
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(intent);
                    cancelToken = null;
                    break handling;
                }

                // Only the last path component is stored; for example, "/a/b/song.mp3" is saved as
                // "song.mp3".
                cacheMap.setFilename(key, new File(path).getName());
                cacheMap.setCached(key, true);
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
                    // The save gets a fresh token, because the load's token was already cleared.
                    token = cancelToken = new CancelFlag();
                    try {
                        cacheMap.save(this, audioCacheFileName, token);
                        if (token.isCancelled()) {
                            broadcastCancelled(intent);
                            break handling;
                        }
                        cancelToken = null;

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null)
                            broadcastIntent.putExtras(intent.getExtras());
                        broadcastManager.sendBroadcast(broadcastIntent);
                        break handling;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only when the save threw an IOException.
                broadcastError(intent);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }

        // Foreground is dropped only when this was the last job counted in onStartCommand.
        if (pendingJobs.decrementAndGet() <= 0 && foregroundActive) {
            stopForeground(true);
            foregroundActive = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Counted for every start, including CANCEL and null intents, to pair with the decrement
        // at the end of onHandleIntent.
        pendingJobs.incrementAndGet();
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification n = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foregroundActive = true;
                // Each start reuses the same notification id, so the one notification is updated
                // instead of a new one being added.
                startForeground(notificationId, n);
            }

            final String action = intent.getAction();
            if (action != null) {
                // CANCEL is acted on here on the main thread, because the queued copy would run
                // only after the current job ends; it interrupts the running token and stops the
                // service.
                if (action.equals(ACTION_CANCEL)) {
                    Cancelable token = cancelToken;
                    if (token != null)
                        token.cancel();
                    stopForeground(true);
                    foregroundActive = false;
                    stopSelf();
                }
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
