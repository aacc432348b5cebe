/*
 * Drives the page reader under Robolectric against the test server. openReader walks from the home
 * screen through two books into page 1 of the first chapter. The tests then check that the chapter
 * is marked read, the jump menu, moving between chapters and the prompts for swiping past either
 * end. They also check saving and sharing a page, and the pager widget's swipe-out reporting on
 * its own. Network and database answers come back off the main thread, so most checks poll with
 * waitFor.
 */
package com.misarel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.calrotor.tools.NineViewPager;
import com.misarel.android.common.Globals;
import com.misarel.android.db.DB;
import com.misarel.android.db.DBResponses;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ReaderTest extends AppTest {

    /**
     * Returns a reader on page 1 of 6 of the chapter at index 0 of book 101. The reader is opened
     * with nothing but its class, so Globals must already hold that book and chapter index when it
     * starts.
     */
    private PagesActivity openReader() {
        // The home screen stores the picture host.
        open(MainActivity.class);
        waitFor(() -> !Globals.urlPics.isEmpty());
        BookActivity book = openBook("101");
        // Another book opened from this one's tags hands its gid on; going back reloads this one.
        openBook("102");
        book.onRestart();
        // Until the reload lands, Globals.book is still book 102, so the reader must not be opened
        // before this check passes.
        waitFor(() -> Globals.book.gid.equals("101"));
        Globals.selectedChapterIndex = 0;
        PagesActivity reader = open(PagesActivity.class);
        // The counter reads shown page over page count: "1/6" is the first of six pages.
        waitFor(() -> text(reader, R.id.tv_pic_index).equals("1/6"));
        return reader;
    }

    /**
     * Sends only a DOWN at fromX and a MOVE at toX 10 ms later, both at one height, to the
     * interception hook, with no UP. A toX above fromX is a rightward drag, towards the previous
     * page.
     */
    private static void drag(NineViewPager pager, float fromX, float toX) {
        pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        pager.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 100, 0));
    }

    @Test
    public void readerPagesJumpsAndChangesChapters() {
        PagesActivity reader = openReader();
        assertEquals("Reading: Chapter 8", snackbar(reader));
        // The chapter is marked read under its own book.
        List<String> read = new ArrayList<>();
        // Each poll queries the database again and appends to the same list, so gids can repeat;
        // only membership is checked.
        waitFor(() -> {
            DB.getInstance().getReadedChapters("101", new DBResponses.OnReadedChapters() {
                public void onSuccess(ArrayList<String> gids) { read.addAll(gids); }
                public void onFail(int code, String msg) { fail(msg); }
            });
            return read.contains(Globals.book.chapters.get(0).gid);
        });
        NineViewPager pager = reader.findViewById(R.id.vp_pic);
        assertEquals(6, pager.getAdapter().getCount());

        reader.toggleMenu(null);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.overlay_menu).getVisibility());
        ((SeekBar) reader.findViewById(R.id.jump_seek)).setProgress(3);
        // Progress is zero-based and the label one-based: progress 3 shows "4", and the jump then
        // lands on page 4 of 6.
        assertEquals("4", text(reader, R.id.jump_text));
        reader.jump(null);
        assertEquals("4/6", text(reader, R.id.tv_pic_index));
        reader.dismissOverlayMenu(null);
        // Runs one second of posted main-looper work so the dismiss can complete before the
        // visibility check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, reader.findViewById(R.id.overlay_menu).getVisibility());

        // Index 0 is the newest chapter: nothing comes after it.
        reader.btNextChapter(null);
        assertEquals("No more chapters", snackbar(reader));
        reader.btPreviousChapter(null);
        // Previous from index 0 selects index 1, the older Chapter 7, and the counter must be back
        // on page 1.
        waitFor(() -> Globals.selectedChapterIndex == 1 && snackbar(reader).equals("Reading: Chapter 7"));
        assertEquals("1/6", text(reader, R.id.tv_pic_index));
        reader.btNextChapter(null);
        waitFor(() -> Globals.selectedChapterIndex == 0 && snackbar(reader).equals("Reading: Chapter 8"));
        reader.btPreviousChapter(null);
        waitFor(() -> snackbar(reader).equals("Reading: Chapter 7"));

        // Chapter 7 is on its first page, so a 200-pixel rightward drag asks about the previous
        // chapter instead of paging.
        drag(pager, 100, 300);
        assertEquals("Previous chapter?", snackbar(reader));
        // Index 5 is the last of six pages; a leftward drag from there asks about the next
        // chapter.
        pager.setCurrentItem(5, false);
        drag(pager, 300, 100);
        assertEquals("Next chapter?", snackbar(reader));
    }

    @Test
    public void savedPageIsAJpegInTheGalleryFolderAndScanned() {
        PagesActivity reader = openReader();
        reader.btSaveImageTapped(null);
        waitFor(() -> snackbarShows(reader, "Saved in MisaRel gallery folder"));

        // One save into a folder under the public Pictures directory should leave exactly one JPEG
        // there.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MisaRel");
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(broadcasts.stream().anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())
                && Uri.fromFile(saved[0]).equals(i.getData())));

        // A reader whose pages have not loaded saves and shares nothing.
        server.stop();
        // Nothing is asserted after these taps: with the server stopped they only have to return
        // without throwing.
        PagesActivity waiting = open(PagesActivity.class);
        waiting.btSaveImageTapped(null);
        waiting.btShareTapped(null);
    }

    @Test
    public void sharedPageOpensAChooserWithTheImage() {
        PagesActivity reader = openReader();
        reader.btShareTapped(null);
        // No app handles the share yet, so the first tap has to end in this error dialog.
        waitFor(() -> "We can't find an app to share the image".equals(dialogMessage()));

        // The device has an app that takes image/jpeg.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "ShareActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), gallery);
        reader.btShareTapped(null);
        List<Intent> started = new ArrayList<>();
        waitFor(() -> {
            Intent next = nextStarted(reader);
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) started.add(next);
            return !started.isEmpty();
        });
        // The chooser carries the share intent as EXTRA_INTENT. That intent must target the
        // registered app's package, hold the book and chapter text, and point to an image file
        // that exists.
        Intent share = started.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.gallery", share.getPackage());
        assertEquals("Lunch Break Heroes: Chapter 8 at #MisaRelApp", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
    }

    private static boolean snackbarShows(PagesActivity reader, String text) {
        return texts(reader.getWindow().getDecorView(), android.support.design.R.id.snackbar_text).contains(text);
    }

    @Test
    public void pagerReportsSwipeOutOnlyAtEitherEndWhileActive() {
        List<String> reported = new ArrayList<>();
        NineViewPager pager = new NineViewPager(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 3; }
            public boolean isViewFromObject(View view, Object o) { return view == o; }
            public Object instantiateItem(ViewGroup c, int i) { View v = new View(c.getContext()); c.addView(v); return v; }
            public void destroyItem(ViewGroup c, int i, Object o) { c.removeView((View) o); }
        });
        pager.setOnSwipeOutListener(new NineViewPager.OnSwipeOutListener() {
            public void onSwipeOutAtStart() { reported.add("start"); }
            public void onSwipeOutAtEnd() { reported.add("end"); }
        });

        // Expected reports: a leftward drag at the first page pages normally and a rightward one
        // there gives start. A rightward drag from the middle page gives nothing, and a leftward
        // one at the last page gives end.
        drag(pager, 100, 50);    // towards the next page at the first one
        drag(pager, 100, 200);
        pager.setCurrentItem(1, false);
        drag(pager, 100, 200);
        pager.setCurrentItem(2, false);
        drag(pager, 200, 100);
        assertEquals(java.util.Arrays.asList("start", "end"), reported);

        pager.deactivate();
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0)));
        drag(pager, 200, 100);
        assertEquals(2, reported.size());
        // A touch that reaches the pager itself does not page either.
        ((android.app.Activity) pager.getContext()).setContentView(pager);
        shadowOf(Looper.getMainLooper()).idle();
        // Starting from index 2, a 200-pixel rightward drag ending in an UP would normally page
        // back; deactivated, the pager stays put.
        pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
        pager.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 250, 100, 0));
        pager.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 250, 100, 0));
        assertEquals(2, pager.getCurrentItem());
    }
}
