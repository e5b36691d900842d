/*
 * Tests of PostActivity's action-bar options. They check which items show for a post with a
 * gallery, one with videos, a plain one, a stored one read offline, and no post at all. They also
 * check what the favourite, share, site, comments, gallery and movies items do. Each post is
 * opened through openPost, and its page is waited for before the menu is inspected. Items are
 * clicked by calling their click listener directly.
 */
package com.quasara.android.activities;

import static com.quasara.android.UiActions.article;
import static com.quasara.android.UiActions.page;
import static com.quasara.android.UiActions.pageLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;
import com.quasara.android.AppTest;
import com.quasara.android.R;

import org.junit.Test;

public class PostOptionsTest extends AppTest {

    /** Opens the article at http://news.example/path/ in PostActivity and lets its page finish loading. */
    private PostActivity open(String path) {
        PostActivity post = openPost("http://news.example/" + path + "/");
        pageLoaded(article(post));
        return post;
    }

    private static void click(MenuItem item) {
        ((android.view.MenuItem.OnMenuItemClickListener) item).onMenuItemClick(null);
        idle();
    }

    private static int icon(MenuItem item) {
        // An icon is identified by the drawable resource it was created from, for example
        // star_big_off or star_big_on.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void theStarShareSiteCommentsGalleryAndVideosOptionsDoTheirWork() {
        PostActivity post = open("desporto/galeria-de-fotos");
        // A post with a gallery shows every option except movies.
        assertTrue(post.mFavoriteMenuItem.isVisible() && post.mListOptOnline.isVisible() && post.mCommentsMenuItem.isVisible()
                && post.mShareMenuItem.isVisible() && post.mSiteMenuItem.isVisible() && post.mGalleryMenuItem.isVisible());
        assertFalse(post.mMoviesMenuItem.isVisible());
        assertEquals(R.drawable.star_big_off, icon(post.mFavoriteMenuItem));

        // The star toggles. The first click marks stored post 138 as a favourite and switches the
        // icon on. The second click undoes both. Each click shows its own toast.
        click(post.mFavoriteMenuItem);
        assertTrue(stored(138).isFavorite());
        assertEquals(R.drawable.star_big_on, icon(post.mFavoriteMenuItem));
        assertEquals("Artigo adicionada aos favoritos", latestToast());
        click(post.mFavoriteMenuItem);
        assertFalse(stored(138).isFavorite());
        assertEquals(R.drawable.star_big_off, icon(post.mFavoriteMenuItem));
        assertEquals("Artigo removida dos favoritos", latestToast());

        click(post.mShareMenuItem);
        // Share starts a chooser, so the ACTION_SEND intent is the EXTRA_INTENT of the started
        // one. Its text is an HTML link to the post.
        Intent share = shadowOf(post).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("<a href=\"http://news.example/desporto/galeria-de-fotos/\">Galeria de fotos</a>",
                share.getStringExtra(Intent.EXTRA_TEXT));
        click(post.mSiteMenuItem);
        Intent site = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://news.example/desporto/galeria-de-fotos/", site.getDataString());

        click(post.mCommentsMenuItem);
        // Comments and movies pass the post id as the id extra, while the gallery passes the slug
        // taken from the URL.
        assertEquals(138, follow(post, CommentsActivity.class).getIntent().getLongExtra("id", 0));
        click(post.mGalleryMenuItem);
        assertEquals("galeria-de-fotos", follow(post, GalleryActivity.class).getIntent().getStringExtra("slug"));

        PostActivity videos = open("ciencia/videos-da-semana");
        // A post with videos shows movies instead of the gallery, and a plain post shows neither.
        assertTrue(videos.mMoviesMenuItem.isVisible());
        assertFalse(videos.mGalleryMenuItem.isVisible());
        click(videos.mMoviesMenuItem);
        assertEquals(137, follow(videos, MoviesActivity.class).getIntent().getLongExtra("id", 0));

        PostActivity plain = open("ciencia/cinema-101");
        assertTrue(plain.mFavoriteMenuItem.isVisible());
        assertFalse(plain.mGalleryMenuItem.isVisible() || plain.mMoviesMenuItem.isVisible());
    }

    @Test
    public void offlineAStoredArticleOffersOnlyTheStar() {
        // Launching LoadingActivity first stores the latest posts, so mercado-140 has a copy to
        // show once offline.
        launch(LoadingActivity.class);
        setOnline(false);
        PostActivity post = open("cultura/mercado-140");
        assertTrue(page(article(post)).contains("Resumo sobre mercado"));
        assertTrue(post.mFavoriteMenuItem.isVisible());
        assertFalse(post.mListOptOnline.isVisible() || post.mCommentsMenuItem.isVisible() || post.mShareMenuItem.isVisible()
                || post.mSiteMenuItem.isVisible());
    }

    @Test
    public void withoutAPostEveryOptionIsHidden() {
        PostActivity post = open("desporto/galeria-de-fotos");
        // Clearing the post details with null must hide every option, including the star.
        post.setPostDetails(null);
        assertFalse(post.mFavoriteMenuItem.isVisible() || post.mListOptOnline.isVisible() || post.mCommentsMenuItem.isVisible()
                || post.mShareMenuItem.isVisible() || post.mSiteMenuItem.isVisible() || post.mGalleryMenuItem.isVisible());
    }
}
