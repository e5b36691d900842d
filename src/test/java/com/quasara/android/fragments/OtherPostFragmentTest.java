/*
 * Checks, on a large landscape screen, that the article pane beside the Desporto category list
 * shows the author, the comment count and the image gallery. It also checks that each JavaScript
 * bridge call opens the matching screen for post 138, and that a followed link goes to
 * PostActivity, to an outside viewer, or nowhere, depending on its target.
 */
package com.quasara.android.fragments;

import static com.quasara.android.UiActions.bridge;
import static com.quasara.android.UiActions.followLink;
import static com.quasara.android.UiActions.page;
import static com.quasara.android.fragments.PostFragmentTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.quasara.android.AppTest;
import com.quasara.android.R;
import com.quasara.android.activities.AuthorActivity;
import com.quasara.android.activities.CategoryActivity;
import com.quasara.android.activities.CommentsActivity;
import com.quasara.android.activities.GalleryActivity;
import com.quasara.android.activities.MoviesActivity;
import com.quasara.android.activities.PostActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class OtherPostFragmentTest extends AppTest {

    @Test
    @Config(qualifiers = "large-land")
    public void theArticleBesideACategoryOpensItsAuthorCommentsImagesVideosAndLinks() {
        CategoryActivity category = launch(CategoryActivity.class,
                new Intent(app, CategoryActivity.class).putExtra("id", 14L).putExtra("title", "Desporto"));
        // Post 138 is the newest Desporto post in NewsData. Post i gets category 1 + i % 4, and
        // for ids 102, 106 and so on up to 138 that picks Desporto (14). That is why every id
        // checked below is 138.
        Fragment article = category.getSupportFragmentManager().findFragmentById(R.id.post_other_details);
        String page = page(article);
        assertTrue(page.contains("onClick='showAuthor()'>Joao</span>"));
        assertTrue(page.contains("onClick='showComments()'>0 coment&aacute;rio(s)"));
        assertTrue(page.contains("<img onClick='showImages()'"));
        OtherPostFragment.WebAppInterface js = (OtherPostFragment.WebAppInterface) bridge(article);
        js.showAuthor();
        // NewsData gives post i the author 1 + i % 5, so post 138 gets 1 + 38 % 5 = 4.
        assertEquals("Joao", started(category, AuthorActivity.class, 4).getStringExtra("title"));
        js.showComments();
        assertEquals("galeria-de-fotos", started(category, CommentsActivity.class, 138).getStringExtra("slug"));
        js.showImages();
        assertEquals("galeria-de-fotos", started(category, GalleryActivity.class, 138).getStringExtra("slug"));
        js.showMovies();
        started(category, MoviesActivity.class, 138);

        // A post URL on the app's own site host opens inside the app, with the URL kept as the
        // intent data.
        followLink(article, "http://quasara.sapo.pt/ciencia/cinema-101/");
        Intent own = shadowOf(category).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), own.getComponent().getClassName());
        assertEquals("http://quasara.sapo.pt/ciencia/cinema-101/", own.getDataString());
        followLink(article, "http://www.example.org/page.html");
        Intent other = shadowOf(category).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("http://www.example.org/page.html", other.getDataString());
        // A link to an uploaded gallery image starts no activity at all.
        followLink(article, "http://news.example/wp-content/uploads/2013/04/g1.jpg");
        assertNull(shadowOf(category).getNextStartedActivity());
    }
}
