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
        String twoHoursAgo = gmt.format(new Date(System.currentTimeMillis() - 2 * 3600 * 1000 - 60 * 1000));
        assertEquals("2 hours ago", Globals.dateRelative(twoHoursAgo));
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

        String get() {
            waitFor(() -> !got.isEmpty());
            return got.get(0);
        }
    }

    @Test
    public void errorCodeAndGidAnswersReachOnFail() {
        Answer book = new Answer();
        Fetcher.getBook("999", "", book);
        assertEquals("fail 404 Book not found", book.get());
        Answer notifications = new Answer();
        Fetcher.getNotifications("999", notifications);
        assertEquals("fail 404 Unknown user", notifications.get());
        Answer details = new Answer();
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

    private static class Tracking implements DBResponses.OnTrackChapters, DBResponses.OnReadedChapters {
        final List<String> events = new ArrayList<>();
        public void onTrack(int track) { events.add("track " + track); }
        public void onSuccess() { events.add("success"); }
        public void onSuccess(ArrayList<String> gids) { events.add(String.join(",", gids)); }
        public void onFail(int code, String msg) { events.add("fail"); }

        List<String> done() {
            waitFor(() -> !events.isEmpty() && !events.get(events.size() - 1).startsWith("track "));
            return events;
        }
    }

    @Test
    public void chapterTrackingReportsEachItemThenTheOutcome() {
        Tracking track = new Tracking();
        DB.getInstance().trackChapters("7", new ArrayList<>(Arrays.asList("a", "b", "c")), track);
        assertEquals(Arrays.asList("track 0", "track 1", "track 2", "success"), track.done());

        Tracking untrack = new Tracking();
        DB.getInstance().untrackChapters("7", new ArrayList<>(Arrays.asList("a", "b")), untrack);
        assertEquals(Arrays.asList("track 0", "track 1", "success"), untrack.done());

        Tracking read = new Tracking();
        DB.getInstance().getReadedChapters("7", read);
        assertEquals(Arrays.asList("c"), read.done());

        Tracking none = new Tracking();
        DB.getInstance().trackChapters("7", new ArrayList<>(), none);
        assertEquals(Arrays.asList("success"), none.done());

        // A failing write still reports every item, then one onFail.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("misarel_v5.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("create trigger refuse before insert on chapters_track begin select raise(abort, 'refused'); end");
        db.close();
        Tracking failing = new Tracking();
        DB.getInstance().trackChapters("7", new ArrayList<>(Arrays.asList("x", "y")), failing);
        assertEquals(Arrays.asList("track 0", "track 1", "fail"), failing.done());
    }
}
