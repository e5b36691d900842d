/*
 * Shows the post tutorial once, records in preferences that it has been seen, and closes when the
 * tutorial image is tapped or Back is pressed.
 */
package com.quasara.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.quasara.android.QuasaraPreferences;
import com.quasara.android.R;

/**
 * 
 * Shows the tutorial
 * 
 */
public class TutorialPostActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_post);
		// The flag is set as soon as the screen is created, so the tutorial counts as seen even if
		// it is closed at once.
		QuasaraPreferences.getInstance(this).setStartedPost(true);
		((ImageView) findViewById(R.id.iv_tutorial)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Ends activity on back pressed
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Listen for back keypress
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The superclass sees every key first. Back then finishes the activity and returns false,
		// while other keys reach the superclass a second time.
		super.onKeyDown(keyCode, event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
