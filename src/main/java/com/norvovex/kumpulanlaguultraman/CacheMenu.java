/*
 * Chooses which cache and playback actions a track row's context menu offers, from three inputs:
 * the track's cache entry, whether it is downloaded, and whether the audio service is playing this
 * screen's playlist at this row. Each item is added with the row position as its item id, so the
 * selection handler can find the track again.
 */
package com.norvovex.kumpulanlaguultraman;

import android.view.ContextMenu;
import android.view.Menu;

/**
 * The cache actions of a row's context menu (groups 11-19, handled by the screens'
 * onContextItemSelected) that apply to a cacheable track.
 */
final class CacheMenu {

    private CacheMenu() {
    }

    /**
     * Adds download (11, 12) while no copy is there or on its way, cancel (13) while one is,
     * play (14) or resume (15), pause (16), stop (17) and rewind (18) by the track's playback
     * state, and delete (19) while a copy is there.
     */
    static void addItems(ContextMenu menu, int position, AudioItem item, AudioCacheService cacheService,
                         AudioService audioService, Playlist playlist) {
        // Rows that can't be cached, and live streams, get no cache actions at all.
        if (!item.isCacheable() || item.source.isLiveStream()) {
            return;
        }
        // With no cache service the empty entry stands in, so nothing counts as queued or
        // downloaded and no stored position brings up rewind.
        CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
        boolean downloaded = cacheService != null && cacheService.isDownloaded(item.uri);
        boolean downloading = cacheItem.status == CacheItem.CacheStatus.QUEUED
                || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING;
        // A row is current only when the service's playlist isSameAs this one and this row is its
        // current index; rows that are not current never show pause or stop.
        boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(position);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();

        if (!downloaded && !downloading && AudioPrefs.isDownloadAllowed()) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        if (downloading && cacheService != null) {
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        // Example: a paused current row gets resume, stop and rewind; a playing one gets pause,
        // stop and rewind; any other row gets play.
        if (paused) {
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
        }
        else if (!playing) {
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (playing) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        if (playing || paused || (audioService != null && cacheItem.progress > 0)) {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
        }
        if (downloaded) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }
}
