package com.misarel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.misarel.android.service.MisaRelService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: the host's part of launching the app under Robolectric, against the API stand-in
 * (started by AppTest). Not one of the tests: run it with
 * mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Tall enough for all six home sections at once.
@Config(qualifiers = "w360dp-h2600dp-mdpi")
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("API stand-in at " + url);
        // As the launcher: the Application has run; the splash starts whatever comes next.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // As the system: the service the Application started.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MisaRelService.class, service).create().startCommand(0, 1);

        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        RecyclerView home = main.findViewById(R.id.main_rv);
        waitFor(() -> home.getChildCount() > 0 && loaded(home));
        // Covers arrive through Glide on its own threads: run until no more are asked for.
        for (int seen = -1; seen != server.served.size(); ) {
            seen = server.served.size();
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
        }

        View root = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + main.getClass().getSimpleName() + ", screenshot " + png.getAbsolutePath());
        for (String text : texts(root)) {
            if (!text.isEmpty()) System.out.println("  " + text);
        }
    }

    private static boolean loaded(RecyclerView home) {
        for (int i = 0; i < home.getChildCount(); i++) {
            if (home.getChildAt(i).findViewById(R.id.cell_main_section_progress).getVisibility() == View.VISIBLE) return false;
        }
        return true;
    }
}
