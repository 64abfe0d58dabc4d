package com.fennorex.anachidhamasiya;

final class TrackInfoFallback implements Runnable {
    final Audio93103 this$0;
    final AudioItem val$item;

    TrackInfoFallback(Audio93103 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.val$item = item;
    }

    /**
     * Shows only the item's own title and description, with all fetched fields cleared. Unlike the
     * loaded-info path, clearTrackInfoState runs before the fields are set.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshProgress();
        this.this$0.clearTrackInfoState();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
