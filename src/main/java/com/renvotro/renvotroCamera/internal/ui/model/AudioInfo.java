/*
 * An immutable pair that BaseActivity.getAllAudioFiles builds from the media store's title and
 * data columns.
 */
package com.renvotro.renvotroCamera.internal.ui.model;

/**
 * One audio track of the device: its name and its file path.
 */
public class AudioInfo {
    private final String audioName;
    private final String audioPath;

    public AudioInfo(String audioName, String audioPath) {
        this.audioName = audioName;
        this.audioPath = audioPath;
    }

    public String getAudioName() {
        return audioName;
    }

    public String getAudioPath() {
        return audioPath;
    }
}
