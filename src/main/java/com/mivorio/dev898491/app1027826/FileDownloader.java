/*
 * Downloads one URL per queued request to a file on the service's worker thread, holding a Wi-Fi
 * lock during the transfer and announcing each stage (downloading, progress, downloaded, error,
 * cancelled) as a local broadcast that carries the request's extras. Cancel requests are handled
 * at once in onStartCommand on the main thread. They set volatile flags that the worker reads in
 * two places: through the ProgressReporter's return value and after downloadFile returns. fromUri
 * and timestamp record which download is running so that a cancel can be matched to it, and
 * broadcaster must be set in onCreate before any broadcast.
 */
package com.mivorio.dev898491.app1027826;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Turns UrlDownloader progress callbacks into PROGRESS broadcasts; the value returned from
     * reportProgress passes a cancel back to the downloader.
     */
    private final class ProgressReporter implements UrlDownloader.ProgressListener {
        				private Intent sourceIntent;
				/**
				 * Written from the main thread by onStartCommand or onDestroy and read on the
				 * worker thread, hence volatile.
				 */
				volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        ProgressReporter(final String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            this.sourceIntent = intent;
        }

        @Override
        public final int getNotifyInterval () {
            // Five percent of the total, but never below 2097152. For a total of 100000000 this
            // gives 5000000; for a total of 10000000 it gives 500000, so 2097152 is used. With no
            // total set yet (0), it is also 2097152.
            return Math.max ((int) (0.05 * totalBytes), 2097152); // 2MB
        }

        @Override
        public final void setTotalBytes (final long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final boolean reportProgress (final long progressBytes) {
            // After a cancel, no more progress broadcasts are sent.
            if (!cancelled)
                FileDownloader.this.broadcastProgress (fromUri, progressBytes, totalBytes, sourceIntent);
            return cancelled;
        }

    }
	
	/**
	 * Identity of the running download, written on the worker thread and compared against cancel
	 * requests on the main thread.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Checked after downloadFile returns, so that a cancelled download reports CANCELLED rather
	 * than DOWNLOADED.
	 */
	private volatile boolean cancelled;
    /**
     * Replaced for each download so that a cancel flags the reporter of the current transfer.
     */
    ProgressReporter reporter;
    LocalBroadcastManager broadcaster;

	public FileDownloader () {
		super ("FileDownloader");
	}

    /**
     * Returns the written file, or an existing file left untouched when overwrite is false.
     * Returns null on null arguments or an IOException, the latter after an ERROR broadcast.
     * IllegalArgumentException from an unguessable filename propagates to the caller.
     */
    private File downloadFile(final String fromUri,
							  final String toUri,
							  final String acceptHeader,
							  final Collection<String> unacceptableMimeTypes,
							  final boolean overwrite,
                              final Intent intent) {
		if (fromUri == null || toUri == null)
			return null;
		File toFile = new File (toUri);
		// A directory target gets a name guessed from the URL, e.g. a URL ending in
		// /docs/report.pdf becomes report.pdf inside that directory.
		if (toFile.isDirectory ()) {
			String fileName = URLUtil.guessFileName (fromUri,	null, null);
			if (fileName == null)
				throw new IllegalArgumentException (getString (R.string.unable_to_determine_filename));
			toFile = new File (toFile, fileName);
		}
		// An existing file is returned without any broadcast, so onHandleIntent still sends
		// DOWNLOADED for it.
		if (!overwrite && toFile.exists() )
			return toFile;
		WifiManager.WifiLock wifiLock = null;
		try {
			wifiLock = ((WifiManager) getApplicationContext().getSystemService (Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if (wifiLock != null) {
				// Not reference-counted, so the single release in finally frees the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			final String toPath = toFile.getAbsolutePath ();
			broadcastDownloading (fromUri, toPath, intent);
			// A copy of the request, so progress broadcasts carry the same extras as the other
			// events.
			reporter = new ProgressReporter (fromUri, new Intent (intent));
			UrlDownloader.download (fromUri, toFile, acceptHeader, unacceptableMimeTypes, reporter);
			return toFile;
		} catch (IOException e) {
			e.printStackTrace ();
			broadcastError (fromUri, e.getMessage(), intent);
			return null;
		}
		finally {
			// Runs on success, on IOException and on any other exception, so the lock is never
			// left held by this method.
			if (wifiLock != null) {
				if (wifiLock.isHeld())
					wifiLock.release();
			}
		}
	}
	
	private void broadcastCancelled (final String fromUri, final Intent intent) {
    	// Each broadcast helper starts from an empty intent and copies the request's extras first.
    	// The later putExtra calls then override any same-named request extras.
    	Intent broadcastIntent = new Intent ();
		broadcastIntent.setAction ("com.mivorio.dev898491.app1027826.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            broadcastIntent.putExtras (intent.getExtras());
		broadcastIntent.putExtra ("com.mivorio.dev898491.app1027826.extra.FROM_URI", fromUri);
    	broadcaster.sendBroadcast (broadcastIntent);
	}

    private void broadcastDownloading (final String fromUri, final String toPath, final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev898491.app1027826.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev898491.app1027826.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded (final String fromUri, final String toPath, final Intent intent) {
    	Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction ("com.mivorio.dev898491.app1027826.FileDownloader.broadcast.DOWNLOADED");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras (intent.getExtras());
		broadcastIntent.putExtra ("com.mivorio.dev898491.app1027826.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra ("com.mivorio.dev898491.app1027826.extra.TO_PATH", toPath);
    	broadcaster.sendBroadcast (broadcastIntent);
	}

    private void broadcastError (final String fromUri, final String message, final Intent intent) {
    	Intent broadcastIntent = new Intent ();
		broadcastIntent.setAction ("com.mivorio.dev898491.app1027826.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            broadcastIntent.putExtras(intent.getExtras());
		broadcastIntent.putExtra ("com.mivorio.dev898491.app1027826.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra ("com.mivorio.dev898491.app1027826.extra.ERROR_MESSAGE", message);
    	broadcaster.sendBroadcast (broadcastIntent);
	}

    private void broadcastProgress (final String fromUri, final long progressBytes, final long totalBytes, final Intent intent) {
    	Intent broadcastIntent = new Intent ();
		broadcastIntent.setAction ("com.mivorio.dev898491.app1027826.FileDownloader.broadcast.PROGRESS");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
		broadcastIntent.putExtra ("com.mivorio.dev898491.app1027826.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra ("com.mivorio.dev898491.app1027826.extra.PROGRESS_BYTES", progressBytes);
		broadcastIntent.putExtra ("com.mivorio.dev898491.app1027826.extra.TOTAL_BYTES", totalBytes);
    	broadcaster.sendBroadcast (broadcastIntent);
	}

    @Override
    public void onCreate () {
        super.onCreate ();
        // Required before any broadcast helper runs; every event goes through this in-process
        // manager.
        broadcaster = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy() {
        // Makes an in-flight download stop at its next progress report.
        this.cancelled = true;
        if (reporter != null)
        	reporter.cancelled = true;
        super.onDestroy ();
    }
    
    @Override
    protected void onHandleIntent(Intent theIntent) {
        // super.onStartCommand still queues cancel intents, so they arrive here and are dropped.
        if ("com.mivorio.dev898491.app1027826.FileDownloader.action.CANCEL".equals(theIntent.getAction()))
            return; // handled in onStartCommand
        fromUri = theIntent.getStringExtra ("com.mivorio.dev898491.app1027826.extra.FROM_URI");
        timestamp = theIntent.getLongExtra ("com.mivorio.dev898491.app1027826.extra.TIMESTAMP", 0);
		String toUri = theIntent.getStringExtra ("com.mivorio.dev898491.app1027826.extra.TO_PATH");
        String acceptHeader = theIntent.getStringExtra ("com.mivorio.dev898491.app1027826.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = theIntent.getStringArrayListExtra ("com.mivorio.dev898491.app1027826.extra.UNACCEPTABLE_MIME_TYPES");
		// When the extra is absent, an existing file is overwritten.
		boolean overwrite = theIntent.getBooleanExtra ("com.mivorio.dev898491.app1027826.extra.OVERWRITE", true);
        // A missing source or target sends ERROR, possibly with a null FROM_URI.
        if (fromUri == null || toUri == null) {
            broadcastError (fromUri, getString(R.string.error_invalid_parameters), theIntent);
        } else {
        	File outputFile = downloadFile (fromUri, toUri, acceptHeader, unacceptableMimeTypes, overwrite, theIntent);
    		if (cancelled) {
    			broadcastCancelled (fromUri, theIntent);
    			return;
    		}
    		// Null means an error was already broadcast, so nothing more is sent.
    		if (outputFile != null) {
                broadcastDownloaded (fromUri, outputFile.getAbsolutePath(), theIntent);
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals ("com.mivorio.dev898491.app1027826.FileDownloader.action.CANCEL")) {
				final String toCancel = intent.getStringExtra("com.mivorio.dev898491.app1027826.extra.FROM_URI");
				long cancelTimeStamp = intent.getLongExtra("com.mivorio.dev898491.app1027826.extra.TIMESTAMP", 0);
				// a cancel request older than the running download is ignored
				boolean downloadIsNewer = cancelTimeStamp == 0 || timestamp == 0 || cancelTimeStamp >= timestamp;
                // A null FROM_URI cancels whatever is running, and an empty one cancels nothing.
                // Any other value must equal the running download's URI.
                if (toCancel == null || (toCancel.length() > 0 && toCancel.equals(fromUri) && downloadIsNewer)) {
                    this.cancelled = true;
                    if (reporter != null)
                        reporter.cancelled = true;
                    broadcastCancelled (fromUri, intent);
                    stopSelf ();
                }
			}
		}
		// Every intent, cancels included, is queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	} 
}
