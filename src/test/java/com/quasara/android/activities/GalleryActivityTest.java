/*
 * Robolectric tests of the gallery flow: the gallery post's menu opens the gallery screen, and its
 * save item starts GalleryService to write the images into Pictures/Quasara. The tests check the
 * screen's images against the four URLs stored for post 138, and what the service writes online
 * and offline. They also check that the About screen counts the saved files, that the preferences
 * screen deletes them, and that the folder is passed to the media scanner. openGallery, pickSave
 * and run are chained in that order, and setUp mounts storage before each test.
 */
package com.quasara.android.activities;

import static com.quasara.android.UiActions.article;
import static com.quasara.android.UiActions.clickMenu;
import static com.quasara.android.UiActions.pageLoaded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasara.android.AppTest;
import com.quasara.android.R;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.services.GalleryService;
import com.quasara.android.util.StorageUtil;
import com.quasara.android.views.CImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

public class GalleryActivityTest extends AppTest {

    private static final String IMG = "http://news.example/wp-content/uploads/2013/04/";
    /**
     * Kept in sorted order so it can be compared with the stored gallery once that has been sorted
     * too.
     */
    private static final String[] IMAGES = {IMG + "g1.jpg", IMG + "g2.jpg", IMG + "g3.jpg", IMG + "g4.jpg"};

    /**
     * The "Quasara" folder inside the public Pictures directory, where the saved images are
     * expected.
     */
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Quasara");

    @Before
    public void setUp() {
        mountStorage();
    }

    /** Opens the gallery post, lets its page finish and picks "Galeria Fotográfica" in the post menu. */
    private GalleryActivity openGallery() {
        PostActivity post = openPost("http://news.example/desporto/galeria-de-fotos/");
        pageLoaded(article(post));
        assertTrue(post.mGalleryMenuItem.isVisible());
        // ABS hands the native click to the item wrapper, which calls the app's listener.
        ((MenuItem.OnMenuItemClickListener) post.mGalleryMenuItem).onMenuItemClick(null);
        return follow(post, GalleryActivity.class);
    }

    private Intent pickSave(GalleryActivity gallery) {
        clickMenu(gallery, "Guardar galeria");
        // A started service is only recorded, not run, so pickSave returns its intent and the
        // caller decides when, and with which connection state, it runs.
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(GalleryService.class.getName(), save.getComponent().getClassName());
        return save;
    }

    private static GalleryService run(Intent save) {
        // Builds the service from the save intent, runs onCreate and then onStartCommand with
        // flags 0 and start id 1, and calls idle before returning it.
        GalleryService service = Robolectric.buildService(GalleryService.class, save).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    @Test
    public void theGalleryScreenShowsEachImageOfThePostsGallery() throws Exception {
        GalleryActivity gallery = openGallery();
        assertEquals("Galeria de fotos", ((TextView) gallery.findViewById(R.id.tv_page_title)).getText().toString());
        QuasaraDatabase database = new QuasaraDatabase(app);
        database.openToRead();
        String[] stored = database.getPostGallery(138);
        database.close();
        // Sorting makes the comparison independent of the order the database returns.
        Arrays.sort(stored);
        assertArrayEquals(IMAGES, stored);

        LinearLayout images = (LinearLayout) gallery.findViewById(R.id.ll_gallery);
        // One extra child comes before the images, so the images sit at positions 1 to 4.
        assertEquals(1 + IMAGES.length, images.getChildCount());
        for (int i = 1; i <= IMAGES.length; i++) {
            // Child 1 of each CImageView is the ImageView that is checked.
            ImageView image = (ImageView) ((CImageView) images.getChildAt(i)).getChildAt(1);
            waitUntil(() -> image.getVisibility() == View.VISIBLE);
            // Once the image is visible, its drawable must not be one created from ic_launcher.
            assertNotEquals(R.drawable.ic_launcher, shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void theSaveItemWritesEachImageIntoPicturesQuasaraAndOfflineNothing() {
        Intent save = pickSave(openGallery());
        setOnline(false);
        // The same save intent is run twice, first offline and then online.
        run(save);
        assertFalse(folder.exists() && folder.list().length > 0);

        setOnline(true);
        GalleryService service = run(save);
        for (String url : IMAGES) {
            // Each file name comes from StorageUtil.getImageName with the post's slug, and each
            // file must be nonempty.
            assertTrue(url, new File(folder, StorageUtil.getImageName(url, "galeria-de-fotos")).length() > 0);
        }
        // Exactly four files must exist, so nothing beyond the images is written.
        assertEquals(IMAGES.length, folder.list().length);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private String aboutGallerySize() {
        AboutActivity about = launch(AboutActivity.class);
        // A new About screen is launched on each call, so the size reflects the folder at that
        // moment.
        return ((TextView) about.findViewById(R.id.memory_gallery)).getText().toString();
    }

    @Test
    public void aboutCountsTheSavedGalleryAndPreferencesDeletesIt() {
        run(pickSave(openGallery()));
        long size = 0;
        for (File image : folder.listFiles()) {
            size += image.length();
        }
        // The expected text uses the "N B" form that the About test shows for 512 bytes, so the
        // four images must add up to a size the screen still shows in bytes.
        assertEquals(size + " B", aboutGallerySize());

        PreferencesActivity preferences = launch(PreferencesActivity.class);
        ArrayList<View> buttons = new ArrayList<View>();
        // The delete button is found by its shown text anywhere in the window's decor view.
        preferences.getWindow().getDecorView().findViewsWithText(buttons, "Apagar galerias", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(folder.exists() && folder.list().length > 0);
        assertEquals("0 B", aboutGallerySize());
    }

    @Test
    public void savingTheGalleryScansItsFolderSoThePhoneGalleryShowsTheImages() {
        run(pickSave(openGallery()));
        // Saving must pass the folder's absolute path to MediaScannerConnection, whose shadow
        // records the scanned paths.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(folder.getAbsolutePath()));
    }
}
