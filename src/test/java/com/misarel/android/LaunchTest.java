/*
 * Tests of start-up: the application starting the background service, the splash screen choosing
 * where to go from the stored user and the "Autologin" preference, cache folders being emptied
 * when the application starts, and the screen names reported to the analytics Tracker.
 */
package com.misarel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.misarel.android.common.AppBase;
import com.misarel.android.common.Preferences;
import com.misarel.android.service.MisaRelService;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class LaunchTest extends AppTest {

    @Test
    public void launcherOpensMainAndStartsTheService() {
        // The service was started while the application was created, before any activity opened.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MisaRelService.class.getName(), service.getComponent().getClassName());

        SplashActivity splash = open(SplashActivity.class);
        assertNotNull(((ImageView) splash.findViewById(R.id.splash)).getDrawable());
        // The splash finishes itself once it has started the main screen, which then loads its
        // books.
        assertTrue(splash.isFinishing());

        MainActivity main = follow(splash, MainActivity.class);
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("Lunch Break Heroes"));
    }

    @Test
    public void storedUserWithoutAutologinGoesToLogin() {
        signIn("splash@example.com");
        // A stored user with "Autologin" off is sent to login; with it on, the splash goes
        // straight to the main screen.
        Preferences.setBoolean("Autologin", false);
        assertEquals(LoginActivity.class.getName(), nextStarted(open(SplashActivity.class)).getComponent().getClassName());

        Preferences.setBoolean("Autologin", true);
        assertEquals(MainActivity.class.getName(), nextStarted(open(SplashActivity.class)).getComponent().getClassName());
    }

    @Test
    public void appStartEmptiesTheCacheFolders() throws Exception {
        AppBase app = (AppBase) RuntimeEnvironment.getApplication();
        File volley = new File(app.getCacheDir(), "volley");
        volley.mkdirs();
        File cached = new File(app.getCacheDir(), "cached.tmp");
        File volleyEntry = new File(volley, "entry");
        assertTrue(cached.createNewFile());
        assertTrue(volleyEntry.createNewFile());

        // Calling onCreate again reruns the start-up cleanup; both a top-level cache file and a
        // file nested in the volley folder must disappear, and the wait allows the deletion to
        // happen asynchronously.
        app.onCreate();

        waitFor(() -> !cached.exists() && !volleyEntry.exists());
    }

    @Test
    public void screensReportTheirNames() {
        open(MainActivity.class);
        open(AboutActivity.class);
        // Opening each screen reports its name, so "Main" and "About" both end up in the recorded
        // screens.
        assertTrue(Tracker.sentScreens.containsAll(java.util.Arrays.asList("Main", "About")));
    }
}
