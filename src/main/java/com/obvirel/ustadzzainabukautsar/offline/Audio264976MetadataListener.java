/*
 * Hands a loaded metadata result and its item to the owning screen's showTrackInfo, and keeps the
 * error page for some failures.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264976MetadataListener
implements OnlineMetadataTask.LoadListener {
    final Audio264976 audio;
    final AudioItem item;

    Audio264976MetadataListener(Audio264976 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(AudioResult result) {
        audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String errorPage, int statusCode) {
        // Codes -3 and -1 store the error page in lastBadHtml and return. Other codes fall out of
        // the switch with no effect.
        switch (statusCode) {
            case -3: 
            case -1: {
                audio.lastBadHtml = errorPage;
                return;
            }
        }
    }
}
