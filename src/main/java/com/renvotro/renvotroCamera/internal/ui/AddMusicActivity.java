/*
 * Lets the user pick an audio track from a list, preview part of it between the two thumbs of a
 * slice seek bar, and then put that audio onto the video passed in through the intent. Each pick
 * builds a new MediaPlayer. The StateObserver handler then moves the seek bar's playhead every 50
 * ms and, once a thumb has been dragged, loops playback inside the slice. Save runs a chain of
 * steps. An AsyncTask first copies the track into the app's audio folder. FFmpeg stage one then
 * cuts it from the saved start time into temp.mp3, and stage two combines the video stream with
 * that audio into a new mp4. audioFlag records which stage a success callback belongs to, and
 * command keeps its initial text "null" until a track has been picked, which decides whether save
 * runs FFmpeg at all.
 */
package com.renvotro.renvotroCamera.internal.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.renvotro.renvotroCamera.R;
import com.renvotro.renvotroCamera.internal.ConstantFlag;
import com.renvotro.renvotroCamera.internal.ui.adapter.MyLibraryAdapter;
import com.renvotro.renvotroCamera.internal.ui.model.AudioInfo;
import com.renvotro.renvotroCamera.internal.ui.network.AdsClass;
import com.renvotro.renvotroCamera.internal.ui.utils.Preferen;
import com.renvotro.renvotroCamera.internal.ui.view.VideoSliceSeekBar;
import com.renvotro.renvotroCamera.internal.utils.VideoControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class AddMusicActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AddMusicActivity";
    /**
     * Static, so the adapter outlives this instance and can be reached without a reference to the
     * activity.
     */
    public static MyLibraryAdapter myLibraryAdapter;
    public static ImageView btn_back;
    public ArrayList<AudioInfo> allAudio = new ArrayList<>();
    RecyclerView audioLibraryRecyclerView;
    private VideoSliceSeekBar seekbar = null;
    private TextView start_time, end_time;
    private MediaPlayer mp = new MediaPlayer();
    /**
     * command keeps its initial text "null" until the first pick, and the save button checks that
     * text to skip FFmpeg entirely.
     */
    private String audioPath, videoPath, output_oudio_path, command = "null";
    private TextView play_stop, song_name;
    private ImageView btn_save, btn_play;
    private Typeface tf;
    private TextView titleBar;
    private LinearLayout music_control_layout;
    LinearLayout adlayout;
    /**
     * Playback position in ms that play resumes from. It is set when pausing, and when the left
     * thumb moves while audio is playing.
     */
    int startPos;
    private Preferen pref;
    /**
     * oneTimeFlag turns to 1 on the first thumb drag and switches the observer to slice-bounded
     * looping for the rest of the activity's life. audioFlag is 1 while stage one runs and 2 while
     * stage two runs.
     */
    private int mStartPos, mEndPos, oneTimeFlag, audioFlag = 0;
    private ProgressDialog progressDialog;
    private String tempAudioPath, video_output_path;
    /**
     * Length of the selected track, used by onProgress as the 100% mark for both FFmpeg stages.
     */
    private long durationInMs;
    private StateObserver videoStateObserver = new StateObserver();
    FFmpeg ffmpeg;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_music_activity);

        adlayout = findViewById(R.id.adlayout);

        // Reuses the shared ad helper from RenvotroCameraActivity when one exists; otherwise
        // creates it and also loads full-screen ads.
        if (RenvotroCameraActivity.adsClass != null) {
            RenvotroCameraActivity.adsClass.showFbInterstitial();
            RenvotroCameraActivity.adsClass.loadFacebookNativeAd(adlayout);
        } else {
            RenvotroCameraActivity.adsClass = new AdsClass(this);
            RenvotroCameraActivity.adsClass.loadFacebookFullscreenAds();
            RenvotroCameraActivity.adsClass.loadFacebookNativeAd(adlayout);
        }

        pref = new Preferen(getApplicationContext());
        tf = Typeface.createFromAsset(getAssets(), "fonts/aftaserifthin.otf");
        // Read before the adapter below is built from this list.
        allAudio = getAllAudioFiles();

        Intent intent = getIntent();
        if (intent != null) {
            // videoPath stays null when the extra is absent. It is still passed on to SaveActivity
            // and used as stage two's input.
            videoPath = intent.getStringExtra(ConstantFlag.VIDEO_KEY);
            Log.e(TAG, "Incoming Input File: " + videoPath);
        }

        // The returned path is discarded here; the same call is repeated wherever the audio folder
        // path is needed.
        makeSubAppFolder(makeAppFolder("LoopVid"), "audio");

        titleBar = findViewById(R.id.txt_TitleBar);
        titleBar.setTypeface(tf);

        audioLibraryRecyclerView = findViewById(R.id.audio_recyclerview);
        audioLibraryRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        audioLibraryRecyclerView.setAdapter(myLibraryAdapter = new MyLibraryAdapter(getApplicationContext(), allAudio));
        music_control_layout = findViewById(R.id.playerr_layout);

        // On each selection, the current player is released and replaced by a new one. It is
        // prepared synchronously, the slice is reset to the whole track, and playback starts from
        // 0.
        myLibraryAdapter.setItemClickCallback(new SingleCallback<Boolean, AudioInfo, Integer>() {
            @Override
            public void onSingleCallback(Boolean isSelected, AudioInfo audio, Integer position) {
                if (audio != null) {
                    music_control_layout.setVisibility(View.VISIBLE);
                    audioPath = audio.getAudioPath();
                    // Stored for the percentage shown in onProgress while saving.
                    durationInMs = VideoControl.getDuration(AddMusicActivity.this, Uri.parse(audioPath));
                    song_name.setText(getFileName(audioPath));
                    try {
                        if (mp != null) {
                            // Frees the previous track's player before it is replaced, so only one
                            // player holds resources.
                            mp.release();
                        }
                        mp = new MediaPlayer();
                        try {
                            mp.setDataSource(audioPath);
                            // prepare() blocks the UI thread until the file is ready. If it
                            // throws, the inner catch skips everything up to the end of that
                            // block, so playback does not start.
                            mp.prepare();
                            seekbar.setMaxValue(mp.getDuration());
                            mp.seekTo(0);
                            seekbar.setLeftProgress(0);
                            seekbar.setRightProgress(mp.getDuration());
                            seekbar.videoPlayingProgress(seekbar.getLeftProgress());
                            mp.start();
                            videoStateObserver.startVideoProgressObserving();
                            play_stop.setText("isPlaying");
                            btn_play.setImageResource(R.drawable.ic_btn_pause);
                            start_time.setText(getTotalTime(mp.getCurrentPosition()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        seekbar.setMaxValue(mp.getDuration());
                        // After the track reaches its end, start() plays it again from the
                        // beginning, which loops the whole track.
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        // The slice starts at 0 again, so stage one does too until the next drag.
                        pref.putString(ConstantFlag.STARTING_TIME, "00:" + getTimeForTrackFormat(0, true));
                        // Before the first save, tempAudioPath and output_oudio_path are still
                        // null, so this string is mainly a marker that a track was picked.
                        // onPostExecute rebuilds it with real paths.
                        command = "-i " + tempAudioPath + " -strict experimental -acodec copy -ss " + pref.getString(ConstantFlag.STARTING_TIME) + " -b 2097152 " + output_oudio_path;
                    } catch (IllegalArgumentException ie) {
                        ie.printStackTrace();
                    } catch (RuntimeException re) {
                        re.printStackTrace();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Video error", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        btn_back = findViewById(R.id.btnback_text);
        btn_back.setOnClickListener(this);

        btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);

        btn_play = findViewById(R.id.btn_paly_pause);
        btn_play.setOnClickListener(this);

        start_time = findViewById(R.id.total_time);
        song_name = findViewById(R.id.song_name);
        song_name.setSelected(true);
        end_time = findViewById(R.id.current_time);
        seekbar = findViewById(R.id.seek_bar);
        play_stop = findViewById(R.id.play_stop);

        seekbar.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {

            @Override
            public void SeekBarValueChanged(int leftThumb, int rightThumb) {
                Log.e("leftThumb:", leftThumb + " rightThumb:" + rightThumb);
                // start_time shows the left thumb and end_time the right one, both in ms.
                start_time.setText(getTimeForTrackFormat(leftThumb, true));
                pref.putString(ConstantFlag.STARTING_TIME, "00:" + getTimeForTrackFormat(leftThumb, true));
                end_time.setText(getTimeForTrackFormat(rightThumb, true));

                oneTimeFlag = 1;
                // Integer division to whole seconds, e.g. a left thumb at 12750 ms gives 12.
                mStartPos = leftThumb / 1000;
                mEndPos = rightThumb / 1000;

                // Only a moved left thumb matters, and only while playing: playback jumps to the
                // new left edge. A paused player keeps startPos, so play resumes where it was
                // paused rather than at the new edge.
                if (startPos != leftThumb) {
                    if (mp.isPlaying()) {
                        mp.pause();
                        mp.seekTo(seekbar.getLeftProgress());
                        startPos = leftThumb;
                        seekbar.videoPlayingProgress(seekbar.getLeftProgress());
                        mp.start();
                        videoStateObserver.startVideoProgressObserving();
                    }
                }

            }
        });

        initUI();

        ffmpeg = FFmpeg.getInstance(this);
        // Loading is asynchronous. A failure reaches loadBinaryResponseHandler.onFailure, which
        // shows the same dialog as an unsupported device.
        loadFFMpegBinary();
    }

    private void initUI() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait. ");
        progressDialog.setCancelable(false);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btnback_text) {
            onBackPressed();
        } else if (id == R.id.btn_paly_pause) {

            // Play state is tracked through the label's text, "isPlaying" or "isPause", which
            // onResume also reads.
            if (play_stop.getText().equals("isPlaying")) {
                // Saved before pausing so the next press can seek back to the same point.
                startPos = mp.getCurrentPosition();
                mp.pause();
                play_stop.setText("isPause");
                btn_play.setImageResource(R.drawable.ic_btn_play);
            } else {
                mp.seekTo(startPos);
                seekbar.videoPlayingProgress(seekbar.getLeftProgress());
                mp.start();
                videoStateObserver.startVideoProgressObserving();

                play_stop.setText("isPlaying");
                btn_play.setImageResource(R.drawable.ic_btn_pause);
            }
        } else if (id == R.id.btn_save) {
            // Set before the chain starts so the first FFmpeg success is handled as stage one.
            audioFlag = 1;
            if (command.equals("null")) {
                // Finishes the SaveActivity held in its static field before opening a new one with
                // the unchanged video, so the old instance does not stay open under the new one.
                SaveActivity.saveActivity.finish();
                Intent save = new Intent(AddMusicActivity.this, SaveActivity.class);
                save.putExtra(ConstantFlag.VIDEO_KEY, videoPath);
                startActivity(save);
                finish();

            } else {
                // A playing track is paused; the copy starts whether or not it played.
                if (mp != null) {
                    if (mp.isPlaying()) {
                        mp.pause();
                    }
                    copyAudioFile(audioPath);
                }
            }
        }
    }

    private void copyAudioFile(String file) {
        // Replaces the dialog made in initUI. It cannot be cancelled and stays up until a copy or
        // FFmpeg failure, or the end of stage two.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new copyAudioFile(file).execute("");
    }

    /**
     * Copies the selected track to LoopVid/audio/audio.mp3 off the main thread. It returns false
     * when the copy fails, and stage one then does not run.
     */
    private class copyAudioFile extends AsyncTask<String, Void, Boolean> {
        String audioPath;

        public copyAudioFile(String path) {
            this.audioPath = path;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // The source is opened first, so a missing track throws and returns false before the
            // old copy is deleted.
            try (FileInputStream fis = new FileInputStream(new File(audioPath))) {
                File temp_path = new File(makeSubAppFolder(makeAppFolder("LoopVid"), "audio") + "/audio.mp3");
                if (temp_path.exists()) {
                    temp_path.delete();
                }
                // Written on the background thread and read in onPostExecute on the main thread;
                // AsyncTask makes this field's new value visible there.
                tempAudioPath = makeSubAppFolder(makeAppFolder("LoopVid"), "audio") + "/audio.mp3";
                try (FileOutputStream fos = new FileOutputStream(tempAudioPath)) {
                    byte buf[] = new byte[1024];
                    int len;
                    // Copies in 1 KB chunks until read returns -1 at the end of the file.
                    while ((len = fis.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // On failure audioFlag stays 1, and the next save sets it to 1 again, so a retry
            // starts cleanly from stage one.
            if (!aBoolean) {
                progressDialog.dismiss();
                Toast.makeText(AddMusicActivity.this, "Failed to save Video", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                output_oudio_path = makeSubAppFolder(makeAppFolder("LoopVid"), "audio") + "/temp.mp3";
                File temp_path = new File(output_oudio_path);
                // Removed first because the command passes no -y flag, so ffmpeg would not
                // overwrite an existing file.
                if (temp_path.exists()) {
                    temp_path.delete();
                }

                // -ss placed after -i cuts the output from the stored start time, e.g. "-ss 00:"
                // followed by the left thumb's formatted time. Audio frames are copied rather than
                // re-encoded.
                command = "-i " + tempAudioPath + " -strict experimental -acodec copy -ss " + pref.getString(ConstantFlag.STARTING_TIME) + " -b 2097152 " + output_oudio_path;
                // Arguments are split on single spaces, so both paths must contain no spaces or
                // they break into separate arguments.
                String[] cmd = command.split(" ");
                if (cmd.length != 0) {
                    execFFmpegBinary(cmd);
                } else {
                    Toast.makeText(AddMusicActivity.this, command, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadFFMpegBinary() {
        try {
            ffmpeg.loadBinary(new loadBinaryResponseHandler());
        } catch (FFmpegNotSupportedException e) {
            // The dialog's only button finishes the activity, because nothing can be saved without
            // the binary.
            showUnsupportedExceptionDialog();
        }
    }

    private void showUnsupportedExceptionDialog() {
        new AlertDialog.Builder(this)
                .setIcon(getResources().getDrawable(R.drawable.app_icon))
                .setTitle("devise not supported")
                .setMessage("devise not supported")
                .setCancelable(false)
                .setPositiveButton("Cancel", new unsupportedDialogInterface())
                .create()
                .show();
    }

    private void execFFmpegBinary(final String[] command) {
        try {
            // If FFmpeg is already running a command, this one is not started.
            ffmpeg.execute(command, new executeBinaryResponseHandler(command));
        } catch (FFmpegCommandAlreadyRunningException e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Stops audio before the activity is left.
        if (mp != null)
            if (mp.isPlaying())
                mp.pause();
        super.onBackPressed();
    }

    class unsupportedDialogInterface implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AddMusicActivity.this.finish();
        }
    }

    class loadBinaryResponseHandler extends LoadBinaryResponseHandler {

        @Override
        public void onFailure() {
            showUnsupportedExceptionDialog();
        }
    }

    class executeBinaryResponseHandler extends ExecuteBinaryResponseHandler {

        /**
         * Kept only so onStart and onFinish can log the command.
         */
        final String[] commandArgs;

        executeBinaryResponseHandler(String[] commandArgs) {
            super();
            this.commandArgs = commandArgs;
        }

        @Override
        public void onFailure(String s) {
            Log.e(TAG, "Failure command : ffmpeg " + s);

            // Either stage failing ends the chain here with a toast.
            progressDialog.dismiss();
            Toast.makeText(AddMusicActivity.this, "Failed to save Video", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(String s) {
            // Stage 1 trimmed the audio; stage 2 merged it into the video
            if (audioFlag == 1) {
                // Updated before stage two is launched so its success takes the other branch.
                audioFlag = 2;
                video_output_path = makeSubAppFolder(makeAppFolder("LoopVid"), "video") + "/VID_" + System.currentTimeMillis() + ".mp4";
                // -map 0:v:0 takes the first video stream of the input video and -map 1:a:0 the
                // first audio stream of temp.mp3. -c copy keeps both streams unencoded, and
                // -shortest ends the file when the shorter of the two runs out.
                command = "-i " + videoPath + " -i " + output_oudio_path + " -strict experimental -vcodec mpeg4 -b 2097152 -c copy -map 0:v:0 -map 1:a:0 -shortest " + video_output_path;
                String[] cmd = command.split(" ");
                if (cmd.length != 0) {
                    execFFmpegBinary(cmd);
                } else {
                    Toast.makeText(AddMusicActivity.this, "null command", Toast.LENGTH_LONG).show();
                }
            } else if (audioFlag == 2) {

                // Stage two finished: the dialog closes and the old SaveActivity is finished. The
                // temp audio and the original input video are then deleted, and a new SaveActivity
                // opens on the merged file.
                progressDialog.dismiss();
                SaveActivity.saveActivity.finish();
                try {
                    // A missing file makes delete() return false rather than throw. A null
                    // videoPath throws from the File constructor and lands in the catch, and the
                    // remaining steps still run.
                    new File(output_oudio_path).delete();
                    new File(videoPath).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent save = new Intent(AddMusicActivity.this, SaveActivity.class);
                save.putExtra(ConstantFlag.VIDEO_KEY, video_output_path);
                startActivity(save);
                finish();
            }
        }

        @Override
        public void onProgress(String s) {
            Log.e(TAG, "Progress command : ffmpeg " + s);

            String progress = "Please wait. ";
            // ffmpeg reports lines containing "time=" followed by an 11-character stamp such as
            // 00:00:15.00. With a 60000 ms track that stamp gives 15000 / 60000 × 100 = 25%.
            if (s.contains("time=")) {
                int index = s.lastIndexOf("time=") + 5;
                String timeStr = s.substring(index, index + 11);
                long stamp = VideoControl.progressDurationInMs(timeStr);
                int pro = (int) (((double) stamp / durationInMs) * 100);
                progress = progress + pro + "%             ";

                progressDialog.setMessage(progress);
            }
        }

        @Override
        public void onStart() {
            Log.d(TAG, "Started command : ffmpeg " + commandArgs);
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "Finished command : ffmpeg " + commandArgs);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mp != null) {
            // Playback is paused here; onResume starts it again if play_stop says it was playing.
            mp.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only resumes if the label shows audio was playing before onPause.
        if (mp != null && play_stop.getText().equals("isPlaying")) {
            mp.start();
            videoStateObserver.startVideoProgressObserving();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending poll message and the posted runnable, so no callback touches the
        // player after it is released.
        videoStateObserver.removeCallbacksAndMessages(null);
        if (mp != null) {
            mp.stop();
            mp.release();
        }
    }

    /**
     * Created during field initialisation on the UI thread, so its messages run there. Each
     * message updates the playhead, then reposts itself through observerWork after 50 ms while
     * audio plays.
     */
    private class StateObserver extends Handler {
        /**
         * Blocks a second message from being sent while one is already waiting to run.
         */
        private boolean alreadyStarted = false;

        private Runnable observerWork = new Runnable() {
            @Override
            public void run() {
                startVideoProgressObserving();
            }
        };

        private void startVideoProgressObserving() {
            if (!alreadyStarted) {
                alreadyStarted = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Cleared first so the runnable posted below can send the next message.
            alreadyStarted = false;
            seekbar.videoPlayingProgress(mp.getCurrentPosition());
            if (oneTimeFlag == 0) {
                // Polls while playing; play, a pick and onResume start it again.
                if (mp.isPlaying()) {
                    postDelayed(observerWork, 50);
                }
            } else {
                // Keeps polling while playing inside the slice. Otherwise it jumps back to the
                // left edge and restarts if still playing, or lets the chain stop if paused.
                if (mp.isPlaying() && mp.getCurrentPosition() < seekbar.getRightProgress()) {
                    postDelayed(observerWork, 50);
                } else {
                    // Reaching the right edge while playing jumps back to the left edge and keeps
                    // looping. A paused player falls through and the polling stops.
                    if (mp.isPlaying()) {
                        mp.pause();
                        mp.seekTo(seekbar.getLeftProgress());
                        seekbar.videoPlayingProgress(seekbar.getLeftProgress());
                        mp.start();
                        videoStateObserver.startVideoProgressObserving();
                    }
                    // Runs on both paths, after the loop-back and after a pause.
                    seekbar.setSliceBlocked(false);
                    seekbar.removeVideoStatusThumb();
                }
            }
        }
    }

}
