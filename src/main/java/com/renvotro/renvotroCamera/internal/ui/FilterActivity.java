/*
 * The screen reads the clip path from the intent and measures its duration once. It lists effect
 * names in a single-choice list whose checked row lives in the shared ConstantFlag.selectedEffect,
 * so the choice survives reopening the screen. onCreate loads FFmpeg's binary. The save button
 * builds a command from the effect_filters entry at the same index, shows a blocking progress
 * dialog and runs FFmpeg. The response handler turns FFmpeg's time stamps into a percentage of the
 * measured duration. On success it closes the previous SaveActivity and opens a new one on the
 * output file.
 */
package com.renvotro.renvotroCamera.internal.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.renvotro.renvotroCamera.R;
import com.renvotro.renvotroCamera.internal.ConstantFlag;
import com.renvotro.renvotroCamera.internal.utils.VideoControl;

/**
 * Lets the user pick one effect and applies its FFmpeg video filter to the incoming video. The
 * result then goes to SaveActivity.
 */
public class FilterActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "FilterActivity";
    /**
     * videoPath is the input clip. video_output_path is set on each save and read later by
     * onSuccess to pass the file on.
     */
    private String videoPath, video_output_path;
    private ProgressDialog progressDialog;
    /**
     * The input's duration in ms, used as the denominator of the progress percentage.
     */
    private long durationInMs;
    FFmpeg ffmpeg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags are set before super.onCreate and before the content view is attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_activity);

        // The intent must carry the clip path under VIDEO_KEY. The path is parsed as a Uri for the
        // duration lookup.
        videoPath = getIntent().getStringExtra(ConstantFlag.VIDEO_KEY);
        durationInMs = VideoControl.getDuration(this, Uri.parse(videoPath));
        ((TextView) findViewById(R.id.txt_TitleBar)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/aftaserifthin.otf"));
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);

        ListView effectList = findViewById(R.id.effect_list);
        effectList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.effect_names)));
        // Restores the earlier choice. The index must be valid for effect_names, and
        // effect_filters must list its filters in the same order, because onClick indexes it with
        // the same value.
        effectList.setItemChecked(ConstantFlag.selectedEffect, true);
        effectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ConstantFlag.selectedEffect = position;
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.apply_loader));
        // The dialog isn't cancelable, so only the response handler's callbacks close it.
        progressDialog.setCancelable(false);

        ffmpeg = FFmpeg.getInstance(this);
        try {
            // An unsupported device throws here at once, while a failed load is reported later
            // through loadBinaryResponseHandler.onFailure. Both paths show the same dialog, which
            // finishes the screen.
            ffmpeg.loadBinary(new loadBinaryResponseHandler());
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            onBackPressed();
        } else if (v.getId() == R.id.btn_save) {
            // The name is VID_ followed by the current time in milliseconds, so each save gets a
            // new file under LoopVid/video.
            video_output_path = makeSubAppFolder(makeAppFolder("LoopVid"), "video") + "/VID_" + System.currentTimeMillis() + ".mp4";
            // The filter string goes to -vf and must have no spaces either, because of the split
            // below. "-c:a copy" passes the audio stream through unchanged.
            String filter = getResources().getStringArray(R.array.effect_filters)[ConstantFlag.selectedEffect];
            // Arguments are split on single spaces, so neither path may contain one.
            String[] cmd = ("-i " + videoPath + " -vf " + filter + " -c:a copy " + video_output_path).split(" ");
            progressDialog.show();
            try {
                ffmpeg.execute(cmd, new executeBinaryResponseHandler());
            } catch (FFmpegCommandAlreadyRunningException e) {
                // FFmpeg runs only one command at a time. If another is still running, the dialog
                // closes and nothing else happens.
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Shown when FFmpeg can't run on this device. It can't be cancelled, and its only button
     * finishes the activity.
     */
    private void showUnsupportedExceptionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Only failure is handled. A successful load leaves the screen waiting for the save button.
     */
    class loadBinaryResponseHandler extends LoadBinaryResponseHandler {
        @Override
        public void onFailure() {
            showUnsupportedExceptionDialog();
        }
    }

    class executeBinaryResponseHandler extends ExecuteBinaryResponseHandler {

        @Override
        public void onFailure(String s) {
            // s holds FFmpeg's output. The screen stays open, so the user can pick another effect
            // and save again.
            Log.e(TAG, "Failure command : ffmpeg " + s);
            progressDialog.dismiss();
            Toast.makeText(FilterActivity.this, "Failed to save Video", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(String s) {
            progressDialog.dismiss();
            // The previous save screen is closed through its static field before a fresh one opens
            // on the filtered file, so the older one doesn't stay behind it.
            SaveActivity.saveActivity.finish();
            Intent save = new Intent(FilterActivity.this, SaveActivity.class);
            save.putExtra(ConstantFlag.VIDEO_KEY, video_output_path);
            startActivity(save);
            finish();
        }

        @Override
        public void onProgress(String s) {
            if (s.contains("time=")) {
                // FFmpeg prints lines containing "time=00:00:05.00". The 11 characters after the
                // last "time=" are that HH:MM:SS.cc stamp.
                int index = s.lastIndexOf("time=") + 5;
                long stamp = VideoControl.progressDurationInMs(s.substring(index, index + 11));
                // For example, a 10000 ms clip with stamp 00:00:05.00 gives 5000 / 10000 * 100 =
                // 50, appended to the loader text.
                progressDialog.setMessage(getString(R.string.apply_loader) + (int) ((double) stamp / durationInMs * 100) + "%");
            }
        }
    }
}
