/*
 * Helpers shared by the UI tests. setUp must run first in each test, because it resets static
 * state that outlives a single test. Clips and tracks are made by the host machine's ffmpeg and
 * then registered with the media shadows, which don't read file contents. build, start and next
 * launch screens with the clip path under VideoPath. start and waitFor pump the main looper while
 * FFmpeg finishes on other threads.
 */
package com.renvotro.renvotroCamera.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * What a real device knows by itself and Robolectric does not: an x86 processor, so that FFmpeg
 * runs the stand-in binary, the media files' durations, and real clips and tracks made by ffmpeg.
 */
final class Device {

    /**
     * Makes the device x86, its media players answer a call in a wrong state as a device's do,
     * with an error rather than a crash, and replaces the FFmpeg instance that an earlier test kept. FFmpeg's
     * constructor masks the flags of the ApplicationInfo that it is given; a device's package
     * manager hands out copies, Robolectric's shares that one, so its flags are put back.
     */
    static void setUp() {
        // The FFmpeg library reads CPU_ABI when loading its binary. AddMusicActivityTest sets mips
        // to take the unsupported path.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        // This applies to every player created afterwards in the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // getInstance keeps a static singleton, so clearing it makes the next call build a new one
        // for this test's application.
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // The flags are saved before the one construction and restored after it. Later getInstance
        // calls return the kept instance and don't touch them again.
        int flags = info.flags;
        FFmpeg.getInstance(RuntimeEnvironment.getApplication());
        info.flags = flags;
    }

    /**
     * Runs this machine's ffmpeg (or ffprobe, when args start with it) and returns what it printed.
     */
    static String run(String args) throws Exception {
        // The split is on single spaces, so neither the arguments nor file paths may contain one.
        // ffprobe commands run as given; all others get "ffmpeg -y -v error" in front.
        String[] command = args.startsWith("ffprobe") ? args.split(" ")
                : ("ffmpeg -y -v error " + args).split(" ");
        // stderr is merged into stdout, so ffmpeg's error messages land in the returned text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // A non-zero exit fails the test, showing the command and everything it printed.
        assertEquals(Arrays.toString(command) + output, 0, process.waitFor());
        return output.trim();
    }

    /**
     * A 320x240 clip with sound, seconds long, on the device's external storage.
     */
    static String clip(String name, int seconds) throws Exception {
        String path = new File(Environment.getExternalStorageDirectory(), name).getPath();
        // testsrc draws a 320x240 pattern at 10 frames a second and sine adds a tone. -t limits
        // the output to the given seconds, and yuv420p sets the video's pixel format.
        run("-f lavfi -i testsrc=size=320x240:rate=10 -f lavfi -i sine -t " + seconds + " -pix_fmt yuv420p " + path);
        register(path, seconds * 1000);
        return path;
    }

    /**
     * Tells the media shadows the duration of the file at path.
     */
    static void register(String path, int durationMs) {
        // The retriever's duration is a string of ms, while the player's MediaInfo takes an int.
        // Both are keyed by the path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /**
     * Runs the main looper until condition holds, for at most a minute: FFmpeg's tasks end on
     * other threads and report back through it.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each pass, so a condition that never holds fails
            // after about 60 s instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each pass runs the main-thread work where FFmpeg's callbacks land, then sleeps 20 ms
            // so the worker threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static <T extends Activity> ActivityController<T> build(Class<T> type, String videoPath) {
        // VideoPath is the extra key the screens read the clip path from.
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("VideoPath", videoPath));
    }

    /**
     * Starts the screen as Android does and waits until FFmpeg has loaded its binary.
     */
    static <T extends Activity> T start(ActivityController<T> controller) throws InterruptedException {
        final T activity = controller.setup().get();
        // The binary counts as loaded once the ffmpeg file in the app's files directory is
        // executable.
        waitFor(() -> new File(activity.getFilesDir(), "ffmpeg").canExecute());
        // A final idle runs callbacks posted right after the file became executable.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The activity that activity started last, started in its turn.
     */
    static <T extends Activity> T next(Activity activity, Class<T> type) throws InterruptedException {
        // getNextStartedActivity removes the recorded intent, so each started screen can be taken
        // only once. The class check fails the test when a different screen was opened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(Robolectric.buildActivity(type, intent));
    }
}
