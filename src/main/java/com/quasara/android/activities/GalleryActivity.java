/*
 * Builds a vertical column of image views from the gallery URLs stored for one post. The URLs are
 * read once from QuasaraDatabase in onCreate and kept, with the slug, in fields. The save menu
 * item later reads those fields and hands them to GalleryService. The action bar's home button
 * returns as Back does.
 */
package com.quasara.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quasara.android.Quasara;
import com.quasara.android.QuasaraActivity;
import com.quasara.android.R;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.services.GalleryService;
import com.quasara.android.views.CImageView;

/**
 * Shows the images of one post (extras "id", "title" and "slug"); a menu item saves them into
 * Pictures/Quasara through GalleryService.
 */
public class GalleryActivity extends QuasaraActivity {

	/**
	 * Set in onCreate and only read afterwards; the same array is sent unchanged as the "urls"
	 * extra.
	 */
	private String[] mUrls;
	private String mSlug;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBar.setDisplayHomeAsUpEnabled(true);
		mBar.setHomeButtonEnabled(true);
		setContentView(R.layout.activity_gallery);
		setTitle("Galeria Fotográfica");

		Bundle extras = getIntent().getExtras();
		mSlug = extras.getString("slug");
		((TextView) findViewById(R.id.tv_page_title)).setText(Html.fromHtml(extras.getString("title")));

		QuasaraDatabase database = new QuasaraDatabase(this);
		database.openToRead();
		// The database is opened to read just before this one query and closed right after it, so
		// it is not held while the views are built.
		mUrls = database.getPostGallery(extras.getLong("id"));
		database.close();

		LinearLayout gallery = (LinearLayout) findViewById(R.id.ll_gallery);
		// Converts 240 density-independent pixels to physical pixels; at density 2.0 each image
		// row is 480 px tall.
		int height = (int) (240 * getResources().getDisplayMetrics().density);
		for (String url : mUrls) {
			CImageView image = new CImageView(this);
			image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height));
			gallery.addView(image);
			// CImageView's setImageDrawable takes the URL string itself; the view is already in
			// the layout when it gets its source.
			image.setImageDrawable(url);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The click listener starts GalleryService and shows the toast at once, before any image
		// has been saved.
		menu.add("Guardar galeria").setIcon(R.drawable.ic_menu_gallery)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent service = new Intent(GalleryActivity.this, GalleryService.class);
						service.putExtra("urls", mUrls);
						service.putExtra("slug", mSlug);
						startService(service);
						Quasara.getInstance().showToast(GalleryActivity.this, "A guardar a galeria...", Toast.LENGTH_SHORT);
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		// Only home is handled here; the save item is handled by its own click listener.
		return false;
	}
}
