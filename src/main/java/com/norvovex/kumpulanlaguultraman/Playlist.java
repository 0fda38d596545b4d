/*
 * Keeps an ordered track list with a current row (-1 for none) and, in shuffle mode, a separate
 * permutation from play positions to rows, so advance and previous walk the play order while every
 * index the screens see stays a list row. The nested builder copies the tracks it collects into a
 * new playlist and applies the id default and the first shuffle. The store turns a playlist into
 * JSON and back through that builder, and the expander fetches podcast feeds and adds their
 * episodes to a builder. Loading and expanding can be cancelled from another thread through
 * volatile state checked between steps.
 */
package com.norvovex.kumpulanlaguultraman;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one audio screen, the current track and the play modes. Rows are kept in list
 * order; with {@link ShuffleMode#SHUFFLE} the tracks are played in a shuffled order instead.
 * Playlists are built with {@link PlaylistBuilder}, saved and loaded by {@link PlaylistStore} and
 * rebuilt from podcast feeds by {@link PlaylistExpander}.
 */
public class Playlist {

    /**
     * Read only by advance; previous ignores it and always wraps.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * SHUFFLE changes only the order advance and previous walk; row indexes, getItem and indexOf
     * stay in list order.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * AUTOMATIC: built by the app from the screen's track arrays (and their podcast feeds).
     */
    public enum PlaylistType {
        AUTOMATIC
    }

    /**
     * Why {@link #advance} is called: the user asked for the next track, or a track ended.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * No method here changes it and the store does not save it, so a built or loaded playlist
     * starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    // Asset folder of the asset tracks: the part of the name before '/'.
    public String folder;
    /**
     * The identity isSameAs compares; build sets it to the name unless an id was given.
     */
    public String id;
    public String name;
    // Class name of the screen that shows this playlist.
    public String ownerClass;
    public PlaylistType type = PlaylistType.AUTOMATIC;

    // Settings handed on from a playlist to its expanded successor, and saved with it.
    public int maxDuration;
    public boolean padToDuration;
    public boolean persistent;
    public String options;

    /**
     * Set only by the constructor, from the fresh copy build makes; no method here adds or removes
     * rows afterwards.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex keeps it at -1 or a valid row.
     */
    private int currentIndex = -1;
    // Shuffled play order: order[position] is the row played at that position.
    private int[] order;

    /**
     * Private, so playlists come only from PlaylistBuilder.build, which gives each one its own
     * copy of the list.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Playlists keep no shared state, so there is nothing to prepare before the screens compare
     * them; this is the hook they call first.
     */
    public static void prepare() {
    }

    /**
     * True when the track types array lists a podcast feed (with a file entry), so the playlist
     * has to be expanded by its PlaylistManager.
     */
    public static boolean isExpandable(Context context, int typesArr, int filesArr) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArr);
        String[] files = res.getStringArray(filesArr);
        // Goes only as far as the shorter array, and a podcast entry with an empty file string
        // does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("podcast".equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Always false when there is no current track, since -1 never passes isValidIndex.
     */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The item at index, or null for a bad index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * A bad index clears the current track (-1).
     */
    public void setCurrentIndex(int index) {
        // Example: on a 3-track playlist, 2 becomes current, while 3 or -5 clears it to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The row of the first track that matches item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // matches decides which tracks are the same, so when a track appears twice the first
            // matching row wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The row of the first track with this uri, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks with a null uri are skipped, so indexOf(null) returns -1, not the row of a
            // track without a uri.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The uri of the track at index (its key in the download cache), or null for a bad index.
     */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Makes a new random play order. The rows keep their list order.
     */
    public void shuffle() {
        List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            rows.add(i);
        }
        // Example: with 3 tracks the order might come out {2, 0, 1}, so position 0 plays row 2,
        // position 1 row 0 and position 2 row 1.
        Collections.shuffle(rows);
        // Replaces any earlier order, so a shuffle during play changes what advance picks next but
        // not the current row.
        order = new int[rows.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rows.get(i);
        }
    }

    /**
     * True when other plays the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Compares position by position through rowAt on both sides, so the same tracks in
        // different shuffle orders, or one shuffled and one not, count as different unless both
        // orders give the same sequence.
        for (int position = 0; position < size(); position++) {
            if (!items.get(rowAt(position)).matches(other.items.get(other.rowAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when other is the same logical playlist: the same id and the same tracks in list
     * order. False for null.
     */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Ids compare by value, and two null ids are equal; play modes, current index and shuffle
        // order are not compared.
        if ((id == null) ? (other.id != null) : !id.equals(other.id)) {
            return false;
        }
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for this very object.
     */
    public boolean isEqualTo(Object other) {
        // Identity only; isSameAs is the comparison by content.
        return other == this;
    }

    /**
     * Moves to the next track in play order. When a track ended (COMPLETED), ONE_TRACK keeps the
     * current track, ALL_TRACKS wraps from the last track to the first and OFF stops at the last
     * track (returns false, index unchanged). MANUAL always moves and wraps. Returns true when the
     * current index points at a track to play.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Makes sure a shuffle order exists and fits the list before any position is used.
        ensureOrder();
        // With no current track, the first position of the play order starts, whatever the reason
        // or repeat mode.
        if (currentIndex == -1) {
            currentIndex = rowAt(0);
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Works in play positions, not rows: with order {2, 0, 1} and current row 0, positionOf
        // gives 1, so the next position is 2 and the new row is order[2] = 1.
        int position = positionOf(currentIndex) + 1;
        // Example in list order with 3 tracks and current row 2: position 3 is past the end, so
        // COMPLETED with OFF returns false and keeps row 2, while MANUAL or ALL_TRACKS wraps to
        // row 0.
        if (position >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = rowAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last. Returns
     * true when the current index points at a track to play.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        ensureOrder();
        if (currentIndex == -1) {
            currentIndex = rowAt(0);
            return true;
        }
        // From position 0 it wraps to the last position, for example position 2 with 3 tracks,
        // whatever the repeat mode.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = rowAt(position);
        return true;
    }

    private void ensureOrder() {
        // A missing order, or one made for a different track count, is built again; in SEQUENTIAL
        // mode none is made.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != items.size())) {
            shuffle();
        }
    }

    /**
     * The row played at a position of the play order.
     */
    private int rowAt(int position) {
        // An order whose length doesn't match the track count is ignored, so outside SHUFFLE, or
        // without a fitting order, the position is the row.
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()) {
            return order[position];
        }
        return position;
    }

    private int positionOf(int row) {
        // A linear search for where a row sits in the play order; -1 for a row that is not in the
        // list.
        for (int position = 0; position < items.size(); position++) {
            if (rowAt(position) == row) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist. The name gives the playlist its id and its asset folder (the part of the
     * name before '/').
     */
    public static class PlaylistBuilder {
        public String name;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;

        // Set by the store and the expander; a null id means the name.
        String id;
        int maxDuration;
        boolean padToDuration;
        boolean persistent;
        String options;

        /**
         * Kept in the order the tracks were added.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * The context is not kept; fromResources reads through the one it is given.
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * Adds one track per entry of the four arrays. Podcast entries are feeds, not tracks, and
         * are left to {@link PlaylistExpander}.
         */
        public PlaylistBuilder fromResources(Context context, int files, int titles,
                int descriptions, int types) {
            // The four arrays are read as parallel columns: entry i of each describes track i.
            Resources res = context.getResources();
            String[] fileArray = res.getStringArray(files);
            String[] titleArray = res.getStringArray(titles);
            String[] descriptionArray = res.getStringArray(descriptions);
            String[] typeArray = res.getStringArray(types);
            // The files array sets the count; a shorter title, description or type array gives
            // null for the missing entries, which are passed on as they are.
            for (int i = 0; i < fileArray.length; i++) {
                addTrack(fileArray[i], entry(titleArray, i), entry(descriptionArray, i),
                        entry(typeArray, i));
            }
            return this;
        }

        /**
         * Adds a track of one of the types asset, url or stream; other types are skipped.
         */
        void addTrack(String file, String title, String description, String trackType) {
            // A null source leaves the entry out, so playlist rows need not line up with the array
            // indexes.
            AudioItem.Source source = AudioItem.Source.fromType(trackType);
            if (source != null) {
                items.add(new AudioItem(source, file, title, description));
            }
        }

        void add(AudioItem item) {
            items.add(item);
        }

        public Playlist build() {
            // The playlist gets its own copy of the list, so later adds to this builder don't
            // reach it.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.name = name;
            // Example: name "Audio620745/playlist_1" with no id set gives that string as id and
            // name, and "Audio620745" as folder.
            playlist.id = id != null ? id : name;
            playlist.folder = folderOf(name);
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            playlist.maxDuration = maxDuration;
            playlist.padToDuration = padToDuration;
            playlist.persistent = persistent;
            playlist.options = options;
            // Every build of a shuffled playlist gets a new random order, one rebuilt from a saved
            // file included.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private static String entry(String[] array, int index) {
            // Null for an index past the end of a shorter array.
            return index < array.length ? array[index] : null;
        }
    }

    /**
     * "Audio620745/playlist_1" and "Audio620745" both give "Audio620745".
     */
    private static String folderOf(String name) {
        if (name == null) {
            return null;
        }
        // With no '/' the whole name is the folder.
        int slash = name.indexOf('/');
        return slash >= 0 ? name.substring(0, slash) : name;
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files folder. The state
     * may be set to CANCELLED from another thread; a load then stops and keeps nothing.
     */
    public static class PlaylistStore {

        /**
         * PENDING before any load or save, RUNNING during one, DONE or FAILED at its end;
         * CANCELLED is written from outside, and the expander uses the same values.
         */
        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile, so a CANCELLED written on another thread is seen at the checks inside load.
         */
        public volatile LoadState state = LoadState.PENDING;
        // When the playlist was saved (System.currentTimeMillis()).
        public long timestamp;
        /**
         * The playlist to save, or the one read once a load finishes without being cancelled.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * The playlist read by {@link #load}, or null when none was read.
         */
        public Playlist readPlaylist(Context context) {
            // Returns the held playlist whatever the state, so before any load it is the one given
            // to the constructor, or null; the context is not used.
            return playlist;
        }

        /**
         * Reads the playlist and its save time from fileName. Throws FileNotFoundException when
         * the file is missing and IOException when it cannot be read or parsed.
         */
        public void load(Context context, String fileName) throws IOException {
            // A store cancelled before it starts stays CANCELLED and reads nothing.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                InputStream in = context.openFileInput(fileName);
                String text;
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    // Reads the whole file into memory; read returns -1 at the end of the file,
                    // which ends the loop.
                    while ((count = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, count);
                    }
                    // Decoded as UTF-8, the encoding save writes.
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
                // Cancel is checked after the file read and again after parsing; returning leaves
                // the state CANCELLED and the held playlist and timestamp untouched.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                // A missing timestamp or any other required key throws JSONException, which ends
                // as FAILED.
                long savedAt = json.getLong("timestamp");
                Playlist loaded = fromJson(json);
                if (isCancelled()) {
                    return;
                }
                // Both fields are set only after the last cancel check, so a cancelled load never
                // leaves half of its results.
                timestamp = savedAt;
                playlist = loaded;
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Bad playlist file " + fileName + ": " + e.getMessage());
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist to fileName, stamped with the current time.
         */
        public void save(Context context, String fileName) throws IOException {
            // Starts as RUNNING whatever the earlier state, CANCELLED included.
            state = LoadState.RUNNING;
            try {
                // Taken before writing, and kept in the field even if the write then fails.
                timestamp = System.currentTimeMillis();
                String text = toJson(playlist, timestamp).toString();
                // MODE_PRIVATE replaces any earlier file of that name in the app's private files
                // folder.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Cannot write playlist " + fileName + ": " + e.getMessage());
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * Writes only the settings and the tracks in list order; the current index, playback state
         * and shuffle order are not written, so a loaded playlist starts with no current track
         * and, when shuffled, a new random order.
         */
        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("ownerClass", playlist.ownerClass);
            // Enums are stored by constant name and read back with valueOf, so the constant names
            // are part of the file format.
            json.put("type", playlist.type.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("maxDuration", playlist.maxDuration);
            json.put("padToDuration", playlist.padToDuration);
            json.put("persistent", playlist.persistent);
            json.put("options", playlist.options);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("source", item.source.name());
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("genre", item.genre);
                entry.put("detail", item.detail);
                array.put(entry);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Goes through the builder, so a loaded playlist gets the same id default, folder and
            // shuffle handling as a newly built one.
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.id = text(json, "id");
            builder.name = text(json, "name");
            builder.ownerClass = text(json, "ownerClass");
            // getString, getInt and getBoolean throw JSONException for missing keys, so these
            // settings are required, while text() lets absent strings stay null.
            builder.type = PlaylistType.valueOf(json.getString("type"));
            builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            builder.maxDuration = json.getInt("maxDuration");
            builder.padToDuration = json.getBoolean("padToDuration");
            builder.persistent = json.getBoolean("persistent");
            builder.options = text(json, "options");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // Items are rebuilt straight from their saved source, bypassing addTrack and its
                // type filter, so every saved item comes back.
                AudioItem item = new AudioItem(AudioItem.Source.valueOf(entry.getString("source")),
                        text(entry, "uri"), text(entry, "title"), text(entry, "description"));
                item.album = text(entry, "album");
                item.artist = text(entry, "artist");
                item.year = text(entry, "year");
                item.genre = text(entry, "genre");
                item.detail = text(entry, "detail");
                builder.add(item);
            }
            return builder.build();
        }

        /**
         * The string under key, or null when the key is absent (put drops null values).
         */
        private static String text(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }
    }

    /**
     * Rebuilds a playlist from the screen's four track arrays, turning each podcast feed (RSS 2.0,
     * fetched over HTTP) into one url track per item with an enclosure. The other entries stay as
     * they are; a feed that cannot be read adds no tracks. cancel() may be called from any thread.
     */
    public static class PlaylistExpander {
        /**
         * expand copies these onto the builder, so they must be set before it is called.
         */
        public int maxDuration;
        public boolean padToDuration;
        public boolean persistent;
        public String options;

        /**
         * Finds the first standalone four-digit number in a pubDate, which is taken as the year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        private final String id;
        private final String name;
        /**
         * volatile, so a cancel() on another thread stops the loops in expand and readFeed at
         * their next check.
         */
        private volatile PlaylistStore.LoadState state = PlaylistStore.LoadState.PENDING;
        /**
         * The feed connection open right now, held so cancel() can disconnect it; null between
         * feeds.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isRunning() {
            return state == PlaylistStore.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistStore.LoadState.PENDING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.LoadState.CANCELLED;
        }

        /**
         * Stops the expansion: no further feed is read and a feed being read is cut off.
         */
        public synchronized void cancel() {
            // The state is set before disconnecting, so by the time a read fails from the
            // disconnect, isCancelled already reports true.
            state = PlaylistStore.LoadState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /**
         * Returns the builder of the expanded playlist (partial when cancelled). The playlist
         * keeps this expander's id, name and settings; its screen is the class named by its
         * folder, as the screens name their playlists "ScreenClass/...".
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descs,
                String[] types) {
            // Synchronized with cancel, so a cancel that came first is not overwritten by RUNNING.
            synchronized (this) {
                if (!isCancelled()) {
                    state = PlaylistStore.LoadState.RUNNING;
                }
            }
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.id = id;
            builder.name = name;
            // Example: name "Audio620745/playlist_1" gives ownerClass
            // "com.norvovex.kumpulanlaguultraman.Audio620745", the package of Playlist plus the
            // folder.
            String screenPackage = Playlist.class.getName();
            builder.ownerClass = screenPackage.substring(0, screenPackage.lastIndexOf('.') + 1)
                    + folderOf(name);
            builder.maxDuration = maxDuration;
            builder.padToDuration = padToDuration;
            builder.persistent = persistent;
            builder.options = options;
            // Entries are handled in array order, so a feed's episodes take that feed's place
            // among the other tracks; a cancel stops the loop before the next entry.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String type = PlaylistBuilder.entry(types, i);
                if ("podcast".equals(type)) {
                    try {
                        readFeed(files[i], PlaylistBuilder.entry(titles, i), builder);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    builder.addTrack(files[i], PlaylistBuilder.entry(titles, i),
                            PlaylistBuilder.entry(descs, i), type);
                }
            }
            synchronized (this) {
                // Only a run still RUNNING becomes DONE; one cancelled meanwhile stays CANCELLED.
                if (isRunning()) {
                    state = PlaylistStore.LoadState.DONE;
                }
            }
            return builder;
        }

        /**
         * Adds the feed's items. The channel's title is each track's album (the array title when
         * the feed has none), and its author and category stand in for items without their own.
         */
        private void readFeed(String feedUrl, String feedTitle, PlaylistBuilder builder)
                throws IOException, XmlPullParserException {
            // 15 s to connect and 15 s per read.
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Set before the cancel check below: a cancel that came earlier is caught by the
            // check, and one that comes later finds this connection and disconnects it.
            connection = conn;
            try {
                if (isCancelled()) {
                    return;
                }
                InputStream in = conn.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // With a null encoding the parser takes it from the document itself.
                    parser.setInput(in, null);
                    // Episodes are collected first and get the channel's values only after the
                    // whole feed is read, because the channel's title, author and category may
                    // come after its items.
                    List<AudioItem> episodes = new ArrayList<AudioItem>();
                    String album = null;
                    String channelArtist = null;
                    String channelGenre = null;
                    AudioItem episode = null;
                    int event = parser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                        if (event == XmlPullParser.START_TAG) {
                            String tag = parser.getName();
                            if ("item".equals(tag)) {
                                // Each item starts as a URL track with no uri; only an enclosure's
                                // url fills it in.
                                episode = new AudioItem(AudioItem.Source.URL, null, "", "");
                            }
                            else if (episode != null && parser.getDepth() == 4) {
                                readItemField(parser, tag, episode);
                            }
                            else if (episode == null && parser.getDepth() == 3) {
                                if ("title".equals(tag)) {
                                    album = parser.nextText();
                                }
                                else if ("itunes:author".equals(tag)) {
                                    channelArtist = parser.nextText();
                                }
                                else if ("category".equals(tag)) {
                                    channelGenre = parser.nextText();
                                }
                                else if ("itunes:category".equals(tag)) {
                                    // itunes:category gives its name in a text attribute, not as
                                    // element text; a later category tag of either kind overwrites
                                    // an earlier one.
                                    channelGenre = parser.getAttributeValue(null, "text");
                                }
                            }
                        }
                        else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                            // Items without an enclosure url are dropped, so a feed of text-only
                            // items adds nothing.
                            if (episode != null && episode.uri != null && episode.uri.length() > 0) {
                                episodes.add(episode);
                            }
                            episode = null;
                        }
                        // nextText in the handlers leaves the parser on that field's END_TAG, so
                        // next() moves past it.
                        event = parser.next();
                    }
                    // The channel's own title wins; the array title is used only when the
                    // channel's title is missing or empty.
                    if (album == null || album.length() == 0) {
                        album = feedTitle;
                    }
                    // If the loop ended on a cancel, the episodes read so far are still added.
                    for (AudioItem item : episodes) {
                        item.album = album;
                        // An item's own artist and genre are kept; channel values only fill gaps,
                        // and stay null when the channel has none either.
                        if (item.artist == null) {
                            item.artist = channelArtist;
                        }
                        if (item.genre == null) {
                            item.genre = channelGenre;
                        }
                        builder.add(item);
                    }
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() does not reach a finished
                // connection.
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * nextText requires the element to hold only text and throws XmlPullParserException
         * otherwise, which drops the whole feed.
         */
        private static void readItemField(XmlPullParser parser, String tag, AudioItem episode)
                throws IOException, XmlPullParserException {
            if ("title".equals(tag)) {
                episode.title = parser.nextText().trim();
            }
            else if ("description".equals(tag)) {
                episode.description = parser.nextText().trim();
            }
            else if ("enclosure".equals(tag)) {
                // The enclosure's url attribute becomes the track uri; a missing attribute gives
                // null, and a later enclosure replaces an earlier one.
                episode.uri = parser.getAttributeValue(null, "url");
            }
            else if ("itunes:author".equals(tag) || "author".equals(tag) || "dc:creator".equals(tag)) {
                episode.artist = parser.nextText().trim();
            }
            else if ("category".equals(tag)) {
                episode.genre = parser.nextText().trim();
            }
            else if ("itunes:duration".equals(tag)) {
                // The duration is kept as the raw text, unparsed.
                episode.detail = parser.nextText().trim();
            }
            else if ("pubDate".equals(tag)) {
                Matcher matcher = YEAR.matcher(parser.nextText());
                if (matcher.find()) {
                    episode.year = matcher.group(1);
                }
            }
        }
    }
}
