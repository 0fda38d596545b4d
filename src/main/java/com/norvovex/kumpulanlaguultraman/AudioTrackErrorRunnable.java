/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.norvovex.kumpulanlaguultraman;

import android.widget.Toast;

final class AudioTrackErrorRunnable implements Runnable {
	
	final Audio620770 owner;

	AudioTrackErrorRunnable(Audio620770 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
