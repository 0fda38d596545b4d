package com.norvovex.kumpulanlaguultraman;

/**
 * Sends loaded content for one item to showTrackInfo. Errors with any code other than -3 or -1 are
 * dropped without trace.
 */
final class Audio620768$16 implements ContentLoader.ContentListener {
   final Audio620768 activity;
   final AudioItem item;

   Audio620768$16(Audio620768 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onContentLoaded(ContentResult result) {
      Audio620768.showTrackInfo(this.activity, this.item, result);
   }

   @Override
   public final void onError(String content, int errorCode) {
      // Only error codes -3 and -1 keep the returned text.
      if(errorCode == -3 || errorCode == -1) {
         this.activity.lastBadHtml = content;
      }

   }
}
