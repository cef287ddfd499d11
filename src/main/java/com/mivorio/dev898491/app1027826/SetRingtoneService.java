package com.mivorio.dev898491.app1027826;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist's track as the ringtone, notification sound or alarm sound: copies the track (a bundled
 * asset under the playlist's folder, or a remote file) out to the matching public folder, enters it in the
 * media store, sets it with RingtoneManager, and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.mivorio.dev898491.app1027826.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";
    /**
     * Applies to the connect and to each read separately, not to the whole download.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        AudioItem item = intent != null ? intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        // Live items and empty urls are never copied; they go straight to the ERROR broadcast.
        if (item != null && item.url != null && item.url.length() > 0 && !item.source.isLive()) {
            // An intent without a type sets the ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try {
                set = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Unable to set " + item.url, e);
            }
        }
        // Exactly one broadcast is sent per intent, even for a null intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                // An unknown type writes nothing and reports ERROR.
                return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot make " + dir);
        }
        // The file name is the url's last segment without its query, e.g. "a/b/tone.mp3?x=1" gives
        // "tone.mp3". A url with no slash is used whole.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // A url ending in '/' leaves no name.
        if (name.length() == 0) {
            name = "sound";
        }
        // Tracks with the same file name share one copy, so each replaces the last.
        File file = new File(dir, name);
        File part = new File(dir, name + ".part"); // the copy replaces the file only when it is whole
        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        // If the copy throws, the .part file stays behind and any earlier copy under the same name
        // is untouched.
        if (!part.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }

        // Enter the copy in the media store (replacing an older entry of the same file) and set it
        String path = file.getAbsolutePath();
        // Guessed from the extension, e.g. "tone.wav" gives "audio/x-wav"; an unknown extension is
        // stored as audio/mpeg.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the chosen type's flag is true, so the copy is listed for that use alone.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(table, values);
        // A media store that refuses the row leaves the setting unchanged and reports ERROR.
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // RingtoneManager leaves the setting as it was when it can't take the sound
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "tones" and url "a.wav" open the asset "tones/a.wav"; without a
            // folder the url is the asset path.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            return getAssets().open(path);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // This sends the request; any code but 200 fails the whole step.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.url);
        }
        return connection.getInputStream();
    }
}
