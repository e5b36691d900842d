package com.quasara.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.quasara.android.AppTest;
import com.quasara.android.R;

import org.junit.Test;

public class PostActivityTest extends AppTest {

    private static final String GUIDE = "http://news.example/futebol/guia-do-eclipse/";

    private PostActivity open(String url) {
        prefs().setStartedPost(true);
        return launch(PostActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, PostActivity.class));
    }

    private static String page(PostActivity post) {
        return shadowOf((WebView) post.findViewById(R.id.wv_post)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aPostLinkLoadsEveryPageOfThePostIntoTheWebViewAndOfflineShowsTheStoredCopy() {
        PostActivity post = open(GUIDE);
        String online = page(post);
        assertTrue(online.contains("Guia do eclipse"));
        assertTrue(online.contains("Texto do artigo 139") && online.contains("Segunda parte") && online.contains("Fim do guia."));
        assertTrue(online.contains("coment&aacute;rio(s)"));

        setOnline(false);
        String offline = page(open(GUIDE));
        assertTrue(offline.contains("Texto do artigo 139") && offline.contains("Segunda parte") && offline.contains("Fim do guia."));
        assertTrue(offline.contains("logo_error") && !offline.contains("coment&aacute;rio(s)"));
    }

    @Test
    public void aCommentsLinkOpensItsPostAndALinkWithoutAPathGoesBackToTheMainScreen() {
        PostActivity comments = open(GUIDE + "comments-2");
        assertFalse(comments.isFinishing());
        assertTrue(page(comments).contains("Fim do guia."));

        PostActivity none = open("http://news.example/");
        assertTrue(none.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whenTheSiteCannotBeReachedTheErrorIsShownAndAPostNeverStoredClosesTheScreen() {
        Drive.unreachable(() -> {
            PostActivity post = open(GUIDE);
            assertEquals(app.getString(R.string.error_connection), latestToast());
            assertTrue(post.isFinishing());
        });
    }
}
