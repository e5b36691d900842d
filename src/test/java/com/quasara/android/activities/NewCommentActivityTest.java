/*
 * Tests of NewCommentActivity, the form for a new comment or an answer, reached from
 * CommentsActivity's menu or from a row's answer link. The name, email and website fields are
 * pre-filled from the stored preferences. The form is sent with its Enviar button and closes only
 * on success. A sent comment appears in the thread after a reload. The helpers read a field's
 * text, click the send button by its label and find a thread row by the comment text it holds.
 */
package com.quasara.android.activities;

import static com.quasara.android.UiActions.clickMenu;
import static com.quasara.android.activities.CommentsActivityTest.openComments;
import static com.quasara.android.activities.CommentsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quasara.android.AppTest;
import com.quasara.android.R;
import com.quasara.android.util.NetUtil;

import java.util.ArrayList;

import org.junit.Test;

public class NewCommentActivityTest extends AppTest {

    private static String field(NewCommentActivity form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    /**
     * Finds the send button by its visible label Enviar, clicks the first match and idles, so the
     * submission and its toast have finished before any assertion. If no view carries that label,
     * get(0) throws.
     */
    private static void send(NewCommentActivity form) {
        ArrayList<View> buttons = new ArrayList<View>();
        form.getWindow().getDecorView().findViewsWithText(buttons, "Enviar", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        idle();
    }

    /** The thread's row holding this text, or null. */
    private static View row(CommentsActivity comments, String text) {
        LinearLayout thread = (LinearLayout) comments.findViewById(R.id.ll_comments);
        // Rows with no tv_comment view are skipped. The first row whose comment contains the text
        // is returned, so a text that appears in two rows matches the earlier one.
        for (int i = 0; i < thread.getChildCount(); i++) {
            View row = thread.getChildAt(i);
            if (row.findViewById(R.id.tv_comment) != null && text(row, R.id.tv_comment).contains(text)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void aNewCommentIsSentWithTheFormsFieldsAndShowsInTheThreadAfterARefresh() throws Exception {
        prefs().setName("Leitora");
        prefs().setEmail("leitora@mail.example");
        prefs().setWebsite("http://leitora.example");
        CommentsActivity comments = openComments(121, "vinho-121");
        clickMenu(comments, "Novo Comentário");
        NewCommentActivity form = follow(comments, NewCommentActivity.class);
        assertEquals("Leitora", field(form, R.id.et_comment_name));
        assertEquals("leitora@mail.example", field(form, R.id.et_comment_email));
        assertEquals("http://leitora.example", field(form, R.id.et_comment_website));

        send(form);
        // An empty comment body is refused with a toast, and the form stays open.
        assertEquals("Escreva o seu comentário.", latestToast());
        assertFalse(form.isFinishing());

        // System.nanoTime makes the text unique, so a comment left on the same post by an earlier
        // run cannot be the row the lookup finds.
        String text = "Primeiro comentário " + System.nanoTime();
        ((EditText) form.findViewById(R.id.et_comment)).setText(text);
        send(form);
        assertEquals("Comentário enviado com sucesso!", latestToast());
        assertTrue(form.isFinishing());

        // The sent comment is not in the thread until the Atualizar menu item reloads it.
        assertNull(row(comments, text));
        clickMenu(comments, "Atualizar");
        idle();
        View sent = row(comments, text);
        assertEquals("Leitora", text(sent, R.id.tv_author));
        // The site's JSON for the post must now hold the name and url sent with the comment.
        assertTrue(NetUtil.getJSON("http://news.example/api/get_post/?slug=vinho-121")
                .contains("\"name\":\"Leitora\",\"url\":\"http://leitora.example\""));
    }

    @Test
    public void answeringOpensTheFormForThatCommentOnlyOnlineAndTheAnswerComesBackUnderIt() {
        CommentsActivity comments = openComments(122, "musica-122");
        LinearLayout thread = (LinearLayout) comments.findViewById(R.id.ll_comments);
        View sofia = row(comments, "Há mais músicas destas?");

        // While offline, the answer link only shows a toast and starts no screen.
        setOnline(false);
        sofia.findViewById(R.id.tv_answer).performClick();
        assertEquals("Não está ligado à Internet!", latestToast());
        assertNull(shadowOf(comments).getNextStartedActivity());

        setOnline(true);
        sofia.findViewById(R.id.tv_answer).performClick();
        NewCommentActivity form = follow(comments, NewCommentActivity.class);
        // The form's title names the author being answered. Its body starts with the quoted
        // comment, followed by Resposta:.
        assertEquals("Responder a sofia", form.getTitle().toString());
        String quoted = field(form, R.id.et_comment);
        assertTrue(quoted.startsWith("Há mais músicas destas?") && quoted.contains("Resposta:"));

        String text = "Resposta da Rita " + System.nanoTime();
        ((EditText) form.findViewById(R.id.et_comment_name)).setText("Rita");
        ((EditText) form.findViewById(R.id.et_comment)).setText(quoted + " " + text);
        send(form);
        assertTrue(form.isFinishing());

        // Clicking the thread's last child and idling brings the answer in. It must sit after its
        // parent with twice the parent's left padding, so a parent padded 10 gives 20.
        thread.getChildAt(thread.getChildCount() - 1).performClick();
        idle();
        View answer = row(comments, text);
        assertEquals("Rita", text(answer, R.id.tv_author));
        View parent = row(comments, "Há mais músicas destas?");
        assertEquals(2 * parent.getPaddingLeft(), answer.getPaddingLeft());
        assertTrue(thread.indexOfChild(answer) > thread.indexOfChild(parent));
    }

    @Test
    public void whenTheSiteCannotBeReachedTheFormShowsTheErrorAndStaysOpen() {
        // The form is launched directly with the extras it reads: post 121, parent 0, and empty
        // author and original.
        NewCommentActivity form = launch(NewCommentActivity.class, new Intent(app, NewCommentActivity.class)
                .putExtra("id", 121L).putExtra("title", "Artigo 121").putExtra("author", "")
                .putExtra("parent", 0L).putExtra("original", ""));
        ((EditText) form.findViewById(R.id.et_comment)).setText("Sem ligação " + System.nanoTime());
        // unreachable runs the send while the site cannot be reached. The error toast shows, and
        // the form stays open.
        unreachable(() -> send(form));
        assertEquals("Erro na submissão dos dados", latestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void whenTheSiteRefusesTheCommentTheFormShowsTheErrorAndStaysOpen() {
        // Post id 999999 is one the site refuses, so the send ends with the same error toast as an
        // unreachable site.
        NewCommentActivity form = launch(NewCommentActivity.class, new Intent(app, NewCommentActivity.class)
                .putExtra("id", 999999L).putExtra("title", "Artigo removido").putExtra("author", "")
                .putExtra("parent", 0L).putExtra("original", ""));
        ((EditText) form.findViewById(R.id.et_comment)).setText("Recusado " + System.nanoTime());
        send(form);
        assertEquals("Erro na submissão dos dados", latestToast());
        assertFalse(form.isFinishing());
    }
}
