/*
 * Works as a queued background service. Each intent names a cache file, which is loaded into a new
 * AudioCacheMap and, unless the load was cancelled, registered with AudioCacheService. The outcome
 * goes out as a local broadcast whose action ends in the result word. The token of the running
 * load is kept in a field so that onDestroy can cancel it.
 */
package com.mivorio.dev898491.app1027826;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads an audio cache file into AudioCacheService's maps and answers with LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; it is
     * null when no load is running.
     */
    private volatile Cancelable cancelToken;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void broadcast(String result, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev898491.app1027826.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, including the file name, are copied back so receivers can tell
        // which file the answer is about.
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
        // The field is copied once, so it cannot turn null between the check and cancel().
        Cancelable token = cancelToken;
        if (token != null)
            token.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FILENAME");
        // A missing or empty name answers ERROR without creating a map.
        if (filename == null || filename.length() <= 0) {
            broadcast("ERROR", intent);
            return;
        }
        AudioCacheMap cacheMap = new AudioCacheMap();
        Cancelable token = new CancelFlag();
        cancelToken = token;
        try {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // answer FILE_NOT_FOUND instead of ERROR.
            cacheMap.load(this, filename, token);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
            return;
        } finally {
            cancelToken = null;
        }
        // A cancelled load's map is dropped, not put into AudioCacheService.
        if (token.isCancelled()) {
            broadcast("CANCELLED", intent);
            return;
        }
        AudioCacheService.putCacheMap(filename, cacheMap);
        broadcast("LOADED", intent);
    }
}
