/*
 * Settings screen that loads each stored value from the QuasaraPreferences singleton into its
 * EditText, CheckBox or Spinner, then attaches a listener that writes every change straight back,
 * so there is no separate save step. The auto-update checkbox also drives hideOrShow, which shows
 * or hides four dependent sections, and registers or cancels the UpdateReceiver recurring alarm.
 * The clean buttons open MyAlertDialogFragment, whose positive button calls confirmClean on this
 * activity with two flags that pick which stored data and folders are deleted. The checkX row
 * handlers toggle their checkbox, which runs the same listeners as tapping the box itself.
 */
package com.quasara.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.MenuItem;
import com.quasara.android.Quasara;
import com.quasara.android.QuasaraActivity;
import com.quasara.android.QuasaraPreferences;
import com.quasara.android.R;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.QuasaraProvider;
import com.quasara.android.receivers.UpdateReceiver;
import com.quasara.android.search.SearchDatabase;
import com.quasara.android.util.StorageUtil;

import java.io.File;

/**
 * The Preferences Activity of the app
 */
public class PreferencesActivity extends QuasaraActivity {
	private Context mContext;
	private EditText mName, mEmail, mWebsite;
	/**
	 * mLayout is null when the inflated layout has no cb_layout view, which is why its setup in
	 * onCreate is wrapped in a null check.
	 */
	private CheckBox mTheme, mLayout, mDownload, mNotify, mAlert, mAutoDownload, mWifiDownload;
	private Spinner mSpText, mSpSpace, mSpCount;
	private static final String PREFERENCES_SCHEME = "quasara";
	private static final String PREFERENCES_AUTHORITY = "preferences";

	public final static Uri PREFERENCES_URI = new Uri.Builder().scheme(PREFERENCES_SCHEME).authority(PREFERENCES_AUTHORITY).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBar.setDisplayShowTitleEnabled(true);
		mBar.setDisplayHomeAsUpEnabled(true);
		mBar.setHomeButtonEnabled(true);

		// Keeps the soft keyboard closed when the screen opens, even though three EditTexts are on
		// it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_preferences);
		setSupportProgressBarIndeterminateVisibility(false);
		this.setTitle("Preferências");
		// Kept in a field so the listeners and confirmClean can reach the preferences.
		mContext = this;
		QuasaraPreferences.getInstance(mContext).setStarted();

		// fetch comment fields
		mName = (EditText) findViewById(R.id.et_comment_name);
		mEmail = (EditText) findViewById(R.id.et_comment_email);
		mWebsite = (EditText) findViewById(R.id.et_comment_website);

		// set comment fields
		mName.setText(QuasaraPreferences.getInstance(mContext).getName());
		mName.clearFocus();
		mEmail.setText(QuasaraPreferences.getInstance(mContext).getEmail());
		mEmail.clearFocus();
		mWebsite.setText(QuasaraPreferences.getInstance(mContext).getWebsite());
		mWebsite.clearFocus();

		// listeners to save info
		mName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Saves on every keystroke. The text is trimmed before storing, so "  Ana " is
				// stored as "Ana" while the field still shows the spaces. An emptied field stores
				// an empty string.
				QuasaraPreferences.getInstance(mContext).setName(mName.getText().toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				QuasaraPreferences.getInstance(mContext).setEmail(mEmail.getText().toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mWebsite.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				QuasaraPreferences.getInstance(mContext).setWebsite(mWebsite.getText().toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// hide the keyboard
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// All three fields sit in the same window, so each call hides the keyboard for that one
		// window.
		imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mWebsite.getWindowToken(), 0);

		// fetch checkbox
		mTheme = (CheckBox) findViewById(R.id.cb_theme);
		mLayout = (CheckBox) findViewById(R.id.cb_layout);
		mDownload = (CheckBox) findViewById(R.id.cb_download);
		mAutoDownload = (CheckBox) findViewById(R.id.cb_update);
		mWifiDownload = (CheckBox) findViewById(R.id.cb_wifi);
		mNotify = (CheckBox) findViewById(R.id.cb_notification);
		mAlert = (CheckBox) findViewById(R.id.cb_alert);

		// set checkboxes
		mTheme.setChecked(QuasaraPreferences.getInstance(mContext).getDefaultTheme() == R.style.Theme_Quasara_dark);
		mTheme.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// restartActivity is not defined in this class, so it comes from QuasaraActivity.
				// It is called right after the new style id is stored, so the restarted screen
				// reads the new theme.
				QuasaraPreferences.getInstance(mContext).setDefaultTheme(mTheme.isChecked() ? R.style.Theme_Quasara_dark : R.style.Theme_Quasara_light);
				restartActivity();
			}
		});

		// has layout?
		if (mLayout != null) {
			// Skipped entirely on layouts without the handset checkbox, so the stored value is
			// then neither shown nor changed here.
			mLayout.setChecked(QuasaraPreferences.getInstance(mContext).forceHandset());
			mLayout.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					QuasaraPreferences.getInstance(mContext).setHandset(isChecked);
				}
			});
		}

		// get preferences
		mDownload.setChecked(QuasaraPreferences.getInstance(mContext).downloadImages());
		mDownload.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				QuasaraPreferences.getInstance(mContext).setDownloadImages(isChecked);
			}
		});
		// get preferences
		mNotify.setChecked(QuasaraPreferences.getInstance(mContext).notifyApp());
		mNotify.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				QuasaraPreferences.getInstance(mContext).setNotifyApp(isChecked);
			}
		});
		// get preferences
		mAlert.setChecked(QuasaraPreferences.getInstance(mContext).vibrateUpdate());
		mAlert.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				QuasaraPreferences.getInstance(mContext).setVibrateUpdate(isChecked);
			}
		});

		// fetch spinners
		mSpText = (Spinner) findViewById(R.id.sp_text);
		mSpCount = (Spinner) findViewById(R.id.sp_count);
		mSpSpace = (Spinner) findViewById(R.id.sp_space);

		// set spinners
		mSpText.setSelection(QuasaraPreferences.getInstance(mContext).getDefaultTextSize() - 10);
		mSpCount.setSelection((QuasaraPreferences.getInstance(mContext).getDefaultPostListCount() / 5) - 1);
		mSpSpace.setSelection((QuasaraPreferences.getInstance(mContext).getDefaultSpace() / 15) - 4);

		// set spinners listeners
		mSpText.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The entry label is parsed as the new value, so every label in the spinner must
				// be a plain integer.
				QuasaraPreferences.getInstance(mContext).setDefaultTextSize(Integer.parseInt(mSpText.getSelectedItem().toString()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mSpCount.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Setting the server count back to 0 makes the next fetch use the new page size.
				// onItemSelected also fires when the spinner is first laid out, with the stored
				// size, which changes nothing.
				if (QuasaraPreferences.getInstance(mContext).getDefaultPostListCount() != Integer.parseInt(mSpCount.getSelectedItem().toString())) {
					QuasaraPreferences.getInstance(mContext).setDefaultPostListCount(Integer.parseInt(mSpCount.getSelectedItem().toString()));
					QuasaraPreferences.getInstance(mContext).setServerPostCount(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mSpSpace.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// onItemSelected also fires when the spinner is first laid out. So with auto
				// update on, opening this screen cancels and re-registers the alarm once, even if
				// nothing changed.
				QuasaraPreferences.getInstance(mContext).setDefaultSpace(Integer.parseInt(mSpSpace.getSelectedItem().toString()));
				if (QuasaraPreferences.getInstance(mContext).autoUpdate()) {
					// Cancel comes before set, so the alarm is registered again after the new
					// value is stored, rather than a second one being added.
					UpdateReceiver.cancelRecurringAlarm(mContext);
					UpdateReceiver.setRecurringAlarm(mContext);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// get preferences
		mAutoDownload.setChecked(QuasaraPreferences.getInstance(mContext).autoUpdate());

		// Runs after the checkbox is set and before its listener is attached, so the four sections
		// match the stored state at once, with no slide.
		hideOrShow(false);
		mAutoDownload.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The value must be stored before hideOrShow and the alarm branch run, because
				// both read it back from preferences rather than from isChecked.
				QuasaraPreferences.getInstance(mContext).setAutoUpdate(mAutoDownload.isChecked());
				hideOrShow(true);

				if (QuasaraPreferences.getInstance(mContext).autoUpdate()) {
					UpdateReceiver.setRecurringAlarm(mContext);
				} else {
					UpdateReceiver.cancelRecurringAlarm(mContext);
				}

			}
		});
		// get preferences
		mWifiDownload.setChecked(QuasaraPreferences.getInstance(mContext).wifiUpdate());
		mWifiDownload.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				QuasaraPreferences.getInstance(mContext).setWifiUpdate(mWifiDownload.isChecked());
			}
		});
	}

	/**
	 * Hide or show layout accordingly
	 * 
	 * @param anim
	 *            Use Animations?
	 */
	private void hideOrShow(boolean anim) {
		((LinearLayout) findViewById(R.id.to_hide_1)).clearAnimation();
		((LinearLayout) findViewById(R.id.to_hide_2)).clearAnimation();
		((LinearLayout) findViewById(R.id.to_hide_3)).clearAnimation();
		((LinearLayout) findViewById(R.id.to_hide_4)).clearAnimation();
		// The four clearAnimation calls above stop any slide left running by an earlier toggle
		// before a new one starts. Sliding in sets the sections VISIBLE in onAnimationStart, so
		// they are seen while moving. Sliding out sets them GONE only in onAnimationEnd, so they
		// stay on screen until the slide finishes.
		if (anim) {
			if (QuasaraPreferences.getInstance(mContext).autoUpdate()) {
				Animation in = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_up);
				in.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						((LinearLayout) findViewById(R.id.to_hide_1)).setVisibility(View.VISIBLE);
						((LinearLayout) findViewById(R.id.to_hide_2)).setVisibility(View.VISIBLE);
						((LinearLayout) findViewById(R.id.to_hide_3)).setVisibility(View.VISIBLE);
						((LinearLayout) findViewById(R.id.to_hide_4)).setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});

				((LinearLayout) findViewById(R.id.to_hide_1)).startAnimation(in);
				((LinearLayout) findViewById(R.id.to_hide_2)).startAnimation(in);
				((LinearLayout) findViewById(R.id.to_hide_3)).startAnimation(in);
				((LinearLayout) findViewById(R.id.to_hide_4)).startAnimation(in);
			} else {
				Animation out = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_down);
				out.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						((LinearLayout) findViewById(R.id.to_hide_1)).setVisibility(View.GONE);
						((LinearLayout) findViewById(R.id.to_hide_2)).setVisibility(View.GONE);
						((LinearLayout) findViewById(R.id.to_hide_3)).setVisibility(View.GONE);
						((LinearLayout) findViewById(R.id.to_hide_4)).setVisibility(View.GONE);
					}
				});
				((LinearLayout) findViewById(R.id.to_hide_1)).startAnimation(out);
				((LinearLayout) findViewById(R.id.to_hide_2)).startAnimation(out);
				((LinearLayout) findViewById(R.id.to_hide_3)).startAnimation(out);
				((LinearLayout) findViewById(R.id.to_hide_4)).startAnimation(out);
			}
		} else { // no animation
			// The path used on first display: visibility is set directly from the stored
			// auto-update flag.
			if (QuasaraPreferences.getInstance(mContext).autoUpdate()) {
				((LinearLayout) findViewById(R.id.to_hide_1)).setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.to_hide_2)).setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.to_hide_3)).setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.to_hide_4)).setVisibility(View.VISIBLE);
			} else {
				((LinearLayout) findViewById(R.id.to_hide_1)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.to_hide_2)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.to_hide_3)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.to_hide_4)).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Alert dialog fragment class
	 * 
	 */
	public static class MyAlertDialogFragment extends SherlockDialogFragment {
		/**
		 * The title, message and flags go into the arguments Bundle, so the fragment manager can
		 * rebuild the dialog with them. The flag pairs used here are (true, false) for everything,
		 * (false, false) for thumbnails and (false, true) for galleries.
		 */
		public static MyAlertDialogFragment newInstance(String title, String message, boolean complete, boolean gallery) {
			MyAlertDialogFragment frag = new MyAlertDialogFragment();
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", message);
			args.putBoolean("complete", complete);
			args.putBoolean("gallery", gallery);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String title = getArguments().getString("title");
			String message = getArguments().getString("message");
			final boolean complete = getArguments().getBoolean("complete");
			final boolean gallery = getArguments().getBoolean("gallery");
			// The positive button casts the host to PreferencesActivity, so this fragment can only
			// be shown from this activity.
			return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_launcher).setTitle(title).setMessage(message)
					.setPositiveButton("Apagar conteúdo", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((PreferencesActivity) getActivity()).confirmClean(complete, gallery);
						}
					}).setNegativeButton("Não", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// nothing
						}
					}).create();
		}
	}

	/**
	 * Check/Uncheck checkbox
	 * 
	 * @param view
	 */
	public void checkDownload(View view) {
		// setChecked fires the checkbox's OnCheckedChangeListener, so a tap on the row stores the
		// new value exactly as a tap on the box does. The other checkX handlers below work the
		// same way.
		mDownload.setChecked(!mDownload.isChecked());
	}

	/**
	 * Check/Uncheck checkbox
	 * 
	 * @param view
	 */
	public void checkNotify(View view) {
		mNotify.setChecked(!mNotify.isChecked());
	}

	/**
	 * Check/Uncheck checkbox
	 * 
	 * @param view
	 */
	public void checkVibrate(View view) {
		mAlert.setChecked(!mAlert.isChecked());
	}

	/**
	 * Check/Uncheck checkbox
	 * 
	 * @param view
	 */
	public void checkDownloadWifi(View view) {
		mWifiDownload.setChecked(!mWifiDownload.isChecked());
	}

	/**
	 * Check/Uncheck checkbox
	 * 
	 * @param view
	 */
	public void checkAutoDownload(View view) {
		// Toggling here also runs the auto-update listener, which animates the sections and sets
		// or cancels the alarm.
		mAutoDownload.setChecked(!mAutoDownload.isChecked());

	}

	/**
	 * Check/Uncheck checkbox
	 * 
	 * @param view
	 */
	public void checkTheme(View view) {
		// Toggling here runs the theme listener, which stores the style and restarts the activity.
		mTheme.setChecked(!mTheme.isChecked());
	}

	/**
	 * Check/Uncheck checkbox
	 * 
	 * @param view
	 */
	public void checkLayout(View view) {
		// Unlike onCreate, this does not check mLayout for null, so it relies on the row being
		// present only where cb_layout is.
		mLayout.setChecked(!mLayout.isChecked());
	}

	/**
	 * Listens for keystrokes (Back press)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is routed to onBackPressed and reported as not consumed, while other keys go to the
		// superclass.
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back press
	 */
	@Override
	public void onBackPressed() {
		// finish and then the superclass handler both close the screen. No result is set before
		// closing.
		finish();
		super.onBackPressed();
	}

	/**
	 * Listens for menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home button, enabled as Up in onCreate, closes the screen the same way
		// Back does.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		// All other menu items are reported as unhandled without reaching the superclass.
		return false;
	}

	/**
	 * Cleans everything
	 * 
	 * @param view
	 */
	public void cleanCache(View view) {
		// The flags (true, false) make confirmClean wipe search, posts, post data, galleries and
		// the default folder.
		DialogFragment newFragment = MyAlertDialogFragment.newInstance("Tem a certeza?", "Deseja mesmo eliminar todo o conteúdo existente na aplicação?\n\nEsta acção não tem retorno!",
				true, false);
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Cleans only the thumbnails
	 * 
	 * @param view
	 */
	public void cleanImages(View view) {
		// The flags (false, false) make confirmClean delete only the default folder.
		DialogFragment newFragment = MyAlertDialogFragment.newInstance("Tem a certeza?",
				"Deseja mesmo eliminar todas as miniaturas existente na aplicação?\n\nEsta acção não tem retorno!", false, false);
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Cleans the gallery
	 * 
	 * @param view
	 */
	public void cleanGallery(View view) {
		// The flags (false, true) make confirmClean delete only the gallery folder.
		DialogFragment newFragment = MyAlertDialogFragment.newInstance("Tem a certeza?", "Deseja mesmo eliminar todas as galerias existente na aplicação?\n\nEsta acção não tem retorno!",
				false, true);
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Confirm the implied action
	 */
	public void confirmClean(boolean complete, boolean gallery) {
		setProgressBarIndeterminateVisibility(true);
		// gallery takes priority: when it is true, complete is ignored and the default folder is
		// kept. When it is false, the default folder is always deleted, and complete only adds the
		// wider wipe before that.
		if (gallery) {
			File galleryFolder = Quasara.getInstance().getDefaultGalleryFolder();
			StorageUtil.deleteDirectory(galleryFolder);

			// Scans the gallery folder so the media index drops the removed images.
			MediaScannerConnection.scanFile(this, new String[] { galleryFolder.getAbsolutePath() }, null, null);
		} else {

			if (complete) {
				// Every step below runs synchronously in this call, on the thread that invoked it
				// from the dialog button.
				deleteSearch();
				deletePosts();
				deleteStuff();
				File galleryFolder = Quasara.getInstance().getDefaultGalleryFolder();
				StorageUtil.deleteDirectory(galleryFolder);

				MediaScannerConnection.scanFile(this, new String[] { galleryFolder.getAbsolutePath() }, null, null);

				// Posts were just deleted, so the stored server count goes back to 0, the same
				// reset the post-count spinner does.
				QuasaraPreferences.getInstance(mContext).setServerPostCount(0);
			}
			File folder = Quasara.getInstance().getDefaultFolder();
			StorageUtil.deleteDirectory(folder);
		}

		setProgressBarIndeterminateVisibility(false);
		// The success toast is shown unconditionally; none of the delete calls here return a
		// status that is checked.
		Quasara.getInstance().showToast(mContext, "Conteúdo eliminado com sucesso!", Toast.LENGTH_SHORT);

	}

	/**
	 * A new SearchDatabase is made on each call. synchronized locks on the activity, so the delete
	 * helpers never overlap one another.
	 */
	private synchronized void deleteSearch() {
		// delete search
		SearchDatabase sBase = new SearchDatabase(mContext);
		sBase.deleteAllSearch();
	}

	/**
	 * Deletes all stored post data
	 */
	private synchronized void deleteStuff() {
		// delete stuff
		QuasaraDatabase sBase = new QuasaraDatabase(mContext);
		// The database is opened for writing before the delete and closed right after, within this
		// one call.
		sBase.openToWrite();
		sBase.deleteAllPostStuff();
		sBase.close();
	}

	/**
	 * Deletes all posts that are not favorites
	 */
	private synchronized void deletePosts() {
		// Goes through the content provider and removes only rows whose favorite column is 0, so
		// favourite posts survive even a complete clean.
		getContentResolver().delete(QuasaraProvider.CONTENT_URI, "favorite = 0", null);
	}

}
