/*
 * Checks the Importadas list on the main screen after a visit to the Cultura category stored its
 * articles. It covers their order, opening one with a tap, and starring from the context menu. On
 * a large landscape screen it also covers the article pane beside the list, and its replacement
 * when another row is tapped.
 */
package com.quasara.android.fragments;

import static com.quasara.android.UiActions.list;
import static com.quasara.android.UiActions.longPress;
import static com.quasara.android.UiActions.page;
import static com.quasara.android.UiActions.pageLoaded;
import static com.quasara.android.UiActions.pick;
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
import com.quasara.android.activities.CategoryActivity;
import com.quasara.android.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class SecundaryListFragmentTest extends AppTest {

    /** The main screen on "Importadas", after the Cultura category stored its ten articles. */
    private MainActivity imported() {
        // The category screen runs through its whole lifecycle and is destroyed before
        // MainActivity starts, so only what it stored remains.
        Robolectric.buildActivity(CategoryActivity.class, new Intent(app, CategoryActivity.class).putExtra("id", 12L)
                .putExtra("title", "Cultura")).setup().pause().stop().destroy();
        MainActivity main = startMain();
        pick(main, 4);
        return main;
    }

    @Test
    public void theImportedArticlesAreListedNewestFirstAndOpenOnATap() {
        MainActivity main = imported();
        ListView list = list(main);
        // Cultura holds the posts with i % 4 == 0, ids 104 to 140, ten in all. Dates grow with i,
        // so 140 comes first and 104 last.
        assertEquals(10, list.getCount());
        assertEquals("Artigo 140 sobre mercado", title(list, 0));
        assertEquals("Artigo 104 sobre teatro", title(list, 9));
        // Row 1 is the second newest, post 136, whose slug gives the entrevista-longa URL.
        list.performItemClick(null, 1, 1);
        assertEquals("http://news.example/cultura/entrevista-longa/", shadowOf(main).getNextStartedActivity().getDataString());

        longPress(list, 0);
        // The star action on the long-pressed first row reports its result through a toast.
        tapContextual(main, "Marcar com estrela");
        assertEquals("Artigo adicionada aos favoritos", latestToast());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void twoPaneOpensTheArticleBesideTheList() {
        MainActivity main = imported();
        Fragment article = main.getSupportFragmentManager().findFragmentById(R.id.post_details);
        // The pane's fragment tag is the slug of the top post, 140.
        assertEquals("mercado-140", article.getTag());
        pageLoaded(article);
        assertTrue(main.mFavoriteMenuItem.isVisible());

        list(main).performItemClick(null, 1, 1);
        idle();
        article = main.getSupportFragmentManager().findFragmentById(R.id.post_details);
        assertEquals("entrevista-longa", article.getTag());
        assertTrue(page(article).contains("Entrevista longa sobre ci"));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void twoPaneTappingAnotherArticleReplacesTheOneShown() {
        MainActivity main = imported();
        Fragment first = main.getSupportFragmentManager().findFragmentByTag("mercado-140");
        list(main).performItemClick(null, 1, 1);
        idle();
        // Once replaced, the first article fragment is no longer attached.
        assertFalse(first.isAdded());
    }
}
