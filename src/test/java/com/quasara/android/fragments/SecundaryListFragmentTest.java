package com.quasara.android.fragments;

import static com.quasara.android.UiActions.page;
import static com.quasara.android.UiActions.pageLoaded;
import static com.quasara.android.UiActions.tapContextual;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.quasara.android.AppTest;
import com.quasara.android.R;
import com.quasara.android.activities.CategoryActivity;
import com.quasara.android.activities.MainActivity;
import com.quasara.android.data.entities.Post;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class SecundaryListFragmentTest extends AppTest {

    /** The main screen on "Importadas", after the Cultura category stored its ten articles. */
    private MainActivity imported() {
        Robolectric.buildActivity(CategoryActivity.class, new Intent(app, CategoryActivity.class).putExtra("id", 12L)
                .putExtra("title", "Cultura")).setup().pause().stop().destroy();
        prefs().setStarted();
        prefs().setToggled();
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        ((ListView) main.findViewById(R.id.actions)).performItemClick(null, 4, 4);
        idle();
        return main;
    }

    private static ListView list(MainActivity main) {
        return ((SecundaryListFragment) main.getSupportFragmentManager().findFragmentByTag(SecundaryListFragment.TAG))
                .getListView();
    }

    @Test
    public void theImportedArticlesAreListedNewestFirstAndOpenOnATap() {
        MainActivity main = imported();
        ListView list = list(main);
        assertEquals(10, list.getCount());
        assertEquals("Artigo 140 sobre mercado", ((Post) list.getItemAtPosition(0)).getTitle());
        assertEquals("Artigo 104 sobre teatro", ((Post) list.getItemAtPosition(9)).getTitle());
        list.performItemClick(null, 1, 1);
        assertEquals("http://news.example/cultura/entrevista-longa/", shadowOf(main).getNextStartedActivity().getDataString());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        tapContextual(main, "Marcar com estrela");
        assertEquals("Artigo adicionada aos favoritos", latestToast());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void twoPaneOpensTheArticleBesideTheList() {
        MainActivity main = imported();
        Fragment article = main.getSupportFragmentManager().findFragmentById(R.id.post_details);
        assertEquals("mercado-140", article.getTag());
        pageLoaded(article);
        assertTrue(main.mFavoriteMenuItem.isVisible());

        list(main).performItemClick(null, 1, 1);
        idle();
        article = main.getSupportFragmentManager().findFragmentById(R.id.post_details);
        assertEquals("entrevista-longa", article.getTag());
        assertTrue(page(article).contains("Entrevista longa sobre ci"));
    }
}
