/*
 * Handles each request on the IntentService worker thread. It reads the track, its asset folder
 * and the sound type from the extras, then opens the track from the app's assets or from its URL.
 * It copies the track into the public folder for that type: through a media store entry with a
 * relative path on Android 10 and later, or as a file registered afterwards on older versions.
 * When the store returns an entry, that entry becomes the default sound, and the answer is
 * broadcast only to this app's package.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtones, notifications or alarms folder, adds it to the media
 * store and makes it the default sound of that type. Answers RINGTONE_SET or ERROR by broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The extra keys and both broadcast actions are this prefix plus a suffix, so senders and
     * receivers must use the full names.
     */
    private static final String PREFIX = "com.obvirel.ustadzzainabukautsar.offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR and changes only after the default is set, so a missing item,
        // a live stream, a failed copy or a null entry all answer ERROR.
        String result = PREFIX + "ERROR";
        if (item != null && !item.type.isLiveStream()) {
            try {
                Uri sound = addToMediaStore(item, folder, type);
                if (sound != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                    result = PREFIX + "RINGTONE_SET";
                }
            } catch (IOException e) {
                // The failure is only logged, and the ERROR broadcast below still goes out.
                e.printStackTrace();
            }
        }
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }

    /** The media store's entry for a copy of the track in the public folder of the sound type. */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, such as TYPE_ALL, falls to the ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last path segment names the copy, e.g. "lecture1.ogg" from "dir/lecture1.ogg"; it is
        // also the title when the item has none.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // The MIME type comes from the name's extension, and an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        // An asset path joins a non-empty folder and the uri with a slash, e.g. folder "A" and
        // "x.ogg" give "A/x.ogg"; any other item is opened as a URL. The input closes when this
        // block ends.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound != null) {
                    try {
                        copy(in, resolver.openOutputStream(sound));
                    } catch (IOException e) {
                        // A failed copy deletes the entry it was writing before the error
                        // propagates, so no half-written sound stays in the store.
                        resolver.delete(sound, null, null);
                        throw e;
                    }
                }
                return sound;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // A file of the same name already in the folder is overwritten.
            File target = new File(dir, name);
            copy(in, new FileOutputStream(target));
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        }
    }

    /**
     * Closes the output it is given but leaves the input for the caller to close; reading stops at
     * the end of the stream.
     */
    private static void copy(InputStream in, OutputStream target) throws IOException {
        try (OutputStream out = target) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
