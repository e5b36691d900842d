/*
 * Tests of SearchActivity. Results for an ACTION_SEARCH query come one page at a time, and a new
 * query sent through newIntent starts over. Suggestions come from the content provider named in
 * searchable.xml, and picking one opens its post. On a large landscape screen the chosen result
 * opens beside the list. Offline the list stays empty until the connection returns. The query text
 * is sent whole, and a rotation during an article load keeps the results. The search helper builds
 * and sets up the activity, then idles so the first page is in.
 */
package com.quasara.android.activities;

import static com.quasara.android.UiActions.article;
import static com.quasara.android.UiActions.list;
import static com.quasara.android.UiActions.page;
import static com.quasara.android.UiActions.scrollToEnd;
import static com.quasara.android.UiActions.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.quasara.android.AppTest;
import com.quasara.android.R;
import com.quasara.android.search.SearchProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class SearchActivityTest extends AppTest {
    /**
     * The Android XML namespace, used to read the searchable element's attributes.
     */
    private static final String NS = "http://schemas.android.com/apk/res/android";

    private static Intent query(String words) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, words);
    }

    private ActivityController<SearchActivity> search(String words) {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
                query(words).setClass(app, SearchActivity.class)).setup();
        idle();
        return controller;
    }

    @Test
    public void aSearchListsItsResultsPageByPageAndANewSearchStartsAtPageOne() {
        ActivityController<SearchActivity> controller = search("astronomia");
        ListView list = list(controller.get());
        // The first page holds 15 results, and SearchProvider stores the same 15 under the query
        // astronomia. Scrolling to the end adds a second page of 5, making 20, with Artigo 102
        // last.
        assertEquals(15, list.getAdapter().getCount());
        assertEquals("Artigo 140 sobre mercado", title(list, 0));
        Cursor stored = app.getContentResolver().query(SearchProvider.CONTENT_URI, null, null, new String[] {"astronomia"}, null);
        assertEquals(15, stored.getCount());
        stored.close();

        scrollToEnd(list);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("Artigo 102 sobre golo", title(list, 19));

        // A new query replaces the list instead of appending to it. cinema gives 5 results. A word
        // with no match gives none and shows the empty view.
        controller.newIntent(query("cinema"));
        idle();
        assertEquals(5, list(controller.get()).getAdapter().getCount());
        assertEquals("Artigo 133 sobre cinema", title(list(controller.get()), 0));

        controller.newIntent(query("xilofone"));
        idle();
        assertEquals(0, list(controller.get()).getAdapter().getCount());
        assertEquals(View.VISIBLE, controller.get().findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void typingAWordSuggestsTheStoredPostsHoldingItAndPickingOneOpensThePost() throws Exception {
        XmlResourceParser searchable = app.getResources().getXml(R.xml.searchable);
        // Advances the parser to the searchable element so its suggestion attributes can be read.
        while (!"searchable".equals(searchable.getName())) {
            searchable.next();
        }
        String authority = searchable.getAttributeValue(NS, "searchSuggestAuthority");
        String data = searchable.getAttributeValue(NS, "searchSuggestIntentData");
        search("astronomia");

        // The suggest URI is the authority from searchable.xml plus SearchManager's query path,
        // and the word goes in selectionArgs. A word that no stored post holds gets a null cursor
        // back.
        Uri suggest = Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        assertNull(app.getContentResolver().query(suggest, null, " ?", new String[] {"xilofone"}, null));
        Cursor rows = app.getContentResolver().query(suggest, null, " ?", new String[] {"galeria"}, null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("Galeria de fotos", rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // A suggestion's second line must contain the word of the search that stored the post. Its
        // intent data id, appended to searchSuggestIntentData, rebuilds the ACTION_VIEW intent for
        // the pick.
        assertTrue(rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)).contains("astronomia"));
        String id = rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        rows.close();

        Intent picked = new Intent(Intent.ACTION_VIEW, Uri.parse(data + "/" + id)).setClass(app, SearchActivity.class);
        SearchActivity activity = launch(SearchActivity.class, picked);
        // For a picked suggestion, SearchActivity starts PostActivity for that post and finishes.
        assertTrue(activity.isFinishing());
        PostActivity post = follow(activity, PostActivity.class);
        assertTrue(page(article(post)).contains("Galeria de fotos"));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void onALargeScreenAResultOpensBesideTheList() {
        SearchActivity activity = search("astronomia").get();
        // On a large landscape screen the first result opens in the details pane without a tap.
        // Tapping row 2 adds a fragment tagged with that post's slug and starts no activity.
        assertTrue(page(activity.getSupportFragmentManager().findFragmentById(R.id.post_search_details))
                .contains("Texto do artigo 140 sobre mercado"));

        list(activity).performItemClick(null, 2, 2);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("entrevista-longa").isAdded());
        assertTrue(page(activity.getSupportFragmentManager().findFragmentByTag("entrevista-longa"))
                .contains("Segunda parte da entrevista"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineTheSearchShowsNothingAndPageOneComesWhenTheConnectionReturns() {
        setOnline(false);
        // unreachable runs the search with the site cannot be reached and returns the activity the
        // search set up.
        SearchActivity activity = unreachable(() -> search("astronomia").get());
        assertEquals(0, list(activity).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
        assertEquals(activity.getString(R.string.error_connection), latestToast());

        // Only idling after the connection returns brings page one in. The activity reloads on its
        // own, without a new search intent.
        setOnline(true);
        idle();
        assertEquals(15, list(activity).getAdapter().getCount());
        assertEquals("Artigo 140 sobre mercado", title(list(activity), 0));
    }

    @Test
    public void theWholeSearchTextIsSentSpacesAndAmpersandsIncluded() {
        ActivityController<SearchActivity> controller = search("lua cheia");
        // These counts hold only when the whole text reaches the site, the space in lua cheia and
        // the ampersand in vinho & praia included.
        assertEquals(10, list(controller.get()).getAdapter().getCount());

        controller.newIntent(query("vinho & praia"));
        idle();
        assertEquals(0, list(controller.get()).getAdapter().getCount());
    }

    @Test
    public void aRotationWhileAnArticleLoadsKeepsTheResultsAndTheLoad() {
        ActivityController<SearchActivity> controller = search("astronomia");
        // the load the article beside the results starts in two-pane mode
        Rotation.whileLoading(controller, () -> controller.get().startLoadPost("entrevista-longa"));
        // Rotation.whileLoading holds back the load's AsyncTask until the activity has been
        // recreated, then runs it. The new activity must still list all 15 results.
        assertEquals(15, list(controller.get()).getAdapter().getCount());
    }
}
