/*
 * Process-wide static settings, shared state and small formatting helpers. The mutable fields
 * carry state between screens; for example, TagsActivity sets gidBook before opening BookActivity.
 * AppBase fills the user and version fields at startup. DEBUG controls both log output and which
 * text error dialogs show.
 */
package com.misarel.android.common;

import android.content.Context;
import android.content.res.Configuration;
import android.text.format.DateUtils;
import android.util.Log;

import com.misarel.android.models.AdSetup;
import com.misarel.android.models.BookDetails;
import com.misarel.android.models.User;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Globals {

    public static final String TAG = "MisaRel";

    /**
     * Final and false, so log writes nothing and showError shows the user message.
     */
    public static final Boolean DEBUG = false;

    public static final String UACode = "UA-XXXXXXXX-X";

    public static final String idApp = "20";

    public static String urlHomeBanner = "http://api.reader-app.example/banner/?v=";

    public static String urlDownload = "http://www.reader-app.example/download";

    public static final String folderGallery = TAG;

    public static final String selraLioPublisherId = "YOUR_SELRALIO_PUBLISHER_ID";
    public static final String selraLioAdSlotId = "YOUR_SELRALIO_AD_SLOT_ID";

	public static BookDetails book;

    public enum SourceBooks { latestUpdated, topViewed, topLiked, topRated, byTag, byAuthor }
	public static SourceBooks sourceBooks;

    /**
     * Prefixed to each book's cover value in BooksAdapter; while empty, the cover value is used on
     * its own.
     */
    public static String urlPics = "";


    public static int versionCode = 0;
    public static String versionName = "";

    /**
     * BooksAdapter reads booksRate from here when it is built, so later changes don't reach
     * adapters that already exist.
     */
    public static AdSetup adSetup = new AdSetup();
	
	public static String urlWS = "http://api.reader-app.example/1.0";

    /**
     * AppBase.loadUserData fills this object in place, and saveUserData replaces it.
     */
    public static User user = new User();

    public static String tag = "";

    public static String gidBook = "";

    public static int selectedChapterIndex = 0;


    public static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public static String formatNumber(int val) {
        // Uses the default locale, so 1234567 becomes "1,234,567" under US English.
        NumberFormat format = NumberFormat.getInstance();
        return format.format(val);
    }

    public static String formatNumber(float val) {
        NumberFormat format = NumberFormat.getInstance();
        return format.format(val);
    }

    public static int getColumns(Context context) {
        // Number of columns in the book grid.
        return (context.getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE) ? 6 : 3;
    }

    /**
     * Created on first use and reused after that.
     */
    private static SimpleDateFormat _dtFormat = null;

    public static String dateRelative(String dt) {
        if (_dtFormat == null) {
            _dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // Input times are read as GMT.
            _dtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        try {
            Date date = _dtFormat.parse(dt);
            // A time 300 seconds before now gives "5 minutes ago" in English.
            return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
        }

        catch (ParseException e) {}

        // Input that can't be parsed is returned unchanged.
        return dt;
    }
}
