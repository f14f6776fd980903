/*
 * Runnable that fills an Audio264997 screen's track fields for one item, showing only the item's
 * title and path. It closes dialog 3, clears and refreshes the track state, blanks the tag fields
 * and then opens dialog 2.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264997ShowInfoTask implements Runnable
{
	final Audio264997 audio;
	final AudioItem item;

	Audio264997ShowInfoTask(Audio264997 audio, AudioItem trackItem)
	{
		this.audio = audio;
		item = trackItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio264997.clearTrackState(audio);
		Audio264997.refreshViews(audio);
		audio.trackTitle = item.title;
		// Artist, album, year and comment are blanked so that no earlier track's values remain in
		// the dialog.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackPath = item.path;
		Audio264997.updateTrackDisplay(audio);
		// Every field is set before showDialog(2), so the dialog reads this track's values.
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
