/*
 * Forwards the result of a ContentLoader request for one audio item to its Audio620770 owner:
 * loaded content goes to showTrackInfo, and an error of either listed kind records the failing URL
 * on the owner.
 */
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
		// Only ERROR_NOT_STATUS_LINE and ERROR_NO_PAGE record the URL. Other codes leave
		// lastBad7Html unchanged.
		if (resultCode == ContentLoader.ERROR_NOT_STATUS_LINE || resultCode == ContentLoader.ERROR_NO_PAGE) {
			owner.lastBad7Html = url;						
		}		
	}
	
}
