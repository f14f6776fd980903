package com.obvirel.ustadzzainabukautsar.offline;

/** Receives the results of loading a track's online metadata */
final class Audio264991MetadataListener implements OnlineMetadataTask.LoadListener {

    Audio264991MetadataListener(com.obvirel.ustadzzainabukautsar.offline.Audio264991 audio, AudioItem audioitem) {
        this.owner = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int data) {
        // Only codes -3 and -1 keep the response text on the owner. Every other code is ignored.
        switch (data) {
        default:
            break;

        // Remember the response text for these error codes:
        case -3:
        case -1:
            owner.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onLoaded(AudioResult result) {
        owner.showTrackInfo(item, result);
    }
    
    final com.obvirel.ustadzzainabukautsar.offline.Audio264991 owner;
    final AudioItem item;

}
