package com.norvovex.kumpulanlaguultraman;

final class AudioContentListener implements ContentGrabber.ContentListener {

	final Audio620770 owner;
	final AudioItem item;

	AudioContentListener(Audio620770 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onContent(ContentResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onResult(String url, int resultCode) {
		// Only result codes -3 and -1 record the URL. Other codes leave lastHtmlUrl unchanged.
		if (resultCode == -3 || resultCode == -1) {
			owner.lastHtmlUrl = url;						
		}		
	}
	
}
