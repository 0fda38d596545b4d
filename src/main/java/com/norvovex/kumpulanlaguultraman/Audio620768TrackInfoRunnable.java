package com.norvovex.kumpulanlaguultraman;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Here updateTrackInfoUi
 * runs before the fields are filled, not after.
 */
final class Audio620768$18 implements Runnable {
   final Audio620768 activity;
   final AudioItem item;

   Audio620768$18(Audio620768 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio620768.clearTrackInfo(this.activity);
      Audio620768.updateTrackInfoUi(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio620768.refreshTrackInfo(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
