/*
 * Runs download requests one after another on the IntentService worker thread, copying each HTTP
 * body into a ".part" file and renaming that onto the target path once the body ends. A cancel is
 * put into a shared set as soon as it reaches the main thread, and the worker checks that set
 * before a request starts and after each chunk it reads. Every stage goes out as a local broadcast
 * whose action ends in the event name and which carries all of the request's extras.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Every report carries the request's extras (uri, path,
 * cache file name, autoplay ones). The CANCEL action stops the download of its uri, whether it
 * is running or still queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.norvovex.kumpulanlaguultraman.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.norvovex.kumpulanlaguultraman.extra.FROM_URI";

    /**
     * Uris whose download is to stop. Filled on the main thread as a CANCEL arrives, so a running
     * download sees it; a download of the uri takes its mark away.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService hands intents to its worker one at a time, so a cancel still waiting in
        // that queue could not reach a running download; marking the uri here, before super queues
        // the intent, lets the read loop see it at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null) {
                cancelled.add(from);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        if (from == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Still marked: no download of the uri was running or queued before this cancel.
            if (cancelled.remove(from)) {
                report("CANCELLED", intent);
            }
            return;
        }
        // The uri was cancelled while this request waited in the queue, so the request ends
        // without touching the network.
        if (cancelled.remove(from)) {
            report("CANCELLED", intent);
            return;
        }
        String toPath = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.TO_PATH");
        File target = new File(toPath);
        // Copies are renamed into place only when complete, so one already there is whole.
        if (!intent.getBooleanExtra("com.norvovex.kumpulanlaguultraman.extra.OVERWRITE", false) && target.exists()) {
            report("DOWNLOADED", intent);
            return;
        }
        report("DOWNLOADING", intent);

        // Data goes to a sibling ".part" file first, so the target path only appears once the
        // whole body is written.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            // 15 s to connect and 30 s between reads; a timeout throws an IOException and ends on
            // the ERROR path.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.norvovex.kumpulanlaguultraman.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String bad : unacceptable) {
                    // A prefix match, so an entry "text/html" also rejects "text/html;
                    // charset=utf-8".
                    if (type.startsWith(bad)) {
                        throw new IOException(type);
                    }
                }
            }
            // getContentLength gives -1 for an unknown length; it becomes 0, so PROGRESS then
            // carries TOTAL_BYTES 0.
            long total = Math.max(connection.getContentLength(), 0);

            long done = 0;
            long lastReport = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read returns, so a cancel takes effect once the next
                    // chunk of up to 16 KiB has arrived, and that chunk is not written.
                    if (cancelled.remove(from)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS every 500 ms; lastReport starts at 0, so the first
                    // chunk always reports.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        reportProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                part.delete();
                report("CANCELLED", intent);
            } else {
                // A closing report with done as the total, so the last PROGRESS shows completion
                // even when the length was unknown.
                reportProgress(intent, done, done);
                // renameTo returns false instead of throwing, so a failure is turned into an
                // IOException to reach the ERROR path.
                if (!part.renameTo(target)) {
                    throw new IOException(toPath);
                }
                report("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            part.delete();
            Intent broadcast = broadcastFor("ERROR", intent);
            broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.ERROR_MESSAGE",
                    getString(R.string.cache_download_failed, Uri.parse(from).getLastPathSegment()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcastFor(String event, Intent request) {
        Intent broadcast = new Intent("com.norvovex.kumpulanlaguultraman.FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so receivers can tell which request an event belongs
        // to.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void report(String event, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastFor(event, request));
    }

    private void reportProgress(Intent request, long done, long total) {
        Intent broadcast = broadcastFor("PROGRESS", request);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.PROGRESS_BYTES", done);
        broadcast.putExtra("com.norvovex.kumpulanlaguultraman.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
