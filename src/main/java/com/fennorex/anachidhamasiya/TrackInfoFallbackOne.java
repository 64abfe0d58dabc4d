/*
 * Fills the owner's track info fields without any loaded info, clearing the track info state first
 * rather than last, then removes dialog 3 and opens dialog 2.
 */
package com.fennorex.anachidhamasiya;

// Shows the track info dialog of Audio93104 with only the item's own title and description.
final class TrackInfoFallbackOne implements Runnable {

    private final Audio93104     owner;
    private final AudioItem      item;

    TrackInfoFallbackOne(Audio93104 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideRefreshProgress();
        this.owner.clearTrackInfoState();
        this.owner.trackInfoTitle = item.title;
        // The chained assignment sets artist, album, year and shoutcast to the same empty string.
        this.owner.trackInfoArtist = this.owner.trackInfoAlbum
                = this.owner.trackInfoYear = this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
