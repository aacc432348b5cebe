/*
 * Robolectric tests of login, password recovery, sign-up, the preferences screen, logout and
 * account removal, run against the HTTP server that AppTest starts. Each test drives fields and
 * button handlers directly. It then waits on the main looper for a dialog message, a finish or a
 * started intent, and checks the stored preferences, Globals.user or the server's copy of the
 * user. signIn creates the account on the server and saves it locally before the screen opens.
 */
package com.misarel.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.misarel.android.common.AppBase;
import com.misarel.android.common.Globals;
import com.misarel.android.common.Preferences;
import com.misarel.android.http.Fetcher;
import com.misarel.android.http.Responses;
import com.misarel.android.models.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class AccountTest extends AppTest {

    /**
     * Each field sits in a TextInputLayout, so the text goes to its inner EditText.
     */
    private static void type(Activity activity, int inputLayout, String text) {
        ((TextInputLayout) activity.findViewById(inputLayout)).getEditText().setText(text);
    }

    private static void check(Activity activity, int id, boolean checked) {
        ((CheckBox) activity.findViewById(id)).setChecked(checked);
    }

    /** Runs an action and waits for the message it shows. */
    private static void refuses(Runnable action, String message) {
        action.run();
        // Polls the latest AlertDialog's message; waitFor fails the test if the message never
        // appears.
        waitFor(() -> message.equals(dialogMessage()));
    }

    /**
     * Reads the user back from the server with the app's own Fetcher call, and returns null when
     * the server reports a failure.
     */
    private static User userDetails(String gid) {
        List<User> found = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        Fetcher.getUserDetails(gid, new Responses.OnUser() {
            public void onSuccess(User user) { found.add(user); }
            public void onFail(int code, String msg) { failed.add(msg); }
        });
        // Either callback ends the wait, so a missing account gives null instead of a timeout.
        waitFor(() -> found.size() + failed.size() > 0);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void loginStoresTheUserAndOpensMain() {
        String gid = signIn("login@example.com").gid;
        // Replaces the user stored by signIn, so the checks below see what the login itself
        // stored.
        AppBase.saveUserData(new User());

        LoginActivity login = open(LoginActivity.class);
        // The counters arrive from a server request, so the test waits for them before it uses the
        // form.
        waitFor(() -> text(login, R.id.login_tx_indexed_books).equals("Indexed books: 12"));
        assertEquals("Registered users: 1", text(login, R.id.login_tx_registered_users));
        type(login, R.id.login_ti_email, "login@example.com");
        type(login, R.id.login_ti_pass, "password1");
        check(login, R.id.login_ch_login, true);
        login.btLoginTapped(null);

        // Login answers asynchronously, and the screen finishes only after the server accepts. It
        // must also have started MainActivity.
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(gid, Preferences.getString("UserId"));
        assertEquals("reader", Globals.user.nick);
        assertTrue(Preferences.getBoolean("Autologin"));
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() {
        signIn("wrong@example.com");
        LoginActivity login = open(LoginActivity.class);
        // The form is prefilled with the signed-in email, so the empty password causes the first
        // refusal.
        assertEquals("wrong@example.com", ((TextInputLayout) login.findViewById(R.id.login_ti_email)).getEditText().getText().toString());
        refuses(() -> login.btLoginTapped(null), "Set the email and password");
        type(login, R.id.login_ti_pass, "password2");
        // "password2" differs from the "password1" that signIn set, so the server refuses it and
        // the screen stays open.
        refuses(() -> login.btLoginTapped(null), "Incorrect user or password");
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordRecoveryRefusesShortAddressesElseSends() {
        signIn("forgot@example.com");
        LoginActivity login = open(LoginActivity.class);
        login.btForgotTapped(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.remember_email);

        // "a@b" is refused on the device and the dialog stays open. The well-formed unknown
        // address then reaches the server, which finds no user.
        email.setText("a@b");
        refuses(() -> dialog.findViewById(R.id.remember_btsend).performClick(), "Incorrect email address.");
        assertTrue(dialog.isShowing());

        email.setText("nobody@example.com");
        refuses(() -> dialog.findViewById(R.id.remember_btsend).performClick(), "No user found with this email");

        login.btForgotTapped(null);
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.remember_email)).setText("forgot@example.com");
        refuses(() -> again.findViewById(R.id.remember_btsend).performClick(), "Email sent");
        // server.served records requests as "METHOD path", which shows that the send hit the
        // forgot endpoint.
        assertTrue(server.served.contains("POST /1.0/user/forgot"));
    }

    private static void fillSignUp(SignUpActivity activity, String nick, String email, String pass1, String pass2) {
        type(activity, R.id.signup_ti_nick, nick);
        type(activity, R.id.signup_ti_email, email);
        type(activity, R.id.signup_ti_pass_1, pass1);
        type(activity, R.id.signup_ti_pass_2, pass2);
    }

    @Test
    public void signUpStoresTheUserAndOpensMain() {
        SignUpActivity signUp = open(SignUpActivity.class);
        waitFor(() -> text(signUp, R.id.signup_tx_indexed_books).equals("Indexed books: 12"));
        TextView tos = signUp.findViewById(R.id.signup_lb_tos);
        assertEquals("http://www.comicreader.example/legal/tos", ((Spanned) tos.getText()).getSpans(0, tos.length(), URLSpan.class)[0].getURL());
        // A tap on the link opens its address.
        int offset = tos.getText().toString().indexOf("Terms") + 1;
        Layout layout = tos.getLayout();
        // Turns the offset into view coordinates: the horizontal position plus padding, and one
        // pixel below the top of its line.
        float x = tos.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = tos.getTotalPaddingTop() + layout.getLineTop(layout.getLineForOffset(offset)) + 1;
        // A down then an up at the same point make a tap on the span.
        tos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        tos.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Intent link = nextStarted(signUp);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.comicreader.example/legal/tos", link.getDataString());

        fillSignUp(signUp, "newreader", "new@example.com", "password1", "password1");
        check(signUp, R.id.signup_ch_18years, true);
        check(signUp, R.id.signup_ch_autologin, true);
        signUp.btSignUpTapped(null);

        // Sign-up succeeds when it starts the next screen.
        waitFor(() -> nextStarted(signUp) != null);
        assertFalse(Preferences.getString("UserId").isEmpty());
        assertEquals("newreader", Preferences.getString("UserNick"));
        assertTrue(Preferences.getBoolean("Autologin"));
        // The stored id must name the new account on the server.
        assertEquals("new@example.com", userDetails(Preferences.getString("UserId")).email);
    }

    @Test
    public void signUpValidatesEachField() {
        // Registers this email first, so the last step reaches the server's duplicate-email rule.
        signIn("used@example.com");
        SignUpActivity signUp = open(SignUpActivity.class);
        // Each step fixes only the previous problem, so the next rule's message shows. For
        // example, "abc" has 3 characters, one short of the nick minimum of 4.
        refuses(() -> signUp.btSignUpTapped(null), "All the fields are required");
        fillSignUp(signUp, "abc", "used@example.com", "password1", "password1");
        refuses(() -> signUp.btSignUpTapped(null), "The nick be at least 4 characters");
        fillSignUp(signUp, "abcd", "used@example.com", "short", "short");
        refuses(() -> signUp.btSignUpTapped(null), "The password must be at least 8 characters");
        fillSignUp(signUp, "abcd", "used@example.com", "password1", "password2");
        refuses(() -> signUp.btSignUpTapped(null), "The passwords do not match");
        fillSignUp(signUp, "abcd", "used@example.com", "password1", "password1");
        // The age box is checked only after every text field passes.
        refuses(() -> signUp.btSignUpTapped(null), "You must be +18 years old");
        check(signUp, R.id.signup_ch_18years, true);
        refuses(() -> signUp.btSignUpTapped(null), "This email is already in use. Use another one.");
    }

    @Test
    public void preferencesLoadAndSaveTheUser() {
        String gid = signIn("prefs@example.com").gid;
        PreferencesActivity prefs = open(PreferencesActivity.class);
        EditText nick = ((TextInputLayout) prefs.findViewById(R.id.account_ti_nick)).getEditText();
        // The form loads the user asynchronously, and the nick "reader" that signIn set shows that
        // the load finished.
        waitFor(() -> nick.getText().toString().equals("reader"));
        assertTrue(((CheckBox) prefs.findViewById(R.id.account_ch_subscribed)).isChecked());

        nick.setText("reader2");
        check(prefs, R.id.account_ch_subscribed, false);
        prefs.btSaveTapped(null);
        waitFor(prefs::isFinishing);
        assertEquals("reader2", Globals.user.nick);
        // The change must reach the server copy too: new nick and subscription off.
        User saved = userDetails(gid);
        assertEquals("reader2", saved.nick);
        assertFalse(saved.subscribed);
    }

    @Test
    public void preferencesValidateEachFieldAndRefuseAnotherUsersEmail() {
        // The second signIn becomes the current user, so the first one's email is taken.
        signIn("other@example.com");
        signIn("me@example.com");
        PreferencesActivity prefs = open(PreferencesActivity.class);
        waitFor(() -> ((TextInputLayout) prefs.findViewById(R.id.account_ti_nick)).getEditText().getText().length() > 0);
        // Clearing the email triggers the required-fields rule. The other user's email then stays
        // in the field through each later step, so the last save reaches the duplicate-email
        // refusal.
        type(prefs, R.id.account_ti_email, "");
        refuses(() -> prefs.btSaveTapped(null), "All the fields are required");
        type(prefs, R.id.account_ti_email, "other@example.com");
        type(prefs, R.id.account_ti_nick, "abc");
        refuses(() -> prefs.btSaveTapped(null), "The nick be at least 4 characters");
        type(prefs, R.id.account_ti_nick, "abcd");
        // Only the first password is set, which trips the length rule first and then the mismatch
        // with the still different second field.
        type(prefs, R.id.account_ti_pass_1, "short");
        refuses(() -> prefs.btSaveTapped(null), "The password must be at least 8 characters");
        type(prefs, R.id.account_ti_pass_1, "password2");
        refuses(() -> prefs.btSaveTapped(null), "The passwords do not match");
        type(prefs, R.id.account_ti_pass_2, "password2");
        refuses(() -> prefs.btSaveTapped(null), "This email is already in use. Use another one.");
        assertFalse(prefs.isFinishing());
    }

    @Test
    public void logoutForgetsTheUserAndRemovalDeletesTheAccount() {
        signIn("logout@example.com");
        PreferencesActivity prefs = open(PreferencesActivity.class);
        // Logout needs no wait: the checks follow right after the tap.
        prefs.btLogoutTapped(null);
        assertTrue(prefs.isFinishing());
        assertEquals("", Globals.user.gid);
        assertEquals("", Preferences.getString("UserId"));

        String gid = signIn("remove@example.com").gid;
        PreferencesActivity again = open(PreferencesActivity.class);
        again.btRemoveTapped(null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Removal asks for confirmation. The positive button deletes the account on the server,
        // after which userDetails finds none.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(again::isFinishing);
        assertEquals("", Preferences.getString("UserId"));
        assertNull(userDetails(gid));
    }
}
