package com.mivorio.dev622020.app1024791;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index and the shuffle, repeat and advance modes
 * that decide which item plays next.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Asset playlist files are read through the application context that the first store or
     * expander with a context saw, because an expander made from an id and name has none.
     */
    private static Context appContext;

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String imageUrl;
    public String artist;
    public String album;
    public String genre;
    public String attributes;
    public String source;
    public String metadata;
    public String settings;
    /** The assets folder that asset items are opened from. */
    public String folder;
    public String ownerClass;

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** The shuffled play order, as item indexes; made on first use while shuffling. */
    private int[] order;

    private static void rememberContext(Context context) {
        if (context != null)
            appContext = context.getApplicationContext();
    }

    /**
     * A playlist is expandable when any entry of the arrays is a playlist file.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST)
                return true;
        }
        return false;
    }

    /**
     * Kept for its caller: a playlist holds no shared state that needs checking.
     */
    public static void verify() {
    }

    //region items and current index
    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /**
     * Two playlists are the same when they hold matching items in the same order.
     */
    public boolean isSameAs(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * A playlist matches another with the same id and the same items.
     */
    public boolean matches(Object o) {
        return o == this || (o instanceof Playlist && id != null && id.equals(((Playlist) o).id)
                && isSameAs((Playlist) o));
    }
    //endregion

    //region navigation
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size())
                shuffle();
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++)
            sequence[i] = i;
        return sequence;
    }

    private int position(int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex)
                return i;
        }
        return -1;
    }

    /**
     * Moves to the next item of the play order and returns its index, or -1 when there is none:
     * a completed track repeats with ONE_TRACK, the end wraps only with ALL_TRACKS, and a completed
     * track never advances with AdvanceMode.MANUAL.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty())
            return -1;
        if (reason == AdvanceReason.COMPLETED) {
            if (advanceMode == AdvanceMode.MANUAL)
                return -1;
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
                return currentIndex;
        }
        int[] playOrder = playOrder();
        int position = position(playOrder) + 1;
        if (position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = 0;
        }
        currentIndex = playOrder[position];
        return currentIndex;
    }

    /**
     * Moves to the previous item of the play order; the start wraps to the end only with
     * ALL_TRACKS, and otherwise stays on the first item.
     */
    public int previous() {
        if (items.isEmpty())
            return -1;
        int[] playOrder = playOrder();
        int position = position(playOrder) - 1;
        if (position < 0)
            position = repeatMode == RepeatMode.ALL_TRACKS ? playOrder.length - 1 : 0;
        currentIndex = playOrder[position];
        return currentIndex;
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            indexes.add(i);
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = indexes.get(i);
    }

    public boolean hasSameOrder(Playlist other) {
        return isSameAs(other) && Arrays.equals(playOrder(), other.playOrder());
    }
    //endregion

    /**
     * Saves a playlist as JSON in the app's files dir with the time of saving, and loads it back.
     */
    public static class PlaylistStore {
        public enum PlaylistStoreState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /** When the loaded or saved file was written, in milliseconds. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == PlaylistStoreState.PENDING;
        }

        public boolean isLoading() {
            return state == PlaylistStoreState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistStoreState.SAVING;
        }

        public boolean isRunning() {
            return isLoading() || isSaving();
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException and a broken one IOException.
         * A CANCELLED state set meanwhile stops the read.
         */
        public void load(Context context, String filename) throws IOException {
            rememberContext(context);
            state = PlaylistStoreState.LOADING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(context.getFilesDir(), filename)), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (isCancelled())
                        return;
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            try {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException("Broken playlist file " + filename, e);
            }
            if (!isCancelled())
                state = PlaylistStoreState.DONE;
        }

        /**
         * Makes the playlist that the last load read.
         */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                Playlist p = new Playlist();
                for (String field : FIELDS)
                    Playlist.class.getField(field).set(p, json.isNull(field) ? null : json.getString(field));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                JSONArray list = json.getJSONArray("items");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
                            o.optString("description"), AudioItem.Type.fromName(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                p.currentIndex = json.optInt("currentIndex", -1);
                return p;
            } catch (JSONException | ReflectiveOperationException | IllegalArgumentException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException("Broken playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = PlaylistStoreState.SAVING;
            File file = new File(context.getFilesDir(), filename);
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            try {
                JSONObject o = new JSONObject();
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                for (String field : FIELDS)
                    o.put(field, Playlist.class.getField(field).get(playlist));
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("advanceMode", playlist.advanceMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray list = new JSONArray();
                for (AudioItem item : playlist.items) {
                    list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("items", list);
                Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
                try {
                    writer.write(o.toString(2));
                } finally {
                    writer.close();
                }
            } catch (JSONException | ReflectiveOperationException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException("Unable to write playlist", e);
            }
            if (!temp.renameTo(file)) {
                state = PlaylistStoreState.FAILED;
                throw new IOException("Unable to replace " + file);
            }
            state = PlaylistStoreState.DONE;
        }

        /** The playlist-level text fields that are saved and loaded by name. */
        private static final String[] FIELDS = {"id", "name", "title", "subtitle", "description",
                "imageUrl", "artist", "album", "genre", "attributes", "source", "metadata",
                "settings", "folder", "ownerClass"};
    }

    /**
     * Builds a playlist from the track arrays, expanding playlist-file entries (.m3u or .pls, from
     * the assets folder or a URL) into their tracks.
     */
    public static class PlaylistExpander {
        private enum ExpanderState { PENDING, EXPANDING, BUILDING, DONE, FAILED, CANCELLED }

        private volatile ExpanderState state = ExpanderState.PENDING;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public String id;
        public String name;
        /** The assets folder of the playlist; it is also the id of a playlist built without one. */
        public String path;
        public String ownerClass;
        public String title;
        public String subtitle;
        public String description;
        public String imageUrl;
        public String artist;
        public String album;
        public String genre;
        public String attributes;
        public String source;
        public String metadata;
        public String settings;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;

        public PlaylistExpander(Context context) {
            rememberContext(context);
        }

        /**
         * For expanding an existing playlist, whose id is its assets folder.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.path = id;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isExpanding() {
            return state == ExpanderState.EXPANDING;
        }

        public boolean isBuilding() {
            return state == ExpanderState.BUILDING;
        }

        public boolean isRunning() {
            return isExpanding() || isBuilding();
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        /**
         * Adds the arrays' entries as they are, without expanding playlist files.
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            return this;
        }

        /**
         * Adds the entries, replacing each playlist file by its tracks; an entry that can't be
         * read makes build() give null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled())
                return this;
            state = ExpanderState.EXPANDING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                    if (type == AudioItem.Type.PLAYLIST)
                        readPlaylistFile(files[i], descriptions[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (!isCancelled())
                    state = ExpanderState.FAILED;
            }
            return this;
        }

        private void readPlaylistFile(String file, String description) throws IOException {
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            InputStream in;
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                in = connection.getInputStream();
            } else {
                if (appContext == null)
                    throw new IOException("No context to open the asset " + file);
                in = appContext.getAssets().open(path != null && !path.isEmpty() ? path + "/" + file : file);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                List<String> uris = new ArrayList<String>();
                List<String> names = new ArrayList<String>();
                String nextTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        nextTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.matches("(?i)File\\d+=.*")) {
                        uris.add(line.substring(line.indexOf('=') + 1).trim());
                        names.add(null);
                    } else if (line.matches("(?i)Title\\d+=.*")) {
                        int n = Integer.parseInt(line.substring(5, line.indexOf('=')));
                        if (n >= 1 && n <= names.size())
                            names.set(n - 1, line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                            && !line.contains("=")) {
                        uris.add(line);
                        names.add(nextTitle);
                        nextTitle = null;
                    }
                }
                String base = file.contains("/") ? file.substring(0, file.lastIndexOf('/') + 1) : "";
                for (int i = 0; i < uris.size(); i++) {
                    String uri = uris.get(i);
                    AudioItem.Type type;
                    if (uri.startsWith("http://") || uri.startsWith("https://")) {
                        type = uri.matches("(?i).*\\.(mp3|ogg|wav|m4a|aac|flac|opus)$")
                                ? AudioItem.Type.REMOTE : AudioItem.Type.STREAM;
                    } else {
                        uri = base + uri;
                        type = remote ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
                    }
                    String name = names.get(i);
                    items.add(new AudioItem(uri, name != null ? name : uri.substring(uri.lastIndexOf('/') + 1),
                            description, type));
                }
            } finally {
                reader.close();
            }
        }

        /**
         * Gives the playlist with the copied fields, or null when cancelled or failed.
         */
        public Playlist build() {
            if (isCancelled() || state == ExpanderState.FAILED)
                return null;
            state = ExpanderState.BUILDING;
            Playlist p = new Playlist();
            p.id = id != null ? id : path;
            p.name = name;
            p.folder = path;
            p.ownerClass = ownerClass;
            p.title = title;
            p.subtitle = subtitle;
            p.description = description;
            p.imageUrl = imageUrl;
            p.artist = artist;
            p.album = album;
            p.genre = genre;
            p.attributes = attributes;
            p.source = source;
            p.metadata = metadata;
            p.settings = settings;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.advanceMode = advanceMode;
            p.items.addAll(items);
            state = ExpanderState.DONE;
            return p;
        }
    }
}
