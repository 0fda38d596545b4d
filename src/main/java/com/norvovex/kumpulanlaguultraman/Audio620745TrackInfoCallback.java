/*
 * Takes the tags read for one item and moves them into the Audio620745 screen's track info fields,
 * which dialog 2 then shows.
 */
package com.norvovex.kumpulanlaguultraman;

/**
 * Fills the track info fields for one item, then shows dialog 2 after removing dialog 3. A null
 * trackInfo still opens the dialog, with artist, album and year left blank.
 */
final class Audio620745TrackInfoCallback implements TrackInfoCallback{
   final Audio620745 activity;
   final AudioItem item;

   Audio620745TrackInfoCallback(Audio620745 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is closed first, whether or not tags were found.
      this.activity.removeDialog(3);
      // The fields are cleared first and then filled. resetTrackInfoScroll and
      // clearTrackInfoRequest run only after every field is set.
      Audio620745.clearTrackInfo(this.activity);
      // The title always comes from the item, never from the tags.
      this.activity.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      // The description likewise comes from the item rather than from the tags.
      this.activity.trackInfoDescription = this.item.description;
      Audio620745.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      Audio620745.clearTrackInfoRequest(this.activity);
      // Opening the dialog comes last, so it is built from a complete set of fields.
      this.activity.showDialog(2);
   }
}
