/*
 * Runnable that closes dialog 3, hides the refresh progress and refreshes the list. It fills the
 * activity's track-info fields from the item alone, blanking artist, album, year and shoutcast,
 * then shows dialog 2.
 */
package com.fennorex.anachidhamasiya;

final class ShowTrackDialogTask
        implements Runnable
{
	final Audio93106 outer;
	final AudioItem item;

	ShowTrackDialogTask(Audio93106 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		outer.hideRefreshProgress();

		outer.refreshList();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
