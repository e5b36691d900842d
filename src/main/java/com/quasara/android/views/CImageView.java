/*
 * Shows an indeterminate spinner until an image has loaded on a background thread, then swaps it
 * for an ImageView. setImageDrawableFile looks for a file under the app's default folder, in a
 * subfolder named by the slug. setImageDrawable downloads the image from a URL instead. Each call
 * bumps a request number, shows the spinner and starts a thread. That thread posts the result,
 * tagged with the number, to imageLoadedHandler. The handler then switches the views, or shows the
 * launcher icon if the load failed.
 */
package com.quasara.android.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.quasara.android.Quasara;
import com.quasara.android.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class CImageView extends LinearLayout {

	private Drawable mDrawable;
	private ProgressBar mSpinner;
	private ImageView mImage;
	private Context mContext;
	/**
	 * Sequence number of the latest load. Each set call increments it, and the handler drops any
	 * reply whose arg1 differs.
	 */
	private int mRequest;

	public CImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CImageView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mImage = new ImageView(mContext);
		mImage.setLayoutParams(new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// The image stays hidden until a load finishes, so only the spinner shows at first.
		mImage.setVisibility(GONE);
		mSpinner = new ProgressBar(mContext);
		mSpinner.setLayoutParams(new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		mSpinner.setIndeterminate(true);
		// The spinner is added before the image, and both fill the layout. Each path keeps just
		// one of them visible.
		addView(mSpinner);
		addView(mImage);
	}

	public void setImageDrawableFile(final String imageurl, final String slug) {
		// Clears the previous result so that mDrawable never holds an older image while a new load
		// is pending.
		mDrawable = null;
		// Incremented before capture, so the first request is 1. The captured copy lets the thread
		// tag its reply even after later calls change mRequest.
		final int request = ++mRequest;
		mSpinner.setVisibility(VISIBLE);
		mImage.setVisibility(GONE);
		new Thread() {
			@Override
			public void run() {
				try {
					// The worker thread only hands the drawable over; views are touched only in the
					// handler, which runs on the thread that created this view.
					imageLoadedHandler.obtainMessage(-1, request, 0, getDrawableFromFile(imageurl, slug)).sendToTarget();
				} catch (MalformedURLException e) {
					imageLoadedHandler.obtainMessage(0, request, 0).sendToTarget();
				} catch (IOException e) {
					imageLoadedHandler.obtainMessage(0, request, 0).sendToTarget();
				}
			}
		}.start();
	}

	public void setImageDrawable(final String imageurl) {
		mDrawable = null;
		final int request = ++mRequest;
		mSpinner.setVisibility(VISIBLE);
		mImage.setVisibility(GONE);
		new Thread() {
			@Override
			public void run() {
				try {
					imageLoadedHandler.obtainMessage(-1, request, 0, getDrawableFromUrl(imageurl)).sendToTarget();
				} catch (MalformedURLException e) {
					imageLoadedHandler.obtainMessage(0, request, 0).sendToTarget();
				} catch (IOException e) {
					imageLoadedHandler.obtainMessage(0, request, 0).sendToTarget();
				}
			}
		}.start();
	}

	private Drawable getDrawableFromFile(String imageurl, String slug)
			throws IOException, MalformedURLException {
		final File root = Quasara.getInstance().getDefaultFolder();
		File folder = new File(root, slug);
		// Only the text after the last slash is used as the file name, so "img/a.png" becomes
		// "a.png". With no slash the name stays empty.
		int slash = imageurl.toString().lastIndexOf('/');
		String filename = "";
		if (slash >= 0)
			filename = imageurl.toString().substring(slash + 1);
		File imageFile = new File(folder, filename);
		// A missing file yields the launcher icon instead of an exception, so the handler takes
		// the success branch with that icon.
		if (imageFile.exists())
			return Drawable.createFromPath(imageFile.getAbsolutePath());
		else
			return mContext.getResources().getDrawable(R.drawable.ic_launcher);
	}

	private static Drawable getDrawableFromUrl(String url) throws IOException,
			MalformedURLException {
		// The stream returned by getContent is handed to the decoder and closed afterwards.
		InputStream stream = (InputStream) new URL(url).getContent();
		try {
			return Drawable.createFromStream(stream, "name");
		} finally {
			stream.close();
		}
	}

	// -1 means the drawable was loaded; anything else shows the launcher icon instead. Only the
	// latest request's answer is shown, so an earlier, slower load cannot replace it.
	private final Handler imageLoadedHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// Returning true marks the stale message as handled without touching the views.
			if (msg.arg1 != mRequest) {
				return true;
			}
			switch (msg.what) {
			case -1:
				// Kept in mDrawable so the field holds the drawable currently shown.
				mDrawable = (Drawable) msg.obj;
				mImage.setImageDrawable(mDrawable);
				// CENTER_CROP fills the view and crops any overflow instead of letterboxing.
				mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				mImage.setVisibility(VISIBLE);
				mSpinner.setVisibility(GONE);
				break;
			// Reached for what 0, which both threads send when the URL is malformed or reading
			// fails.
			default:
				mImage.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.ic_launcher));
				mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				mImage.setVisibility(VISIBLE);
				mSpinner.setVisibility(GONE);
				break;
			}
			return true;
		}
	});
}
