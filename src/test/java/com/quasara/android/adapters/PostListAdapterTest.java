/*
 * Checks how post rows get their thumbnails in both image modes. With images downloaded, the
 * splash writes every stored article's thumbnail under external storage, and the main list, opened
 * offline from the splash's next intent, decodes each visible row's image from that file. With
 * downloads turned off, no file is written, and an online row fetches its image and is tagged with
 * the thumbnail URL. Every test mounts storage and sets the started and toggled preferences before
 * any activity is launched.
 */
package com.quasara.android.adapters;

import static com.quasara.android.UiActions.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import com.quasara.android.AppTest;
import com.quasara.android.R;
import com.quasara.android.activities.LoadingActivity;
import com.quasara.android.activities.MainActivity;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.entities.Post;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

public class PostListAdapterTest extends AppTest {

    @Before
    public void setUp() {
        mountStorage();
        prefs().setStarted();
        prefs().setToggled();
    }

    /** Where CImageView reads a thumbnail: the slug's folder, then the URL's text after its last '/'. */
    private static File thumb(Post post) {
        String url = post.getThumb();
        // A URL with no '/' gives lastIndexOf of -1, so the whole URL becomes the file name.
        return new File(Environment.getExternalStorageDirectory(),
                ".Quasara/thumb/" + post.getSlug() + "/" + url.substring(url.lastIndexOf('/') + 1));
    }

    private ArrayList<Post> storedPosts() {
        ArrayList<Post> posts = new ArrayList<Post>();
        QuasaraDatabase database = new QuasaraDatabase(app);
        database.openToRead();
        database.getInternalPostList(posts, 15);
        database.close();
        // Only the first 15 internal posts are read, and a shorter read fails here so that the
        // loops over these posts cannot pass with nothing to check.
        assertEquals(15, posts.size());
        return posts;
    }

    @Test
    public void eachStoredPostsThumbnailLandsOnDiskAndTheRowsShowItFromThere() {
        LoadingActivity splash = launch(LoadingActivity.class);
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".Quasara/thumb/mercado-140/foto140.jpg").length() > 0);
        for (Post post : storedPosts()) {
            assertTrue(post.getSlug(), thumb(post).length() > 0);
        }

        setOnline(false);
        idleFor(425);
        // The main screen is launched with the intent the splash started, so it opens the way it
        // would after the splash and not from a bare launch.
        Intent next = shadowOf(splash).getNextStartedActivity();
        ListView list = list(launch(MainActivity.class, next));
        assertTrue(list.getChildCount() > 0);
        // Child i is paired with item i, which holds only while the list is still scrolled to its
        // top.
        for (int i = 0; i < list.getChildCount(); i++) {
            Post post = (Post) list.getItemAtPosition(i);
            ImageView image = (ImageView) list.getChildAt(i).findViewById(R.id.iv_item_image);
            // Robolectric records the file a bitmap was decoded from, so equal paths show the row
            // read its stored thumbnail instead of fetching it.
            assertEquals(thumb(post).getAbsolutePath(),
                    shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath());
        }
    }

    @Test
    public void withDownloadImagesOffNothingIsStoredAndOnlineRowsFetchTheThumbnail() {
        prefs().setDownloadImages(false);
        LoadingActivity splash = launch(LoadingActivity.class);
        for (Post post : storedPosts()) {
            assertFalse(post.getSlug(), thumb(post).exists());
        }

        idleFor(425);
        ListView list = list(launch(MainActivity.class, shadowOf(splash).getNextStartedActivity()));
        // Idling runs the queued work, so the row's image is in place before the checks below.
        idle();
        Post post = (Post) list.getItemAtPosition(0);
        ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.iv_item_image);
        assertEquals(post.getThumb(), image.getTag());
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // A bitmap built from a stream and not from a path shows the image did not come from a
        // stored file.
        assertTrue(shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromStream() != null);
    }
}
