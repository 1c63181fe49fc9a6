/*
 * Every intent is handled on the IntentService worker thread. The service reads the item, folder
 * and type extras and opens the audio with openAudio. On Android Q and later it writes the copy
 * through a pending MediaStore entry; on older versions it writes the file straight into the
 * public folder and then adds it. It then sets the new entry's URI as the default sound for the
 * type. Any IOException or RuntimeException on the way becomes an ERROR broadcast, so a failing
 * step still sends one reply.
 */
package com.mivorio.dev622020.app1024791;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
    /**
     * Extra keys and result actions are this prefix plus a suffix, so a caller has to build the
     * same strings to send requests and receive replies.
     */
    private static final String PREFIX = "com.mivorio.dev622020.app1024791.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A missing item takes the same path as every other failure: an ERROR broadcast that
            // carries this message.
            if (item == null)
                throw new IOException("No track given");
            // Runs before anything is opened, so an unknown type throws IllegalArgumentException
            // before any connection or file exists.
            String dirName = getDirectoryName(type);
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0)
                name = item.title;
            Source source = openAudio(item, folder);
            Uri soundUri;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                if (source.mimeType != null)
                    values.put(MediaStore.MediaColumns.MIME_TYPE, source.mimeType);
                if (item.artist != null)
                    values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
                // Only the flag that matches the type is true, and the copy is always marked as
                // not music.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

                Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                ContentResolver resolver = getContentResolver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore makes the file in the public folder; it stays hidden until written
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    soundUri = resolver.insert(table, values);
                    if (soundUri == null)
                        throw new IOException("MediaStore did not add " + name);
                    // copy closes the MediaStore output stream itself. values is then cleared so
                    // the update changes only IS_PENDING, which makes the finished file visible.
                    copy(source.in, resolver.openOutputStream(soundUri));
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(soundUri, values, null, null);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(dirName);
                    // An existing folder is reused; mkdirs runs only when the folder is missing,
                    // and it fails only when it cannot create the folder.
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new IOException("Unable to make " + dir);
                    File file = new File(dir, name);
                    // A file of the same name in the folder is overwritten.
                    copy(source.in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // Read after the copy, so the stored size is the number of bytes written.
                    values.put(MediaStore.MediaColumns.SIZE, file.length());
                    // an earlier entry for the same file is replaced
                    resolver.delete(table, MediaStore.MediaColumns.DATA + "=?",
                            new String[]{file.getAbsolutePath()});
                    soundUri = resolver.insert(table, values);
                    if (soundUri == null)
                        throw new IOException("MediaStore did not add " + file);
                }
            } finally {
                // Closes the input, and disconnects for remote items, whether the copy and the
                // insert succeeded or threw.
                source.close();
            }

            // Reached only after an entry was added and the source was closed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + "ERROR");
            result.putExtra("com.mivorio.dev622020.app1024791.extra.ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get the result.
        broadcaster.sendBroadcast(result);
    }

    /**
     * Maps the RingtoneManager type to its public folder. Any other value throws, which reaches
     * the caller as an ERROR broadcast.
     */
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
     * An opened track: its audio, and the connection it comes through when it is remote.
     */
    private static class Source {
        InputStream in;
        String mimeType;
        /**
         * Stays null for asset and file items; close disconnects only when it is set.
         */
        HttpURLConnection connection;

        void close() throws IOException {
            in.close();
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Opens an asset item from the playlist's folder, a remote item from its URL or a file item,
     * as the player opens them.
     */
    private Source openAudio(AudioItem item, String folder) throws IOException {
        Source source = new Source();
        if (item.isAsset()) {
            // For example, folder "audio" and uri "intro.wav" open the asset "audio/intro.wav". A
            // null or empty folder opens the uri on its own.
            source.in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            // Guessed from the file name's extension; when the guess is null, no MIME_TYPE column
            // is stored.
            source.mimeType = URLConnection.guessContentTypeFromName(item.uri);
        } else if (item.hasLink()) {
            source.connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // getResponseCode sends the request. Any answer other than 200 disconnects and fails
            // before a stream is read.
            int code = source.connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                source.connection.disconnect();
                throw new IOException(item.uri + ": HTTP " + code);
            }
            source.in = source.connection.getInputStream();
            // The server's Content-Type header is stored as given, parameters included.
            source.mimeType = source.connection.getContentType();
        } else {
            // An item that is neither an asset nor a link is treated as a local file path.
            source.in = new FileInputStream(item.uri);
            source.mimeType = URLConnection.guessContentTypeFromName(item.uri);
        }
        return source;
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8192-byte chunks until read returns -1. Only out is closed here; the input
            // is closed by Source.close.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
