/*
 * Exercises SaveActivity's buttons under Robolectric, with each test starting the screen on a
 * generated clip. It checks what lands on disk, in MediaStore inserts, in toasts and in started
 * intents. Small helpers keep the order every case needs: click idles the main looper so posted
 * work runs before asserts, saveAs opens the save dialog before pressing its button, and shared
 * follows SaveActivity into ShareActivity to pull out the ACTION_SEND intent. Long exports are
 * awaited through Device.waitFor on a toast or a dialog state. SaveActivity.rateAppFlag is static,
 * so setUp resets it before every test.
 */
package com.renvotro.renvotroCamera.internal.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.renvotro.renvotroCamera.R;
import com.renvotro.renvotroCamera.internal.ui.utils.Preferen;
import com.renvotro.renvotroCamera.internal.ui.view.RateThisApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {
    /**
     * Path of the clip the screen opens on; a test may replace it before calling open, as
     * failedExportSaysSoAndLeavesNoGif does with a text file.
     */
    private String clip;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // Keeps the rating dialog's chance out of the way of the other jobs.
        SaveActivity.rateAppFlag = 1;
        clip = Device.clip("clip.mp4", 2);
    }

    private SaveActivity open() throws Exception {
        return Device.start(Device.build(SaveActivity.class, clip));
    }

    /**
     * Without idling the main looper, anything the click posts to a handler would not yet have run
     * when the caller asserts.
     */
    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialog exists only after the save button's click has been idled, so its button is looked
     * up in ShadowDialog.getLatestDialog afterwards.
     */
    private void saveAs(SaveActivity activity, int button) {
        click(activity.findViewById(R.id.btn_save));
        click(ShadowDialog.getLatestDialog().findViewById(button));
    }

    /**
     * The ACTION_SEND intent that ShareActivity hands to the share sheet.
     */
    private Intent shared(SaveActivity activity) throws Exception {
        // SaveActivity must have started ShareActivity; ShareActivity in turn starts a chooser and
        // finishes, and the ACTION_SEND intent rides inside the chooser as EXTRA_INTENT.
        ShareActivity share = Device.next(activity, ShareActivity.class);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(share.isFinishing());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private byte[] streamOf(Intent send) throws Exception {
        // Reads the shared content back through the content resolver, so the asserts compare what
        // a receiving app would get rather than a file path.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private ContentValues lastInsert(SaveActivity activity, Uri table) {
        // Every insert is scanned and later matches overwrite earlier ones, so the last insert
        // into the table wins; null means none was made.
        ContentValues found = null;
        for (ShadowContentResolver.InsertStatement insert : shadowOf(activity.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().equals(table)) {
                found = insert.getContentValues();
            }
        }
        return found;
    }

    @Test
    public void previewLoopsFittedToItsContainer() throws Exception {
        SaveActivity activity = open();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.exportvideoview));
        assertEquals(clip, video.getVideoPath());
        MediaPlayer player = new MediaPlayer();
        // Sets the shadow player's reported size to 320 by 240, a 4:3 clip, so the prepared
        // listener has dimensions to fit.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 320);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 240);
        player.setDataSource(clip);
        player.prepare();
        video.getOnPreparedListener().onPrepared(player);
        View container = activity.findViewById(R.id.layout_surface_view);
        ViewGroup.LayoutParams lp = activity.findViewById(R.id.exportvideoview).getLayoutParams();
        // Fitted means one side fills the container and neither side exceeds it; at 4:3 a width of
        // 400 must give a height of 300, within 1 for integer rounding.
        assertTrue(lp.width == container.getWidth() || lp.height == container.getHeight());
        assertTrue(lp.width <= container.getWidth() && lp.height <= container.getHeight());
        assertEquals(lp.width * 3 / 4, lp.height, 1);
        assertTrue(player.isPlaying());
        // After 2.5 seconds of main-looper time playback has stopped; feeding the completion
        // listener must start it again, which is the loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(player.isPlaying());
        video.getOnCompletionListener().onCompletion(player);
        assertTrue(player.isPlaying());
    }

    @Test
    public void shareVideoHandsTheClipToTheShareSheet() throws Exception {
        SaveActivity activity = open();
        click(activity.findViewById(R.id.save_video));
        Intent send = shared(activity);
        assertEquals("video/mp4", send.getType());
        assertArrayEquals(Files.readAllBytes(new File(clip).toPath()), streamOf(send));
    }

    @Test
    public void shareGifExportsOnceThenSharesTheSameGif() throws Exception {
        SaveActivity activity = open();
        click(activity.findViewById(R.id.save_gif));
        // progressDialog is a private field of SaveActivity, read by reflection to watch the
        // export run and finish.
        Dialog progress = ReflectionHelpers.getField(activity, "progressDialog");
        assertTrue(progress.isShowing());
        Device.waitFor(() -> !progress.isShowing());
        // The last progress message must end in a number followed by a percent sign, optionally
        // with trailing whitespace.
        assertTrue(shadowOf((android.app.ProgressDialog) progress).getMessage().toString().matches(".*\\d+%\\s*"));
        Intent send = shared(activity);
        assertEquals("image/gif", send.getType());
        byte[] gif = streamOf(send);
        assertEquals("GIF8", new String(gif, 0, 4));
        // A GIF header stores the logical screen width little-endian in bytes 6 and 7, so the
        // bytes 0xE0, 0x01 read as 480.
        assertEquals(480, (gif[6] & 0xff) | (gif[7] & 0xff) << 8);

        // A second share must reuse the exported GIF: the bytes match and the Gif folder still
        // holds exactly one file.
        click(activity.findViewById(R.id.save_gif));
        assertArrayEquals(gif, streamOf(shared(activity)));
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "Android/data/com.renvotro.renvotroCamera/Gif").list().length);
    }

    @Test
    public void saveAsVideoCopiesTheClipOnce() throws Exception {
        SaveActivity activity = open();
        // Without DCIM the copy fails: it is neither registered nor counted as the one save.
        saveAs(activity, R.id.btn_saveas_video);
        Device.waitFor(() -> "Failed to save Video".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(lastInsert(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI));

        // With DCIM present, the copy lands in DCIM/Camera as Vid_ followed by digits and .mp4,
        // byte for byte the clip, and its path is registered in MediaStore's video table.
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdir();
        saveAs(activity, R.id.btn_saveas_video);
        Device.waitFor(() -> "File Saved".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Vid_\\d+\\.mp4"));
        assertArrayEquals(Files.readAllBytes(new File(clip).toPath()), Files.readAllBytes(saved[0].toPath()));
        assertEquals(saved[0].getPath(), lastInsert(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).getAsString("_data"));

        // The third press is refused right after the click, with no wait, because one save has
        // already succeeded.
        saveAs(activity, R.id.btn_saveas_video);
        assertEquals("File Already Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveAsGifExportsFirstThenCopiesTheGif() throws Exception {
        // DCIM must exist before the export so that the copy into DCIM/Camera can succeed.
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdir();
        SaveActivity activity = open();
        saveAs(activity, R.id.btn_saveas_gif);
        Device.waitFor(() -> "File Saved".equals(ShadowToast.getTextOfLatestToast()));
        // The exported GIF's path is kept in Preferen under save_GifPath; saving as GIF must not
        // open the share screen, and the copy in DCIM/Camera must match that file byte for byte.
        String gif = new Preferen(activity).getString("save_GifPath");
        assertTrue(new File(gif).length() > 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        assertTrue(saved[0].getName().matches("Gif_\\d+\\.gif"));
        assertArrayEquals(Files.readAllBytes(new File(gif).toPath()), Files.readAllBytes(saved[0].toPath()));
        assertEquals("image/gif", lastInsert(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).getAsString("mime_type"));

        saveAs(activity, R.id.btn_saveas_gif);
        assertEquals("File Already Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addMusicAndAddEffectOpenTheirScreensWithTheClip() throws Exception {
        SaveActivity activity = open();
        click(activity.findViewById(R.id.btn_add_music));
        Intent music = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddMusicActivity.class.getName(), music.getComponent().getClassName());
        assertEquals(clip, music.getStringExtra("VideoPath"));
        click(activity.findViewById(R.id.btn_add_effect));
        Intent effect = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), effect.getComponent().getClassName());
        assertEquals(clip, effect.getStringExtra("VideoPath"));
    }

    @Test
    public void backDeletesTheClipTempFilesAndGif() throws Exception {
        SaveActivity activity = open();
        // Both files go into the external files directory and the GIF's path is stored under
        // save_GifPath, so back is shown to remove the clip, a merge.mp4 there and the recorded
        // GIF before finishing.
        File temp = new File(activity.getExternalFilesDir(null), "merge.mp4");
        File gif = new File(activity.getExternalFilesDir(null), "old.gif");
        assertTrue(temp.createNewFile() && gif.createNewFile());
        new Preferen(activity).putString("save_GifPath", gif.getPath());
        click(activity.findViewById(R.id.btn_back_save));
        assertFalse(new File(clip).exists() || temp.exists() || gif.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateDialogRatesOrNeverAndIsNotOfferedAgain() throws Exception {
        SaveActivity activity = open();
        // rateAppFlag 0 lets the dialog show; the positive button, which opens the store page, and
        // the negative one both set it to 1.
        SaveActivity.rateAppFlag = 0;
        RateThisApp.showRateDialog(activity, R.style.MyAlertDialogStyle2);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Uri.parse("market://details?id=com.renvotro.renvotroCamera"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(1, SaveActivity.rateAppFlag);

        SaveActivity.rateAppFlag = 0;
        RateThisApp.showRateDialog(activity, R.style.MyAlertDialogStyle2);
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(1, SaveActivity.rateAppFlag);
        // With the flag at 1, twenty further calls of rateDialog show no new dialog, so the latest
        // one is still the declined dialog.
        for (int i = 0; i < 20; i++) {
            activity.rateDialog();
        }
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unsupportedDeviceDialogClosesTheScreen() throws Exception {
        // Build.CPU_ABI is set to mips before the activity is built, which makes SaveActivity show
        // the not-supported dialog; pressing its positive button must finish the screen.
        ReflectionHelpers.setStaticField(android.os.Build.class, "CPU_ABI", "mips");
        SaveActivity activity = Device.build(SaveActivity.class, clip).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.device_not_supported), shadowOf(dialog).getTitle());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedExportSaysSoAndLeavesNoGif() throws Exception {
        // A text file with an .mp4 name makes the GIF export fail: the failure toast appears, the
        // Gif folder stays empty and nothing is shared.
        File notVideo = new File(Environment.getExternalStorageDirectory(), "note.mp4");
        Files.write(notVideo.toPath(), "not a video".getBytes());
        clip = notVideo.getPath();
        SaveActivity activity = open();
        click(activity.findViewById(R.id.save_gif));
        Device.waitFor(() -> "Failed to save Video".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "Android/data/com.renvotro.renvotroCamera/Gif").list().length);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void addVideoToGalleryRegistersTheVideo() throws Exception {
        SaveActivity activity = open();
        // The row is derived from the path: title is the file name, bucket_display_name is that
        // name lower-cased, and bucket_id is the hashCode of the whole lower-cased path, here
        // /sdcard/dcim/camera/vid_1.mp4.
        SaveActivity.addVideoToGallery("/sdcard/DCIM/Camera/Vid_1.mp4", activity);
        ContentValues row = lastInsert(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        assertEquals("Vid_1.mp4", row.getAsString("title"));
        assertEquals("/sdcard/DCIM/Camera/Vid_1.mp4", row.getAsString("_data"));
        assertEquals("video/mp4", row.getAsString("mime_type"));
        assertEquals("vid_1.mp4", row.getAsString("bucket_display_name"));
        assertEquals("/sdcard/dcim/camera/vid_1.mp4".hashCode(), (int) row.getAsInteger("bucket_id"));
    }
}
