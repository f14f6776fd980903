/*
 * Runnable that shows dialog 2 for one item with only its title and description, after closing
 * dialog 3 and clearing the owner's lookup state.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264976ShowInfoTask
implements Runnable {
    final Audio264976 audio;
    final AudioItem item;

    Audio264976ShowInfoTask(Audio264976 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The task and the item are both cleared so that neither is kept by the owner after this
        // path.
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // No tag lookup feeds this path, so artist, album, year and shoutcast are emptied and
        // earlier values cannot show.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
