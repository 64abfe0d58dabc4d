package com.fennorex.anachidhamasiya;

final class Audio93103$16 implements MetadataLoader.DownloadListener {
    final Audio93103 outer;
    final AudioItem item;

    Audio93103$16(Audio93103 audio, AudioItem item) {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata metadata) {
        Audio93103.access$3000(this.outer, this.item, metadata);
    }

    /**
     * Only error codes -3 and -1 keep the extra text in lastBadHtml. Other errors are ignored and
     * the previous value stays.
     */
    @Override
    public final void onError(String additional, int error) {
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
