/*
 * Shows an about screen whose figures come from the server. On every resume it requests usage
 * stats and the app setup, then fills in the book and user counts and the installed versus latest
 * version text. The two requests are independent. A failure in either leaves its text views
 * unchanged and shows a long Snackbar instead.
 */
package com.misarel.android;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.widget.TextView;

import com.misarel.android.common.AppBase;
import com.misarel.android.common.BaseActivity;
import com.misarel.android.common.Globals;
import com.misarel.android.http.Fetcher;
import com.misarel.android.http.Responses;
import com.misarel.android.models.AppSetup;
import com.misarel.android.models.Stats;

public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRandomSplash();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_about;
    }

    @Override
    protected void onResume() {
        // Both requests run on each resume, not only in onCreate, so the figures are refreshed
        // whenever the screen returns to the front.
        super.onResume();

        getStats();
        getVersion();

        AppBase.track("About");
    }

    private void getStats() {
        Fetcher.getStats(new Responses.OnStats() {
            @Override
            public void onSuccess(Stats stats) {
                ((TextView)findViewById(R.id.about_indexed_books))
                        .setText(stats.books + " Indexed books");
                ((TextView)findViewById(R.id.about_registered_users))
                        .setText(stats.users + " Registered users");
            }

            @Override
            public void onFail(int code, String msg) {
                // The Snackbar needs a view only to find a parent layout, and both failure paths
                // anchor it on the book count view.
                Snackbar.make(findViewById(R.id.about_indexed_books), "We can't load the stats. Try again or contact us.", Snackbar.LENGTH_LONG)
                        .show();
            }
        });
    }

    public void getVersion() {
        Fetcher.getAppSetup(new Responses.OnAppSetup() {
            // Pairs the installed versionName from Globals with the name field of the server's
            // AppSetup so the two can be compared on screen.
            @Override
            public void onSuccess(AppSetup appSetup) {
                ((TextView)findViewById(R.id.about_app_version))
                        .setText("Your version: " + Globals.versionName);
                ((TextView)findViewById(R.id.about_latest_app_version))
                        .setText("Latest version: " + appSetup.name);
            }

            @Override
            public void onFail(int code, String msg) {
                Snackbar.make(findViewById(R.id.about_indexed_books), "We can't load the latest version. Try again or contact us.", Snackbar.LENGTH_LONG)
                        .show();
            }
        });
    }
}
