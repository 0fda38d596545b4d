/*
 * Shows an item's track info on an Audio620745 screen without reading any tags.
 */
package com.norvovex.kumpulanlaguultraman;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Here
 * clearTrackInfoRequest runs before the fields are filled, not after.
 */
final class Audio620745TrackInfoRunnable implements Runnable {
   final Audio620745 activity;
   final AudioItem item;

   Audio620745TrackInfoRunnable(Audio620745 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is closed before the track info dialog opens, as in Audio620745TrackInfoCallback.
      this.activity.removeDialog(3);
      Audio620745.clearTrackInfo(this.activity);
      Audio620745.clearTrackInfoRequest(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // No tags are read on this path, so artist, album, year and the shoutcast field are always
      // blank.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio620745.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
