/*
 * Runs the home screen: a web banner, a navigation drawer with the user's avatar and account
 * buttons, and a list of book sections fed through MainAdapter, whose clicks are routed back to
 * the same tap handlers the drawer buttons use. Each time the screen resumes it fetches the app
 * setup, which stores the picture host in Globals and may offer or force an update. The update
 * path downloads a package, compares its signatures with those of the installed app, and only then
 * starts the system installer. Navigation hands state to the next screen through Globals fields
 * such as sourceBooks and gidBook, set just before startActivity, so the target screen reads those
 * fields rather than intent extras.
 */
package com.misarel.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.misarel.android.common.AppBase;
import com.misarel.android.common.BaseActivity;
import com.misarel.android.common.Callback;
import com.misarel.android.common.Downloader;
import com.misarel.android.common.Globals;
import com.misarel.android.common.MainAdapter;
import com.misarel.android.http.Fetcher;
import com.misarel.android.http.Responses;
import com.misarel.android.models.AppSetup;
import com.misarel.android.models.Book;
import com.misarel.android.models.BookDetails;
import com.calrotor.tools.CircleImageView;
import com.calrotor.tools.HomeBanner;

import java.io.File;
import java.util.Arrays;

public class MainActivity extends BaseActivity {
    private HomeBanner _homeBanner;
    private CircleImageView _avatar;
    private Button _btAccount;
    private Button _btSignUp;
    private Button _btLogin;
    private TextView _tvNick;
    private MainAdapter _mainAdapter;
    private DrawerLayout _drawer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarIcon(R.drawable.ic_ab_drawer);
        setRandomSplash();

        findViews();
        // The listener is a field initialised with the instance, so it already exists when it is
        // handed to the adapter here.
        _mainAdapter = new MainAdapter(this);
        _mainAdapter.setMainAdapterListener(mainAdapterListener);

        RecyclerView rv = (RecyclerView) findViewById(R.id.main_rv);
        rv.setHasFixedSize(false);
        // A grid with a span count of 1 lays the section rows out as a single vertical column.
        rv.setLayoutManager(new GridLayoutManager(this, 1));
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(_mainAdapter);
    }

    @Override protected int getLayoutResource() {
        return R.layout.activity_main;
    }


    private void findViews() {
        _homeBanner = (HomeBanner) findViewById(R.id.home_banner);

        _avatar = (CircleImageView) findViewById(R.id.drawer_avatar);
        _drawer = (DrawerLayout) findViewById(R.id.drawer);
        _btSignUp = (Button) findViewById(R.id.drawer_bt_signup);
        _btLogin = (Button) findViewById(R.id.drawer_bt_login);
        _btAccount = (Button) findViewById(R.id.drawer_bt_account);
        _tvNick = (TextView) findViewById(R.id.drawer_nick);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The callback given here does nothing; getAppSetup still stores the picture host and runs
        // the version check on success.
        getAppSetup(new Callback(){
            public void call() {}
        });
        Fetcher.getAdSetup();
        // The banner address is built by appending the installed version code to the base address
        // kept in Globals.
        _homeBanner.loadUrl(Globals.urlHomeBanner+Globals.versionCode);

        // Runs on every resume, so the drawer reflects a login or logout that changed Globals.user
        // while another screen was in front.
        updateUserUI();

        AppBase.track("Main");
    }

    @Override protected void onRestart() {
        super.onRestart();
        // Rebinds every row when the user comes back to this screen, so rows show current data
        // without rebuilding the adapter.
        _mainAdapter.notifyDataSetChanged();
    }

    // Necessary to get the navigation drawer to open on click on the navigation icon.
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean value;

        switch (item.getItemId()) {
            case android.R.id.home:
                _drawer.openDrawer(Gravity.START);
                value = true;
                break;
            default:
                value = super.onOptionsItemSelected(item);
                break;
        }
        return value;
    }


    /**
     * An empty gid means no user is signed in, so the drawer shows the app icon and name with the
     * login and sign-up buttons. Otherwise the avatar is loaded from an avatar service keyed by
     * the gid at 256 pixels, the nickname is shown, only the account button stays visible, and a
     * login refresh is sent for that gid.
     */
    private void updateUserUI() {
        if (Globals.user.gid.equals("")) {
            _avatar.setImageResource(R.drawable.icon);
            _tvNick.setText("MisaRel");
            _btAccount.setVisibility(View.GONE);
            _btLogin.setVisibility(View.VISIBLE);
            _btSignUp.setVisibility(View.VISIBLE);
        } else {
            AppBase.downloadImg(
                this,
                "http://www.gravatar.com/avatar/" + Globals.user.gid + "?s=256",
                _avatar
            );
            _tvNick.setText(Globals.user.nick);
            _btLogin.setVisibility(View.GONE);
            _btSignUp.setVisibility(View.GONE);
            _btAccount.setVisibility(View.VISIBLE);

            Fetcher.loginRefresh(Globals.user.gid);
        }
    }

    /**
     * Fetches the remote setup and stores its picture host in Globals.urlPics before running the
     * callback, so any image address built afterwards uses it. A failure shows an error together
     * with the server message.
     */
    private void getAppSetup(final Callback callback) {
        Fetcher.getAppSetup(new Responses.OnAppSetup(){
            public void onSuccess(AppSetup appSetup) {
                Globals.urlPics = appSetup.hostPics;
                callback.call();

                // An update is considered only when the local versionCode is known (non-zero) and
                // the remote code is higher; for example, local 12 against remote 13 qualifies.
                // forceUpdate skips the dialog and starts the download at once, while otherwise a
                // cancellable dialog lets the user choose Now or Later.
                if (Globals.versionCode != 0 && appSetup.code > Globals.versionCode) {
                    if (appSetup.forceUpdate) {
                        downloadLatestVersion();
                    } else {
                        new AlertDialog.Builder(MainActivity.this)
                            .setTitle("New Version")
                            .setMessage(appSetup.msg)
                            .setPositiveButton("Now",
                                new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        downloadLatestVersion();
                                    }
                                })
                            .setNegativeButton("Later",
                                new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                            .setCancelable(true)
                            .show();
                    }
                }
            }

            public void onFail(int code, String msg) {
                showError("We can't start the app. Try again or contact us", msg);
            }
        });
    }
    /**
     * Shows a horizontal progress dialog running from 0 to 100, which the downloader's progress
     * callbacks drive, and saves the package under a fixed file name.
     */
    private void downloadLatestVersion() {
        final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMessage("Downloading...");
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        Downloader downloader = new Downloader();
        downloader.downloadFile(this, Globals.urlDownload, "MisaRelApp.apk", new Downloader.DownloaderProgress(){
            public void onProgressUpdate(int progress) { progressDialog.setProgress(progress); }

            public void onComplete(String path) {
                progressDialog.dismiss();

                // An empty path from the downloader means no file was produced, so the user is
                // sent to the website instead.
                if (path.equals("")) {
                    Uri uri = Uri.parse("http://www.comicsreader.example");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else if (!isSignedLikeThisApp(path)) {
                    new File(path).delete();
                    showError("We can't verify the downloaded app. Download from our site", path);
                    Uri uri = Uri.parse("http://www.comicsreader.example");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    try {
                        File apkFile = new File(path);
                        // A file URI with the package-archive MIME type makes the system open its
                        // installer for the downloaded file.
                        Uri appUri = Uri.fromFile(apkFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(appUri, "application/vnd.android.package-archive");
                        startActivity(intent);
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        showError("We can't launch the app install. Try again or contact us.", e.getMessage());
                    }
                }
            }

            // On a download failure the dialog is closed, the error is shown, and the website is
            // opened as the fallback.
            public void onFail(int code, String msg) {
                progressDialog.dismiss();
                showError("We can't download the app. Download from our site", msg);
                Uri uri = Uri.parse("http://www.comicsreader.example");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
    }


    /**
     * Returns true only when the archive parses, declares this app's own package name, carries at
     * least one signature, and its signature array equals the installed app's array element by
     * element and in order. An unparseable file gives a null PackageInfo and so false, and a
     * failed lookup of the installed package also returns false.
     */
    private boolean isSignedLikeThisApp(String path) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Each list handler stores which list to show in Globals.sourceBooks before opening the shared
     * books screen, so that one screen serves every list; the value has to be set before
     * invokeBooks runs.
     */
    public void btLatestUpdatesTapped(View v) {
        Globals.sourceBooks = Globals.SourceBooks.latestUpdated;
        invokeBooks();
    }

    public void btTopViewedBooksTapped(View v) {
        Globals.sourceBooks = Globals.SourceBooks.topViewed;
        invokeBooks();
    }
    public void btTopRatedBooksTapped(View v) {
        Globals.sourceBooks = Globals.SourceBooks.topRated;
        invokeBooks();
    }
    public void btTopLikedBooksTapped(View v) {
        Globals.sourceBooks = Globals.SourceBooks.topLiked;
        invokeBooks();
    }
    /**
     * Asks the server for one random book and opens it, storing its gid in Globals.gidBook first;
     * on failure nothing opens and an error is shown.
     */
    public void btSupriseMeTapped(View v) {
        Fetcher.getRandomBook(new Responses.OnBookDetails(){
            public void onSuccess(BookDetails book) {
                Globals.gidBook = book.gid;
                startActivity(new Intent(MainActivity.this, BookActivity.class));
            }

            public void onFail(int code, String msg) {
                showError("We can't load a random book. Try again or contact us.", msg);
            }
        });
    }
    public void btRecentsTapped(View v) {
        startActivity(new Intent(this, RecentsActivity.class));
    }

    private void invokeBooks() {
        startActivity(new Intent(this, BooksActivity.class));
    }


    /**
     * Favorites need a signed-in user, so with an empty gid the login screen opens instead.
     */
    public void btFavoritesTapped(View v) {
        if (Globals.user.gid.equals("")) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            startActivity(new Intent(this, FavoritesActivity.class));
        }
    }
    public void btTagsTapped(View v) {
        startActivity(new Intent(this, TagsActivity.class));
    }
    public void btSearchTapped(View v) {
        startActivity(new Intent(this, SearchActivity.class));
    }
    public void btPreferencesTapped(View v) {
        startActivity(new Intent(this, PreferencesActivity.class));
    }
    public void btSupportTapped(View v) {
        // ACTION_SEND wrapped in a chooser lets the user pick a mail app, with the recipient, the
        // subject and an empty body prefilled.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "admin@comicsreader.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MisaRel InApp Message");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(emailIntent, "Sending mail to admin@comicsreader.example"));
    }
    public void btFollowUsTapped(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ComicsReaderApp"));
        startActivity(browserIntent);
    }
    public void btWebsiteTapped(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.comicsreader.example"));
        startActivity(browserIntent);
    }
    public void btAboutTapped(View v) {
        startActivity(new Intent(this, AboutActivity.class));
    }
    public void btDisclaimerTapped(View v) {
        startActivity(new Intent(this, DisclaimerActivity.class));
    }
    public void btSignUpTapped(View v) {
        startActivity(new Intent(this, SignUpActivity.class));
    }
    public void btLoginTapped(View v) {
        startActivity(new Intent(this, LoginActivity.class));
    }



    /**
     * Maps section header positions to the same handlers as the drawer buttons, passing null
     * because none of them reads the view: 0 latest, 1 favorites, 2 most viewed, 3 top rated, 4
     * top liked, 5 recents. Any other index does nothing.
     */
    private final MainAdapter.MainAdapterListener mainAdapterListener = new MainAdapter.MainAdapterListener(){
        public void onTitleSectionClick(int sectionIndex) {
            switch (sectionIndex){
                case 0: btLatestUpdatesTapped(null); break;
                case 1: btFavoritesTapped(null); break;
                case 2: btTopViewedBooksTapped(null); break;
                case 3: btTopRatedBooksTapped(null); break;
                case 4: btTopLikedBooksTapped(null); break;
                case 5: btRecentsTapped(null); break;
            }
        }

        // The book screen reads the chosen book from Globals.gidBook, so the gid is stored before
        // the screen starts.
        public void onBookClick(Book book) {
            Globals.gidBook = book.gid;
            startActivity(new Intent(MainActivity.this, BookActivity.class));
        }
    };

}
