/*
 * Receives a track-info result for one audio item, copies it onto the owner's info fields, then
 * removes dialog 3 and shows dialog 2.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Audio264972 owner;
    final AudioItem item;

    TrackInfoDialogListener(Audio264972 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio264972.access$5100(owner);
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null; the title and description always come from the item.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio264972.access$4900(owner);
        // The flag is set before showDialog, so code that runs while dialog 2 is being built sees
        // it as true.
        owner.showingTrackInfo = true;
        Audio264972.access$5300(owner);
        owner.showDialog(2);
    }
}
