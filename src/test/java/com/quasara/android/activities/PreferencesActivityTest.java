/*
 * Tests of PreferencesActivity, checked through the screens that read each setting: the comment
 * identity, theme, text size, articles per page, single-pane layout, image download and the three
 * delete actions. Settings are changed through the views the way a user would, by typing, tapping
 * a checkbox's row or picking a spinner value. A new screen is then launched to see the effect.
 * setUp calls mountStorage before each test, and the later tests check thumbnail and gallery files
 * on that storage.
 */
package com.quasara.android.activities;

import static com.quasara.android.UiActions.article;
import static com.quasara.android.UiActions.list;
import static com.quasara.android.UiActions.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.quasara.android.AppTest;
import com.quasara.android.Quasara;
import com.quasara.android.R;
import com.quasara.android.search.SearchProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

public class PreferencesActivityTest extends AppTest {

    @Before
    public void setUp() {
        mountStorage();
    }

    private PreferencesActivity open() {
        return launch(PreferencesActivity.class);
    }

    /** Taps the row that holds the checkbox (each row's android:onClick toggles it). */
    private static void tapRow(Activity screen, int checkbox) {
        ((View) screen.findViewById(checkbox).getParent()).performClick();
        // Idling lets the toggle's work, such as a theme restart, finish before the caller
        // asserts.
        idle();
    }

    private static void choose(Activity screen, int spinner, String value) {
        Spinner choice = (Spinner) screen.findViewById(spinner);
        // Selects the position whose item text equals the value. With no match the selection is
        // left unchanged, and with duplicate matches the last one wins.
        for (int i = 0; i < choice.getCount(); i++) {
            if (choice.getItemAtPosition(i).toString().equals(value)) {
                choice.setSelection(i);
            }
        }
        idle();
    }

    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private SearchActivity search(String words) {
        // Starts SearchActivity as an ACTION_SEARCH with the words in the query extra.
        return launch(SearchActivity.class, new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class)
                .putExtra(SearchManager.QUERY, words));
    }

    @Test
    public void theNameEmailAndWebsiteTypedHereFillTheCommentForm() {
        PreferencesActivity screen = open();
        ((EditText) screen.findViewById(R.id.et_comment_name)).setText("  Leitora Ana ");
        ((EditText) screen.findViewById(R.id.et_comment_email)).setText("ana@mail.example");
        ((EditText) screen.findViewById(R.id.et_comment_website)).setText("http://ana.example");

        NewCommentActivity form = launch(NewCommentActivity.class, new Intent(app, NewCommentActivity.class)
                .putExtra("id", 140L).putExtra("title", "Artigo 140 sobre mercado"));
        assertEquals("Leitora Ana", text(form, R.id.et_comment_name));
        assertEquals("ana@mail.example", text(form, R.id.et_comment_email));
        assertEquals("http://ana.example", text(form, R.id.et_comment_website));
        assertEquals("Leitora Ana", text(open(), R.id.et_comment_name));
    }

    @Test
    public void theDarkThemeRestartsTheScreenInItAndTheArticleUsesItsStyle() {
        PreferencesActivity screen = open();
        // Tapping the theme row finishes this screen and starts a fresh one in Theme_Quasara_dark,
        // with the box checked.
        tapRow(screen, R.id.cb_theme);
        assertTrue(screen.isFinishing());
        PreferencesActivity restarted = follow(screen, PreferencesActivity.class);
        assertEquals(R.style.Theme_Quasara_dark, (int) shadowOf(restarted).callGetThemeResId());
        assertTrue(((CheckBox) restarted.findViewById(R.id.cb_theme)).isChecked());

        PostActivity post = launch(PostActivity.class, new Intent(app, PostActivity.class)
                .setData(Uri.parse("http://news.example/cultura/mercado-140/")));
        // The article page built afterwards must link style_dark.css.
        assertTrue(page(article(post)).contains("style_dark.css"));
    }

    @Test
    public void textSizeAndArticlesPerPageShapeTheArticleAndTheLists() {
        PreferencesActivity screen = open();
        // Size 20 must reach the article as font-size:20px;. Count 10 caps the search list at 10
        // and is still selected when the screen reopens.
        choose(screen, R.id.sp_text, "20");
        choose(screen, R.id.sp_count, "10");

        ListView results = list(search("astronomia"));
        assertEquals(10, results.getAdapter().getCount());
        PostActivity post = launch(PostActivity.class, new Intent(app, PostActivity.class)
                .setData(Uri.parse("http://news.example/cultura/mercado-140/")));
        assertTrue(page(article(post)).contains("font-size:20px;"));
        Spinner count = (Spinner) open().findViewById(R.id.sp_count);
        assertEquals("10", count.getSelectedItem().toString());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void singlePaneAndNoImagesOpenResultsFullScreenAndSaveNoThumbnails() {
        PreferencesActivity screen = open();
        tapRow(screen, R.id.cb_layout);
        tapRow(screen, R.id.cb_download);

        SearchActivity results = search("astronomia");
        assertEquals(View.GONE, results.findViewById(R.id.post_search_details).getVisibility());
        list(results).performItemClick(null, 0, 0);
        follow(results, PostActivity.class);
        // With image download off, opening the post leaves no thumbnail folder named after its
        // slug.
        assertFalse(new File(Quasara.getInstance().getDefaultFolder(), "mercado-140").exists());
    }

    /**
     * Clicks the first view labelled with the button's string, checks that the Tem a certeza?
     * dialog appeared, and answers it with the given dialog button. It idles after each click.
     */
    private static void confirm(Activity screen, int button, int answer) {
        ArrayList<View> found = new ArrayList<View>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(button), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Tem a certeza?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(answer).performClick();
        idle();
    }

    @Test
    public void deletingAsksFirstAndRemovesThumbnailsGalleriesOrAllButFavourites() throws Exception {
        // The search stores 15 posts with their thumbnail folders. Post 140 is starred, and an
        // empty gallery file is written so each delete action has something to remove.
        search("astronomia");
        star(140);
        File thumbs = Quasara.getInstance().getDefaultFolder();
        File saved = new File(Quasara.getInstance().getDefaultGalleryFolder(), "galeria-de-fotos_g1.jpg");
        new FileOutputStream(saved).close();
        assertTrue(new File(thumbs, "mercado-140").isDirectory());

        PreferencesActivity screen = open();
        // Answering no to clean_cache leaves all 15 stored posts and the gallery file.
        confirm(screen, R.string.clean_cache, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(15, storedPostCount());
        assertTrue(saved.exists());

        // clean_images removes thumbnail folders only, so the gallery file survives.
        confirm(screen, R.string.clean_images, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(thumbs, "mercado-140").exists());
        assertTrue(saved.exists());
        assertEquals("Conteúdo eliminado com sucesso!", latestToast());

        confirm(screen, R.string.clean_gallery, DialogInterface.BUTTON_POSITIVE);
        assertFalse(saved.exists());
        // clean_gallery deletes the file and asks the media scanner to rescan its folder.
        assertEquals(Collections.singleton(saved.getParent()), ShadowMediaScannerConnection.getSavedPaths());
        // The reset empties the scanner record. If the same folder shows up again at the end, it
        // means clean_cache scans the gallery folder too.
        ShadowMediaScannerConnection.reset();

        // A second search stores the posts and thumbnails again before the full delete.
        search("astronomia");
        confirm(screen, R.string.clean_cache, DialogInterface.BUTTON_POSITIVE);
        // clean_cache keeps only the starred post, so 15 stored posts drop to 1. It also drops the
        // stored astronomia search and removes the thumbnails.
        assertEquals(1, storedPostCount());
        assertNull(app.getContentResolver().query(SearchProvider.CONTENT_URI, null, null, new String[] {"astronomia"}, null));
        assertFalse(new File(thumbs, "mercado-140").exists());
        assertEquals(Collections.singleton(saved.getParent()), ShadowMediaScannerConnection.getSavedPaths());
    }
}
