/*
 * Base activity that applies the saved theme, sets up a plain action bar and an initially hidden
 * indeterminate progress spinner, and can restart itself without animation.
 */
package com.quasara.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class QuasaraActivity extends SherlockFragmentActivity {

    protected ActionBar mBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and window feature are set before super.onCreate so the window is built with
        // them.
        setTheme(QuasaraPreferences.getInstance(this).getDefaultTheme());
        // long argument selects the ActionBarSherlock variant
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        mBar = getSupportActionBar();
        mBar.setDisplayHomeAsUpEnabled(false);
        mBar.setHomeButtonEnabled(false);
        mBar.setDisplayShowTitleEnabled(true);
        mBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        setSupportProgressBarIndeterminateVisibility(false);

        super.onCreate(savedInstanceState);
    }

    /**
     * Posts the restart to a handler on the current thread so it runs after the current callback
     * ends; the same intent is relaunched with animations suppressed on both finish and start.
     */
    protected void restartActivity() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                intent
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                overridePendingTransition(0, 0);
                finish();
                overridePendingTransition(0, 0);
                startActivity(intent);
            }
        });
    }
}
