/*
 * Ends a failed track info lookup on an Audio620768 screen.
 */
package com.norvovex.kumpulanlaguultraman;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast.
 */
final class Audio620768TrackErrorRunnable implements Runnable {
   final Audio620768 activity;

   Audio620768TrackErrorRunnable(Audio620768 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // removeDialog also drops the dialog's saved state, so the next showDialog with this id
      // builds it again.
      this.activity.removeDialog(Audio620768.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
