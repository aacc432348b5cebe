/*
 * Registers a new account. It shows statistics fetched on create, a terms notice with a clickable
 * link, and a form whose values are checked locally before they are sent to the server. On a
 * successful sign-up the returned user is stored through AppBase.saveUserData, the autologin
 * choice is saved to Preferences, and MainActivity is started with FLAG_ACTIVITY_CLEAR_TOP.
 * Failures when loading the statistics are ignored, so the two counters keep whatever text the
 * layout gives them.
 */
package com.misarel.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.misarel.android.common.AppBase;
import com.misarel.android.common.BaseActivity;
import com.misarel.android.common.Globals;
import com.misarel.android.common.Preferences;
import com.misarel.android.http.Fetcher;
import com.misarel.android.http.Responses;
import com.misarel.android.models.Stats;
import com.misarel.android.models.User;

public class SignUpActivity extends BaseActivity {

    // Views
    //
    private TextView _books;
    private TextView _users;
    private EditText _edNick;
    private EditText _edEmail;
    private EditText _edPass;
    private EditText _edPass2;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_sign_up;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRandomSplash();

        _books = (TextView) findViewById(R.id.signup_tx_indexed_books);
        _users = (TextView) findViewById(R.id.signup_tx_registered_users);

        _edNick = ((TextInputLayout) findViewById(R.id.signup_ti_nick)).getEditText();
        _edEmail = ((TextInputLayout) findViewById(R.id.signup_ti_email)).getEditText();
        _edPass = ((TextInputLayout) findViewById(R.id.signup_ti_pass_1)).getEditText();
        _edPass2 = ((TextInputLayout) findViewById(R.id.signup_ti_pass_2)).getEditText();

        ((TextView) findViewById(R.id.signup_lb_tos)).setText(
                Html.fromHtml("Submitting this form you agree the <a href='http://www.comicreader.example/legal/tos' target='_blank'>Terms &amp; Conditions</a>"));
        ((TextView) findViewById(R.id.signup_lb_tos)).setMovementMethod(LinkMovementMethod.getInstance());

        // Called after the views are bound, because its callback writes into _books and _users.
        getStats();
    }

    @Override
    protected void onResume(){
        super.onResume();

        AppBase.track("SignUp");
    }

    private void getStats(){
        Fetcher.getStats(new Responses.OnStats() {
            @Override
            public void onSuccess(Stats stats) {
                // Each count goes through Globals.formatNumber and is wrapped in bold HTML, so the
                // TextView receives rich text from Html.fromHtml.
                _books.setText(Html.fromHtml(String.format("Indexed books: <b>%s</b>",
                        Globals.formatNumber(stats.books))));
                _users.setText(Html.fromHtml(String.format("Registered users: <b>%s</b>",
                        Globals.formatNumber(stats.users))));
            }

            @Override
            public void onFail(int errorCode, String error) {
                // Dont handle this error
            }
        });
    }

    public void btSignUpTapped(View v){
        final String nick = _edNick.getText().toString();
        String email = _edEmail.getText().toString();
        String pass1 = _edPass.getText().toString();
        String pass2 = _edPass2.getText().toString();
        // Both checkboxes are read on each tap and are not kept in fields. autologin is final
        // because the callback below uses it.
        boolean years = ((CheckBox) findViewById(R.id.signup_ch_18years)).isChecked();
        final boolean autologin = ((CheckBox) findViewById(R.id.signup_ch_autologin)).isChecked();

        // Checks stop at the first failure, in the same order as on the preferences screen, and
        // the age box is checked last: a form that is otherwise valid but has the box unchecked
        // fails only at the final step.
        if (nick.isEmpty() || email.isEmpty() || pass1.isEmpty() || pass2.isEmpty()){
            showError("All the fields are required", "All the fields are required");
            return;
        }

        if (nick.length() < 4){
            showError("The nick be at least 4 characters", "The nick be at least 4 characters"); return;
        }

        if (pass1.length() < 8){
            showError("The password must be at least 8 characters", "The password must be at least 8 characters"); return;
        }

        if (!pass1.equals(pass2)){
            showError("The passwords do not match", "The passwords do not match");
            return;
        }

        if (!years){
            showError("You must be +18 years old", "You must be +18 years old");
            return;
        }

        // No gid is set here; the user saved on success is the one the server returns, not this
        // object.
        User user = new User();
        user.nick = nick;
        user.email = email;
        user.pass = pass1;

        showProgress("Creating user...");

        Fetcher.signUp(user, new Responses.OnUser() {
            @Override
            public void onSuccess(User user) {
                // Save user model as global variable
                //
                AppBase.saveUserData(user);

                // Save preferences
                //
                Preferences.setBoolean("Autologin", autologin);

                hideProgress();

                // Start MainActivity clearing the activities on top of it
                //
                Intent i = new Intent(SignUpActivity.this, MainActivity.class);
                // With CLEAR_TOP, if MainActivity is already in the task, the activities above it,
                // this one included, are finished and that instance receives the intent.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }

            @Override
            public void onFail(int errorCode, String error) {
                hideProgress();

                // Negative codes carry a message meant for the user; any other code gets a fixed
                // server message.
                if (errorCode < 0){
                    showError(error, error);
                } else {
                    showError("There is a problem on server. Try again or contact us", error);
                }
            }
        });
    }
}
