package com.norvovex.kumpulanlaguultraman;

final class AudioTrackInfoRunnable implements Runnable {
	
	final Audio620770 owner;
	final AudioItem item;

	AudioTrackInfoRunnable(Audio620770 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.clearLoadingState();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
