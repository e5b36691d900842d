/*
 * Drives the category list, the drawer section at index 2. After one article is read, its two
 * categories are listed from storage. A pull leaves those two rows while offline and loads the
 * five-category index once online, with each row showing an online and a stored article count, and
 * a tap opens that category's articles. A pull answered without the index shows the
 * connection-error toast.
 */
package com.quasara.android.fragments;

import static com.quasara.android.UiActions.list;
import static com.quasara.android.UiActions.pick;
import static com.quasara.android.UiActions.pull;
import static com.quasara.android.UiActions.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.quasara.android.AppTest;
import com.quasara.android.R;
import com.quasara.android.activities.CategoryActivity;
import com.quasara.android.activities.MainActivity;
import com.quasara.android.activities.PostActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CategoryListFragmentTest extends AppTest {

    @Test
    public void thePullLoadsTheWholeIndexOnlyWhileOnlineAndATapListsThatCategory() {
        // Reading one article (cinema-101) stores its categories, Ciência and Notícias.
        Robolectric.buildActivity(PostActivity.class, new Intent(app, PostActivity.class)
                .setData(Uri.parse("http://news.example/ciencia/cinema-101/"))).setup().pause().stop().destroy();
        // The article activity above is destroyed before the main screen starts, so only the
        // categories it stored are present.
        MainActivity main = startMain();
        pick(main, 2);
        ListView list = list(main);
        assertEquals(2, list.getCount());

        setOnline(false);
        // Idling after each connectivity change lets queued work run before the next pull.
        idle();
        pull(list);
        assertEquals(2, list.getCount());
        setOnline(true);
        idle();
        pull(list);
        assertEquals(5, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Notícias", text(row, R.id.tv_item_title));
        // A row carries two counts: the 32 articles online and the 1 article stored for this
        // category.
        assertEquals("32 Artigo(s) online", text(row, R.id.tv_item_offline));
        assertEquals("1 Artigo(s) guardadas", text(row, R.id.tv_item_online));

        list.performItemClick(row, 0, 0);
        CategoryActivity category = follow(main, CategoryActivity.class);
        assertEquals("Notícias", category.getTitle());
        // Although 32 articles are online, the category screen lists 15 rows, the same page size
        // the main list uses.
        assertEquals(15, list(category).getCount());
    }

    @Test
    public void aPullAnsweredWithoutTheCategoryIndexShowsTheConnectionError() {
        MainActivity main = startMain();
        pick(main, 2);
        // The property is cleared in finally so that it cannot leak into later tests.
        System.setProperty("newsserver.off", "get_category_index");
        try {
            pull(list(main));
        } finally {
            System.clearProperty("newsserver.off");
        }
        assertEquals(app.getString(R.string.error_connection), latestToast());
    }
}
