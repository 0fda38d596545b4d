/*
 * Passes a ContentLoader result for one item back to an Audio620745 screen, and on two kinds of
 * load error stores the failing url in the screen's lastBad7Html field.
 */
package com.norvovex.kumpulanlaguultraman;

/**
 * Sends loaded content for one item to showTrackInfo. Errors other than ERROR_NOT_STATUS_LINE or
 * ERROR_NO_PAGE are dropped without trace.
 */
final class Audio620745ContentListener implements ContentLoader.ContentListener {
   final Audio620745 activity;
   final AudioItem item;

   Audio620745ContentListener(Audio620745 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onContentLoaded(ContentResult result) {
      // The screen and item fixed at construction travel with the result, so each listener serves
      // exactly one request.
      Audio620745.showTrackInfo(this.activity, this.item, result);
   }

   @Override
   public final void onError(String url, int errorCode) {
      // Only these two codes keep the stream's url.
      if(errorCode == ContentLoader.ERROR_NOT_STATUS_LINE || errorCode == ContentLoader.ERROR_NO_PAGE) {
         this.activity.lastBad7Html = url;
      }

   }
}
