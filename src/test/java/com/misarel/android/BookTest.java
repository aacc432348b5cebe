/*
 * Robolectric tests of the book detail screen, each opening a BookActivity through openBook and
 * letting the test server answer its requests. They check the rendered fields, the chapter marks
 * and history rows that a read writes, the summary toggle, how tag taps and signed-out actions
 * leave the screen, and the favourite, like and rate round trips. They also check the rating
 * colour bands and the chapter list's context menu. Several checks read static Globals fields
 * right after a click, because the activities pass the chosen tag, source and chapter index
 * through them rather than through the intent.
 */
package com.misarel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.misarel.android.common.Globals;
import com.misarel.android.db.DB;
import com.misarel.android.http.Responses;
import com.misarel.android.models.Books;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tall window matters because a ListView only creates child views for rows on screen; here all
 * eight chapter rows exist, so getChildAt(7) returns a view.
 */
@Config(qualifiers = "w360dp-h2000dp")
public class BookTest extends AppTest {

    /**
     * Reads the resource id that the row's chapter_icon drawable was inflated from, through the
     * Robolectric shadow, so tests can compare it with ic_check or ic_empty.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.chapter_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bookScreenShowsTheBookAndRecordsTheVisit() {
        BookActivity book = openBook("101");
        assertEquals("Lunch Break Heroes", text(book, R.id.book_title));
        assertTrue(text(book, R.id.book_description).startsWith("Four classmates"));
        assertTrue(text(book, R.id.book_updated).startsWith("Updated: "));
        assertEquals("Views: 15,321", text(book, R.id.book_views));
        assertEquals("Status: Ongoing", text(book, R.id.book_status));
        assertEquals("Likes: 210", text(book, R.id.book_likes));
        assertEquals("Aiko Tanabe", text(book, R.id.book_author));
        assertEquals("4.6", text(book, R.id.book_rates));
        assertEquals(Arrays.asList("school life", "comedy"), texts(book.findViewById(R.id.book_tags)));
        LinearLayout chapters = book.findViewById(R.id.book_latest_chapters);
        // Only five of the book's chapters appear here, newest first, and the all-chapters button
        // stays visible to reach the rest.
        assertEquals(Arrays.asList("Chapter 8", "Chapter 7", "Chapter 6", "Chapter 5", "Chapter 4"), texts(chapters, R.id.chapter_title));
        assertEquals(View.VISIBLE, book.findViewById(R.id.book_bt_all_chapters).getVisibility());

        // Reading the first row marks it on the next visit.
        chapters.getChildAt(0).performClick();
        // nextStarted takes the next intent the activity started; a row click starts the reader.
        assertEquals(PagesActivity.class.getName(), nextStarted(book).getComponent().getClassName());
        BookActivity again = openBook("101");
        // The read mark is loaded asynchronously on the second visit, so the test waits for row 0
        // to switch to ic_check instead of asserting at once.
        waitFor(() -> icon(((LinearLayout) again.findViewById(R.id.book_latest_chapters)).getChildAt(0)) == R.drawable.ic_check);

        List<String> history = new ArrayList<>();
        // Opening the book also wrote a history row; since 101 is the only book visited in this
        // test, it must be the first entry.
        DB.getInstance().getHistoryBooks(new Responses.OnBooks() {
            public void onSuccess(Books books) { history.add(books.get(0).gid); }
            public void onFail(int code, String msg) { fail(msg); }
        });
        waitFor(() -> !history.isEmpty());
        assertEquals("101", history.get(0));
    }

    /**
     * Native graphics mode measures real text, so getLineCount reflects actual wrapping and can
     * exceed the three collapsed lines.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void summaryTapExpandsAndTagsOpenTheirBooks() {
        BookActivity book = openBook("101");
        TextView summary = book.findViewById(R.id.book_description);
        assertEquals(3, summary.getLineCount());
        summary.performClick();
        // The first tap lifts the line limit to Integer.MAX_VALUE; the line count only changes
        // after the next layout pass, hence the waitFor on the following line.
        assertEquals(Integer.MAX_VALUE, summary.getMaxLines());
        waitFor(() -> summary.getLineCount() > 3);
        summary.performClick();
        assertEquals(3, summary.getMaxLines());

        ((ViewGroup) book.findViewById(R.id.book_tags)).getChildAt(1).performClick();
        assertEquals(BooksActivity.class.getName(), nextStarted(book).getComponent().getClassName());
        assertEquals("comedy", Globals.tag);
        assertEquals(Globals.SourceBooks.byTag, Globals.sourceBooks);
    }

    @Test
    public void signedOutActionsOpenTheLogin() {
        BookActivity book = openBook("102");
        for (int id : new int[] {R.id.book_bt_favorite, R.id.book_bt_like}) {
            book.findViewById(id).performClick();
            assertEquals(LoginActivity.class.getName(), nextStarted(book).getComponent().getClassName());
        }
        // The rate handler is called directly with a null view; when signed out it redirects to
        // login like the two buttons.
        book.btRateTapped(null);
        assertEquals(LoginActivity.class.getName(), nextStarted(book).getComponent().getClassName());
    }

    @Test
    public void favouriteLikeAndRateReachTheServer() {
        signIn("book@example.com");
        BookActivity book = openBook("102");
        ImageButton favorite = book.findViewById(R.id.book_bt_favorite);
        favorite.performClick();
        // The icon changes only after the server confirms, from ic_add_circle to ic_remove_circle;
        // a second tap reverses it.
        waitFor(() -> shadowOf(favorite.getDrawable()).getCreatedFromResId() == R.drawable.ic_remove_circle);
        favorite.performClick();
        waitFor(() -> shadowOf(favorite.getDrawable()).getCreatedFromResId() == R.drawable.ic_add_circle);

        ImageButton like = book.findViewById(R.id.book_bt_like);
        like.performClick();
        // Book 102 starts at 340 likes: liking raises the count to 341 and turns the button's
        // background green, and unliking restores both.
        waitFor(() -> text(book, R.id.book_likes).equals("Likes: 341"));
        assertEquals(R.drawable.bt_oval_green, shadowOf(like.getBackground()).getCreatedFromResId());
        like.performClick();
        waitFor(() -> text(book, R.id.book_likes).equals("Likes: 340"));
        assertEquals(R.drawable.bt_oval, shadowOf(like.getBackground()).getCreatedFromResId());

        book.btRateTapped(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RatingBar bar = dialog.findViewById(R.id.dialog_rating_bar);
        // Calling the listener with fromUser true stands in for a user picking two stars; the
        // dialog closes at once, then the new rating of 2.0 comes back from the server.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 2f, true);
        assertFalse(dialog.isShowing());
        waitFor(() -> text(book, R.id.book_rates).equals("2.0"));
        // A 2.0 rating falls in the red band checked in the next test.
        assertEquals(filter(Color.RED), ratingFilter(book));
    }

    @Test
    public void ratingColourFollowsTheBands() {
        // The four books place the band limits: red covers 2.7, yellow covers 3.4 through 4.0,
        // green covers 4.4, so the yellow and green boundary lies above 4.0.
        assertEquals(filter(Color.RED), ratingFilter(openBook("106")));     // 2.7
        assertEquals(filter(Color.YELLOW), ratingFilter(openBook("104")));  // 3.4
        assertEquals(filter(Color.YELLOW), ratingFilter(openBook("108")));  // 4.0
        assertEquals(filter(Color.GREEN), ratingFilter(openBook("110")));   // 4.4
    }

    private static PorterDuffColorFilter filter(int color) {
        // Builds the expected tint: the band colour in SRC_ATOP mode.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    private static Object ratingFilter(BookActivity book) {
        RatingBar bar = book.findViewById(R.id.book_rating_bar);
        // Takes the colour filter from layer 2 of the rating bar's progress drawable, the layer
        // that the band tint is expected to land on.
        return ((LayerDrawable) bar.getProgressDrawable()).getDrawable(2).getColorFilter();
    }

    @Test
    public void chaptersListMarksAndOpensChapters() {
        BookActivity book = openBook("101");
        book.findViewById(R.id.book_bt_all_chapters).performClick();
        ChaptersActivity chapters = follow(book, ChaptersActivity.class);
        ListView list = chapters.findViewById(R.id.chapters_lv);
        // Eight rows means every chapter of book 101 has been loaded and laid out.
        waitFor(() -> list.getChildCount() == 8);

        // "from here" marks the chosen row and every row after it: rows 5 to 7 become ic_check
        // while row 4 stays ic_empty.
        contextAction(chapters, list, 5, "Mark as read from here");
        waitFor(() -> icon(list.getChildAt(7)) == R.drawable.ic_check);
        assertEquals(R.drawable.ic_check, icon(list.getChildAt(5)));
        assertEquals(R.drawable.ic_empty, icon(list.getChildAt(4)));

        // Trace: row 6 goes back to unread, row 1 is marked read twice (the duplicate leaves it
        // read), and then "unread from here" on row 0 clears rows 0 to 7, including rows 1 and 7.
        contextAction(chapters, list, 6, "Mark as unread");
        waitFor(() -> icon(list.getChildAt(6)) == R.drawable.ic_empty);
        contextAction(chapters, list, 1, "Mark as read");
        waitFor(() -> icon(list.getChildAt(1)) == R.drawable.ic_check);
        contextAction(chapters, list, 1, "Mark as read");
        contextAction(chapters, list, 0, "Mark as unread from here");
        waitFor(() -> icon(list.getChildAt(7)) == R.drawable.ic_empty && icon(list.getChildAt(1)) == R.drawable.ic_empty);

        // A plain item tap opens the reader and leaves the tapped position in
        // Globals.selectedChapterIndex.
        shadowOf(list).performItemClick(2);
        assertEquals(PagesActivity.class.getName(), nextStarted(chapters).getComponent().getClassName());
        assertEquals(2, Globals.selectedChapterIndex);
        // The opened chapter keeps its mark when the rows are drawn again.
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // Idling the main looper for a second lets the adapter rebind its rows, so row 2's icon is
        // read after the redraw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.ic_check, icon(list.getChildAt(2)));
    }

    /**
     * Builds a real context menu through the activity's own onCreateContextMenu, for the row at
     * position, then selects each item whose title matches; an unmatched title selects nothing.
     */
    private static void contextAction(ChaptersActivity activity, ListView list, int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, 0));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) activity.onContextItemSelected(menu.getItem(i));
        }
    }
}
