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
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

}
