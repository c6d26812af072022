/*
 * Drives AddMusicActivity end to end under Robolectric. setUp prepares the device, makes a
 * two-second clip and opens SaveActivity on it. Each test reaches the music screen through
 * SaveActivity's add-music button, with a RoboCursor listing tracks that the host's ffmpeg
 * generated. Tests then tap rows, drag the slice bar with real touch events and save, waiting
 * while FFmpeg works on other threads. ffprobe checks the resulting files. The activity's player,
 * handler and dialog are private fields, so they are read by reflection.
 */
package com.renvotro.renvotroCamera.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvotro.renvotroCamera.R;
import com.renvotro.renvotroCamera.internal.ConstantFlag;
import com.renvotro.renvotroCamera.internal.ui.utils.Preferen;
import com.renvotro.renvotroCamera.internal.ui.view.VideoSliceSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AddMusicActivityTest {
    private String clip;
    private SaveActivity saveActivity;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // Setting the flag to 1 keeps SaveActivity from offering the rating dialog in the middle
        // of the flows under test.
        SaveActivity.rateAppFlag = 1;
        clip = Device.clip("clip.mp4", 2);
        saveActivity = Device.start(Device.build(SaveActivity.class, clip));
    }

    /**
     * An mp3 track of this many seconds on the device's storage.
     */
    private String track(String name, int seconds) throws Exception {
        String path = new File(Environment.getExternalStorageDirectory(), name).getPath();
        // Writes a 440 Hz sine of the given length. Device.run adds -y, so a file left from an
        // earlier run is overwritten.
        Device.run("-f lavfi -i sine=frequency=440:duration=" + seconds + " " + path);
        // The media shadows don't read the file, so its duration is registered for both the
        // retriever and the player.
        Device.register(path, seconds * 1000);
        return path;
    }

    /**
     * Opens the screen from SaveActivity's add-music button, with these tracks in the media store.
     */
    private AddMusicActivity open(String... tracks) throws Exception {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA));
        Object[][] rows = new Object[tracks.length][];
        for (int i = 0; i < tracks.length; i++) {
            // Rows follow BaseActivity's projection: title first, then path. The title is the file
            // name, which the list shows.
            rows[i] = new Object[]{new File(tracks[i]).getName(), tracks[i]};
        }
        cursor.setResults(rows);
        // This must be set before the click, because the new screen queries the media store when
        // it starts.
        shadowOf(saveActivity.getContentResolver()).setCursor(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor);
        saveActivity.findViewById(R.id.btn_add_music).performClick();
        // The click only records an intent. Device.next starts the activity from it and waits for
        // FFmpeg's binary.
        return Device.next(saveActivity, AddMusicActivity.class);
    }

    private MediaPlayer player(AddMusicActivity activity) {
        // Each pick replaces the player in the private field mp, so call this again after every
        // pick.
        return ReflectionHelpers.getField(activity, "mp");
    }

    private void pick(AddMusicActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.audio_recyclerview);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Idles the main looper so that work the tap posted has run before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drags a thumb of the slice bar from one value to another.
     */
    private void drag(AddMusicActivity activity, int from, int to) {
        VideoSliceSeekBar bar = activity.findViewById(R.id.seek_bar);
        float[] x = new float[2];
        int[] values = {from, to};
        for (int i = 0; i < 2; i++) {
            float radius = 10 * activity.getResources().getDisplayMetrics().density;
            // Repeats VideoSliceSeekBar.toX, reading maxValue by reflection. On a 3000 ms track,
            // value 1000 lies a third of the way along the inset track.
            x[i] = radius + (bar.getWidth() - 2 * radius) * values[i] / ReflectionHelpers.<Integer>getField(bar, "maxValue");
        }
        long now = SystemClock.uptimeMillis();
        // The down event at the from value selects the thumb nearer to it, and the move and up
        // events at the to value place it there.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x[0], 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x[1], 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x[1], 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(AddMusicActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Saves and waits for SaveActivity to reopen; returns the path it was given.
     */
    private String save(AddMusicActivity activity) throws Exception {
        activity.findViewById(R.id.btn_save).performClick();
        // Saving runs FFmpeg off the main thread, so the looper is pumped until this screen
        // finishes. The old SaveActivity must have been closed by then.
        Device.waitFor(activity::isFinishing);
        assertTrue(saveActivity.isFinishing());
        // VideoPath is the same extra key that Device.build uses for the clip path.
        return Device.next(activity, SaveActivity.class).getIntent().getStringExtra("VideoPath");
    }

    private double seconds(String path) throws Exception {
        // ffprobe prints the container's duration in seconds as a single bare number.
        return Double.parseDouble(Device.run("ffprobe -v error -show_entries format=duration -of csv=p=0 " + path));
    }

    @Test
    public void listsEveryTrackByName() throws Exception {
        AddMusicActivity activity = open(track("a.mp3", 3), track("b.mp3", 2));
        RecyclerView list = activity.findViewById(R.id.audio_recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        // Rows keep the cursor's order, and each row's view is itself the TextView.
        assertEquals("b.mp3", ((TextView) list.findViewHolderForAdapterPosition(1).itemView).getText().toString());
    }

    @Test
    public void tapPlaysTheTrackOnALoopOverTheWholeBar() throws Exception {
        AddMusicActivity activity = open(track("a.mp3", 3), track("b.mp3", 2));
        pick(activity, 0);
        MediaPlayer first = player(activity);
        pick(activity, 1);
        // Picking a second track releases the first player, so its shadow ends in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        VideoSliceSeekBar bar = activity.findViewById(R.id.seek_bar);
        assertEquals("b.mp3", text(activity, R.id.song_name));
        assertEquals(0, bar.getLeftProgress());
        // The bar's maximum is the track length in ms, and a pick resets the slice to the whole
        // track: 0 to 2000 for the two-second b.mp3.
        assertEquals(2000, bar.getRightProgress());
        MediaPlayer player = player(activity);
        assertTrue(player.isPlaying());
        // Waiting 2500 ms, past the 2000 ms end, checks that playback loops instead of stopping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(player.isPlaying());
    }

    @Test
    public void draggingAThumbTrimsAndRestartsPlaybackInsideTheSlice() throws Exception {
        AddMusicActivity activity = open(track("a.mp3", 3));
        pick(activity, 0);
        // The first drag moves the left thumb from 0 to 1000. The second starts at 3000, nearer
        // the right thumb, and brings it to 2000, leaving a slice from 1000 to 2000.
        drag(activity, 0, 1000);
        drag(activity, 3000, 2000);
        // total_time shows the slice's length, current_time its end, and the preference stores its
        // start as HH:MM:SS.
        assertEquals("00:01", text(activity, R.id.total_time));
        assertEquals("00:02", text(activity, R.id.current_time));
        assertEquals("00:00:01", new Preferen(activity).getString(ConstantFlag.STARTING_TIME));
        MediaPlayer player = player(activity);
        // Playback restarts from the slice start, give or take 50 ms.
        assertEquals(1000, player.getCurrentPosition(), 50);
        // One pass round the slice: Robolectric's player, once seeked before its first start,
        // also reports a completion that a device's would not, which the app answers from 0.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(player.isPlaying());
            // The 2100 bound allows one 100 ms step past the slice end before playback is sent
            // back.
            assertTrue(player.getCurrentPosition() >= 1000 && player.getCurrentPosition() <= 2100);
        }
    }

    @Test
    public void playPauseTogglesPlaybackAndItsIcon() throws Exception {
        AddMusicActivity activity = open(track("a.mp3", 3));
        pick(activity, 0);
        ImageView button = activity.findViewById(R.id.btn_paly_pause);
        button.performClick();
        assertFalse(player(activity).isPlaying());
        assertEquals(R.drawable.ic_btn_play, shadowOf(button.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Pausing also stops the periodic observer: after 100 ms, no observerWork callback is
        // still posted on videoStateObserver.
        Handler observer = ReflectionHelpers.getField(activity, "videoStateObserver");
        assertFalse(observer.hasCallbacks(ReflectionHelpers.getField(observer, "observerWork")));
        button.performClick();
        assertTrue(player(activity).isPlaying());
        assertEquals(R.drawable.ic_btn_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void saveWithoutATrackReopensTheSameClip() throws Exception {
        AddMusicActivity activity = open();
        // With no track picked, save hands SaveActivity the original clip path unchanged.
        assertEquals(clip, save(activity));
    }

    @Test
    public void saveMergesTheTrimmedTrackIntoTheClip() throws Exception {
        AddMusicActivity activity = open(track("a.mp3", 3));
        pick(activity, 0);
        drag(activity, 0, 2000);
        String video = save(activity);
        // The output goes to LoopVid/video under external storage, named VID_ followed by digits.
        assertTrue(video.matches(Environment.getExternalStorageDirectory() + "/LoopVid/video/VID_\\d+\\.mp4"));
        // Exactly one video stream and one audio stream, in that order.
        assertEquals("video\naudio", Device.run("ffprobe -v error -show_entries stream=codec_type -of csv=p=0 " + video));
        // The slice from 2000 to 3000 of the 3 s track lasts 1 s, and the output follows it to
        // within 0.2 s.
        assertEquals(1.0, seconds(video), 0.2);
        // A successful merge deletes the input clip and the temporary trimmed track.
        assertFalse(new File(clip).exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "LoopVid/audio/temp.mp3").exists());
        // The message ends in a percentage, so at least one progress callback reached the dialog.
        assertTrue(shadowOf((android.app.ProgressDialog) ReflectionHelpers.getField(activity, "progressDialog"))
                .getMessage().toString().matches("Please wait. \\d+%\\s*"));
    }

    @Test
    public void saveRightAfterPickingTakesTheTrackFromItsStart() throws Exception {
        AddMusicActivity activity = open(track("a.mp3", 3), track("b.mp3", 3));
        pick(activity, 0);
        drag(activity, 0, 2000);
        // Picking b.mp3 resets the slice to its full 3 s, so the earlier drag on a.mp3 no longer
        // counts. The expected 2 s matches the clip's length.
        pick(activity, 1);
        // A paused track is saved too.
        activity.findViewById(R.id.btn_paly_pause).performClick();
        assertEquals(2.0, seconds(save(activity)), 0.2);
    }

    @Test
    public void failedMergeSaysSo() throws Exception {
        File notAudio = new File(Environment.getExternalStorageDirectory(), "note.mp3");
        java.nio.file.Files.write(notAudio.toPath(), "not a track".getBytes());
        // The text file is registered with a 3000 ms duration, so the player shadow accepts it and
        // only FFmpeg's merge fails.
        Device.register(notAudio.getPath(), 3000);
        AddMusicActivity activity = open(notAudio.getPath());
        pick(activity, 0);
        activity.findViewById(R.id.btn_save).performClick();
        // The toast is the only sign of failure, and the screen stays open.
        Device.waitFor(() -> "Failed to save Video".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backPausesAndCloses() throws Exception {
        AddMusicActivity activity = open(track("a.mp3", 3));
        pick(activity, 0);
        activity.findViewById(R.id.btnback_text).performClick();
        // Leaving through btnback_text pauses the player before the screen finishes.
        assertFalse(player(activity).isPlaying());
        assertTrue(activity.isFinishing());

        // A mips ABI and a cleared FFmpeg singleton make the next screen's binary load fail as
        // unsupported, so its dialog appears. Device.setUp resets both for the next test.
        ReflectionHelpers.setStaticField(android.os.Build.class, "CPU_ABI", "mips");
        ReflectionHelpers.setStaticField(com.github.hiteshsondhi88.libffmpeg.FFmpeg.class, "instance", null);
        activity = Device.build(AddMusicActivity.class, clip).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("devise not supported", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
