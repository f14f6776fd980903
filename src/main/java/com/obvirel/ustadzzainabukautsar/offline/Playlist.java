package com.obvirel.ustadzzainabukautsar.offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track and its play order. Shared by reference
 * between a screen, its playlist manager and AudioService.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the current track moves on: a user's request, or the end of the track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    /** Asset folder of the bundled tracks: an asset's path is folder + "/" + its uri. */
    public String folder;
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public PlaylistSource source;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's state while it plays this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order: positions in items, the identity unless shuffled. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    /** Kept for the screens' call before they compare their playlist with the service's. */
    public static void sync() {
    }

    /** A screen's list goes through its playlist manager when an entry is not a bundled asset. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (parseType(type) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    static AudioItem.Type parseType(String type) {
        return AudioItem.Type.valueOf(type.trim().toUpperCase(java.util.Locale.ROOT));
    }

    void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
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

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The same playlist, though perhaps another copy of it. */
    public boolean matches(Playlist other) {
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    public boolean isSameInstance(Object other) {
        return other == this;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < order.size(); i++) {
            if (!items.get(order.get(i)).uri.equals(other.items.get(other.order.get(i)).uri)) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order that starts at the current track; sequential again when not shuffling. */
    public void shuffle() {
        Collections.sort(order);
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(order, new Random());
            if (isValidIndex(currentIndex)) {
                order.remove(Integer.valueOf(currentIndex));
                order.add(0, currentIndex);
            }
        }
    }

    /** Moves to the track before the current one in play order; the first stays unless all repeat. */
    public void previous() {
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (!items.isEmpty() && (repeatMode == RepeatMode.ALL_TRACKS || position < 0)) {
            currentIndex = order.get(position < 0 ? 0 : order.size() - 1);
        }
    }

    /**
     * Moves to the next track in play order. A track that ended repeats under ONE_TRACK; after
     * the last track play wraps to the first under ALL_TRACKS. Returns false at the end of the list.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Builds a playlist from a screen's four string arrays, or a manager's skeleton from its id and title. */
    public static class PlaylistExpander {
        public String path;
        public String title;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public PlaylistSource source;
        public String ownerClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
            }
            return this;
        }

        /** The playlist, or null when cancelled. Its id names the asset folder too. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            playlist.title = title;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.source = source;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (AudioItem track : tracks) {
                playlist.add(track);
            }
            playlist.shuffle();
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /** Reads and writes a playlist file in the app's private storage, as JSON with its save time. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject data;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                data = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                timestamp = data.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** The loaded file as a playlist. */
        public Playlist read(Context context) throws IOException {
            try {
                PlaylistExpander expander = new PlaylistExpander(data.optString("id", null), data.optString("title", null));
                expander.creator = data.optString("creator", null);
                expander.info = data.optString("info", null);
                expander.annotation = data.optString("annotation", null);
                expander.image = data.optString("image", null);
                JSONArray tracks = data.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    expander.tracks.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type"))));
                }
                state = LoaderState.DONE;
                return expander.build();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title).put("creator", playlist.creator)
                        .put("info", playlist.info).put("annotation", playlist.annotation)
                        .put("image", playlist.image).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
