package com.quasara.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.quasara.android.AppTest;
import com.quasara.android.R;

import org.junit.Test;

public class LoadingActivityTest extends AppTest {

    @Test
    public void theSplashLoadsTheLatestPostsThenOpensTheMainScreen() throws Exception {
        LoadingActivity splash = launch(LoadingActivity.class);
        View progress = splash.findViewById(R.id.pb_loading);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        assertEquals(15, storedPostCount());

        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        idleFor(425);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
