/*
 * Sends a loaded metadata result and its item to the owner's showTrackInfoDialog. For error types
 * -3 and -1 it keeps the failing page.
 */
package com.obvirel.ustadzzainabukautsar.offline;

final class Audio264994MetadataListener implements OnlineMetadataTask.LoadListener
{
    final Audio264994 owner;
    final AudioItem item;
    
    Audio264994MetadataListener(final Audio264994 audio, final AudioItem item) {
        super();
        this.owner = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final AudioResult result) {
        this.owner.showTrackInfoDialog(this.item, result);
    }
    
    @Override
    public final void onError(final String page, final int failType) {
        // Only -3 and -1 write the page into lastBadHtml. Other failure types change nothing.
        switch (failType) {
            case -3:
            case -1: {
                this.owner.lastBadHtml = page;
                break;
            }
        }
    }
}
