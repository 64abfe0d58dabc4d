package com.fennorex.anachidhamasiya;

// Receives the resolved audio for an item of Audio93105 and keeps the last failed page.
final class AudioResolveListenerTwo implements HtmlInfoTask.PlayerListener {

    private final Audio93105     owner;
    private final AudioItem         item;

    AudioResolveListenerTwo(final Audio93105 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onAudioResolved(final ShoutcastMetadata audio) {
        // The resolved audio goes to the owner's trackInfoTaskDone together with the item this
        // listener was made for.
        this.owner.trackInfoTaskDone(this.item, audio);
    }

    @Override
    public final void onPathUpdated(final String newPath, final int whichPath) {
        // Only path codes -1 and -3 store the new path. Every other code leaves lastErrorPage as
        // it was, so it holds the latest such path.
        switch(whichPath) {
            case -1:
            case -3:
                owner.lastErrorPage = newPath;
            default:
        }
    }
}
