package com.fennorex.anachidhamasiya;

final class Audio93103$18 implements Runnable {
    final Audio93103 this$0;
    final AudioItem val$item;

    Audio93103$18(Audio93103 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.val$item = item;
    }

    /**
     * Shows only the item's own title and description, with all fetched fields cleared. Unlike the
     * loaded-info path, access$5200 runs before the fields are set.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio93103.access$5000(this.this$0);
        Audio93103.access$5200(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Audio93103.access$4800(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
