package com.fennorex.anachidhamasiya;

// Receives the resolved audio for an item of Audio93104 and keeps the last failed page.
final class AudioResolveListenerOne implements HtmlInfoTask.PlayerListener {

    private final Audio93104     owner;
    private final AudioItem         item;

    AudioResolveListenerOne(final Audio93104 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onAudioResolved(final ShoutcastMetadata audio) {
        // The resolved audio goes to the owner's showTrackInfo together with the item this
        // listener was made for.
        this.owner.showTrackInfo(this.item, audio);
    }

    @Override
    public final void onPathUpdated(final String newPath, final int whichPath) {
        // Only path codes -1 and -3 store the new path. Every other code leaves lastBadHtml as it
        // was, so it holds the latest such path.
        switch(whichPath) {
            case -1:
            case -3:
                owner.lastBadHtml = newPath;
            default:
        }
    }
}
