package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264966$16 implements MetadataFetchTask.DownloadListener {
    final Audio264966 owner;
    final AudioItem item;

    Audio264966$16(Audio264966 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onSuccess(TrackInfo2 trackinfo2) {
        owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int stringId) {
        // Only codes -3 and -1 keep the returned text, in lastBadHtml. Any other code is ignored.
        switch (stringId) {
            case -3:
            case -1:
                owner.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
