/*
 * Passes download callbacks for one audio item to the owner, handing fetched metadata on together
 * with that item.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class TrackMetadataListener implements MetadataFetchTask.DownloadListener {
    final Audio264972 owner;
    final AudioItem item;

    TrackMetadataListener(Audio264972 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata metadata) {
        Audio264972.access$3100(owner, item, metadata);
    }

    @Override
    public final void onDownloadStatus(String html, int status) {
        // Only statuses -3 and -1 store the HTML in lastBadHtml; any other status leaves its
        // earlier value in place.
        switch (status) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
