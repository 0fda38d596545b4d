package com.norvovex.kumpulanlaguultraman;

/**
 * Sends loaded content for one item to showTrackInfo. Errors with any code other than -3 or -1 are
 * dropped without trace.
 */
final class Audio620745$16 implements ContentLoader.ContentListener {
   final Audio620745 activity;
   final AudioItem item;

   Audio620745$16(Audio620745 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onContentLoaded(ContentResult result) {
      Audio620745.showTrackInfo(this.activity, this.item, result);
   }

   @Override
   public final void onError(String content, int errorCode) {
      // Only error codes -3 and -1 keep the returned text.
      if(errorCode == -3 || errorCode == -1) {
         this.activity.lastBadHtml = content;
      }

   }
}
