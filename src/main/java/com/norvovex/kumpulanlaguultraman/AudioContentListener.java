package com.norvovex.kumpulanlaguultraman;

final class AudioContentListener implements ContentLoader.ContentListener {

	final Audio620770 owner;
	final AudioItem item;

	AudioContentListener(Audio620770 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onContentLoaded(ContentResult result) {
		Audio620770.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(String url, int resultCode) {
		// Only result codes -3 and -1 record the URL. Other codes leave lastBad7Html unchanged.
		if (resultCode == -3 || resultCode == -1) {
			owner.lastBad7Html = url;						
		}		
	}
	
}
