/*
 * Tests of MoviesActivity, which lists a post's videos. It is reached from a post's page through
 * the showMovies call on the article's bridge object, from a stored video row through the id
 * extra, or rebuilt from a saved state. Each row shows a title and a CImageView thumbnail, and a
 * tap starts an ACTION_VIEW intent for the video's embed URL. The last test uses a loopback
 * ServerSocket to make an older thumbnail load on a reused view answer after a newer one.
 */
package com.quasara.android.activities;

import static com.quasara.android.UiActions.article;
import static com.quasara.android.UiActions.bridge;
import static com.quasara.android.UiActions.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasara.android.AppTest;
import com.quasara.android.R;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.entities.Video;
import com.quasara.android.fragments.PostFragment;
import com.quasara.android.views.CImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MoviesActivityTest extends AppTest {

    @Test
    public void aPostsVideosAreListedWithTitleAndThumbnailAndATapOpensTheVideo() throws Exception {
        PostActivity post = openPost("http://news.example/ciencia/videos-da-semana/");
        ((PostFragment.WebAppInterface) bridge(article(post))).showMovies();
        MoviesActivity movies = follow(post, MoviesActivity.class);

        ListView list = list(movies);
        assertEquals(2, list.getAdapter().getCount());
        String[] titles = {"Eclipse visto de Lisboa", "Entrevista completa"};
        String[] ids = {"AbC123xyz_-", "Qx7LmN2pRsT"};
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals("http://news.example/wp-content/uploads/yt/" + ids[i] + "-sq.jpg",
                    ((Video) list.getAdapter().getItem(i)).getThumbUrl());
            // CImageView holds the image in its child at index 1. The test waits for that child to
            // become visible, then checks that its drawable is not the ic_launcher placeholder.
            ImageView thumb = (ImageView) ((CImageView) row.findViewById(R.id.thumb)).getChildAt(1);
            waitUntil(() -> thumb.getVisibility() == View.VISIBLE);
            assertNotEquals(R.drawable.ic_launcher, shadowOf(thumb.getDrawable()).getCreatedFromResId());
        }

        // Tapping row 1 must start ACTION_VIEW on the embed URL built from that row's id.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent play = shadowOf(movies).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://www.youtube.com/embed/Qx7LmN2pRsT", play.getDataString());
    }

    @Test
    public void aVideoLinkWithoutSchemeOrWwwIsListedAndOpensOverHttp() {
        QuasaraDatabase database = new QuasaraDatabase(app);
        database.openToWrite();
        database.insertVideo("//youtube.com/embed/AbC123xyz_-", 999L);
        database.close();
        MoviesActivity movies = launch(MoviesActivity.class,
                new Intent(app, MoviesActivity.class).putExtra("id", 999L).putExtra("title", "Vídeos"));

        ListView list = list(movies);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Eclipse visto de Lisboa", ((Video) list.getAdapter().getItem(0)).getTitle());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("http://youtube.com/embed/AbC123xyz_-", shadowOf(movies).getNextStartedActivity().getDataString());
    }

    @Test
    public void recreatedFromSavedStateInANewProcessTheScreenLoadsTheVideosAgain() {
        openPost("http://news.example/ciencia/videos-da-semana/");
        Bundle saved = new Bundle();
        // A bundle with started set to true mimics a restore into a new process. The activity must
        // still fill the list with post 137's two videos after idling.
        saved.putBoolean("started", true);
        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class, new Intent(app, MoviesActivity.class)
                .putExtra("id", 137L).putExtra("title", "Vídeos da semana")).setup(saved).get();
        idle();
        assertEquals(2, list(movies).getAdapter().getCount());
    }

    @Test
    public void aReusedThumbnailKeepsItsLatestImageWhenAnEarlierLoadAnswersLast() throws Exception {
        // A loopback socket with a backlog of 1 takes the first image request but answers it only
        // when the test chooses. That makes the first load finish after the second one on the same
        // view.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CImageView view = new CImageView(app);
            ImageView thumb = (ImageView) view.getChildAt(1);
            // Two loads are aimed at one view: the first at the slow socket, the second at a real
            // thumbnail, which becomes visible first.
            view.setImageDrawable("http://127.0.0.1:" + slow.getLocalPort() + "/yt/gone-sq.jpg");
            view.setImageDrawable("http://news.example/wp-content/uploads/yt/Qx7LmN2pRsT-sq.jpg");
            waitUntil(() -> thumb.getVisibility() == View.VISIBLE);
            try (Socket first = slow.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(first.getInputStream()));
                // Reads the request headers up to the blank line that ends them, before writing
                // the reply.
                while (!request.readLine().isEmpty()) {
                }
                // A 404 with an empty body makes the stale load fail. The loop then waits up to
                // 500 times 20 ms, so 10 s at most, for the main looper to have a task queued.
                first.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                    Thread.sleep(20);
                }
            }
            // Once that late task has run, the view must still show the second image and must not
            // fall back to ic_launcher.
            idle();
            assertNotEquals(R.drawable.ic_launcher, shadowOf(thumb.getDrawable()).getCreatedFromResId());
        }
    }
}
