/*
 * Holds the keys shared between screens for intent extras and preferences, numeric status and
 * request codes, and one mutable static selection index that any class can read or change.
 */
package com.renvotro.renvotroCamera.internal;

// This class define constants and flags used during application execution
public class ConstantFlag
{
    public static int selectedEffect = 0;

    /**
     * AddMusicActivity writes the left slice edge under this key as "00:" plus a formatted time,
     * and reads it back as the -ss value of its trim command.
     */
    public static final String STARTING_TIME = "startingTime" ;

    public static final String VIDEO_NAME = "videoname";

    public static final String GIF_KEY = "GifPath";
    public static final String SAVE_GIF_KEY = "save_GifPath";
    public static final String VIDEO_KEY = "VideoPath";
    public static final String OPERATION_KEY = "operation_key";
    public static final String SECOND = "second";
    public static final String NOT_SAVE = "notSave";

    public static final int FETCH_STARTED = 2001;
    public static final int FETCH_COMPLETED = 2002;
    public static final int ERROR = 2005;

    public static final int PERMISSION_REQUEST_CODE = 1000;
    public static final int PERMISSION_GRANTED = 1001;
}
