/*
 * Tests the main article list on phone and large landscape layouts: listing, refresh, paging by
 * scrolling, offline reading from the database, opening an article, the long-press contextual
 * actions, and behaviour with the server unreachable. Most tests first store the latest page
 * through the splash, and the overridden startMain marks the article tips as seen before each
 * launch. The list fragment is found by its tag in the activity's fragment manager, and the
 * action-bar buttons are found by walking the window's view tree.
 */
package com.quasara.android.fragments;

import static com.quasara.android.UiActions.article;
import static com.quasara.android.UiActions.list;
import static com.quasara.android.UiActions.longPress;
import static com.quasara.android.UiActions.page;
import static com.quasara.android.UiActions.pageLoaded;
import static com.quasara.android.UiActions.scrollToEnd;
import static com.quasara.android.UiActions.tapContextual;
import static com.quasara.android.UiActions.text;
import static com.quasara.android.UiActions.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.quasara.android.AppTest;
import com.quasara.android.R;
import com.quasara.android.activities.LoadingActivity;
import com.quasara.android.activities.MainActivity;
import com.quasara.android.activities.PostActivity;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.QuasaraProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class MainListFragmentTest extends AppTest {

    /** Stores the latest page of articles the way the app does at start: through the splash. */
    private void seed() {
        launch(LoadingActivity.class);
    }

    /** The main screen, the article tips already seen too. */
    @Override
    protected MainActivity startMain() {
        // The flag is set before the launch so that the new activity reads it when it is created;
        // each call, including a second launch in the same test, sets it again.
        prefs().setStartedPost(true);
        return super.startMain();
    }

    /** The action-bar buttons in view (the contextual bar's while it is open), by item title. */
    private static Map<String, View> barButtons(MainActivity main) throws Exception {
        Map<String, View> found = new LinkedHashMap<>();
        // Reading the queue from its front makes this a breadth-first walk from the decor view, so
        // buttons are collected in traversal order, and the LinkedHashMap keeps that order.
        List<View> queue = new ArrayList<>(List.of(main.getWindow().getDecorView()));
        while (!queue.isEmpty()) {
            View v = queue.remove(0);
            // Groups are only expanded and never collected. A leaf is kept only if its simple
            // class name is ActionMenuItemView and it is shown, so hidden buttons are skipped.
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    queue.add(((ViewGroup) v).getChildAt(i));
                }
            } else if (v.getClass().getSimpleName().equals("ActionMenuItemView") && v.isShown()) {
                // The menu item behind the button is read by calling getItemData reflectively,
                // which is why this method throws Exception. The item's title is the key, so a
                // later button with the same title replaces the earlier view but keeps its
                // position.
                Object item = v.getClass().getMethod("getItemData").invoke(v);
                found.put(String.valueOf(((android.view.MenuItem) item).getTitle()), v);
            }
        }
        return found;
    }

    /** The row shows the thumbnail saved on disk: 48 px served, read back at a third (the placeholder is 48 px). */
    private static void assertShowsStoredThumbnail(View row) {
        ImageView thumb = (ImageView) row.findViewById(R.id.iv_item_image);
        assertEquals(16, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
    }

    private static MainListFragment fragment(MainActivity main) {
        // Returns null when no fragment carries the tag.
        return (MainListFragment) main.getSupportFragmentManager().findFragmentByTag(MainListFragment.TAG);
    }

    @Test
    public void articlesAreListedNewestFirstRefreshedPagedAndReadOfflineFromTheDatabase() {
        mountStorage();
        MainActivity main = startMain();
        ListView list = list(main);
        // Nothing has been stored yet, so the list stays empty until a refresh.
        assertEquals(0, list.getAdapter().getCount());

        // The refresh is started by calling onRefreshStarted directly, and idle runs the load it
        // starts.
        fragment(main).onRefreshStarted(list);
        idle();
        assertEquals(15, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Artigo 140 sobre mercado", text(row, R.id.tv_item_title));
        assertEquals("Ana", text(row, R.id.tv_item_author));
        assertEquals("31/03/2013", text(row, R.id.tv_item_date));
        assertEquals("4 comentários", text(row, R.id.tv_item_comments));
        assertEquals("1 comentário", text(list.getChildAt(1), R.id.tv_item_comments));
        assertEquals("Sem comentários", text(list.getChildAt(2), R.id.tv_item_comments));
        assertTrue(text(row, R.id.tv_item_description).startsWith("Resumo sobre mercado e astronomia"));
        assertShowsStoredThumbnail(row);

        scrollToEnd(list);
        // Scrolling to the end loads one more page, taking the list from 15 to 30 rows. The first
        // page fills indices 0 to 14, so index 15 is the first row of the new page.
        assertEquals(30, list.getAdapter().getCount());
        assertEquals("Artigo 125 sobre cinema", title(list, 15));

        // Offline, a new main screen lists the 15 stored rows again, each with its stored
        // thumbnail.
        setOnline(false);
        MainActivity offline = startMain();
        ListView stored = list(offline);
        assertEquals(15, stored.getAdapter().getCount());
        assertEquals("Artigo 140 sobre mercado", text(stored.getChildAt(0), R.id.tv_item_title));
        assertShowsStoredThumbnail(stored.getChildAt(0));
        // Clearing first means only broadcasts sent by this scroll are checked below.
        shadowOf(app).clearBroadcastIntents();
        scrollToEnd(stored);
        assertEquals(30, stored.getAdapter().getCount());
        // Reaching 30 rows without any post_list_load_starts broadcast shows the offline second
        // page is filled without the load that sends that action.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse("post_list_load_starts".equals(sent.getAction()));
        }
    }

    @Test
    public void onAPhoneARowClickOpensTheArticleInPostActivity() {
        seed();
        MainActivity main = startMain();
        ListView list = list(main);
        // On the default phone layout the click starts a separate activity, picked up with follow,
        // and its intent carries the article URL.
        list.performItemClick(list.getChildAt(0), 0, 0);
        PostActivity post = follow(main, PostActivity.class);
        assertEquals("http://news.example/cultura/mercado-140/", post.getIntent().getDataString());
        assertTrue(page(article(post)).contains("Artigo 140 sobre mercado"));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void onALargeScreenTheArticleOpensBesideTheListWithItsOptions() {
        seed();
        MainActivity main = startMain();
        // On a large screen the first article opens beside the list at start, with no tap, and its
        // slug is the fragment tag.
        Fragment first = main.getSupportFragmentManager().findFragmentByTag("mercado-140");
        assertNotNull(first);
        assertTrue(page(first).contains("Artigo 140 sobre mercado"));

        ListView list = list(main);
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();
        // The tapped row stays checked to mark the article shown.
        assertTrue(list.isItemChecked(2));
        Fragment gallery = main.getSupportFragmentManager().findFragmentByTag("galeria-de-fotos");
        assertEquals(R.id.post_details, gallery.getId());
        // The page is marked loaded before its text is read.
        pageLoaded(gallery);
        assertTrue(page(gallery).contains("Galeria de fotos"));
        // With an article open beside the list, the favourite, online-list and gallery items are
        // shown, while the movies item stays hidden.
        assertTrue(main.mFavoriteMenuItem.isVisible());
        assertTrue(main.mListOptOnline.isVisible());
        assertTrue(main.mGalleryMenuItem.isVisible());
        assertFalse(main.mMoviesMenuItem.isVisible());
    }

    @Test
    public void aLongPressOffersStarSiteAndShareAndUnchecksTheRowWhenDone() throws Exception {
        seed();
        ContentValues oldSite = new ContentValues();
        // The stored URL of row 140 is moved to another host. This lets the test tell apart the
        // rewritten address the site action must open from the stored one that sharing sends.
        oldSite.put("url", "http://quasara.sapo.pt/cultura/mercado-140/");
        app.getContentResolver().update(QuasaraProvider.CONTENT_URI, oldSite, "_id = 140", null);
        MainActivity main = startMain();
        ListView list = list(main);

        longPress(list, 0);
        assertTrue(list.isItemChecked(0));
        // The buttons are compared in view order, and only these three may be shown.
        assertEquals(List.of("Marcar com estrela", "Ver no site", "Partilhar"), new ArrayList<>(barButtons(main).keySet()));
        tapContextual(main, "Marcar com estrela");
        assertEquals("Artigo adicionada aos favoritos", latestToast());
        QuasaraDatabase database = new QuasaraDatabase(app);
        database.openToRead();
        // The favourite is read back from the database, not only confirmed by the toast.
        assertEquals("mercado-140", database.getFavoritesPostList().get(0).getSlug());
        database.close();
        // Finishing the action unchecks the row.
        assertFalse(list.isItemChecked(0));

        longPress(list, 0);
        tapContextual(main, "Ver no site");
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://quasara.com/cultura/mercado-140/", site.getDataString());

        longPress(list, 0);
        tapContextual(main, "Partilhar");
        // Sharing starts a chooser, so the send intent is read from the chooser's EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is an HTML link built from the stored URL and the title.
        assertEquals("<a href=\"http://quasara.sapo.pt/cultura/mercado-140/\">Artigo 140 sobre mercado</a>",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(list.isItemChecked(0));

        setOnline(false);
        longPress(list, 1);
        // Offline, the star action is the only one left in the bar.
        assertEquals(Set.of("Marcar com estrela"), barButtons(main).keySet());
    }

    @Test
    public void withTheServerUnreachableRefreshAndOpeningShowTheErrorAndKeepWhatIsStored() {
        seed();
        MainActivity main = startMain();
        ListView list = list(main);
        // Both the refresh and the opening of an article run inside unreachable, so each one meets
        // a failing server.
        unreachable(() -> {
            fragment(main).onRefreshStarted(list);
            idle();
            assertEquals(app.getString(R.string.error_connection), latestToast());
            // The 15 rows stored by the splash survive the failed refresh.
            assertEquals(15, list.getAdapter().getCount());

            // Resetting the toasts makes the next latestToast report the click's error and not the
            // refresh's.
            ShadowToast.reset();
            list.performItemClick(list.getChildAt(0), 0, 0);
            PostActivity post = follow(main, PostActivity.class);
            assertEquals(app.getString(R.string.error_connection), latestToast());
            // The article page still shows its stored excerpt.
            assertTrue(page(article(post)).contains("Resumo sobre mercado"));
        });
    }

    @Test
    @Config(qualifiers = "large-land")
    public void onALargeScreenTappingAnotherArticleReplacesTheOneShown() {
        seed();
        MainActivity main = startMain();
        Fragment first = main.getSupportFragmentManager().findFragmentByTag("mercado-140");
        ListView list = list(main);
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();
        // Once another article is tapped, the first fragment is no longer added.
        assertFalse(first.isAdded());
    }
}
