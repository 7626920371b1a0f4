/*
 * Runs on the IntentService worker thread, one intent at a time. It opens the track's bytes, picks
 * the public folder from the ringtone type and inserts a media store row describing the file. It
 * then streams the bytes into the content URI the insert returns and sets that URI as the default
 * for the type. The result broadcast goes out in every case, and names success only when the
 * insert returned a URI and the copy and default change finished without an exception.
 */
package com.mivorio.dev712252.app778962;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public ringtone, notification or alarm folder, registers it in the media
 * store and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev712252.app778962.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev712252.app778962.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev712252.app778962.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev712252.app778962.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev712252.app778962.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // This starts as the error action, so an exception and a null insert result both end in an
        // ERROR broadcast.
        String action = BROADCAST_ERROR;
        // A bundled track is read from the assets, any other from its downloaded copy when there
        // is one, else from its URL.
        File copy = new File(new AudioCacheMap().createFilePath(item.uri));
        // The try-with-resources closes the source stream whichever of the three branches opened
        // it.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder + "/" + item.uri)
                : copy.isFile() ? new FileInputStream(copy) : new URL(item.uri).openStream()) {
            // Any type other than notification or alarm, TYPE_RINGTONE included, goes to the
            // ringtones folder; for example, TYPE_ALARM gives DIRECTORY_ALARMS.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            String name = AudioItem.getFileName(item.uri);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For each of the three known types exactly one of these flags is true, matching the
            // chosen folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the public folder and may not be given a path
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The public folder is made before its path is recorded; mkdirs returns false for
                // a folder that already exists, and that result is not checked.
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            // A null URI skips the copy and the default change, leaving the error action in place.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                    }
                }
                // This runs only after the output stream is closed, so the default points at a
                // fully written file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (Exception e) {
            // Missing file, unwritable folder or no write-settings grant
            e.printStackTrace();
        }
        // setPackage keeps the result within this app's own receivers.
        sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getPackageName()));
    }
}
