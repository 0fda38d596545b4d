/*
 * Handles the TrackInfo reply for one item: it closes dialog 3 and clears the owner's track state,
 * fills the title and description from the item and artist, album and year from the info, then
 * opens dialog 2.
 */
package com.norvovex.kumpulanlaguultraman;

final class AudioTrackInfoCallback implements TrackInfoCallback {

	final Audio620770 owner;
	final AudioItem item;

	AudioTrackInfoCallback(Audio620770 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio620770.clearTrackInfo(owner);
		owner.trackTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}				
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio620770.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio620770.clearTrackInfoRequest(owner);
		owner.showDialog(2);
	}
	
}
