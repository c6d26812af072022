/*
 * Two static helpers that produce milliseconds. One reads a media file's stored duration; the
 * other parses the time stamps in FFmpeg's progress output. Both return 0 instead of throwing when
 * their input can't be read.
 */
package com.renvotro.renvotroCamera.internal.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * Media durations in milliseconds.
 */
public class VideoControl {

    /**
     * The duration of the media file at uri, or 0 when it can't be read.
     */
    public static long getDuration(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            // The duration arrives as a decimal string of ms. Any failure, including a null result
            // that parseLong rejects, falls to the catch and returns 0.
            return Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads an FFmpeg time stamp such as "00:00:05.00" (hours, minutes, seconds) as 5000. A stamp
     * that FFmpeg does not know yet, such as "N/A", reads as 0.
     */
    public static long progressDurationInMs(String time) {
        try {
            String[] parts = time.trim().split(":");
            // For example, "01:02:03.50" gives 3600 + 120 + 3.5 = 3723.5 s, or 3723500 ms. The
            // cast drops any fraction of a millisecond.
            return (long) ((Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + Double.parseDouble(parts[2])) * 1000);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
