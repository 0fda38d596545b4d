/*
 * Turns a stream url into listener statistics in three steps. doInBackground derives the status
 * page url, fetches the page with read and turns it into a TrackInfo with parse, recording an
 * error code at the first step that fails. onPostExecute then reports either the TrackInfo or that
 * code. The fields streamUrl and errorCode carry this state from the background step to
 * onPostExecute.
 */
package com.norvovex.kumpulanlaguultraman;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's statistics from the Shoutcast status page /7.html on the stream's server
 * (the host and port of the stream url). The page holds one line,
 * {@code current,status,peak,max,unique,bitrate,title}, often inside an HTML body. On the main
 * thread the statistics go to the listener's onContentLoaded; a failure goes to its onError, with
 * the stream url and a ContentLoader error code, and then the failure runnable runs.
 */
final class StreamInfoTask extends TrackInfoTask<String> {

    /** The status line is short; reading stops here when a server sends something else. */
    private static final int MAX_PAGE_LENGTH = 8192;
    /**
     * Applies to both connecting and reading, so a silent server fails after at most 15 seconds
     * per stage, reported as ERROR_NO_CONNECTION.
     */
    private static final int TIMEOUT_MS = 15000;

    private final ContentLoader.ContentListener listener;
    private final Runnable onFailure;
    private String streamUrl;
    /**
     * Set only on the paths that return null, and read by onPostExecute only in that case.
     */
    private int errorCode;

    StreamInfoTask(ContentLoader.ContentListener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        URL statusUrl;
        try {
            URL url = new URL(streamUrl);
            statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = ContentLoader.ERROR_NO_PAGE;
            return null;
        }

        String page;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer players with the stream itself and browsers with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A server that answers with another status has no status page, which is reported
            // differently from failing to connect at all.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ContentLoader.ERROR_NO_PAGE;
                return null;
            }
            page = read(connection);
        } catch (IOException e) {
            errorCode = ContentLoader.ERROR_NO_CONNECTION;
            return null;
        } finally {
            // Runs on every path, including the early returns, and only after the page has been
            // read into a string.
            if (connection != null) {
                connection.disconnect();
            }
        }

        TrackInfo info = parse(page);
        if (info == null) {
            errorCode = ContentLoader.ERROR_NOT_STATUS_LINE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            listener.onContentLoaded(info);
        } else {
            listener.onError(streamUrl, errorCode);
            // onFailure runs only after the listener has been told of the error.
            onFailure.run();
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            // The limit is checked before each read, so the page can exceed 8192 by less than one
            // buffer: 8191 chars plus a full read gives at most 9215.
            while (page.length() < MAX_PAGE_LENGTH && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * The statistics of a status page, or null when it holds no status line. Example:
     * "&lt;body&gt;3,1,5,32,4,128,Artist - Song&lt;/body&gt;" gives 3 current listeners, online,
     * peak 5, max 32, 4 unique, 128 kbit/s, playing "Artist - Song".
     */
    @SuppressWarnings("deprecation")
    private static TrackInfo parse(String page) {
        // fromHtml drops the tags around the line and decodes entities such as &amp; in the title.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // An error page or stream data with fewer than six commas gives fewer fields and so no
        // statistics.
        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            // trim allows spaces around each number, while any non-numeric field rejects the whole
            // line.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.nowPlaying = fields[6].trim();
        return info;
    }
}
