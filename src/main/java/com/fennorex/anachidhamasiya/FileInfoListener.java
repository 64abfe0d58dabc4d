/*
 * Takes the tags read for one track and copies them, with the list item's own title and
 * description, into the player screen's track fields. It then refreshes the track views and closes
 * dialog 3 in favour of dialog 2.
 */
package com.fennorex.anachidhamasiya;

final class FileInfoListener implements TrackInfoListener {
    final Audio93103 outer;
    final AudioItem item;

    FileInfoListener(Audio93103 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.hideRefreshProgress();
        // The title comes from the list item, not from the file's tags, so it is set even when
        // trackInfo is null.
        this.outer.trackTitle = this.item.title;
        // A null trackInfo clears artist, album and year, so no values from a previous track
        // survive. The shoutcast text is always cleared.
        if(trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }

        this.outer.trackShoutcast = "";
        // Like the title, the description comes from the item.
        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.clearTrackInfoState();
        this.outer.showDialog(2);
    }
}
