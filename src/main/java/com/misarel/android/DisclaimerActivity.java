/*
 * Activity that shows the disclaimer layout, sets a random splash when it is created, and reports
 * a "Disclaimer" view to AppBase.track each time it resumes.
 */
package com.misarel.android;

import android.os.Bundle;

import com.misarel.android.common.AppBase;
import com.misarel.android.common.BaseActivity;

/**
 * Shows the app's disclaimer under a random splash.
 */
public class DisclaimerActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRandomSplash();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_disclaimer;
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppBase.track("Disclaimer");
    }
}
