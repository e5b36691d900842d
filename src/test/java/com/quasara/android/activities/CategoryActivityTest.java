/*
 * Robolectric tests of the category screen, which lists a category's articles from the "id" and
 * "title" extras. They cover the tap and long-press actions and which contextual items remain
 * offline, and paging as the list scrolls. They also cover the two-pane layout on large landscape
 * screens, how going offline and back changes the article page and pull to refresh, the refetch of
 * a short list when the connection returns, and a rotation during a load. Several tests delete
 * stored posts through QuasaraProvider and then use stored(id) to see whether a later step fetched
 * them again.
 */
package com.quasara.android.activities;

import static com.quasara.android.UiActions.contextualBar;
import static com.quasara.android.UiActions.list;
import static com.quasara.android.UiActions.longPress;
import static com.quasara.android.UiActions.page;
import static com.quasara.android.UiActions.pageLoaded;
import static com.quasara.android.UiActions.pull;
import static com.quasara.android.UiActions.scrollToEnd;
import static com.quasara.android.UiActions.select;
import static com.quasara.android.UiActions.tapContextual;
import static com.quasara.android.UiActions.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.quasara.android.AppTest;
import com.quasara.android.R;
import com.quasara.android.data.QuasaraProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class CategoryActivityTest extends AppTest {

    private CategoryActivity open(long id, String title) {
        return launch(CategoryActivity.class, new Intent(app, CategoryActivity.class).putExtra("id", id).putExtra("title", title));
    }

    /**
     * The article fragment shown beside the list in the two-pane layout.
     */
    private static Fragment beside(CategoryActivity category) {
        return category.getSupportFragmentManager().findFragmentById(R.id.post_other_details);
    }

    @Test
    public void aTapOpensTheArticleAndALongPressOffersStarSiteAndShareOnlineOnly() {
        CategoryActivity category = open(12, "Cultura");
        assertEquals("Cultura", category.getTitle());
        ListView list = list(category);
        assertEquals(10, list.getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("http://news.example/cultura/mercado-140/", shadowOf(category).getNextStartedActivity().getDataString());

        longPress(list, 1);
        // The long press marks row 1 as checked, and the star action below must clear it again.
        assertEquals(1, list.getCheckedItemPosition());
        tapContextual(category, "Marcar com estrela");
        assertTrue(stored(136).isFavorite());
        assertEquals("Artigo adicionada aos favoritos", latestToast());
        assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
        // The row is long pressed again before each later action, since the star action has just
        // left no row checked.
        longPress(list, 1);
        tapContextual(category, "Partilhar");
        // Share starts a wrapping intent whose inner intent shares an HTML link made of the
        // article's URL and title.
        Intent share = shadowOf(category).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("<a href=\"http://news.example/cultura/entrevista-longa/\">Entrevista longa sobre ciência</a>",
                share.getStringExtra(Intent.EXTRA_TEXT));
        longPress(list, 1);
        tapContextual(category, "Ver no site");
        assertEquals("http://news.example/cultura/entrevista-longa/", shadowOf(category).getNextStartedActivity().getDataString());

        setOnline(false);
        idle();
        longPress(list, 1);
        // Offline, the contextual bar holds a single item instead of the three shown online.
        assertEquals(1, contextualBar(category).size());
    }

    @Test
    public void scrollingPastAPartlyFilledPageFetchesTheNextPageNotTheOneAfter() {
        // Ana's articles store three older posts of this category (115, 110, 105).
        Robolectric.buildActivity(AuthorActivity.class, new Intent(app, AuthorActivity.class).putExtra("id", 1L)
                .putExtra("title", "Ana")).setup().pause().stop().destroy();
        idle();
        ListView list = list(open(11, "Notícias"));
        // 15 rows is the first page of this category.
        assertEquals(15, list.getCount());
        setOnline(false);
        idle();
        // scrollToEnd scrolls 60 pixels at a time and runs the main looper after each step,
        // stopping once the row count changes or after 200 steps.
        scrollToEnd(list);
        // Offline, the list grows from 15 to 18 with the three posts stored by Ana's screen, so
        // the second page is filled with only 3 of its 15 rows.
        assertEquals(18, list.getCount());
        setOnline(true);
        idle();
        scrollToEnd(list);
        // Online, the second page must be fetched again: 18 rows become 30, which is two full
        // pages of 15, and the last row at index 29 is the older post 103. Asking for a third page
        // instead would skip the rest of page two.
        assertEquals(30, list.getCount());
        assertEquals("Artigo 103 sobre eclipse", title(list, 29));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void twoPaneOpensTheArticleBesideTheListWithItsOptions() {
        CategoryActivity category = open(14, "Desporto");
        // The fragment beside the list is tagged with its article's slug.
        assertEquals("galeria-de-fotos", beside(category).getTag());
        pageLoaded(beside(category));
        assertTrue(category.mFavoriteMenuItem.isVisible());
        assertTrue(category.mGalleryMenuItem.isVisible());
        // This article shows the gallery item and not the movies item, the opposite of the article
        // in the author test.
        assertFalse(category.mMoviesMenuItem.isVisible());
        select(category.mFavoriteMenuItem);
        assertTrue(stored(138).isFavorite());
        select(category.mGalleryMenuItem);
        Intent gallery = shadowOf(category).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery screen gets 138, the same post the star above marked as a favourite.
        assertEquals(138, gallery.getLongExtra("id", 0));

        list(category).performItemClick(null, 1, 1);
        idle();
        assertEquals("golo-134", beside(category).getTag());
        // page reads the HTML last loaded into the WebView with a base URL, so it must now hold
        // the newly picked article's text.
        assertTrue(page(beside(category)).contains("Texto do artigo 134"));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void offlineThePullIsOffAndTheArticleShowsItsOfflinePageUntilTheConnectionReturns() {
        CategoryActivity category = open(11, "Notícias");
        Fragment article = beside(category);
        // The text is matched in its HTML entity form, as it appears in the loaded HTML.
        assertTrue(page(article).contains("coment&aacute;rio(s)"));
        // Post 120 is deleted so that stored(120) later shows whether a pull fetched it again.
        app.getContentResolver().delete(QuasaraProvider.CONTENT_URI, "_id = 120", null);

        setOnline(false);
        idle();
        // Offline, the page changes to one that references logo_error and lacks the comment line.
        assertTrue(page(article).contains("logo_error"));
        assertFalse(page(article).contains("coment&aacute;rio(s)"));
        pull(list(category));
        // A pull while offline must not fetch anything, so post 120 stays deleted.
        assertEquals(null, stored(120));

        setOnline(true);
        idle();
        assertTrue(page(article).contains("coment&aacute;rio(s)"));
        pull(list(category));
        // Online, the same pull stores post 120 again with its title.
        assertEquals("Artigo 120 sobre teatro", stored(120).getTitle());
    }

    @Test
    public void whenTheConnectionReturnsAListShorterThanAPageIsFetchedAgain() {
        // Cultura lists 10 articles, fewer than the 15 a full page holds in the Notícias tests, so
        // this list counts as short.
        open(12, "Cultura");
        app.getContentResolver().delete(QuasaraProvider.CONTENT_URI, "_id = 104", null);
        setOnline(false);
        idle();
        assertEquals(null, stored(104));
        setOnline(true);
        idle();
        // Only the return of the connection, with no pull or scroll, brought post 104 back.
        assertEquals("Artigo 104 sobre teatro", stored(104).getTitle());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void anArticleWithATimthumbImageOpensBesideTheCategory() {
        CategoryActivity category = open(11, "Notícias");
        list(category).performItemClick(null, 2, 2);
        idle();
        assertEquals("miniatura-timthumb", beside(category).getTag());
        assertTrue(page(beside(category)).contains("Texto da miniatura"));
        // The stored content keeps the timthumb.php?src= address while the page shows the
        // article's text.
        assertTrue(stored(130).getContent().contains("timthumb.php?src="));
    }

    @Test
    public void aRotationWhileAnArticleLoadsKeepsTheScreenAndTheLoad() {
        ActivityController<CategoryActivity> controller = Robolectric.buildActivity(CategoryActivity.class,
                new Intent(app, CategoryActivity.class).putExtra("id", 12L).putExtra("title", "Cultura")).setup();
        idle();
        // the load the article beside the list starts in two-pane mode
        Rotation.whileLoading(controller, () -> controller.get().startLoadPost("entrevista-longa"));
        assertEquals("Cultura", controller.get().getTitle());
        // The recreated screen still shows the category title and all 10 rows.
        assertEquals(10, list(controller.get()).getCount());
    }
}
