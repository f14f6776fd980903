/*
 * Runnable that opens dialog 2 for one item without looked-up tags, after closing dialog 3 and
 * clearing the owner's infoTask and pending item.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264969ShowInfoTask implements Runnable {
    final Audio264969 owner;
    final AudioItem item;

    Audio264969ShowInfoTask(Audio264969 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This is the fallback without fetched metadata: only the title and description come from
        // the item.
        owner.removeDialog(3);
        // Both references are dropped here, so the owner no longer holds the task or its item once
        // the dialog is up.
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll resets to 0 so the dialog opens at the top of the new content.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
