package com.mivorio.dev622020.app1024791;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a stream server's status page (/7.html on the stream's host and port), whose body is
 * "current,status,peak,max,unique,bitrate,songtitle". A link whose page is not such a line is
 * reported to the download listener's onError (code -3) with the link itself.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {
    private final TrackResolver.DownloadListener downloadListener;

    ShoutcastInfoTask(Listener listener, TrackResolver.DownloadListener downloadListener) {
        super(listener);
        this.downloadListener = downloadListener;
    }

    @Override
    protected ResolvedTrack doInBackground(String... links) {
        String link = links[0];
        String html;
        try {
            URL stream = new URL(link);
            // Keeps scheme, host and port but drops the stream's path: a stream on port 8000 gives
            // /7.html on port 8000. A port of -1 means the scheme's default.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Shoutcast servers give the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
                html = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Network failures give empty() without calling onError; only a malformed page is
            // reported.
            return ResolvedTrack.empty();
        }

        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searched after the opening tag; the lowercase copy makes both tags case-insensitive.
        int end = lower.indexOf("</body>", start + 1);
        String[] fields = start < 0 || end < 0 ? new String[0]
                : html.substring(start + "<body>".length(), end).split(",", 7);
        try {
            // Fewer than seven fields, or a non-numeric one, falls through to onError.
            if (fields.length == 7) {
                ResolvedTrack track = new ResolvedTrack();
                track.currentListeners = Integer.parseInt(fields[0].trim());
                track.serverStatus = Integer.parseInt(fields[1].trim());
                track.peakListeners = Integer.parseInt(fields[2].trim());
                track.maxListeners = Integer.parseInt(fields[3].trim());
                track.uniqueListeners = Integer.parseInt(fields[4].trim());
                track.bitrate = Integer.parseInt(fields[5].trim());
                track.songTitle = fields[6].trim();
                return track;
            }
        } catch (NumberFormatException e) {
            // not a status line: reported below
        }
        downloadListener.onError(link, -3);
        return ResolvedTrack.empty();
    }
}
