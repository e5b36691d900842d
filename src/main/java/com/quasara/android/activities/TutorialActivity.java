package com.quasara.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.quasara.android.R;

/**
 * Shows the first-start tutorial; a tap on the image or Back closes it.
 */
public class TutorialActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		// A tap anywhere on the tutorial image closes it, the same as Back.
		findViewById(R.id.iv_tutorial).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
