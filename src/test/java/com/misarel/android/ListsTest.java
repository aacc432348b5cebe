/*
 * Tests of the search, tags, favourites and recents lists, plus the history rules in DB behind the
 * recents list. Search and tag queries go to the test server and their results are read from the
 * recycler titles. History is checked straight through DB callbacks, which historySize turns into
 * a row count. One test plants a row that fails to load, to show that the list can still be
 * cleared.
 */
package com.misarel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.misarel.android.db.DB;
import com.misarel.android.http.Fetcher;
import com.misarel.android.http.Responses;
import com.misarel.android.models.BookDetails;
import com.misarel.android.models.Books;
import com.misarel.android.models.User;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Config(qualifiers = "w360dp-h2000dp")
public class ListsTest extends AppTest {

    /**
     * Types the term, picks the search mode by spinner index, taps search and waits until the
     * progress view is hidden before reading the result titles.
     */
    private static List<String> search(SearchActivity activity, String q, int mode) {
        ((EditText) activity.findViewById(R.id.search_ed)).setText(q);
        ((Spinner) activity.findViewById(R.id.search_mode)).setSelection(mode);
        activity.btSearchTapped(null);
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return texts(activity.findViewById(R.id.search_rv_books), R.id.book_title);
    }

    @Test
    public void searchFindsByTitleOrAuthor() {
        SearchActivity activity = open(SearchActivity.class);
        // The modes behave differently: "Heroes" matches in mode 2 but not in mode 1, and mode 3
        // matches the author's name in lower case.
        assertEquals(Arrays.asList("Lunch Break Heroes"), search(activity, "break", 0));
        assertEquals(Arrays.asList("After School Detectives"), search(activity, "After", 1));
        assertEquals(Arrays.asList("Lunch Break Heroes"), search(activity, "Heroes", 2));
        assertEquals(Arrays.asList("Starfall Courier", "Orbit of Small Things"), search(activity, "brekke", 3));
    }

    @Test
    public void searchRefusesShortTermsAndTellsWhenNothingIsFound() {
        SearchActivity activity = open(SearchActivity.class);
        ((EditText) activity.findViewById(R.id.search_ed)).setText("ab");
        activity.btSearchTapped(null);
        // A two-character term is refused on the device with a snackbar, and no request reaches
        // the server.
        assertEquals("Use 3 chars at least", snackbar(activity));
        assertTrue(server.served.isEmpty());

        assertTrue(search(activity, "Heroes", 1).isEmpty());
        assertEquals("No books found with this terms", snackbar(activity));
    }

    @Test
    public void tagsFindBooksHavingAllChosenTags() {
        TagsActivity activity = open(TagsActivity.class);
        ListView tags = activity.findViewById(R.id.lv_tags);
        // Nine rows means every tag the server lists has been laid out.
        waitFor(() -> tags.getChildCount() == 9);

        activity.searchTapped(null);
        // Searching with no tag checked only shows the snackbar.
        assertEquals("Please, select one or more tags", snackbar(activity));

        View books = activity.findViewById(R.id.rv_tags_books);
        LinearLayout pages = activity.findViewById(R.id.ll_tags_pages);
        tags.setItemChecked(5, true);   // drama: seven books, two pages
        activity.searchTapped(null);
        waitFor(() -> texts(pages).equals(Arrays.asList("1", "2")));
        pages.getChildAt(1).findViewById(R.id.bt_page).performClick();
        // Seven drama books over two pages, with only the seventh on page 2, means six books a
        // page.
        waitFor(() -> texts(books, R.id.book_title).equals(Arrays.asList("Paper Samurai")));

        // Another search starts again at its first page.
        tags.setItemChecked(5, false);
        tags.setItemChecked(0, true);   // school-life
        tags.setItemChecked(1, true);   // comedy
        activity.searchTapped(null);
        // With two tags checked, only the books carrying both are returned, and they fit on one
        // page.
        waitFor(() -> texts(books, R.id.book_title).equals(Arrays.asList("Lunch Break Heroes", "Class Rep Chronicles")));
        assertEquals(Arrays.asList("1"), texts(activity.findViewById(R.id.ll_tags_pages)));
    }

    @Test
    public void favouritesListShowsTheUsersBooks() {
        MainActivity main = open(MainActivity.class);
        main.btFavoritesTapped(null);
        // Signed out, the favourites action goes to login.
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        User user = signIn("favorites@example.com");
        List<String> saved = new ArrayList<>();
        // The favourite is saved directly through Fetcher, and the test waits for the server to
        // confirm it before opening the list.
        Fetcher.favoriteSave(user.gid, "105", new Responses.OnString() {
            public void onSuccess(String gid) { saved.add(gid); }
            public void onFail(int code, String msg) { fail(msg); }
        });
        waitFor(() -> !saved.isEmpty());

        main.btFavoritesTapped(null);
        FavoritesActivity favorites = follow(main, FavoritesActivity.class);
        waitFor(() -> texts(favorites.findViewById(R.id.rv_books), R.id.book_title).equals(Arrays.asList("Salt and Honey")));
    }

    @Test
    public void recentsListVisitedBooksNewestFirstAndClears() throws Exception {
        openBook("103");
        // The sleep of more than a second gives the two visits distinct times, so the later one,
        // 109, lists first.
        Thread.sleep(1100);
        openBook("109");
        RecentsActivity recents = open(RecentsActivity.class);
        waitFor(() -> texts(recents.findViewById(R.id.rv_books), R.id.book_title).equals(Arrays.asList("The Last Ferry", "Starfall Courier")));

        recents.onOptionsItemSelected(new RoboMenuItem(R.id.menu_recents_clear));
        waitFor(() -> texts(recents.findViewById(R.id.rv_books), R.id.book_title).isEmpty());

        // A history that fails to load can still be cleared.
        RulesTest.database("insert into books_history (gid, title, cover) values ('1', x'00', '')");
        RecentsActivity failed = open(RecentsActivity.class);
        waitFor(() -> "We can't load the recent books list. Try again or contact us".equals(dialogMessage()));
        failed.onOptionsItemSelected(new RoboMenuItem(R.id.menu_recents_clear));
        waitFor(() -> historySize(false) == 0);
    }

    /**
     * Counts history rows through DB: the full list, or the shorter home list when home is true.
     */
    private static int historySize(boolean home) {
        List<Integer> size = new ArrayList<>();
        Responses.OnBooks onBooks = new Responses.OnBooks() {
            public void onSuccess(Books books) { size.add(books.size()); }
            public void onFail(int code, String msg) { fail(msg); }
        };
        if (home) DB.getInstance().getHistoryBooksHome(onBooks);
        else DB.getInstance().getHistoryBooks(onBooks);
        waitFor(() -> !size.isEmpty());
        return size.get(0);
    }

    @Test
    public void historyKeepsOneRowABook28InAllAnd12OnHome() throws Exception {
        BookDetails book = new BookDetails();
        book.gid = "1";
        DB.getInstance().addHistoryBook(book);
        // Adding the same gid twice leaves one row.
        DB.getInstance().addHistoryBook(book);
        waitFor(() -> historySize(false) == 1);

        // Adding 29 more gids brings the total to 30 distinct books, but only 28 are kept.
        for (int i = 2; i <= 30; i++) {
            BookDetails other = new BookDetails();
            other.gid = String.valueOf(i);
            DB.getInstance().addHistoryBook(other);
        }
        waitFor(() -> historySize(false) == 28);
        // Waits and counts again, so a late write cannot push the count past 28, and the home
        // query returns at most 12 of them.
        Thread.sleep(500);
        assertEquals(28, historySize(false));
        assertEquals(12, historySize(true));
    }
}
