/*
 * Callback that gets an item's file tags for an Audio264997 screen. It closes dialog 3 and resets
 * the track state. It then takes the title and path from the item and the artist, album and year
 * from the tags, and opens dialog 2.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264997TrackInfoListener implements TrackInfoListener
{
	final Audio264997 audio;
	final AudioItem item;

	Audio264997TrackInfoListener(Audio264997 audio, AudioItem trackItem)
	{
		this.audio = audio;
		item = trackItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		Audio264997.clearTrackState(audio);
		audio.trackTitle = item.title;
		// A null info means the tags could not be read, so the three fields are blanked rather
		// than left from the last track.
		if (trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackPath = item.path;
		Audio264997.updateTrackDisplay(audio);
		audio.trackInfoReady = true;
		// Views are refreshed only after the new fields and the ready flag are set.
		Audio264997.refreshViews(audio);
		audio.showDialog(2);
	}
}
