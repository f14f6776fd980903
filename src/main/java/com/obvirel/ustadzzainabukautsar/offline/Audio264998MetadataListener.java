package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264998MetadataListener implements OnlineMetadataTask.LoadListener {
    final /* synthetic */ Audio264998 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio264998MetadataListener(Audio264998 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$a = audioItem;
    }

    @Override
    public final void onLoaded(AudioResult result) {
        this.this$0.showTrackInfo(this.val$a, result);
    }

    @Override
    public final void onError(String status, int rc) {
        // Only codes -3 and -1 keep the status text; other codes are dropped without any effect.
        switch (rc) {
            case -3:
            case -1:
                this.this$0.lastBad7Html = status;
                break;
        }
    }
}
