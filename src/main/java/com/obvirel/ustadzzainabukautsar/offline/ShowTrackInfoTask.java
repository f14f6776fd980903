package com.obvirel.ustadzzainabukautsar.offline;

final class ShowTrackInfoTask implements Runnable {
    final Audio264990 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio264990 a, AudioItem i)
    { audio = a; item = i; }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.refreshTrackInfo();
        audio.updateTrackInfoButtons();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
