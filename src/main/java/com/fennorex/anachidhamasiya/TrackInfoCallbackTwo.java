/*
 * Copies the item's title and description and the loaded artist, album and year into the owner's
 * track info fields, then removes dialog 3 and opens dialog 2.
 */
package com.fennorex.anachidhamasiya;

// Fills the track info dialog of Audio93105 once the track info is loaded.
final class TrackInfoCallbackTwo implements TrackInfoListener {

    private final Audio93105     owner;
    private final AudioItem      item;

    TrackInfoCallbackTwo(final Audio93105 activity,
            final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.hideProgressIndicator();
        this.owner.trackInfoTitle = this.item.title;

        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if(null != trackInfo) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        // The views are refreshed once every field is set, and clearTrackInfoState runs after
        // showingTrackInfo is set, just before the dialog opens.
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.clearTrackInfoState();
        this.owner.showDialog(2);
    }
}
