/*
 * Ends a failed track info lookup on an Audio620745 screen.
 */
package com.norvovex.kumpulanlaguultraman;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio620745TrackErrorRunnable implements Runnable {
   final Audio620745 activity;

   Audio620745TrackErrorRunnable(Audio620745 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // removeDialog also drops the dialog's saved state, so the next showDialog(3) builds it
      // again.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
