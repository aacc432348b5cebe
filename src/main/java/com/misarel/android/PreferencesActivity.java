/*
 * Shows and edits the signed-in account held in Globals.user. On create it fetches that account's
 * details by gid and fills the nick, email, both password fields and the subscribed box, while the
 * autologin box is read from local Preferences. Saving checks the form locally and sends a User
 * that keeps the same gid; on success it stores the returned user through AppBase.saveUserData and
 * writes the autologin flag, then closes. Logout and account removal both replace the stored user
 * with an empty User and close the screen, and removal first asks for confirmation and waits for
 * the server.
 */
package com.misarel.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.misarel.android.common.AppBase;
import com.misarel.android.common.BaseActivity;
import com.misarel.android.common.Globals;
import com.misarel.android.common.Preferences;
import com.misarel.android.http.Fetcher;
import com.misarel.android.http.Responses;
import com.misarel.android.models.User;

public class PreferencesActivity extends BaseActivity {

    // Views
    //
    private EditText _nick;
    private EditText _email;
    private EditText _pass1;
    private EditText _pass2;
    private CheckBox _subscribed;
    private CheckBox _autologin;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_preferences;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRandomSplash();

        _nick = ((TextInputLayout) findViewById(R.id.account_ti_nick)).getEditText();
        _email = ((TextInputLayout) findViewById(R.id.account_ti_email)).getEditText();
        _pass1 = ((TextInputLayout) findViewById(R.id.account_ti_pass_1)).getEditText();
        _pass2 = ((TextInputLayout) findViewById(R.id.account_ti_pass_2)).getEditText();
        _subscribed = (CheckBox) findViewById(R.id.account_ch_subscribed);
        _autologin = (CheckBox) findViewById(R.id.preferences_ch_autologin);

        // Runs after the fields are bound, because its success callback writes into them.
        this.loadUser();
    }

    @Override
    protected void onResume(){
        super.onResume();

        AppBase.track("Preferences");
    }

    private void loadUser(){
        // Both password boxes get the same stored password, so a form the user leaves untouched
        // passes the match check in btSaveTapped.
        Fetcher.getUserDetails(Globals.user.gid, new Responses.OnUser() {
            @Override
            public void onSuccess(User user) {
                _nick.setText(user.nick);
                _email.setText(user.email);
                _pass1.setText(user.pass);
                _pass2.setText(user.pass);
                _subscribed.setChecked(user.subscribed);
                _autologin.setChecked(Preferences.getBoolean("Autologin"));
            }

            @Override
            public void onFail(int errorCode, String error) {
                // A code of -1 carries a message meant for the user, so it is shown as is; any
                // other code gets a fixed text, with the raw error passed as the second argument.
                if (errorCode == -1){
                    showError(error, error);
                } else {
                    showError("Server error. Try again or contact us", error);
                }
            }
        });
    }

    public void btLogoutTapped(View v){
        // Logging out stores a fresh empty User in place of the current one and closes the screen;
        // the autologin preference is left unchanged.
        AppBase.saveUserData(new User());
        finish();
    }

    /**
     * Checks run in order and stop at the first failure: empty fields, nick under 4 characters,
     * password under 8, then mismatch. For example, nick "abc" fails on its length before the
     * passwords are looked at, and a 7-character password fails before the match test.
     */
    public void btSaveTapped(View v){
        String nick = _nick.getText().toString();
        String email = _email.getText().toString();
        String pass1 = _pass1.getText().toString();
        String pass2 = _pass2.getText().toString();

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

        // The current gid is copied so the request targets this account; only these five fields
        // are filled.
        User user = new User();
        user.gid = Globals.user.gid;
        user.nick = nick;
        user.email = email;
        user.pass = pass1;
        user.subscribed = _subscribed.isChecked();

        // Both callbacks below hide this progress indicator before doing anything else that can
        // end the screen.
        showProgress("Saving...");

        Fetcher.userUpdate(user, new Responses.OnUser() {
            @Override
            public void onSuccess(User user) {
                // Save user model as global variable
                //
                AppBase.saveUserData(user);

                // Save preferences
                //
                Preferences.setBoolean("Autologin", _autologin.isChecked());

                // The autologin flag is only written after the server accepts the update, so a
                // failed save leaves the stored flag as it was.
                hideProgress();
                finish();
            }

            @Override
            public void onFail(int errorCode, String error) {
                hideProgress();

                if (errorCode == -1){
                    showError(error, error);
                } else {
                    showError("Server error. Try again or contact us", error);
                }
            }
        });
    }

    /**
     * Removal runs only after Yes is pressed; No or cancelling just dismisses the dialog.
     */
    public void btRemoveTapped(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Remove Account")
                .setMessage("We will remove your account and your favorites. Are your sure?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is dismissed first, so only the progress indicator is shown
                        // while the request is pending.
                        dialog.cancel();
                        showProgress("Deleting account...");
                        Fetcher.userRemove(Globals.user.gid, new Responses.OnString() {
                            @Override
                            public void onSuccess(String toast) {
                                // On success the stored user is cleared the same way logout does;
                                // the returned string is not used.
                                AppBase.saveUserData(new User());
                                hideProgress();
                                finish();
                            }

                            @Override
                            public void onFail(int errorCode, String error) {
                                hideProgress();

                                // Both branches show the same fixed message, with the raw error
                                // passed alongside.
                                if (errorCode == -1){
                                    showError("We can't remove your account at this moment. Try again or contact us", error);
                                } else {
                                    showError("We can't remove your account at this moment. Try again or contact us", error);
                                }
                            }
                        });
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setCancelable(true).show();
    }
}
