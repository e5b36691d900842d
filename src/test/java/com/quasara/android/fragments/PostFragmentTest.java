/*
 * Drives PostActivity over articles built from NewsData. It covers the tips screen that comes up
 * on the first read and closes on a tap, the JavaScript bridge that opens the author, comment,
 * video and gallery screens for post 137, and link handling by target. It also covers the switch
 * to an error page while offline and back, and a parent-relative link. OtherPostFragmentTest
 * reuses the started() helper.
 */
package com.quasara.android.fragments;

import static com.quasara.android.UiActions.article;
import static com.quasara.android.UiActions.bridge;
import static com.quasara.android.UiActions.followLink;
import static com.quasara.android.UiActions.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.quasara.android.AppTest;
import com.quasara.android.R;
import com.quasara.android.activities.AuthorActivity;
import com.quasara.android.activities.CommentsActivity;
import com.quasara.android.activities.GalleryActivity;
import com.quasara.android.activities.MoviesActivity;
import com.quasara.android.activities.PostActivity;
import com.quasara.android.activities.TutorialPostActivity;

import org.junit.Test;

public class PostFragmentTest extends AppTest {

    /**
     * Puts the article URL in the intent data, the same form the link checks below expect of a
     * started post.
     */
    private PostActivity read(String url) {
        return launch(PostActivity.class, new Intent(app, PostActivity.class).setData(Uri.parse(url)));
    }

    /** The screen the activity started last, checked by class and post id. */
    static Intent started(Activity from, Class<?> type, long id) {
        // Takes the next queued start, so each call uses up one intent, and the checks must follow
        // the order of the bridge calls. A missing id extra reads as 0, which matches no post id.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getLongExtra("id", 0));
        return intent;
    }

    @Test
    public void theTipsShowOnceAndTheArticleOpensItsAuthorCommentsVideosImagesAndLinks() {
        PostActivity post = read("http://news.example/ciencia/videos-da-semana/");
        // The first article read leads to TutorialPostActivity, and a tap on its image finishes
        // it.
        TutorialPostActivity tips = follow(post, TutorialPostActivity.class);
        tips.findViewById(R.id.iv_tutorial).performClick();
        assertTrue(tips.isFinishing());

        String page = page(article(post));
        assertTrue(page.contains("onClick='showAuthor()'>Marta</span>"));
        assertTrue(page.contains("onClick='showComments()'>0 coment&aacute;rio(s)"));
        assertTrue(page.contains("<img onClick='showMovies()'"));
        PostFragment.WebAppInterface js = (PostFragment.WebAppInterface) bridge(article(post));
        js.showAuthor();
        // NewsData makes post 137 (i = 37) a Ciência post by author 1 + 37 % 5 = 3, the id checked
        // here.
        assertEquals("Marta", started(post, AuthorActivity.class, 3).getStringExtra("title"));
        js.showComments();
        assertEquals("videos-da-semana", started(post, CommentsActivity.class, 137).getStringExtra("slug"));
        js.showMovies();
        started(post, MoviesActivity.class, 137);
        js.showImages();
        started(post, GalleryActivity.class, 137);

        followLink(article(post), "http://legacy-news.example/ciencia/cinema-101/");
        Intent own = shadowOf(post).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), own.getComponent().getClassName());
        assertEquals("http://legacy-news.example/ciencia/cinema-101/", own.getDataString());
        followLink(article(post), "http://www.example.org/page.html");
        Intent other = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("http://www.example.org/page.html", other.getDataString());
        followLink(article(post), "http://news.example/wp-content/uploads/2013/04/foto137.jpg");
        assertNull(shadowOf(post).getNextStartedActivity());

        // A second article read starts nothing, so the tips appear only once.
        assertNull(shadowOf(read("http://news.example/ciencia/cinema-101/")).getNextStartedActivity());
    }

    @Test
    public void theOpenArticleIsShownOfflineWhenTheConnectionGoesAndOnlineWhenItReturns() {
        Fragment article = article(read("http://news.example/ciencia/cinema-101/"));
        assertTrue(page(article).contains("coment&aacute;rio(s)"));
        // Losing the connection replaces the article with a page carrying logo_error. Regaining it
        // brings the comment line back and removes the error marker.
        setOnline(false);
        idle();
        assertTrue(page(article).contains("logo_error"));
        assertFalse(page(article).contains("coment&aacute;rio(s)"));
        setOnline(true);
        idle();
        assertTrue(page(article).contains("coment&aacute;rio(s)"));
        assertFalse(page(article).contains("logo_error"));
    }

    @Test
    public void aParentRelativeLinkOpensOnTheArticlesOwnSite() {
        PostActivity post = openPost("http://news.example/ciencia/videos-da-semana/");
        // The link climbs one level from the videos-da-semana article and must still land on the
        // same host, at the cinema-101 post.
        followLink(article(post), "../ciencia/cinema-101/");
        assertEquals("http://news.example/ciencia/cinema-101/", shadowOf(post).getNextStartedActivity().getDataString());
    }
}
