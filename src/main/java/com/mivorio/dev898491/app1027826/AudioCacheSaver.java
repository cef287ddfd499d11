/*
 * Writes the AudioCacheMap that AudioCacheService holds for a file name back to that file, on the
 * IntentService worker thread. The result goes out as a local broadcast whose action ends in
 * SAVED, CANCELLED or ERROR and carries the request's extras. On Android O and later, each start
 * puts the service in the foreground with a "saving" notification. onDestroy cancels a running
 * save through the volatile token and removes that notification.
 */
package com.mivorio.dev898491.app1027826;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Saves AudioCacheService's map for a cache file to that file and answers with SAVED, CANCELLED or ERROR. */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread sets it and onDestroy on the main thread reads it; it is
     * null between saves.
     */
    private volatile Cancelable cancelToken;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void broadcast(String result, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev898491.app1027826.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        Cancelable token = cancelToken;
        if (token != null)
            token.cancel();
        // The true argument also removes the saving notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheService starts this as a foreground service (its "audio_cache" channel is made there).
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // After a foreground start, the system expects startForeground soon. Reusing one
            // notification id on every start keeps a single notification.
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build());
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FILENAME");
        // When the service holds no map under this name, nothing is written and ERROR is sent.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            broadcast("ERROR", intent);
            return;
        }
        Cancelable token = new CancelFlag();
        cancelToken = token;
        try {
            cacheMap.save(this, filename, token);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
            return;
        } finally {
            cancelToken = null;
        }
        // An IOException has already answered ERROR. Otherwise, a save that onDestroy cancelled
        // answers CANCELLED instead of SAVED.
        broadcast(token.isCancelled() ? "CANCELLED" : "SAVED", intent);
    }
}
