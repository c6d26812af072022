/*
 * Drives the effect flow end to end under Robolectric. A started SaveActivity opens
 * FilterActivity, the test picks list row 0 and saves, and then follows the result into a fresh
 * SaveActivity. The saved video's first frame is decoded through Device.run and checked pixel by
 * pixel for grey.
 */
package com.renvotro.renvotroCamera.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.renvotro.renvotroCamera.R;
import com.renvotro.renvotroCamera.internal.ConstantFlag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    @Test
    public void greyEffectReopensSaveActivityOnAGreyClip() throws Exception {
        Device.setUp();
        SaveActivity.rateAppFlag = 1;
        SaveActivity saveActivity = Device.start(Device.build(SaveActivity.class, Device.clip("clip.mp4", 1)));
        saveActivity.findViewById(R.id.btn_add_effect).performClick();
        FilterActivity activity = Device.next(saveActivity, FilterActivity.class);
        ListView effects = activity.findViewById(R.id.effect_list);
        // Clicking row 1 before row 0 makes the final pick a change of selection; the asserts then
        // check that both ConstantFlag.selectedEffect and the list's checked row follow the last
        // click.
        effects.performItemClick(effects.getChildAt(1), 1, 1);
        effects.performItemClick(effects.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ConstantFlag.selectedEffect);
        assertEquals(0, effects.getCheckedItemPosition());

        activity.findViewById(R.id.btn_save).performClick();
        Device.waitFor(activity::isFinishing);
        assertTrue(saveActivity.isFinishing());
        String video = Device.next(activity, SaveActivity.class).getIntent().getStringExtra("VideoPath");
        assertTrue(video.matches(".*/LoopVid/video/VID_\\d+\\.mp4"));
        File frame = new File(video + ".rgb");
        Device.run("-i " + video + " -frames:v 1 -f rawvideo -pix_fmt rgb24 " + frame);
        byte[] rgb = java.nio.file.Files.readAllBytes(frame.toPath());
        // One rgb24 frame of a 320 by 240 clip is 320 × 240 × 3 = 230400 bytes.
        assertEquals(320 * 240 * 3, rgb.length);
        for (int i = 0; i < rgb.length; i += 3) {
            // A pixel counts as grey when green and blue each lie within 3 of red, so (100, 102,
            // 98) passes.
            assertEquals(rgb[i] & 0xff, rgb[i + 1] & 0xff, 3);
            assertEquals(rgb[i] & 0xff, rgb[i + 2] & 0xff, 3);
        }
    }
}
