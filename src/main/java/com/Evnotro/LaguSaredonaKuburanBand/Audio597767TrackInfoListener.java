/*
 * On receiving track info, the listener removes dialog 3, ends the progress wait, fills the
 * activity's fields from the item and the received info, and then opens dialog 2.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

// Fills in and shows the track info dialog once track information arrives.

final class Audio597767TrackInfoListener implements TrackInfoListener
{
	final Audio597767 activity;
	final AudioItem item;

	Audio597767TrackInfoListener(Audio597767 activity, AudioItem item)	
	{
		this.activity = activity;
		this.item = item;
	}

	// OVERRIDES
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		activity.removeDialog(3);
		activity.stopProgressWait();
		
		activity.trackInfoTitle = item.title;

		// A null trackInfo still shows the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always blanked.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.initTrackInfo();
		
		activity.showingTrackInfo = true;
		activity.setUpActionBarForShowingTrackInfo();
		activity.showDialog(2);
	}

}
