package com.fennorex.anachidhamasiya;

final class TrackInfoFallback implements Runnable {
    final Audio93103 outer;
    final AudioItem item;

    TrackInfoFallback(Audio93103 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    /**
     * Shows only the item's own title and description, with all fetched fields cleared. Unlike the
     * loaded-info path, clearTrackInfoState runs before the fields are set.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.hideRefreshProgress();
        this.outer.clearTrackInfoState();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
