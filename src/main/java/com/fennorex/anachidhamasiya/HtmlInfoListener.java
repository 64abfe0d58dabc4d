/*
 * Forwards HtmlInfoTask results for one AudioItem to the given Audio93103: resolved metadata is
 * shown as that item's track info, and for error codes -3 and -1 the extra string is stored in
 * lastBadHtml.
 */
package com.fennorex.anachidhamasiya;

final class HtmlInfoListener implements HtmlInfoTask.PlayerListener {
    final Audio93103 outer;
    final AudioItem item;

    HtmlInfoListener(Audio93103 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onAudioResolved(ShoutcastMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onPathUpdated(String additional, int error) {
        switch(error) {
            case -3: 
            case -1: {
                this.outer.lastBadHtml = additional;
                break;
            }

            default: {
                break;
            }
        }
    }
}
