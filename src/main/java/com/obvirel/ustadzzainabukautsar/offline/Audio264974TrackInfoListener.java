package com.obvirel.ustadzzainabukautsar.offline;

/**
 * Track Information listener
 */
final class Audio264974TrackInfoListener implements TrackInfoListener
{

	final Audio264974 this$0;
	final AudioItem   val$item;

	Audio264974TrackInfoListener(Audio264974 audio264974, AudioItem audioitem) {
		this$0 = audio264974;
		val$item = audioitem;
	} //Audio264974TrackInfoListener

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Closes dialog 3 before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle   = val$item.title;
		// With no trackinfo, artist, album and year become empty strings instead of keeping stale
		// values.
		if (trackinfo != null) {
			this$0.trackInfoArtist  = trackinfo.artist;
			this$0.trackInfoAlbum   = trackinfo.album;
			this$0.trackInfoYear    = trackinfo.year;
		} else {
			this$0.trackInfoArtist  = "";
			this$0.trackInfoAlbum   = "";
			this$0.trackInfoYear    = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// The scroll is reset and the flag set before showDialog runs.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	} //onTrackInfo
} //Audio264974TrackInfoListener
