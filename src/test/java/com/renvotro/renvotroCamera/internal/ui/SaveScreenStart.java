/*
 * Renders SaveActivity as it looks on a real clip. The clip's length is measured with ffprobe and
 * registered with Device before the activity starts. The decor view is then drawn into an ARGB
 * bitmap and saved as a PNG, with native graphics mode so the drawing yields real pixels.
 */
package com.renvotro.renvotroCamera.internal.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: opens SaveActivity as Android does on the clip named by -Dclip, waits
 * until FFmpeg has loaded, and draws the screen into the PNG named by -Dpng.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveScreenStart {

    @Test
    public void start() throws Exception {
        String clip = new File(System.getProperty("clip")).getAbsolutePath();
        Device.setUp();
        String seconds = Device.run("ffprobe -v error -show_entries format=duration -of csv=p=0 " + clip);
        // ffprobe prints the duration in seconds, so 2.5 is registered as 2500 milliseconds.
        Device.register(clip, (int) (Double.parseDouble(seconds) * 1000));
        SaveActivity activity = Device.start(Device.build(SaveActivity.class, clip));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Without -Dpng the image goes to save-screen.png in the working directory.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "save-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
