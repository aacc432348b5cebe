/*
 * Chooses the first real screen at launch from stored state, then finishes itself so it does not
 * stay in the back stack. Both targets are opened with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.misarel.android;

import android.content.Intent;
import android.os.Bundle;

import com.misarel.android.common.BaseActivity;
import com.misarel.android.common.Globals;
import com.misarel.android.common.Preferences;

public class SplashActivity extends BaseActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_splash;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRandomSplash();

        // LoginActivity opens only when autologin is off and the stored gid is non-empty. An empty
        // gid, or autologin on, leads to MainActivity.
        if (!Preferences.getBoolean("Autologin") &&
                !Globals.user.gid.equals("")){
            // Start LoginActivity clearing the activities on top of it
            //
            Intent i = new Intent(this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else {
            // Start MainActivity clearing the activities on top of it
            //
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

        finish();
    }
}
