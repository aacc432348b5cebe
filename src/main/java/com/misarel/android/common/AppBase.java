/*
 * Application class that sets up shared services once per process and offers static helpers used
 * across screens. onCreate initialises the HTTP fetcher and the preferences first, because
 * loadUserData reads the saved user from preferences into Globals.user. It then records the app
 * version, creates the analytics tracker, initialises the database, starts the background service
 * and runs maintenance. The static helpers depend on that state: track needs the tracker, and the
 * user helpers keep preferences and Globals.user in step.
 */
package com.misarel.android.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.misarel.android.R;
import com.misarel.android.db.DB;
import com.misarel.android.http.Fetcher;
import com.misarel.android.models.User;
import com.misarel.android.service.MisaRelService;

public class AppBase extends Application {

    /**
     * Created in onCreate and static, so track can be called from any screen without a context.
     */
    private static Tracker _tracker;

    @Override
    public void onCreate() {
        // Call superclass
        super.onCreate();

        Fetcher.init(this);
        Preferences.init(this);

        loadUserData();

        appVersion();

        // Analytics hits are batched and sent every 10 seconds.
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(10);
        _tracker = GoogleAnalytics.getInstance(this).newTracker(Globals.UACode);

        DB db = DB.getInstance();
        db.init(this);

        startService(new Intent(this, MisaRelService.class));

        Maintenance.run(this);
    }

    public static void loadUserData() {
        // Fills the existing Globals.user object field by field, whereas saveUserData swaps in a
        // new object.
        Globals.user.gid = Preferences.getString("UserId");
        Globals.user.pass = Preferences.getString("UserPassword");
        Globals.user.email = Preferences.getString("UserEmail");
        Globals.user.nick = Preferences.getString("UserNick");
    }

    public static void saveUserData(User user) {
        Preferences.setString("UserEmail", user.email);
        Preferences.setString("UserId", user.gid);
        Preferences.setString("UserNick", user.nick);
        Preferences.setString("UserPassword", user.pass);

        // Preferences are written first. Globals.user then refers to the very object passed in, so
        // later changes to it show in both places.
        Globals.user = user;
    }

    public void appVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            Globals.versionCode = info.versionCode;
            Globals.versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version falls back to 0 and an empty name.
            Globals.versionCode = 0;
            Globals.versionName = "";
        }
    }

    public static void track(String screen) {
        // Any failure, including a call made before onCreate set _tracker, is printed and that
        // screen view is dropped.
        try {
            _tracker.setAppName("Doujins");
            _tracker.setScreenName(screen);

            _tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void downloadImg(Context context, String urlImg, ImageView target) {
        // Using the application context ties the load to the app's lifetime instead of the calling
        // activity's. SOURCE caches the downloaded original, and dontAnimate shows the image
        // without a fade.
        Glide.with(context.getApplicationContext())
                .load(urlImg)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.drawable.placeholder)
                .dontAnimate()
                .into(target);
    }

    public static void downloadImg(Context context, String urlImg, ImageView target, int width, int height) {
        // Same as above, but the image is decoded to width by height pixels, for example 260 by
        // 400 for book covers.
        Glide.with(context.getApplicationContext())
                .load(urlImg)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.drawable.placeholder)
                .override(width, height)
                .dontAnimate()
                .into(target);
    }
}
