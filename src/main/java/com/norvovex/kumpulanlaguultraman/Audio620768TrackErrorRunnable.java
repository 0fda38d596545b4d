package com.norvovex.kumpulanlaguultraman;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, since duration 1 is LENGTH_LONG.
 */
final class Audio620768$19 implements Runnable {
   final Audio620768 activity;

   Audio620768$19(Audio620768 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
