package com.quasara.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.quasara.android.activities.PostActivity;
import com.quasara.android.data.entities.Post;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What a user does on the lists and article pages: pull, scroll, tap menu items; what a page shows. */
public final class UiActions {

    private UiActions() {
    }

    /** Drags from the top of the list down, as a pull to refresh, and lets the work it starts finish. */
    public static void pull(View list) {
        // Every event uses the same time as both down time and event time. The drag runs from y=5
        // to y=1000 at x=50, with 99 moves at y=15, 25, … 995.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        for (int y = 15; y <= 1000; y += 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1000, 0));
        // Runs what the release posted to the main looper, so the refresh has finished before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls down step by step until the list grows (a page came) or its end is reached twice over. */
    public static void scrollToEnd(ListView list) {
        int count = list.getCount();
        // Stops as soon as the count changes. Otherwise it gives up after 200 steps of 60 px,
        // 12,000 px in all.
        for (int i = 0; i < 200 && list.getCount() == count; i++) {
            list.scrollListBy(60);
            // Lets a page load started by the scroll land before the count is read again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The screen's list ({@code android.R.id.list}). */
    public static ListView list(Activity screen) {
        return (ListView) screen.findViewById(android.R.id.list);
    }

    /** The text a list row shows in this view. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The title of the post at this position of the list. */
    public static String title(ListView list, int position) {
        return ((Post) list.getItemAtPosition(position)).getTitle();
    }

    /** Picks the entry at this position in the main screen's side panel. */
    public static void pick(Activity main, int position) {
        ((ListView) main.findViewById(R.id.actions)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A long press on the list's row at this position. */
    public static void longPress(ListView list, int position) {
        // Calls the listener directly rather than sending touches. getChildAt takes a child index,
        // which matches the list position only while the first row is shown at the top.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the action-bar item with this title, as the activity's onCreateOptionsMenu wires it. */
    public static void clickMenu(SherlockFragmentActivity activity, String title) {
        // The items come from a fresh menu filled by onCreateOptionsMenu alone, so the activity's
        // live menu is not used.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares by characters, so a styled CharSequence title still matches.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        // A missing title fails the test instead of silently doing nothing.
        throw new AssertionError("no menu item " + title);
    }

    /** Taps an action-bar item (an ABS item) as the framework does. */
    public static void select(com.actionbarsherlock.view.MenuItem item) {
        // The ABS item keeps the platform item in its mNativeItem field. Invoking that item runs
        // the framework's click path. Renaming the field breaks this.
        MenuItem nativeItem = ReflectionHelpers.getField(item, "mNativeItem");
        ReflectionHelpers.callInstanceMethod(nativeItem, "invoke");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The contextual bar the activity opened (its {@code mMode}), as the framework holds it. */
    public static Menu contextualBar(Activity activity) {
        // The field names mMode and mActionMode are read by reflection and must match the
        // activity's internals.
        Object mode = ReflectionHelpers.getField(activity, "mMode");
        return ((android.view.ActionMode) ReflectionHelpers.getField(mode, "mActionMode")).getMenu();
    }

    /** Taps the contextual-bar item with this title. */
    public static void tapContextual(Activity activity, String title) {
        Menu menu = contextualBar(activity);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // Reached by reflection because the Menu interface does not declare
                // performItemAction.
                ReflectionHelpers.callInstanceMethod(menu, "performItemAction",
                        ClassParameter.from(MenuItem.class, menu.getItem(i)), ClassParameter.from(int.class, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no contextual item " + title);
    }

    /** The article fragment of a PostActivity. */
    public static Fragment article(PostActivity post) {
        return post.getSupportFragmentManager().findFragmentById(R.id.post_fragment);
    }

    public static WebView webView(Fragment post) {
        return (WebView) post.getView().findViewById(R.id.wv_post);
    }

    /** The HTML the article page last loaded. */
    public static String page(Fragment post) {
        return shadowOf(webView(post)).getLastLoadDataWithBaseURL().data;
    }

    /** The page finished loading, as the WebView reports it. */
    public static void pageLoaded(Fragment post) {
        WebView view = webView(post);
        // The URL is null, so the client's onPageFinished must not depend on it.
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A link tapped inside the article page. */
    public static void followLink(Fragment post, String url) {
        WebView view = webView(post);
        // The returned value is ignored, and nothing is idled afterwards.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** The page's JavaScript bridge ("Quasara"), whose methods the page's onClick handlers call. */
    public static Object bridge(Fragment post) {
        // This name must equal the one the fragment registers with addJavascriptInterface.
        return shadowOf(webView(post)).getJavascriptInterface("Quasara");
    }
}
