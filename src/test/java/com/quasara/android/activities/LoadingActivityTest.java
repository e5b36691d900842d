/*
 * Robolectric tests of LoadingActivity, the splash screen. Online it stores the latest posts and,
 * once idleFor(425) has run, starts MainActivity and finishes itself. Offline it stores nothing,
 * and it takes two back presses to close it. Both tests rely on AppTest helpers for launching,
 * idling, counting stored posts and switching the connection.
 */
package com.quasara.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.quasara.android.AppTest;
import com.quasara.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoadingActivityTest extends AppTest {

    @Test
    public void theSplashLoadsTheLatestPostsThenOpensTheMainScreen() throws Exception {
        LoadingActivity splash = launch(LoadingActivity.class);
        View progress = splash.findViewById(R.id.pb_loading);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // By the time launch returns, 15 posts must already be stored, before any further idling.
        assertEquals(15, storedPostCount());

        // No screen is started until idleFor(425) runs. The hand-over to MainActivity waits on
        // that delay, and the splash then finishes itself.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        idleFor(425);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineTheSplashSkipsTheLoadAndBackTwiceAbandonsIt() {
        setOnline(false);
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        LoadingActivity splash = controller.get();
        assertEquals(0, storedPostCount());
        // The first back press only shows the repeat_cancel toast and leaves the splash open. The
        // second press finishes it.
        splash.onBackPressed();
        assertEquals(app.getString(R.string.repeat_cancel), latestToast());
        assertFalse(splash.isFinishing());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
        // The splash is destroyed before the delay runs out. After idling, its pending hand-over
        // must not have started MainActivity.
        controller.destroy();
        idleFor(425);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
