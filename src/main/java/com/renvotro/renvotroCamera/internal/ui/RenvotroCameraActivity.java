/*
 * Holds one AdsClass in a static field, so every screen reads and writes the same object.
 */
package com.renvotro.renvotroCamera.internal.ui;

import com.renvotro.renvotroCamera.internal.ui.network.AdsClass;

/**
 * The camera screen, which is not part of this source. Only the ad helper that it shares with the
 * save and music screens is here.
 */
public class RenvotroCameraActivity {
    public static AdsClass adsClass;
}
