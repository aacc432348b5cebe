package com.misarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misarel.android.common.AppBase;
import com.misarel.android.common.Globals;
import com.misarel.android.http.Fetcher;
import com.misarel.android.http.Responses;
import com.misarel.android.models.AdSetup;
import com.misarel.android.models.User;
import com.misarel.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the API stand-in on 127.0.0.1 for each test and points the app at it, as the start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;
    protected String url;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        url = server.start(0);
        Globals.urlWS = url + "/1.0";
        Globals.urlHomeBanner = url + "/banner/?v=";
        Globals.urlDownload = url + "/download";
        Globals.adSetup = new AdSetup();
        Globals.urlPics = "";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where Volley and DB deliver, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in 10 s");
    }

    protected static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Checks that `from` started `cls` and starts it from that intent. */
    protected static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Waits for a Snackbar on the screen and returns its text. */
    protected static String snackbar(Activity activity) {
        List<TextView> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            collect(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text, found);
            return !found.isEmpty();
        });
        return found.get(found.size() - 1).getText().toString();
    }

    /** The texts of the shown TextViews (buttons too) under a view, in layout order. */
    protected static List<String> texts(View root) {
        return texts(root, View.NO_ID);
    }

    /** The same, only of the views with the given id. */
    protected static List<String> texts(View root, int id) {
        List<TextView> views = new ArrayList<>();
        collect(root, id, views);
        List<String> texts = new ArrayList<>();
        for (TextView v : views) texts.add(v.getText().toString());
        return texts;
    }

    private static void collect(View v, int id, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && (id == View.NO_ID || v.getId() == id)) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /** Opens a book's screen as a tap on it does, and waits until it shows its chapters. */
    protected static BookActivity openBook(String gid) {
        Globals.gidBook = gid;
        BookActivity book = open(BookActivity.class);
        waitFor(() -> !text(book, R.id.book_title).isEmpty() && ((ViewGroup) book.findViewById(R.id.book_latest_chapters)).getChildCount() > 0);
        return book;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Signs a new user up on the stand-in and stores it as the app does after sign-up. */
    protected static User signIn(String email) {
        User user = new User();
        user.nick = "reader";
        user.email = email;
        user.pass = "password1";
        List<User> done = new ArrayList<>();
        Fetcher.signUp(user, new Responses.OnUser() {
            public void onSuccess(User u) { done.add(u); }
            public void onFail(int code, String msg) { fail(msg); }
        });
        waitFor(() -> !done.isEmpty());
        AppBase.saveUserData(done.get(0));
        return done.get(0);
    }
}
