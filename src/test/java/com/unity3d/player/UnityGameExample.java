/*
 * Runs one fetch and one show end to end, printing each log line instead of asserting, to show the
 * calls the game makes.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Plays the host's part: Android starts the app, then the game's AdsManager fetches and shows an ad. */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void run() {
        // Echoes every Log call to standard output as it happens.
        ShadowLog.stream = System.out;
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Robolectric.buildActivity(Activity.class).setup();

        AppOpenManager manager = MyApplication.getAppOpenManager();
        manager.fetchAd();
        // The ad exists only once this runs the posted load callback, so showing earlier finds no
        // ad.
        shadowOf(Looper.getMainLooper()).idle();
        manager.showAdIfAvailable();
        // Delivers the posted close, which sends the close message and starts the next fetch.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
