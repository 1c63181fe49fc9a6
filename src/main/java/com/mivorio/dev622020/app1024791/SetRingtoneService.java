package com.mivorio.dev622020.app1024791;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist track the device's ringtone, notification sound or alarm sound: copies its
 * audio out to the matching public folder, adds the copy to MediaStore as that kind of sound and
 * sets it as the default for the type. Broadcasts RINGTONE_SET when done, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev622020.app1024791.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (item == null)
                throw new IOException("No track given");
            File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            if (dir == null || (!dir.isDirectory() && !dir.mkdirs()))
                throw new IOException("No folder to save the sound to");
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(dir, name != null && name.length() > 0 ? name : item.title);
            String mimeType = copyAudio(item, folder, file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            if (mimeType != null)
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            if (item.artist != null)
                values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // an earlier entry for the same file is replaced
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
            Uri soundUri = getContentResolver().insert(table, values);
            if (soundUri == null)
                throw new IOException("MediaStore did not add " + file.getName());

            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + "ERROR");
            result.putExtra("com.mivorio.dev622020.app1024791.extra.ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString());
        }
        broadcaster.sendBroadcast(result);
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Copies an asset item from the playlist's folder, a remote item from its URL or a file item
     * to file.
     *
     * @return the audio's MIME type, or null when it is not known
     */
    private String copyAudio(AudioItem item, String folder, File file) throws IOException {
        InputStream in;
        String mimeType;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            mimeType = URLConnection.guessContentTypeFromName(item.uri);
        } else if (item.hasLink()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException(item.uri + ": HTTP " + code);
            }
            in = connection.getInputStream();
            mimeType = connection.getContentType();
        } else {
            // a local file, as the player opens it
            in = new FileInputStream(item.uri);
            mimeType = URLConnection.guessContentTypeFromName(item.uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null)
                connection.disconnect();
        }
        return mimeType;
    }
}
