/*
 * Robolectric tests of the comments screen for one post, opened with the "id", "title" and "slug"
 * extras. The thread is built as rows inside R.id.ll_comments, with answers indented by multiples
 * of the first row's left padding and a refresh row at the end. A post without comments shows a
 * single row that opens the new-comment form. Three ways of refreshing are each checked to rebuild
 * the rows, and recreating the screen during a reload is checked to leave the new screen showing
 * the thread and not refreshing.
 */
package com.quasara.android.activities;

import static com.quasara.android.UiActions.clickMenu;
import static com.quasara.android.UiActions.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasara.android.AppTest;
import com.quasara.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class CommentsActivityTest extends AppTest {

    /**
     * Static and package-private, so it can be called without an instance of this class; the title
     * extra is always "Artigo " followed by the id.
     */
    static CommentsActivity openComments(long id, String slug) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("id", id).putExtra("title", "Artigo " + id).putExtra("slug", slug);
        return launch(CommentsActivity.class, intent);
    }

    static String text(View row, int id) {
        // The text is trimmed, unlike UiActions.text, so whitespace around a row's text does not
        // affect comparisons.
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void theThreadShowsEachCommentWithItsAnswersIndentedBelowItAndAPostWithoutCommentsTheEmptyRow() {
        CommentsActivity comments = openComments(140, "mercado-140");
        LinearLayout thread = (LinearLayout) comments.findViewById(R.id.ll_comments);
        // The first three rows are rui's comment, then ana's and joao's, in thread order.
        View rui = thread.getChildAt(0), ana = thread.getChildAt(1), joao = thread.getChildAt(2);
        assertEquals("rui", text(rui, R.id.tv_author));
        assertEquals("Em 01/04/2013 às 10:00", text(rui, R.id.tv_date));
        assertEquals("Muito bom artigo!", text(rui, R.id.tv_comment));
        assertEquals("Responder", text(rui, R.id.tv_answer));
        assertEquals("ana", text(ana, R.id.tv_author));
        assertEquals("Concordo contigo, Rui.", text(ana, R.id.tv_comment));
        assertEquals("joao", text(joao, R.id.tv_author));
        assertTrue(rui.getPaddingLeft() > 0);
        // If the first row's padding is p, ana's row has 2p and joao's has 3p, so each reply level
        // adds one p. Checking p > 0 first matters, because a padding of 0 would pass all three
        // checks.
        assertEquals(2 * rui.getPaddingLeft(), ana.getPaddingLeft());
        assertEquals(3 * rui.getPaddingLeft(), joao.getPaddingLeft());
        // The last row of the thread is the refresh row, with its text in its first child.
        assertEquals(app.getString(R.string.refresh_comments),
                ((TextView) ((LinearLayout) thread.getChildAt(thread.getChildCount() - 1)).getChildAt(0)).getText().toString());

        CommentsActivity none = openComments(101, "cinema-101");
        LinearLayout empty = (LinearLayout) none.findViewById(R.id.ll_comments);
        assertEquals(1, empty.getChildCount());
        assertEquals(app.getString(R.string.empty_comments),
                ((TextView) ((LinearLayout) empty.getChildAt(0)).getChildAt(0)).getText().toString());
        empty.getChildAt(0).performClick();
        Intent form = shadowOf(none).getNextStartedActivity();
        assertEquals(NewCommentActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(101, form.getLongExtra("id", 0));
        // A default of -1 tells a missing "parent" extra apart from the expected 0.
        assertEquals(0, form.getLongExtra("parent", -1));
    }

    @Test
    public void theRefreshItemTheRefreshRowAndPullingDownReloadTheThread() {
        final CommentsActivity comments = openComments(140, "mercado-140");
        final LinearLayout thread = (LinearLayout) comments.findViewById(R.id.ll_comments);
        // The three refreshes are the action-bar item found by title through clickMenu, a click on
        // the last row, and a pull on the scrolling list.
        Runnable[] refreshes = {
            () -> clickMenu(comments, "Atualizar"),
            () -> thread.getChildAt(thread.getChildCount() - 1).performClick(),
            () -> pull(comments.findViewById(R.id.list_comments)),
        };
        for (Runnable refresh : refreshes) {
            View before = thread.getChildAt(0);
            refresh.run();
            idle();
            // A null parent shows that the old first row was removed and the thread rebuilt
            // instead of updated in place, and the new first row must still be rui's.
            assertNull(before.getParent());
            assertEquals("rui", text(thread.getChildAt(0), R.id.tv_author));
        }
    }

    @Test
    public void turnedWhileTheThreadReloadsTheNewScreenShowsItAndStopsItsRefreshIndicator() {
        Intent intent = new Intent(app, CommentsActivity.class)
                .putExtra("id", 140L).putExtra("title", "Artigo 140").putExtra("slug", "mercado-140");
        ActivityController<CommentsActivity> controller = Robolectric.buildActivity(CommentsActivity.class, intent).setup();
        idle();
        LinearLayout thread = (LinearLayout) controller.get().findViewById(R.id.ll_comments);
        // The refresh row is clicked and the activity recreated before the looper runs again, so
        // the reload has not been run when the screen turns.
        thread.getChildAt(thread.getChildCount() - 1).performClick();
        controller.recreate();
        idle();
        CommentsActivity turned = controller.get();
        // The attacher is a private field read by reflection, and it must report no refresh once
        // the new screen shows the thread.
        assertFalse(((PullToRefreshAttacher) ReflectionHelpers.getField(turned, "mPullToRefreshAttacher")).isRefreshing());
        assertEquals("rui", text(((LinearLayout) turned.findViewById(R.id.ll_comments)).getChildAt(0), R.id.tv_author));
    }
}
