/*
 * Checks app rules that need no screen: relative dates in Globals and how Fetcher turns the test
 * server's error objects and "gid" answers into onFail calls. It also checks how DB reports
 * chapter tracking, read lists and history reads and clears. That includes failures forced by
 * writing straight to the app's SQLite file. Small collector classes record each callback as a
 * string, and their waiting methods block through waitFor until an outcome is recorded.
 */
package com.misarel.android;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.misarel.android.common.Globals;
import com.misarel.android.db.DB;
import com.misarel.android.db.DBResponses;
import com.misarel.android.http.Fetcher;
import com.misarel.android.http.Responses;
import com.misarel.android.models.AppNotification;
import com.misarel.android.models.BookDetails;
import com.misarel.android.models.Books;
import com.misarel.android.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RulesTest extends AppTest {

    @Test
    public void dateRelativeReadsGmtDatesAndPassesOthersThrough() {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Two hours and one minute back, written like the app's GMT dates. Formatting drops the
        // milliseconds, which can move the stamp up to 999 ms later, so the extra minute keeps the
        // gap above two hours. For example, now 12:00:00.700 gives 09:59:00, 2 h 1 min 0.7 s
        // earlier.
        String twoHoursAgo = gmt.format(new Date(System.currentTimeMillis() - 2 * 3600 * 1000 - 60 * 1000));
        assertEquals("2 hours ago", Globals.dateRelative(twoHoursAgo));
        // Text that does not parse as a date comes back unchanged.
        assertEquals("soon", Globals.dateRelative("soon"));
    }

    /** Collects "fail code message" or "ok" from a Fetcher callback. */
    private static class Answer implements Responses.OnBookDetails, Responses.OnString, Responses.OnUser, Responses.OnAppNotification {
        final List<String> got = new ArrayList<>();
        public void onSuccess(BookDetails b) { got.add("ok"); }
        public void onSuccess(String s) { got.add("ok"); }
        public void onSuccess(User u) { got.add("ok"); }
        public void onSuccess(AppNotification n) { got.add("ok"); }
        public void onFail(int code, String msg) { got.add("fail " + code + " " + msg); }

        /**
         * Waits for the first callback and returns it; later ones are kept but not returned.
         */
        String get() {
            waitFor(() -> !got.isEmpty());
            return got.get(0);
        }
    }

    @Test
    public void errorCodeAndGidAnswersReachOnFail() {
        Answer book = new Answer();
        // The test server answers an unknown book with code 404 and this message, and both must
        // reach onFail as they are.
        Fetcher.getBook("999", "", book);
        assertEquals("fail 404 Book not found", book.get());
        Answer notifications = new Answer();
        Fetcher.getNotifications("999", notifications);
        assertEquals("fail 404 Unknown user", notifications.get());
        Answer details = new Answer();
        // For unknown users, favourites and removals the server answers only a "gid" of "0".
        // Fetcher is expected to report code -1 with a message of its own for each of these calls.
        Fetcher.getUserDetails("999", details);
        assertEquals("fail -1 This user is removed or banned", details.get());
        Answer removal = new Answer();
        Fetcher.userRemove("999", removal);
        assertEquals("fail -1 gid == 0", removal.get());
        Answer favorite = new Answer();
        Fetcher.favoriteRemove("999", favorite);
        assertEquals("fail -1 We can't remove this favorite. Try again or contact us.", favorite.get());
        Answer save = new Answer();
        Fetcher.favoriteSave("999", "101", save);
        assertEquals("fail -1 We can't save this favorite. Try again or contact us.", save.get());
    }

    /**
     * Records each DB or Fetcher callback in order: "track i" for progress on item i, then
     * "success", a joined gid list, a book count or "fail".
     */
    private static class Tracking implements DBResponses.OnTrackChapters, DBResponses.OnReadedChapters, DBResponses.OnHistoryBooksCleared, Responses.OnBooks {
        final List<String> events = new ArrayList<>();
        public void onTrack(int track) { events.add("track " + track); }
        public void onSuccess() { events.add("success"); }
        public void onSuccess(ArrayList<String> gids) { events.add(String.join(",", gids)); }
        public void onSuccess(Books books) { events.add("books " + books.size()); }
        public void onFail(int code, String msg) { events.add("fail"); }

        List<String> done() {
            // An outcome is any event that isn't progress, so this waits until the last recorded
            // event is one; with no callback at all it keeps waiting.
            waitFor(() -> !events.isEmpty() && !events.get(events.size() - 1).startsWith("track "));
            return events;
        }
    }

    @Test
    public void chapterTrackingReportsEachItemThenTheOutcome() {
        Tracking track = new Tracking();
        // Three gids give progress for indexes 0, 1 and 2, then success.
        DB.getInstance().trackChapters("7", new ArrayList<>(Arrays.asList("a", "b", "c")), track);
        assertEquals(Arrays.asList("track 0", "track 1", "track 2", "success"), track.done());

        Tracking untrack = new Tracking();
        DB.getInstance().untrackChapters("7", new ArrayList<>(Arrays.asList("a", "b")), untrack);
        assertEquals(Arrays.asList("track 0", "track 1", "success"), untrack.done());

        Tracking read = new Tracking();
        DB.getInstance().getReadedChapters("7", read);
        // After tracking a, b and c and untracking a and b, the read list holds only c, joined
        // into one string.
        assertEquals(Arrays.asList("c"), read.done());

        Tracking none = new Tracking();
        // An empty list reports no progress, only success.
        DB.getInstance().trackChapters("7", new ArrayList<>(), none);
        assertEquals(Arrays.asList("success"), none.done());

        // A failing write still reports every item, then one onFail.
        database("create trigger refuse before insert on chapters_track begin select raise(abort, 'refused'); end");
        // The trigger makes each insert into chapters_track abort, yet progress is still expected
        // for both items before the single fail.
        Tracking failing = new Tracking();
        DB.getInstance().trackChapters("7", new ArrayList<>(Arrays.asList("x", "y")), failing);
        assertEquals(Arrays.asList("track 0", "track 1", "fail"), failing.done());
    }

    /** Runs SQL on the app's database file, as another writer would. */
    static void database(String sql) {
        // OPEN_READWRITE without CREATE_IF_NECESSARY fails if the file is missing, so the app must
        // have created its database before this is called.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("misarel_v5.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql);
        db.close();
    }

    @Test
    public void failingReadsAndClearsReportOnlyTheFailure() throws Exception {
        // Once the app has its tables, a blob where text is read makes the row reads throw.
        Tracking ready = new Tracking();
        // A first read makes the app create its tables before the raw SQL below touches them.
        DB.getInstance().getReadedChapters("7", ready);
        ready.done();
        database("insert into chapters_track (gid_book, gid_chapter) values ('7', x'00')");
        database("insert into books_history (gid, title, cover) values ('1', x'00', '')");
        // Rejecting each delete from books_history makes the clear fail.
        database("create trigger keep before delete on books_history begin select raise(abort, 'kept'); end");
        Tracking read = new Tracking();
        DB.getInstance().getReadedChapters("7", read);
        Tracking history = new Tracking();
        DB.getInstance().getHistoryBooks(history);
        Tracking clear = new Tracking();
        DB.getInstance().clearHistoryBooks(clear);
        read.done();
        history.done();
        clear.done();
        // Runs whatever was posted after the failures.
        Thread.sleep(300);
        waitFor(() -> true);
        // Exactly one fail each: neither a progress event nor a later success may follow the
        // failure.
        assertEquals(Arrays.asList("fail"), read.events);
        assertEquals(Arrays.asList("fail"), history.events);
        assertEquals(Arrays.asList("fail"), clear.events);
    }
}
