/*
 * Reads artist, album and year with MediaMetadataRetriever on a background thread. It hands the
 * result to the listener on the UI thread, or null on any failure.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a track's artist, album and year from a bundled asset or a remote file's URL. */
public class FileInfoTask extends MetadataTask {
    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bundled asset is a slice of the package file, so the offset and length pick out
            // the track; the descriptor is closed once the source is set.
            if (sources[0] instanceof AssetFileDescriptor) {
                AssetFileDescriptor fd = (AssetFileDescriptor) sources[0];
                try {
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                retriever.setDataSource((String) sources[0], new HashMap<String, String>());
            }
            TrackInfo info = new TrackInfo();
            // extractMetadata gives null for a tag the file lacks.
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException | java.io.IOException e) {
            // Errors become a null result instead of an exception, and the retriever is still
            // released.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        listener.onTrackInfo((TrackInfo) info);
    }
}
