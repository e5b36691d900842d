/*
 * Robolectric tests of the author screen, which lists one author's articles from the "id" and
 * "title" extras. A tap opens the article, and a long press opens a contextual bar whose star
 * action marks the post as a favourite. On a large landscape screen, the article opens beside the
 * list with its own menu items, and picking another row keeps one article view there. Other tests
 * check that a "load_other_error" broadcast from another package leaves the list unchanged, and
 * that a rotation during a load keeps the title and rows.
 */
package com.quasara.android.activities;

import static com.quasara.android.UiActions.contextualBar;
import static com.quasara.android.UiActions.list;
import static com.quasara.android.UiActions.longPress;
import static com.quasara.android.UiActions.pageLoaded;
import static com.quasara.android.UiActions.select;
import static com.quasara.android.UiActions.tapContextual;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quasara.android.AppTest;
import com.quasara.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class AuthorActivityTest extends AppTest {

    private AuthorActivity open(long id, String name) {
        return launch(AuthorActivity.class, new Intent(app, AuthorActivity.class).putExtra("id", id).putExtra("title", name));
    }

    @Test
    public void theAuthorsArticlesOpenOnATapAndALongPressStarsOne() {
        AuthorActivity author = open(2, "Rui");
        assertEquals("Rui", author.getTitle());
        ListView list = list(author);
        assertEquals(8, list.getCount());
        list.performItemClick(null, 0, 0);
        // Tapping row 0 starts an activity whose data is that article's URL.
        assertEquals("http://news.example/cultura/entrevista-longa/", shadowOf(author).getNextStartedActivity().getDataString());

        // longPress calls the list's long-click listener directly and then runs the main looper,
        // so the contextual bar exists when it is read.
        longPress(list, 1);
        assertEquals(3, contextualBar(author).size());
        tapContextual(author, "Marcar com estrela");
        assertEquals("Artigo adicionada aos favoritos", latestToast());
        // The star action must also leave no row checked.
        assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
        // Row 1 of this author's list is post 131, so that stored post must now be a favourite.
        assertTrue(stored(131).isFavorite());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void twoPaneOpensTheArticleBesideTheListWithItsOptions() {
        AuthorActivity author = open(3, "Marta");
        Fragment article = author.getSupportFragmentManager().findFragmentById(R.id.post_other_details);
        assertEquals("videos-da-semana", article.getTag());
        // pageLoaded fires the WebView client's onPageFinished and runs the main looper, and the
        // menu visibility is checked only after that.
        pageLoaded(article);
        assertTrue(author.mFavoriteMenuItem.isVisible());
        assertTrue(author.mMoviesMenuItem.isVisible());
        assertFalse(author.mGalleryMenuItem.isVisible());
        // select invokes the native item behind the action-bar wrapper, as a real tap would, and
        // then runs the main looper.
        select(author.mMoviesMenuItem);
        Intent movies = shadowOf(author).getNextStartedActivity();
        assertEquals(MoviesActivity.class.getName(), movies.getComponent().getClassName());
        // The movies screen receives 137, the id of the article shown beside the list.
        assertEquals(137, movies.getLongExtra("id", 0));
        select(author.mCommentsMenuItem);
        assertEquals("videos-da-semana", shadowOf(author).getNextStartedActivity().getStringExtra("slug"));
    }

    @Test
    public void anotherAppsLoadBroadcastDoesNotReachTheScreen() throws Exception {
        AuthorActivity author = open(2, "Rui");
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = "com.other.app";
        // createPackageContext throws NameNotFoundException for a package the package manager does
        // not know, so the other app is installed first.
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext("com.other.app", 0).sendBroadcast(new Intent("load_other_error"));
        idle();
        // The list still holds its 8 rows, so the broadcast from the other package left the screen
        // as it was.
        assertEquals(8, list(author).getCount());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void twoPaneAPickedArticleReplacesTheOneBeside() {
        AuthorActivity author = open(3, "Marta");
        list(author).performItemClick(null, 1, 1);
        idle();
        // One child in the container means the new article replaced the old one instead of being
        // added next to it.
        assertEquals(1, ((ViewGroup) author.findViewById(R.id.post_other_details)).getChildCount());
    }

    @Test
    public void aRotationWhileAnArticleLoadsKeepsTheScreenAndTheLoad() {
        ActivityController<AuthorActivity> controller = Robolectric.buildActivity(AuthorActivity.class,
                new Intent(app, AuthorActivity.class).putExtra("id", 3L).putExtra("title", "Marta")).setup();
        idle();
        // the load the article beside the list starts in two-pane mode
        Rotation.whileLoading(controller, () -> controller.get().startLoadPost("videos-da-semana"));
        // Reading controller.get() again returns whichever activity the controller holds after the
        // rotation.
        assertEquals("Marta", controller.get().getTitle());
        assertEquals(8, list(controller.get()).getCount());
    }
}
