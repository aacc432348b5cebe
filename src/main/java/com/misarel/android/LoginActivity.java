/*
 * Runs the login screen: it shows server stats, prefills the saved email, and sends the entered
 * credentials through Fetcher.login. On success it saves the user and the autologin choice, opens
 * MainActivity and finishes itself. A recovery dialog collects an email into _email, after which
 * sendEmail requests a password reset. The sign-up button opens SignUpActivity.
 */
package com.misarel.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.view.View;
import android.widget.Button;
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

public class LoginActivity extends BaseActivity {

    private TextView _books, _users;
    private EditText _edEmail, _edPass;
    /**
     * Email typed in the recovery dialog; set by its Send handler and read by sendEmail.
     */
    private String _email;
    private CheckBox _autoLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRandomSplash();

        _books = (TextView) findViewById(R.id.login_tx_indexed_books);
        _users = (TextView) findViewById(R.id.login_tx_registered_users);
        _edEmail = ((TextInputLayout) findViewById(R.id.login_ti_email)).getEditText();
        _edPass = ((TextInputLayout) findViewById(R.id.login_ti_pass)).getEditText();
        _autoLogin = (CheckBox) findViewById(R.id.login_ch_login);
        // Prefills the email saved under the "UserEmail" key.
        _edEmail.setText(Preferences.getString("UserEmail"));
        getStats();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_login;
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppBase.track("Login");
    }

    /**
     * Fetched once per creation; on success each count goes through Globals.formatNumber and is
     * shown in bold via Html.fromHtml.
     */
    private void getStats() {
        Fetcher.getStats(new Responses.OnStats() {
            @Override
            public void onSuccess(Stats stats) {
                _books.setText(Html.fromHtml(String.format("Indexed books: <b>%s</b>", Globals.formatNumber(stats.books))));
                _users.setText(Html.fromHtml(String.format("Registered users: <b>%s</b>", Globals.formatNumber(stats.users))));
            }

            @Override
            public void onFail(int code, String msg) {
                showError("We can't load the stadistics. Try again or contact us.", msg);
            }
        });
    }

    public void btLoginTapped(View v) {
        final String email, pass;

        email = _edEmail.getText().toString();
        pass = _edPass.getText().toString();

        // Only emptiness is checked here; the server decides whether the credentials are valid.
        if(email.isEmpty() || pass.isEmpty()) {
            showError("Set the email and password", "Set the email and password");
            return;
        }

        User user = new User();
        user.email = email;
        user.pass = pass;

        showProgress("Login...");
        Fetcher.login(user, new Responses.OnUser() {
            @Override
            public void onSuccess(User user) {
                // User data is saved before MainActivity starts.
                AppBase.saveUserData(user);
                // Stores the checkbox state under "Autologin".
                Preferences.setBoolean("Autologin", _autoLogin.isChecked());

                hideProgress();

                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                // CLEAR_TOP together with finish() keeps this screen off the back stack after a
                // successful login.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }

            @Override
            public void onFail(int code, String msg) {
                hideProgress();

                // A code of -1 shows the returned message as the main text; any other code shows a
                // generic message, with msg passed as the second argument.
                if (code == -1)
                    showError(msg, msg);
                else
                    showError("Server error. Try again or contact us", msg);
            }
        });
    }

    public void btForgotTapped(View v) {
        final Dialog dialogRemember;
        final EditText ed;

        dialogRemember = new Dialog(this);
        dialogRemember.setContentView(R.layout.dialog_forgot_pass);
        dialogRemember.setTitle("Password Recovery");

        ed = (EditText) dialogRemember.findViewById(R.id.remember_email);

        final Button btSend = (Button) dialogRemember.findViewById(R.id.remember_btsend);
        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _email = ed.getText().toString();

                if (_email.length() < 4)
                    showError("Incorrect email address.", "Incorrect email address.");
                else {
                    // The dialog closes only on valid input; after a short entry it stays open for
                    // another try.
                    dialogRemember.dismiss();
                    sendEmail();
                }
            }
        });

        dialogRemember.show();
    }

    private void sendEmail() {
        showProgress("Sending...");

        Fetcher.forgotPassword(_email, new Responses.OnString() {
            @Override
            public void onSuccess(String value) {
                hideProgress();
                showError("Email sent", "Email sent");
            }

            @Override
            public void onFail(int code, String msg) {
                hideProgress();

                // Same error split as login: -1 shows the returned message, other codes a generic
                // one.
                if (code == -1)
                    showError(msg, msg);
                else
                    showError("Server error. Try again or contact us", msg);
            }
        });
    }

    public void btSignUpTapped(View v) {
        Intent i = new Intent(this, SignUpActivity.class);
        // Unlike a successful login, this screen is not finished here.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}
