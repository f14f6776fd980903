/*
 * Passes a finished metadata load for the item to showTrackInfoNow; on error it keeps the returned
 * HTML in lastBadHtml only for status -1 or -3 and ignores every other code.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class TrackLoadCallback implements OnlineMetadataTask.LoadListener {
    final Audio264990 audio;
    final AudioItem item;

    TrackLoadCallback(Audio264990 a, AudioItem i)
    { audio = a; item = i; }

    @Override
    public final void onLoaded(final AudioResult r) {
        audio.showTrackInfoNow(item, r);
    }

    @Override
    public final void onError(final String html, final int status) {
        switch (status) {
        case -1:
        case -3:
            audio.lastBadHtml = html;
            break;
        }
    }
}
