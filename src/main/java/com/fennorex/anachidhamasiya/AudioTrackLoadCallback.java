/*
 * Passes HtmlInfoTask results for one item to the Audio93106 activity: a resolved stream shows
 * track info, and error codes -3 or -1 store the message as lastTrackInfoHtml.
 */
package com.fennorex.anachidhamasiya;

final class AudioTrackLoadCallback
		implements HtmlInfoTask.PlayerListener {
	final Audio93106 outer;
	final AudioItem item;

	AudioTrackLoadCallback(Audio93106 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onAudioResolved(ShoutcastMetadata audio) {
		outer.showTrackInfo(item, audio);
	}

	@Override
	public final void onPathUpdated(String message, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			outer.lastTrackInfoHtml = message;
			break;
		default:
			break;
		}
	}
}
