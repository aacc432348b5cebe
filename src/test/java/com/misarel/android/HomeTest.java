/*
 * Tests of the main screen: the home list of sections, its failure notice, a reused row ignoring a
 * load that arrives late, the drawer's signed-in state, and the update flow. The update tests set
 * the server's reported "code" and "force_update", then follow whichever path results: a prompt, a
 * download, a signature check against the installed package, or opening the site. They watch the
 * started intents through nextIntentIs, which keeps the last one in the last field so its type can
 * be checked after waitFor returns.
 */
package com.misarel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.misarel.android.common.Globals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

public class HomeTest extends AppTest {

    @Test
    @Config(qualifiers = "w360dp-h3000dp")
    public void homeShowsSixSectionsAndTitlesOpenTheirLists() {
        MainActivity main = open(MainActivity.class);
        View home = main.findViewById(R.id.main_rv);
        waitFor(() -> texts(home).contains("Dragon Study Hall"));
        List<String> texts = texts(home);
        // "Latests updates" is the section title exactly as the screen shows it.
        for (String title : new String[] {"Latests updates", "Favorites", "Top viewed", "Top rated", "Top liked", "Recent viewed books"}) {
            assertTrue(title, texts.contains(title));
        }
        assertTrue(texts.contains("Log In to save your favorite books, rate and like. Is Free!"));
        // Top viewed: Starfall Courier leads; the history row is empty on a first run.
        assertTrue(texts.contains("Starfall Courier"));
        assertTrue(texts.contains("No books to show"));

        ((RecyclerView) home).getChildAt(2).findViewById(R.id.cell_main_section_bt).performClick();
        assertEquals(BooksActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(Globals.SourceBooks.topViewed, Globals.sourceBooks);
    }

    @Test
    public void failingLoadShowsTheNotice() {
        // Stopping the test server makes every load fail, so the first section shows the notice
        // and hides its grid.
        server.stop();
        MainActivity main = open(MainActivity.class);
        View row = ((RecyclerView) main.findViewById(R.id.main_rv)).getChildAt(0);
        waitFor(() -> texts(row).contains("We can't load the content. Try again or contact us"));
        assertEquals(View.GONE, row.findViewById(R.id.cell_main_section_grid).getVisibility());
    }

    @Test
    public void aRowReboundToAnotherSectionIgnoresTheEarlierLoad() throws Exception {
        MainActivity main = open(MainActivity.class);
        RecyclerView home = main.findViewById(R.id.main_rv);
        // Creates a separate holder and binds it first to section 0, which starts loading the
        // latest books, then to section 1 before that load returns.
        RecyclerView.ViewHolder row = home.getAdapter().onCreateViewHolder(home, 0);
        home.getAdapter().onBindViewHolder(row, 0);
        // Rebound to favourites while signed out, which loads nothing, before the latest books come.
        home.getAdapter().onBindViewHolder(row, 1);
        // Sleeping and idling the main looper ten times, about a second in all, lets the late
        // callback from the first bind run before the grid is inspected.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // The grid stays empty and the signed-out favourites message remains, so the earlier load
        // was dropped.
        assertEquals(0, ((RecyclerView) row.itemView.findViewById(R.id.cell_main_section_grid)).getAdapter().getItemCount());
        assertTrue(texts(row.itemView).contains("Log In to save your favorite books, rate and like. Is Free!"));
    }

    @Test
    public void drawerFollowsTheSignInState() {
        MainActivity main = open(MainActivity.class);
        // Signed out, the drawer shows the default nick and the app icon, with the login and
        // sign-up buttons instead of the account button.
        assertEquals("MisaRel", ((TextView) main.findViewById(R.id.drawer_nick)).getText().toString());
        assertEquals(R.drawable.icon, shadowOf(((ImageView) main.findViewById(R.id.drawer_avatar)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawer_bt_login).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawer_bt_signup).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.drawer_bt_account).getVisibility());

        // After signing in, a new MainActivity shows the user's nick and sends a login refresh
        // request for that gid to the server.
        String gid = signIn("drawer@example.com").gid;
        MainActivity signedIn = open(MainActivity.class);
        assertEquals("reader", ((TextView) signedIn.findViewById(R.id.drawer_nick)).getText().toString());
        assertEquals(View.VISIBLE, signedIn.findViewById(R.id.drawer_bt_account).getVisibility());
        assertEquals(View.GONE, signedIn.findViewById(R.id.drawer_bt_login).getVisibility());
        waitFor(() -> server.served.contains("GET /1.0/user/login/refresh/" + gid));
    }

    @Test
    public void newerVersionPromptsAndAnUnverifiedDownloadOpensTheSite() throws Exception {
        // The server now reports a version code that the app treats as newer, so a non-forced
        // prompt with a "Later" button appears.
        server.settings.put("code", 2);
        MainActivity main = open(MainActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The same settings response also supplies the pictures URL and the banner page loaded
        // into the WebView.
        assertEquals(url + "/pics", Globals.urlPics);
        assertEquals(url + "/banner/?v=1", shadowOf((WebView) main.findViewById(R.id.home_banner)).getLastLoadedUrl());

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Later", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Accepting starts the download; no package signatures are set up here, so verification
        // fails, the site opens with ACTION_VIEW, the error dialog shows and the file is not kept.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> nextIntentIs(main, Intent.ACTION_VIEW));
        assertEquals("We can't verify the downloaded app. Download from our site", dialogMessage());
        assertFalse(downloaded(main).exists());
    }

    @Test
    public void forcedUpdateDownloadsAtOnceAndAVerifiedFileOpensTheInstaller() throws Exception {
        // Forcing the update skips the prompt and starts the download at once.
        server.settings.put("code", 2).put("force_update", 1);
        // The device: this app installed with a signature, and an archive of it signed alike.
        Application app = RuntimeEnvironment.getApplication();
        // The installed package and the archive at the download path get the same signature array,
        // so the downloaded file passes verification.
        Signature[] signatures = {new Signature("0102")};
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = signatures;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(downloaded(app).getPath(), archive);

        MainActivity main = open(MainActivity.class);
        waitFor(() -> nextIntentIs(main, Intent.ACTION_VIEW));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The verified file opens with the package archive MIME type, which sends it to the
        // installer.
        assertEquals("application/vnd.android.package-archive", last.getType());
        assertTrue(downloaded(app).exists());
    }

    @Test
    public void failedDownloadShowsTheErrorAndOpensTheSite() throws Exception {
        server.settings.put("code", 2).put("force_update", 1);
        // Points the download at a path the test server does not serve, so the download fails.
        Globals.urlDownload = url + "/missing";
        MainActivity main = open(MainActivity.class);
        waitFor(() -> nextIntentIs(main, Intent.ACTION_VIEW));
        assertEquals("We can't download the app. Download from our site", dialogMessage());
    }

    private Intent last;

    /**
     * Takes one started intent per call and remembers any non-null one in last; when polled
     * through waitFor, intents before the matching action are used up.
     */
    private boolean nextIntentIs(MainActivity main, String action) {
        Intent intent = nextStarted(main);
        if (intent != null) last = intent;
        return intent != null && action.equals(intent.getAction());
    }

    private static File downloaded(Context context) {
        // Resolves the download location the same way the tests expect the app to: the external
        // cache when storage is mounted, otherwise the internal cache.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(dir, "MisaRelApp.apk");
    }
}
