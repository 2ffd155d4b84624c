/*
 * A Runnable that removes dialog 3, ends the progress wait, fills the activity's track info fields
 * from the item's title and description alone, with the other fields blank, and then opens dialog
 * 2.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

// Shows the track info dialog with only the audio item's own title and
// description.

final class Audio597767ShowTrackInfoTask implements Runnable 
{
	final Audio597767 activity;
	final AudioItem item;

	Audio597767ShowTrackInfoTask(Audio597767 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	// OVERRIDES
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.stopProgressWait();
		activity.setUpActionBarForShowingTrackInfo();
		
		// All the fields are set before initTrackInfo, which has to run before showDialog.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.initTrackInfo();
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
