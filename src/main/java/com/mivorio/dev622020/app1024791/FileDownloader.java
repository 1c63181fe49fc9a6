package com.mivorio.dev622020.app1024791;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URL per request to the request's TO_PATH and reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED, ERROR or CANCELLED as local broadcasts carrying the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.mivorio.dev622020.app1024791.FileDownloader.action.CANCEL";
    private static final String FROM_URI = "com.mivorio.dev622020.app1024791.extra.FROM_URI";

    // URLs whose CANCEL came in; read by the running download between reads.
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is noted here, on arrival, because requests are handled one after another and the
     * download it cancels may be running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction()) && intent.getStringExtra(FROM_URI) != null) {
            cancelledUrls.add(intent.getStringExtra(FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra(FROM_URI);
        if (CANCEL.equals(intent.getAction())) {
            // Every request before this one has been handled, so the cancel is used up.
            if (url != null) {
                cancelledUrls.remove(url);
            }
            return;
        }
        String toPath = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.TO_PATH");
        if (url == null || toPath == null) {
            return;
        }
        if (cancelledUrls.contains(url)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                broadcastError(intent, getString(R.string.download_http_error, code));
                return;
            }
            String mimeType = connection.getContentType() == null ? ""
                    : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra("com.mivorio.dev622020.app1024791.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                broadcastError(intent, getString(R.string.download_refused_type, mimeType));
                return;
            }
            long total = connection.getContentLength();
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long done = 0;
            int lastPercent = -1;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (cancelledUrls.contains(url)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS per percent when the size is known, else one per read.
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    if (percent < 0 || percent != lastPercent) {
                        lastPercent = percent;
                        Intent progress = result("PROGRESS", intent);
                        progress.putExtra("com.mivorio.dev622020.app1024791.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.mivorio.dev622020.app1024791.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelledUrls.contains(url)) {
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            file.delete();
            broadcastError(intent, getString(R.string.download_failed, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(String name, Intent request) {
        Intent i = new Intent("com.mivorio.dev622020.app1024791.FileDownloader.broadcast." + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request.getExtras());
        return i;
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(name, request));
    }

    private void broadcastError(Intent request, String message) {
        Intent i = result("ERROR", request);
        i.putExtra("com.mivorio.dev622020.app1024791.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
