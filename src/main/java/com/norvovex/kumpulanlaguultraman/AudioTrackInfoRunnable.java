/*
 * Shows track info for one item without a lookup: it closes dialog 3, clears the owner's track
 * state and request, and fills the title and description from the item with the other fields
 * empty. It then opens dialog 2.
 */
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
		Audio620770.clearTrackInfo(owner);
		Audio620770.clearTrackInfoRequest(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio620770.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
