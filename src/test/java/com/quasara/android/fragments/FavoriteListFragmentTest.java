/*
 * Tests the Favoritos list: starred articles are listed, and unstarring one removes its row. On a
 * large landscape screen the list sits beside an article pane, so the tests also check which
 * article opens after the shown one is unstarred, that tapping another row replaces the pane's
 * fragment, and that leaving Favoritos at once leaves the main list's first article in the pane.
 * The nested shadow is installed only for the large-screen tests that unstar or tap, and it stops
 * broadcasts from reaching receivers that are already unregistered.
 */
package com.quasara.android.fragments;

import static com.quasara.android.UiActions.list;
import static com.quasara.android.UiActions.longPress;
import static com.quasara.android.UiActions.pageLoaded;
import static com.quasara.android.UiActions.pick;
import static com.quasara.android.UiActions.tapContextual;
import static com.quasara.android.UiActions.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import com.quasara.android.AppTest;
import com.quasara.android.R;
import com.quasara.android.activities.LoadingActivity;
import com.quasara.android.activities.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

public class FavoriteListFragmentTest extends AppTest {

    /** Stores the latest articles through the splash, stars the given ones and opens Favoritos. */
    private MainActivity favourites(long... starred) {
        // Starring happens after the splash has stored the articles and before the main screen
        // opens, so Favoritos is already filled when it is first shown.
        launch(LoadingActivity.class);
        star(starred);
        MainActivity main = startMain();
        pick(main, 1);
        return main;
    }

    /**
     * As on a device, a broadcast still queued for a receiver is dropped once the receiver is
     * unregistered. (Two-pane Favoritos opens its first article twice, from onActivityCreated and
     * onResume: the first PostFragment is replaced at once, and Robolectric alone would still hand it
     * its queued post_load broadcasts after it left its activity.)
     */
    @Implements(BroadcastReceiver.class)
    public static class DropsBroadcastsOnceUnregistered extends ShadowBroadcastReceiver {
        @RealObject
        private BroadcastReceiver real;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            // The receiver counts as registered only if this very object, compared by identity, is
            // in the application's current receiver list. A match delivers the broadcast as usual;
            // otherwise the method returns without calling onReceive, so the broadcast is dropped.
            for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (registered.broadcastReceiver == real) {
                    super.onReceive(context, intent, abort);
                    return;
                }
            }
        }
    }

    /**
     * The favourite menu item serves as its own click listener. It is given null as the clicked
     * item, and the idle that follows runs the work the click queues.
     */
    private static void unstar(MainActivity main) {
        ((android.view.MenuItem.OnMenuItemClickListener) main.mFavoriteMenuItem).onMenuItemClick(null);
        idle();
    }

    @Test
    public void theStarredArticlesAreListedAndUnstarringOneRemovesItsRow() {
        MainActivity main = favourites(140, 138);
        ListView list = list(main);
        // The adapter count is used, so rows off screen would be counted too.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Artigo 140 sobre mercado", text(list.getChildAt(0), R.id.tv_item_title));
        assertEquals("Galeria de fotos", text(list.getChildAt(1), R.id.tv_item_title));

        longPress(list, 0);
        // On a row that is already starred, the same star action removes it, as the toast
        // confirms.
        tapContextual(main, "Marcar com estrela");
        assertEquals("Artigo removida dos favoritos", latestToast());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Galeria de fotos", text(list.getChildAt(0), R.id.tv_item_title));
    }

    @Test
    @Config(qualifiers = "large-land", shadows = DropsBroadcastsOnceUnregistered.class)
    public void onALargeScreenUnstarringTheOpenArticleOpensTheNextOne() {
        MainActivity main = favourites(140, 139, 138);
        // The wait lets the pane open the first favourite before its fragment is looked up by
        // slug.
        idleFor(500);
        FragmentManager fm = main.getSupportFragmentManager();
        // The page is marked loaded before the unstar, so the action hits an article whose load
        // has finished.
        pageLoaded(fm.findFragmentByTag("mercado-140"));
        unstar(main);
        ListView list = list(main);
        assertEquals(2, list.getAdapter().getCount());
        // Starred 140, 139 and 138 give three rows, with the open article at index 0. Removing it
        // leaves two rows, and the one now at index 0 is opened and checked.
        assertTrue(fm.findFragmentByTag("guia-do-eclipse").isAdded());
        assertTrue(list.isItemChecked(0));
    }

    @Test
    @Config(qualifiers = "large-land", shadows = DropsBroadcastsOnceUnregistered.class)
    public void onALargeScreenUnstarringTheLastRowOpensTheNewLastOne() {
        MainActivity main = favourites(140, 139);
        idleFor(500);
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment first = fm.findFragmentByTag("mercado-140");
        ListView list = list(main);
        // Tapping the last row opens its article in place of the first one.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        pageLoaded(fm.findFragmentByTag("guia-do-eclipse"));
        unstar(main);
        assertEquals(1, list.getAdapter().getCount());
        Fragment reopened = fm.findFragmentByTag("mercado-140");
        // With rows 140 and 139, removing the open last row leaves one row. Its article opens
        // again as a new fragment, not as the earlier instance.
        assertNotSame(first, reopened);
        assertTrue(reopened.isAdded());
        assertTrue(list.isItemChecked(0));
    }

    @Test
    @Config(qualifiers = "large-land", shadows = DropsBroadcastsOnceUnregistered.class)
    public void onALargeScreenTappingAnotherFavouriteReplacesTheOneShown() {
        MainActivity main = favourites(140, 139);
        idleFor(500);
        Fragment first = main.getSupportFragmentManager().findFragmentByTag("mercado-140");
        ListView list = list(main);
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        // Once another row is tapped, the first fragment must no longer be in the fragment
        // manager.
        assertFalse(first.isAdded());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void onALargeScreenLeavingFavoritosAtOnceKeepsTheNewListsArticle() {
        MainActivity main = favourites(139);
        // Switching to the main list at once, before the favourite's article has opened, must
        // still leave the main list's first article in the detail pane after the wait. This test
        // runs without the broadcast-dropping shadow.
        pick(main, 0);
        idleFor(500);
        assertEquals("mercado-140", main.getSupportFragmentManager().findFragmentById(R.id.post_details).getTag());
    }
}
