/*
 * Robolectric tests of the About screen: its first page shows the app version, how many articles
 * are stored and how much space the cache and gallery folders use, and its tabs and feedback form
 * drive a pager and a mail intent. The first test sets up state before opening the screen, first a
 * search and then files written straight into the two folders, so that order matters. The second
 * test reaches views only by id or by their shown text.
 */
package com.quasara.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quasara.android.AppTest;
import com.quasara.android.Quasara;
import com.quasara.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;

public class AboutActivityTest extends AppTest {

    private AboutActivity open() {
        return launch(AboutActivity.class);
    }

    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    /**
     * Writes a file of the given number of zero bytes, creating parent folders first so a nested
     * path such as "mercado-140/foto140.jpg" works in a fresh folder.
     */
    private static void write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
    }

    @Test
    public void theFirstPageShowsTheVersionTheStoredArticlesAndTheFolderSizes() throws Exception {
        // Image downloads are switched off before the search, so the cache size read below can
        // equal the 512 bytes written by hand.
        prefs().setDownloadImages(false);
        launch(SearchActivity.class, new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class)
                .putExtra(SearchManager.QUERY, "astronomia"));
        write(new File(Quasara.getInstance().getDefaultFolder(), "mercado-140/foto140.jpg"), 512);
        // 1572864 bytes is 1.5 × 1024 × 1024, so the gallery folder should read as 1.5 MB.
        write(new File(Quasara.getInstance().getDefaultGalleryFolder(), "galeria-de-fotos_g1.jpg"), 1572864);

        AboutActivity about = open();
        assertEquals("Versão 1.0", text(about, R.id.version));
        assertEquals("Já descarregou 15 artigo(s)", text(about, R.id.tv_count_total));
        assertEquals("512 B", text(about, R.id.memory_cache));
        // String.format builds the expected text with the default locale's decimal separator,
        // instead of fixing one in a literal.
        assertEquals(String.format("%.2f MB", 1.5f), text(about, R.id.memory_gallery));
    }

    @Test
    public void theTabsSwitchPagesAndTheFeedbackPageMailsTheTypedText() {
        AboutActivity about = open();
        ViewPager pager = (ViewPager) about.findViewById(R.id.pager);
        // Child 0 of the tabs view is the strip holding one view per tab; clicking tab 2 and then
        // tab 1 checks that the pager moves both ways.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) about.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());

        ((EditText) about.findViewById(R.id.et_comment)).setText("O texto fica cortado.");
        ArrayList<View> send = new ArrayList<View>();
        pager.findViewsWithText(send, about.getString(R.string.about_send), View.FIND_VIEWS_WITH_TEXT);
        send.get(0).performClick();
        // The started intent carries the mail intent under EXTRA_INTENT, the way a chooser intent
        // wraps the intent it offers.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"feedback@mail.example", "developer@mail.example"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Only the start is checked, so any text the screen adds after the typed comment does not
        // break the assertion.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("O texto fica cortado."));
    }
}
