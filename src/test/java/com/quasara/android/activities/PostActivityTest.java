/*
 * Tests of PostActivity opened from a post link. Online, the WebView page joins every page of the
 * post and shows the comments label. Offline, it shows the stored copy with logo_error and no
 * comments label. A comments-N link opens the same post, and a link with no path hands over to
 * MainActivity. An unreachable site, or a post the site no longer has, shows error_connection and
 * closes the screen.
 */
package com.quasara.android.activities;

import static com.quasara.android.UiActions.article;
import static com.quasara.android.UiActions.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quasara.android.AppTest;
import com.quasara.android.R;

import org.junit.Test;

public class PostActivityTest extends AppTest {

    private static final String GUIDE = "http://news.example/futebol/guia-do-eclipse/";

    @Test
    public void aPostLinkLoadsEveryPageOfThePostIntoTheWebViewAndOfflineShowsTheStoredCopy() {
        String online = page(article(openPost(GUIDE)));
        assertTrue(online.contains("Guia do eclipse"));
        assertTrue(online.contains("Texto do artigo 139") && online.contains("Segunda parte") && online.contains("Fim do guia."));
        // The HTML-escaped comments label appears only in the page built online.
        assertTrue(online.contains("coment&aacute;rio(s)"));

        setOnline(false);
        String offline = page(article(openPost(GUIDE)));
        assertTrue(offline.contains("Texto do artigo 139") && offline.contains("Segunda parte") && offline.contains("Fim do guia."));
        // The stored copy keeps all three parts of the text but carries logo_error instead of the
        // comments label.
        assertTrue(offline.contains("logo_error") && !offline.contains("coment&aacute;rio(s)"));
    }

    @Test
    public void aCommentsLinkOpensItsPostAndALinkWithoutAPathGoesBackToTheMainScreen() {
        // The trailing comments-2 segment still resolves to the guide's post and loads its full
        // text.
        PostActivity comments = openPost(GUIDE + "comments-2");
        assertFalse(comments.isFinishing());
        assertTrue(page(article(comments)).contains("Fim do guia."));

        PostActivity none = openPost("http://news.example/");
        assertTrue(none.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whenTheSiteCannotBeReachedTheErrorIsShownAndAPostNeverStoredClosesTheScreen() {
        // A post that was never stored has no offline copy. Without the site, the screen shows the
        // error and finishes.
        unreachable(() -> {
            PostActivity post = openPost(GUIDE);
            assertEquals(app.getString(R.string.error_connection), latestToast());
            assertTrue(post.isFinishing());
        });
    }

    @Test
    public void aPostTheSiteNoLongerHasShowsTheErrorAndClosesTheScreen() {
        PostActivity post = openPost("http://news.example/futebol/artigo-removido/");
        assertEquals(app.getString(R.string.error_connection), latestToast());
        assertTrue(post.isFinishing());
    }
}
