/*
 * Shows an about screen as three swipeable tab pages: an info page with the app version, the
 * stored post count and the sizes of two cache folders; a page with an editable comment field; and
 * a third page inflated from a layout with nothing bound to it. The inner pager adapter builds
 * each page on demand and calls the activity's private helpers for the info figures. Typed comment
 * text survives recreation: onSaveInstanceState writes it under "comment", onCreate reads it into
 * mComment, and the adapter copies mComment into the field when the comment page is built.
 * sendComment reads that same field.
 */
package com.quasara.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.astuetz.PagerSlidingTabStrip;
import com.quasara.android.Quasara;
import com.quasara.android.QuasaraActivity;
import com.quasara.android.R;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.util.StorageUtil;

import java.io.File;

/**
 * An activity showing information about the application in tabbed pages.
 */
public class AboutActivity extends QuasaraActivity {

    /**
     * The activity itself, used as the context for opening the database in getListCount.
     */
    private Context mContext;
    /**
     * Assigned only when the adapter builds page 1, so it stays null until then;
     * onSaveInstanceState checks for that.
     */
    private EditText mEt;
    /**
     * Comment text restored from saved state, or empty; copied into the field each time page 1 is
     * built.
     */
    private String mComment;

    private ContactPagerAdapter adapter;
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // enables back navigation via the home icon
        mBar.setDisplayHomeAsUpEnabled(true);
        mBar.setHomeButtonEnabled(true);

        setContentView(R.layout.activity_about);
        mContext = this;

        setTitle("Sobre Quasara");

        mComment = "";
        // On first launch there is no saved state, so the comment starts empty.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("comment")) {
                mComment = savedInstanceState.getString("comment");
            }
        }

        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);

        // The tab strip takes its page count and icons from the pager's adapter, so the adapter is
        // set on the pager before the strip is attached.
        adapter = new ContactPagerAdapter();

        pager.setAdapter(adapter);

        tabs.setViewPager(pager);
    }

    /**
     * {@inheritDoc}
     * <br>
     * Disables the transition animation when going back.
     */
    @Override
    public void onBackPressed() {
        // Finishes with no transition animation, then lets the default back handling run.
        finish();
        overridePendingTransition(0, 0);
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     *
     * @see #onBackPressed()
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the hardware back key through onBackPressed so it exits the same way as the home
        // icon.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.onBackPressed();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * {@inheritDoc}
     * <br>
     * This method is called when an item has been clicked in the
     * ActionBar. If it's the ActionBar's home icon, it calls
     * {@link #onBackPressed()}.
     *
     * @see #onBackPressed()
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // when application is resumed, state is restored
        String comment = "";
        // An empty field saves "", the same as a field that was never built, so restoring always
        // yields a non-null string.
        if (mEt != null && !mEt.getText().toString().equals("")) {
            comment = mEt.getText().toString();
        }
        outState.putString("comment", comment);

        super.onSaveInstanceState(outState);
    }

    /**
     * Opens a chooser to send the written comment by e-mail.
     *
     * @param v
     */
    public void sendComment(View v) {
        // Reads mEt, which is only assigned once the adapter has built the comment page; the
        // message/rfc822 type limits the chooser to apps that handle e-mail.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example", "developer@mail.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "[Quasara - Android] - Erro/sugestão para a aplicação");
        i.putExtra(Intent.EXTRA_TEXT, mEt.getText().toString() + "\n\n" + "Enviado via [Quasara - Android]");
        startActivity(Intent.createChooser(i, "Reportar erro via..."));
    }

    /**
     * Gets current application's version name. If it fails, returns empty
     * spaceless string.
     *
     * @return String
     */
    private String getVersion() {
        String version = "";
        try {
            // If the package lookup fails, version stays "" and the info page shows only the
            // "Versão " prefix.
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // falls back to an empty version
        }
        return version;
    }

    /**
     * Checks cache folder size and returns it as a formated string.
     *
     * @return String
     */
    private String getCacheSize(File cacheFolder) {
        // Picks the largest unit the size strictly exceeds, so exactly 1024 bytes stays "1024 B",
        // while 1536 bytes becomes 1536/1024 = "1.50 KB". String.format uses the default locale,
        // so the decimal separator may be a comma.
        long cache = StorageUtil.sizeDirectory(cacheFolder);
        String size = cache + " B";
        if (cache > 1073741824) {
            size = String.format("%.2f", ((float) cache / 1024 / 1024 / 1024))
                    + " GB";
        } else if (cache > 1048576) {
            size = String.format("%.2f", ((float) cache / 1024 / 1024)) + " MB";
        } else if (cache > 1024) {
            size = String.format("%.2f", ((float) cache / 1024)) + " KB";
        }

        return size;
    }

    /**
     * Returns total amount of posts present in database as a string.
     *
     * @return String
     */
    private String getListCount() {
        // Opens a fresh database connection for each call and closes it before returning the
        // count.
        QuasaraDatabase db = new QuasaraDatabase(mContext);
        db.openToRead();
        int count = db.getPostCount();
        db.close();

        return "" + count;
    }

    /**
     * Builds plain views instead of fragments. Page count and tab icons both come from ICONS, so
     * the switch in instantiateItem needs one case for each icon.
     */
    public class ContactPagerAdapter extends PagerAdapter
            implements PagerSlidingTabStrip.IconTabProvider {

        /**
         * Icon order matches page order: info, comment, then the third page.
         */
        private final int[] ICONS = new int[]{
                R.drawable.ic_launcher_about, R.drawable.ic_launcher_gmail,
                R.drawable.ic_launcher_about_github,
        };

        private LayoutInflater inflater;

        public ContactPagerAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return ICONS.length;
        }

        @Override
        public int getPageIconResId(int position) {
            return ICONS[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;

            switch (position) {
                case 0:
                    // Page 0 recomputes its figures every time it is instantiated, including a
                    // database query and two directory-size scans, all on the calling thread.
                    view = inflater.inflate(R.layout.fragment_about_1, container, false);

                /*
                 * Get some data to set items.
				 */
                    String version = getVersion();
                    String listCount = getListCount();

                    File defaultFolder = Quasara.getInstance().getDefaultFolder();

                    String defaultCache = getCacheSize(defaultFolder);

                    // The folder variable is reused for the gallery folder, whose size goes to the
                    // second cache label.
                    defaultFolder = Quasara.getInstance().getDefaultGalleryFolder();

                    String galleryCache = getCacheSize(defaultFolder);

				/*
                 * Set data in layout
				 */
                    TextView versionTv = (TextView) view.findViewById(R.id.version);
                    versionTv.setText("Versão " + version);

                    TextView countTv = (TextView) view.findViewById(R.id.tv_count_total);
                    countTv.setText("Já descarregou " + listCount + " artigo(s)");

                    TextView cacheTv = (TextView) view.findViewById(R.id.memory_cache);
                    cacheTv.setText(defaultCache);

                    TextView cacheGalleryTv = (TextView) view.findViewById(R.id.memory_gallery);
                    cacheGalleryTv.setText(galleryCache);

                    break;
                case 1:
                    view = inflater.inflate(R.layout.fragment_about_3, container, false);

                    // mEt always points at the most recently built comment field, which starts
                    // from mComment.
                    mEt = (EditText) view.findViewById(R.id.et_comment);
                    mEt.setText(mComment);

                    break;
                case 2:
                    view = inflater.inflate(R.layout.fragment_about_2, container, false);

                    break;
            }
            ((ViewPager) container).addView(view, 0);

            // The view itself is the page key, which is what destroyItem and isViewFromObject
            // expect.
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // Removing the view is enough because the adapter keeps no other reference to its
            // pages.
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the view as its own key.
            return view == ((View) object);
        }
    }

}
