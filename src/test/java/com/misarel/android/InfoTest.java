/*
 * Tests of the drawer's information actions on MainActivity and of the about screen. The handlers
 * are called directly with a null view, and the intents they start are read back through
 * nextStarted.
 */
package com.misarel.android;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.misarel.android.common.Globals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class InfoTest extends AppTest {

    @Test
    public void surpriseMeOpensARandomBook() {
        MainActivity main = open(MainActivity.class);
        main.btSupriseMeTapped(null);
        List<Intent> started = new ArrayList<>();
        // The random book arrives asynchronously; intents with no component are skipped, and the
        // wait ends at the first explicit one.
        waitFor(() -> {
            Intent next = nextStarted(main);
            if (next != null && next.getComponent() != null) started.add(next);
            return !started.isEmpty();
        });
        assertEquals(BookActivity.class.getName(), started.get(0).getComponent().getClassName());
        int gid = Integer.parseInt(Globals.gidBook);
        // The gid must be one of the twelve fixture books, 101 to 112, matching the "12 Indexed
        // books" count checked below.
        assertTrue(gid >= 101 && gid <= 112);
    }

    @Test
    public void aboutShowsStatsAndVersions() {
        AboutActivity about = open(AboutActivity.class);
        // Both fields are filled by separate loads, so the wait covers both before the other
        // fields are checked.
        waitFor(() -> text(about, R.id.about_indexed_books).equals("12 Indexed books")
                && text(about, R.id.about_latest_app_version).equals("Latest version: 1.0"));
        assertEquals("0 Registered users", text(about, R.id.about_registered_users));
        assertEquals("Your version: 1.0", text(about, R.id.about_app_version));
    }

    @Test
    public void disclaimerOpensFromTheDrawer() {
        MainActivity main = open(MainActivity.class);
        main.btDisclaimerTapped(null);
        DisclaimerActivity disclaimer = follow(main, DisclaimerActivity.class);
        assertTrue(texts(disclaimer.getWindow().getDecorView()).contains(disclaimer.getString(R.string.disclaimer)));
    }

    @Test
    public void supportFollowAndWebsiteOpenMailAndBrowser() {
        MainActivity main = open(MainActivity.class);
        main.btSupportTapped(null);
        // Support wraps the mail intent in a chooser, and the ACTION_SEND intent travels in its
        // EXTRA_INTENT extra.
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"admin@comicsreader.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        main.btFollowUsTapped(null);
        assertEquals(Uri.parse("https://twitter.com/ComicsReaderApp"), nextStarted(main).getData());
        main.btWebsiteTapped(null);
        assertEquals(Uri.parse("http://www.comicsreader.example"), nextStarted(main).getData());
    }
}
