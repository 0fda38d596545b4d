/*
 * Shows an item's track info on an Audio620768 screen without reading any tags.
 */
package com.norvovex.kumpulanlaguultraman;

/**
 * Fallback that shows the track info dialog with only the item's title and description. Here
 * clearTrackInfoRequest runs before the fields are filled, not after.
 */
final class Audio620768TrackInfoRunnable implements Runnable {
   final Audio620768 activity;
   final AudioItem item;

   Audio620768TrackInfoRunnable(Audio620768 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // The progress dialog is closed before the track info dialog opens, as in
      // Audio620768TrackInfoCallback.
      this.activity.removeDialog(Audio620768.DIALOG_GETTING_TRACK_INFO);
      Audio620768.clearTrackInfo(this.activity);
      Audio620768.clearTrackInfoRequest(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // No tags are read on this path, so artist, album, year and the shoutcast field are always
      // blank.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio620768.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Audio620768.DIALOG_TRACK_INFO);
   }
}
