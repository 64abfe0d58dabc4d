/*
 * Handles a finished track-info lookup for one item by closing dialog 3 and hiding the refresh
 * progress. It copies artist, album and year from the result, or blanks them when the result is
 * null, and takes the title and description from the item. It then updates the views, refreshes
 * the list and shows dialog 2.
 */
package com.fennorex.anachidhamasiya;

final class TrackInfoCallback
        implements TrackInfoListener
{
	final Audio93106 outer;
	final AudioItem item;

	TrackInfoCallback(Audio93106 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		outer.removeDialog(3);

		outer.hideRefreshProgress();

		outer.trackInfoTitle = item.title;
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.refreshList();
		outer.showDialog(2);
	}
}
