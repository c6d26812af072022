/*
 * Plays the incoming video in a loop, fitted to its frame, and lets the user share it, save it,
 * turn it into a GIF or open the screens for adding music or effects. A GIF is made by running an
 * ffmpeg scale command through the FFmpeg library. Depending on saveOnly,
 * executeBinaryResponseHandler then either opens ShareActivity or passes the result to saveFile.
 * Saving copies the input video or the GIF into DCIM/Camera on a background task and registers the
 * copy with the media store. The finished GIF's path is kept in the Preferen store under
 * SAVE_GIF_KEY, which onCreate resets, so later taps in the same visit reuse that GIF instead of
 * converting again. Leaving through back deletes the input video, a set of intermediate files and
 * that GIF.
 */
package com.renvotro.renvotroCamera.internal.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.renvotro.renvotroCamera.R;
import com.renvotro.renvotroCamera.internal.ConstantFlag;
import com.renvotro.renvotroCamera.internal.ui.network.AdsClass;
import com.renvotro.renvotroCamera.internal.utils.VideoControl;
import com.renvotro.renvotroCamera.internal.ui.utils.Preferen;
import com.renvotro.renvotroCamera.internal.ui.view.RateThisApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class SaveActivity extends BaseActivity {

    /**
     * Read by rateDialog. While it is 0, a save or share tap may show the rating prompt. Nothing
     * in this class changes it.
     */
    public static int rateAppFlag = 0;
    private static final String TAG = "SaveActivity";

    /**
     * Shared library instance. loadFFMpegBinary must run before exportGif sends it a command.
     */
    FFmpeg ffmpeg;
    /**
     * Non-cancelable dialog for GIF conversion. exportGif shows it, and the handler's onSuccess or
     * onFailure dismisses it. onProgress rewrites its message with a percentage.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds "null" until exportGif builds a timestamped output path. The GIF branch of saveFile
     * copies from this field.
     */
    private String gifOutPutPath = "null";
    private String command;
    private Typeface tf;
    private RelativeLayout mLinearVideo;
    private ImageView btn_share_gif, btn_share_video, btnAddMusic, btnAddEffect, btn_saveAs;
    private TextView toolbarTitle;
    /**
     * Length of the input video, read once in onCreate and used as the denominator of the
     * percentage in onProgress.
     */
    private long durationInMs;
    private Preferen pref;
    private ImageView btn_back;
    /**
     * Separate spinner for file copies. saveFile creates a new one on each call, and it is
     * dismissed in onPostExecute or on the already-saved path.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Target folder set by saveFile and read by the background copy, so saveFile must set it
     * before the task starts.
     */
    private File outpuFolder;
    /**
     * Set to 1 by the first save and reset only when its copy fails. One save, video or GIF,
     * blocks every later save in this activity, including the other type.
     */
    private int oneTimeSave = 0;
    /**
     * Read by onSuccess: 0 opens ShareActivity with the new GIF, 1 saves it to DCIM/Camera with
     * saveFile.
     */
    private int saveOnly = 0;
    /**
     * "Video" or "Gif", set by the save dialog buttons. It selects the source path in saveFile,
     * and the file name and media type in the copy task.
     */
    String operationKey;
    String videoInputPath;
    ImageView app_videokit, app_gifmaker, app_slowmotion, app_videoreverser, app_avtrimmer;
    LinearLayout ad_layout;
    VideoView videoView;

    /**
     * Static reference to the most recently created instance, used as the Toast context in
     * saveFile.
     */
    public static SaveActivity saveActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fullscreen is requested before super.onCreate and setContentView, so the first layout is
        // already drawn without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_activity);
        ad_layout = findViewById(R.id.linearLayout2);
        saveActivity = this;
        tf = Typeface.createFromAsset(getAssets(), "fonts/aftaserifthin.otf");
        pref = new Preferen(getApplicationContext());

        // Reuses the ad object owned by RenvotroCameraActivity when it exists. Otherwise a new one
        // is created for this activity and stored there for later screens.
        if (RenvotroCameraActivity.adsClass != null) {
            RenvotroCameraActivity.adsClass.showFbInterstitial();
            RenvotroCameraActivity.adsClass.loadFacebookNativeAd(ad_layout);
        } else {
            RenvotroCameraActivity.adsClass = new AdsClass(SaveActivity.this);
            RenvotroCameraActivity.adsClass.loadFacebookFullscreenAds();
            RenvotroCameraActivity.adsClass.loadFacebookNativeAd(ad_layout);
        }

        btn_back = findViewById(R.id.btn_back_save);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setTypeface(tf);
        btn_share_gif = findViewById(R.id.save_gif);
        btn_share_video = findViewById(R.id.save_video);
        btnAddMusic = findViewById(R.id.btn_add_music);
        btnAddEffect = findViewById(R.id.btn_add_effect);
        btn_saveAs = findViewById(R.id.btn_save);

        // The incoming video path comes only from the launching intent. Its duration is measured
        // once here for the conversion percentage.
        if (getIntent().getExtras() != null) {
            videoInputPath = getIntent().getExtras().getString(ConstantFlag.VIDEO_KEY);
            durationInMs = VideoControl.getDuration(this, Uri.parse(videoInputPath));
            Log.e(TAG, "Incoming Video File:" + videoInputPath);
        }
        videoView = findViewById(R.id.exportvideoview);
        mLinearVideo = findViewById(R.id.layout_surface_view);
        // Playback starts as soon as the view is prepared. playFile needs videoView and
        // mLinearVideo, which are found just above.
        playFile();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.apply_loader));
        progressDialog.setCancelable(false);

        ffmpeg = FFmpeg.getInstance(this);
        // Loading starts here so the binary is ready before a GIF button can be tapped. A load
        // failure shows a dialog that closes the activity.
        loadFFMpegBinary();
        // Resetting the key means a GIF from an earlier visit is never reused; the first GIF
        // request in each visit converts afresh.
        pref.putString(ConstantFlag.SAVE_GIF_KEY, "null");

        btn_share_gif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDialog();
                String oldGif = pref.getString(ConstantFlag.SAVE_GIF_KEY);
                // "null" marks that no GIF exists yet in this visit. With saveOnly at 0, the
                // export's onSuccess opens ShareActivity itself, so both branches end on the same
                // screen.
                if (oldGif.equals("null")) {
                    saveOnly = 0;
                    exportGif("480");
                } else {
                    Intent intent = new Intent(SaveActivity.this, ShareActivity.class);
                    intent.putExtra(ConstantFlag.GIF_KEY, oldGif);
                    intent.putExtra(ConstantFlag.VIDEO_KEY, videoInputPath);
                    intent.putExtra(ConstantFlag.OPERATION_KEY, "Gif");
                    startActivity(intent);
                }
            }
        });

        btn_share_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDialog();
                // Video sharing needs no conversion. ShareActivity receives the input path
                // directly, with the "Video" operation.
                Intent intent = new Intent(SaveActivity.this, ShareActivity.class);
                intent.putExtra(ConstantFlag.VIDEO_KEY, videoInputPath);
                intent.putExtra(ConstantFlag.OPERATION_KEY, "Video");
                startActivity(intent);
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backActivity();
            }
        });

        btnAddMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SaveActivity.this, AddMusicActivity.class);
                intent.putExtra(ConstantFlag.VIDEO_KEY, videoInputPath);
                startActivity(intent);
            }
        });

        btnAddEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SaveActivity.this, FilterActivity.class);
                intent.putExtra(ConstantFlag.VIDEO_KEY, videoInputPath);
                startActivity(intent);
            }
        });

        btn_saveAs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDialog();
                // A fresh dialog is built on each tap. Each of its two buttons sets operationKey
                // before saveFile runs, because saveFile reads it.
                final Dialog dialog = new Dialog(SaveActivity.this);
                dialog.setContentView(R.layout.save_file_dialog);
                TextView text = dialog.findViewById(R.id.toolbarTitle);
                text.setTypeface(tf);
                Button saveAsGIF = dialog.findViewById(R.id.btn_saveas_gif);
                saveAsGIF.setTypeface(tf);
                saveAsGIF.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        operationKey = "Gif";
                        if (pref.getString(ConstantFlag.SAVE_GIF_KEY).equals("null")) {
                            // With saveOnly at 1, onSuccess passes the fresh export to saveFile.
                            saveOnly = 1;
                            exportGif("480");
                        } else {
                            // The click already runs on the UI thread, where runOnUiThread runs
                            // the Runnable at once. saveFile then copies from gifOutPutPath, which
                            // the earlier export in this visit set.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    saveFile(v);
                                }
                            });
                        }
                        // The dialog closes right away; the export or copy continues behind its
                        // own progress dialog.
                        dialog.dismiss();
                    }

                });
                Button saveAsVideo = dialog.findViewById(R.id.btn_saveas_video);
                saveAsVideo.setTypeface(tf);
                saveAsVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        operationKey = "Video";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveFile(v);
                            }
                        });
                        dialog.dismiss();

                    }

                });
                dialog.show();
            }
        });
    }

    /**
     * nextInt(2) yields 0 or 1, so number is 1 or 2. The prompt therefore appears on about half
     * the taps while rateAppFlag is 0.
     */
    public void rateDialog() {
        Log.e(TAG, "rateDialog: " + rateAppFlag);
        if (rateAppFlag == 0) {
            int number = new Random().nextInt(2) + 1;
            if (number == 2) {
                RateThisApp.showRateDialog(SaveActivity.this, R.style.MyAlertDialogStyle2);
            }
        }

    }

    /**
     * Opens the URL with flags that keep the viewer out of the history and put it in its own task.
     * If no activity handles that intent, it starts a plain ACTION_VIEW intent for the same URL.
     */
    private void rateApp(String url) {
        Uri uri = Uri.parse(url);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)));
        }
    }

    /**
     * Shows a tinted spinner, picks the source by operationKey and starts the background copy into
     * DCIM/Camera, unless a save already happened. The caller must set operationKey first.
     */
    private void saveFile(View v) {

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.apply_loader));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        ProgressBar progressBar = new ProgressBar(this);
        // mutate gives this drawable its own state, so the color filter does not tint other
        // progress bars that share the same drawable.
        Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.circle_progress_color), PorterDuff.Mode.SRC_IN);
        mProgressDialog.setIndeterminateDrawable(drawable);
        mProgressDialog.show();

        if (operationKey.equals("Video")) {
            // mkdir creates only the last level, Camera, so DCIM must already exist for it to
            // succeed.
            outpuFolder = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
            if (!outpuFolder.exists()) {
                outpuFolder.mkdir();
            }
            if (oneTimeSave == 0) {
                oneTimeSave = 1;
                saveVideoFile(videoInputPath, v);
            } else {
                mProgressDialog.dismiss();
                Toast.makeText(saveActivity, "File Already Saved", Toast.LENGTH_SHORT).show();
            }
        } else {

            outpuFolder = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
            if (!outpuFolder.exists()) {
                outpuFolder.mkdir();
            }
            if (oneTimeSave == 0) {
                oneTimeSave = 1;
                // For a GIF, the source is the export output in the app's own Gif folder; the copy
                // leaves that file in place.
                saveVideoFile(gifOutPutPath, v);
            } else {
                mProgressDialog.dismiss();

                Toast.makeText(saveActivity, "File Already Saved", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each call builds a new task because an AsyncTask instance can run only once. The string
     * passed to execute is not read.
     */
    private void saveVideoFile(String path, View view) {
        new saveVideoFile(path, view).execute("");
    }

    /**
     * Copies a file into outpuFolder under a timestamped name and registers it with the media
     * store. The result is false when the copy fails; nothing is registered then, and
     * onPostExecute reports the failure.
     */
    private class saveVideoFile extends AsyncTask<String, Void, Boolean> {

        String videoPath, savedPath;
        View v;


        public saveVideoFile(String path, View view) {
            this.videoPath = path;
            this.v = view;

        }

        @Override
        protected Boolean doInBackground(String... params) {

            // The outer try also covers opening the source. A missing source, such as a path still
            // holding "null", ends in the outer catch and returns false.
            try (FileInputStream fis = new FileInputStream(videoPath)) {
                Date d = new Date();
                // The name uses the current time in milliseconds; for example, a time of 1000
                // gives Vid_1000.mp4 or Gif_1000.gif.
                String timestamp = String.valueOf(d.getTime());

                if (operationKey.equals("Video")) {
                    savedPath = outpuFolder.getAbsolutePath() + "/Vid_" + timestamp + ".mp4";
                } else {
                    savedPath = outpuFolder.getAbsolutePath() + "/Gif_" + timestamp + ".gif";
                }
                try (FileOutputStream fos = new FileOutputStream(savedPath)) {
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at the end of the file, which ends the loop. Each pass
                    // writes only the len bytes actually read.
                    while ((len = fis.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                    }

                } catch (Exception e) {
                    // A failed copy is not registered with the media store.
                    Log.e(TAG, "doInBackground: " + e);
                    return false;
                }
                // Register the copied file with the media store
                if (operationKey.equals("Video")) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.DATA, savedPath);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so only the
                    // first is divided by 1000.
                    values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                    values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                    getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    // GIF rows go into the images table with DATE_TAKEN, MIME type and path, but
                    // without DATE_ADDED.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
                    values.put(MediaStore.Images.Media.DATA, savedPath);
                    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the UI thread, so the dialog and the Toast can be touched here.
            mProgressDialog.dismiss();
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                Toast.makeText(SaveActivity.this, "File Saved", Toast.LENGTH_SHORT).show();
            } else {
                // Nothing was saved, so a later save may try again.
                oneTimeSave = 0;
                Toast.makeText(SaveActivity.this, "Failed to save Video", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loops the input video in videoView, sized to fit inside mLinearVideo while keeping the
     * aspect ratio.
     */
    public void playFile() {
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(videoInputPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();
                float videoProportion = (float) videoWidth / videoHeight;
                int screenWidth = mLinearVideo.getWidth();
                int screenHeight = mLinearVideo.getHeight();
                float screenProportion = (float) screenWidth / screenHeight;

                ViewGroup.LayoutParams lp = videoView.getLayoutParams();
                // A 1920x1080 video (1.78) in a 1080x1920 area (0.56) is wider, so it becomes 1080
                // wide and 1080/1.78 = 607 high. A 720x1280 video (0.56) in a 1080x1080 area (1.0)
                // becomes 0.56*1080 = 607 wide and 1080 high.
                if (videoProportion > screenProportion) {
                    lp.width = screenWidth;
                    lp.height = (int) (screenWidth / videoProportion);
                } else {
                    lp.width = (int) (videoProportion * screenHeight);
                    lp.height = screenHeight;
                }
                videoView.setLayoutParams(lp);
                mp.start();
            }
        });
        // Restarting on completion makes playback loop until onPause or onDestroy.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.start();
            }
        });
    }

    /**
     * Registers a video path with the media store. The bucket id is the hash of the lower-cased
     * path, and the bucket name is the lower-cased file name.
     */
    public static void addVideoToGallery(String filePath, Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, new File(filePath).getName());
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Images.ImageColumns.TITLE, new File(filePath).getName());
        values.put(MediaStore.Images.ImageColumns.DATA, filePath);
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, filePath.toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, new File(filePath).getName().toLowerCase(Locale.US));
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Converts the input video into a GIF of the given width in the app's external Gif folder. The
     * result arrives in executeBinaryResponseHandler.
     */
    public void exportGif(String size) {
        try {
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getApplicationContext().getPackageName() + "/Gif");

            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            // A millisecond timestamp gives each export its own name. The path is kept in the
            // field so that onSuccess, onFailure and saveFile can find it.
            gifOutPutPath = mediaStorageDir.toString() + "/Gif_" + System.currentTimeMillis() + ".gif";
            // scale=480:-2 sets the width to 480 and derives the height from the aspect ratio,
            // rounded to an even number; for example, 1920x1080 becomes 480x270. The .gif
            // extension makes ffmpeg choose GIF output.
            command = "-i " + videoInputPath +
                    " -strict experimental -filter:v scale=" + size + ":-2 " +
                    gifOutPutPath;

            // Arguments are split at every space, so the input path must contain no spaces to stay
            // a single argument.
            String[] cmd = command.split(" ");
            if (cmd.length != 0) {
                // The dialog is shown before the command starts; the handler dismisses it on
                // success or failure.
                progressDialog.show();
                execFFmpegBinary(cmd);
            } else {
                Toast.makeText(this, getString(R.string.empty_command_toast), Toast.LENGTH_LONG).show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * loadBinary can fail at once with an exception, or later through the handler's onFailure.
     * Both paths show the same dialog.
     */
    private void loadFFMpegBinary() {
        try {
            ffmpeg.loadBinary(new loadBinaryResponseHandler());
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
        }
    }

    /**
     * The dialog is non-cancelable, and its only button finishes the activity, since no GIF can be
     * made without the binary.
     */
    private void showUnsupportedExceptionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton("Cancel", new unsupportedDialogInterface())
                .create()
                .show();

    }

    private void execFFmpegBinary(final String[] command) {
        try {
            // The handler keeps the argument array so that onStart and onFinish can log it.
            ffmpeg.execute(command, new executeBinaryResponseHandler(command));
        } catch (FFmpegCommandAlreadyRunningException e) {
        }
    }

    /**
     * Deletes the input video and the intermediate files named below in the app's external files
     * folder, then the exported GIF, and leaves the activity. Copies saved to DCIM/Camera are
     * separate files and remain.
     */
    public void backActivity() {

        try {
            File videoFile = new File(videoInputPath);
            videoFile.delete();
            File tempVideoFile = new File(getApplicationContext().getExternalFilesDir(null) + "/video.mp4");
            tempVideoFile.delete();
            File scaleFile = new File(getApplicationContext().getExternalFilesDir(null) + "/scale.mp4");
            scaleFile.delete();
            File reverseFile = new File(getApplicationContext().getExternalFilesDir(null) + "/reverse.mp4");
            reverseFile.delete();
            File mergeFile = new File(getApplicationContext().getExternalFilesDir(null) + "/merge.mp4");
            mergeFile.delete();
            File speedFile = new File(getApplicationContext().getExternalFilesDir(null) + "/speed.mp4");
            speedFile.delete();
            File complateFile = new File(getApplicationContext().getExternalFilesDir(null) + "/complate.mp4");
            complateFile.delete();
            File recordFile = new File(getApplicationContext().getExternalFilesDir(null) + "/VID_REC.mp4");
            recordFile.delete();
            Log.e(TAG, "deleteTempFile: sucsess");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Delete Gif File
        try {
            // Holds the path stored by the last successful export in this visit.
            File gifFile = new File(pref.getString(ConstantFlag.SAVE_GIF_KEY));
            gifFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The parent method is called directly because this class overrides onBackPressed to call
        // backActivity; calling the override here would loop.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same cleanup as the toolbar back button.
        backActivity();
    }

    /**
     * Receives the ffmpeg callbacks for one GIF export and routes a success by saveOnly.
     */
    class executeBinaryResponseHandler extends ExecuteBinaryResponseHandler {

        final String[] command;

        executeBinaryResponseHandler(final String[] command) {
            this.command = command;
        }

        @Override
        public void onFailure(String s) {
            Log.e(TAG, "Failure command : ffmpeg " + s);
            progressDialog.dismiss();
            Toast.makeText(SaveActivity.this, "Failed to save Video", Toast.LENGTH_SHORT).show();
            try {
                // Removes any partial output. SAVE_GIF_KEY is left unchanged, so if it still holds
                // "null", the next GIF tap converts again.
                File gifFile = new File(gifOutPutPath);
                gifFile.delete();
                Log.e(TAG, "Delete Video File:" + gifOutPutPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSuccess(String s) {
            progressDialog.dismiss();
            // Storing the path makes later GIF taps in this visit skip conversion, and lets
            // backActivity delete the file.
            pref.putString(ConstantFlag.SAVE_GIF_KEY, gifOutPutPath);
            if (saveOnly == 0) {
                Intent intent = new Intent(SaveActivity.this, ShareActivity.class);
                intent.putExtra(ConstantFlag.GIF_KEY, gifOutPutPath);
                intent.putExtra(ConstantFlag.VIDEO_KEY, videoInputPath);
                intent.putExtra(ConstantFlag.OPERATION_KEY, "Gif");
                startActivity(intent);
            } else {
                // The save-as path set operationKey to "Gif" before exporting, so saveFile takes
                // the GIF branch and copies gifOutPutPath.
                saveFile(btn_saveAs);
            }
        }

        @Override
        public void onProgress(String s) {
            Log.e(TAG, "Progress command : ffmpeg " + s);

            // Show the percentage of the video processed so far, taken from the "time=" field
            if (s.contains("time=")) {
                // The 11 characters after the last "time=" hold a time such as 00:00:05.00. It is
                // converted to milliseconds and divided by the duration; for example, 5000 of
                // 20000 ms shows 25%. The double cast makes the division floating-point, so values
                // below the duration do not truncate to 0.
                progressDialog.setMessage(getResources().getString(R.string.apply_loader) +
                        (int) ((double)
                                VideoControl.progressDurationInMs(
                                        s.substring(
                                                s.lastIndexOf("time=") + 5,
                                                s.lastIndexOf("time=") + 16))
                                / durationInMs * 100) +
                        "%             ");
            }
        }

        @Override
        public void onStart() {
            Log.d(TAG, "Started command : ffmpeg " + command);
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "Finished command : ffmpeg " + command);
        }
    }

    /**
     * Button handler of the unsupported-device dialog; it closes this screen.
     */
    class unsupportedDialogInterface implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }

    /**
     * Only failure is handled; a successful load needs no action here.
     */
    class loadBinaryResponseHandler extends LoadBinaryResponseHandler {
        @Override
        public void onFailure() {
            showUnsupportedExceptionDialog();
        }
    }

    @Override
    protected void onPause() {
        videoView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the preview that onPause paused.
        videoView.start();

        // This local variable shadows the field, so saveFile's target folder is not affected.
        File outpuFolder = new File(Environment.getExternalStorageDirectory() + "/LoopVid");
        if (!outpuFolder.exists()) {
            outpuFolder.mkdir();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player once the activity is being destroyed.
        videoView.stopPlayback();
    }
}
