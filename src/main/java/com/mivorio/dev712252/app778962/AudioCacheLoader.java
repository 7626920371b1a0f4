/*
 * Loads a saved audio cache in the background. It reads the file named in the intent's filename
 * extra with AudioCacheMap.read and reports the outcome in a broadcast limited to this app's
 * package. The broadcast carries the filename back, plus the map when loading succeeded, so a
 * receiver can match the result to its request.
 */
package com.mivorio.dev712252.app778962;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an {@link AudioCacheMap} from a file in the app's files directory. A file that does not
 * exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.mivorio.dev712252.app778962.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev712252.app778962.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                map = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                // Nothing saved yet.
                map = new AudioCacheMap();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A null map means the filename was missing or empty, or the read failed with an
        // IOException; a missing file has already become an empty map above.
        Intent result = new Intent(map != null ? BROADCAST_LOADED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        if (map != null) {
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(result);
    }
}
