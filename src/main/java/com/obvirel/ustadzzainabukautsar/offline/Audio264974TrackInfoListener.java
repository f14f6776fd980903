/*
 * Handles a finished track-info lookup for one item. It removes dialog 3, drops the owner's task
 * and pending-item references, fills the owner's track-info fields and then shows dialog 2.
 */
package com.obvirel.ustadzzainabukautsar.offline;

/**
 * Track Information listener
 */
final class Audio264974TrackInfoListener implements TrackInfoListener
{

	final Audio264974 owner;
	final AudioItem   item;

	Audio264974TrackInfoListener(Audio264974 audio264974, AudioItem audioitem) {
		owner = audio264974;
		item = audioitem;
	} //Audio264974TrackInfoListener

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle   = item.title;
		// With a null result, artist, album and year are blanked instead of keeping an earlier
		// track's values. Title and description still come from the item.
		if (trackinfo != null) {
			owner.trackInfoArtist  = trackinfo.artist;
			owner.trackInfoAlbum   = trackinfo.album;
			owner.trackInfoYear    = trackinfo.year;
		} else {
			owner.trackInfoArtist  = "";
			owner.trackInfoAlbum   = "";
			owner.trackInfoYear    = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll is reset and the flag set before showDialog runs.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	} //onTrackInfo
} //Audio264974TrackInfoListener
