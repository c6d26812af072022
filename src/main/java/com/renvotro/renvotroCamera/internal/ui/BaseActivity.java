/*
 * Screens extend this class to reach four helpers: a media-store query for audio, folder creation
 * under external storage, a path's last name, and clock labels for millisecond durations.
 * makeAppFolder hands its work to makeSubAppFolder. A nested path such as LoopVid/video is
 * therefore built by chaining the two calls, each returning the path that the next one uses as its
 * parent.
 */
package com.renvotro.renvotroCamera.internal.ui;

import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.renvotro.renvotroCamera.internal.ui.model.AudioInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shared helpers of the screens: the device's audio tracks, the app's folders on external storage
 * and time labels.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Lists the audio tracks that the media store knows, by title.
     */
    public ArrayList<AudioInfo> getAllAudioFiles() {
        ArrayList<AudioInfo> audioList = new ArrayList<>();
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA},
                null, null, MediaStore.Audio.Media.TITLE);
        // When the query returns null, the method skips the loop and returns an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The projection's order fixes these indexes: index 0 is the title and index 1 is
                // the file path stored in DATA.
                audioList.add(new AudioInfo(cursor.getString(0), cursor.getString(1)));
            }
            cursor.close();
        }
        return audioList;
    }

    /**
     * Creates, when missing, a folder of this name at the storage root and returns its path.
     */
    public String makeAppFolder(String folderName) {
        return makeSubAppFolder(Environment.getExternalStorageDirectory().getPath(), folderName);
    }

    /**
     * Creates, when missing, a folder of this name inside parent and returns its path.
     */
    public String makeSubAppFolder(String parent, String folderName) {
        File folder = new File(parent, folderName);
        if (!folder.exists()) {
            // mkdirs also creates any missing parent folders.
            folder.mkdirs();
        }
        return folder.getPath();
    }

    public String getFileName(String path) {
        return new File(path).getName();
    }

    /**
     * Minutes always have two digits here, so 5000 ms reads as "00:05".
     */
    public String getTotalTime(int timeInMs) {
        return getTimeForTrackFormat(timeInMs, true);
    }

    /**
     * Formats milliseconds as minutes and seconds, for example 61500 as "01:01", or "1:01" when
     * twoDigitMinutes is false.
     */
    public String getTimeForTrackFormat(int timeInMs, boolean twoDigitMinutes) {
        // Integer division truncates, so 61999 ms still shows 01:01. Minutes don't wrap at an
        // hour, so 3661000 ms gives "61:01".
        int minutes = timeInMs / 60000;
        int seconds = timeInMs / 1000 % 60;
        return String.format(Locale.US, twoDigitMinutes ? "%02d:%02d" : "%d:%02d", minutes, seconds);
    }
}
