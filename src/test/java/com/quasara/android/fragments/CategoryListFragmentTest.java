package com.quasara.android.fragments;

import static com.quasara.android.UiActions.pull;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quasara.android.AppTest;
import com.quasara.android.R;
import com.quasara.android.activities.CategoryActivity;
import com.quasara.android.activities.MainActivity;
import com.quasara.android.activities.PostActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CategoryListFragmentTest extends AppTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void thePullLoadsTheWholeIndexOnlyWhileOnlineAndATapListsThatCategory() {
        // Reading one article (cinema-101) stores its categories, Ciência and Notícias.
        Robolectric.buildActivity(PostActivity.class, new Intent(app, PostActivity.class)
                .setData(Uri.parse("http://news.example/ciencia/cinema-101/"))).setup().pause().stop().destroy();
        prefs().setStarted();
        prefs().setToggled();
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        ((ListView) main.findViewById(R.id.actions)).performItemClick(null, 2, 2);
        idle();
        ListView list = ((CategoryListFragment) main.getSupportFragmentManager()
                .findFragmentByTag(CategoryListFragment.TAG)).getListView();
        assertEquals(2, list.getCount());

        setOnline(false);
        idle();
        pull(list);
        assertEquals(2, list.getCount());
        setOnline(true);
        idle();
        pull(list);
        assertEquals(5, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Notícias", text(row, R.id.tv_item_title));
        assertEquals("32 Artigo(s) online", text(row, R.id.tv_item_offline));
        assertEquals("1 Artigo(s) guardadas", text(row, R.id.tv_item_online));

        list.performItemClick(row, 0, 0);
        CategoryActivity category = follow(main, CategoryActivity.class);
        assertEquals("Notícias", category.getTitle());
        assertEquals(15, ((ListView) category.findViewById(android.R.id.list)).getCount());
    }
}
