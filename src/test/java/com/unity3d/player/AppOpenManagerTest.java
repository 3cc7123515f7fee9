package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {

    private ActivityController<Activity> activity;

    @Before
    public void startApp() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ShadowLog.clear();
        activity = Robolectric.buildActivity(Activity.class).setup();
    }

    /** Robolectric keeps static state between tests: the app goes to the background for good. */
    @After
    public void stopApp() {
        if (!activity.get().isDestroyed()) {
            activity.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(MyApplication.getAppOpenManager());
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void startBuildsTheManagerThatFollowsTheForeground() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals(List.of("onStart", "onResume"), logs("AppOpenManager"));
    }
}
