/*
 * Robolectric tests of the ads: the banner cell in the books grid, the interstitial that opens
 * when a book screen returns, the in-app browser activity, and ad URL building. The ads' WebViews
 * are driven through Robolectric shadows, which call their WebViewClient and WebChromeClient
 * callbacks directly to act out load errors, popups, link taps and page titles. Ad settings are
 * fetched from the test server with Fetcher.getAdSetup before the screens that use them open.
 */
package com.misarel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.misarel.android.common.Globals;
import com.misarel.android.http.Fetcher;
import com.selralio.sdk.SelraLioBanner;
import com.selralio.sdk.SelraLioBrowserActivity;
import com.selralio.sdk.SelraLioDeviceData;
import com.selralio.sdk.SelraLioGlobals;
import com.selralio.sdk.SelraLioInterstitialActivity;
import com.selralio.sdk.SelraLioInterstitialListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Config(qualifiers = "w360dp-h2000dp")
public class AdsTest extends AppTest {

    /**
     * Depth-first search that returns the first view, root included, that is an instance of cls,
     * or null when there is none.
     */
    private static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void gridBannerRequestsAnAdPageAndShowsOnAnAdTitle() {
        // The ad rates come from the server, as the home screen loads them.
        Fetcher.getAdSetup();
        // Waiting for the fetched rate makes the grid build with the server's ad settings.
        waitFor(() -> Globals.adSetup.booksRate == 7);
        Globals.sourceBooks = Globals.SourceBooks.latestUpdated;
        BooksActivity books = open(BooksActivity.class);
        RecyclerView grid = books.findViewById(R.id.rv_books);
        waitFor(() -> grid.getChildCount() > 0);

        // The first grid cell is the ad cell, and its banner holds the ad WebView as child 0.
        SelraLioBanner banner = grid.getChildAt(0).findViewById(R.id.cell_ad_banner);
        WebView web = (WebView) banner.getChildAt(0);
        // The loaded page URL carries the ad request: a 300x250 size, t "1" for this banner
        // against "2" for the interstitial below, the publisher and slot ids, and the package.
        Uri ad = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("300", ad.getQueryParameter("w"));
        assertEquals("250", ad.getQueryParameter("h"));
        assertEquals("1", ad.getQueryParameter("t"));
        assertEquals(Globals.selraLioPublisherId, ad.getQueryParameter("idp"));
        assertEquals(Globals.selraLioAdSlotId, ad.getQueryParameter("ida"));
        assertEquals("com.misarel.android", ad.getQueryParameter("pkg"));
        assertNotNull(ad.getQueryParameter("net"));
        // The banner stays hidden until a page title shows that it holds an ad.
        assertEquals(View.GONE, banner.getVisibility());

        // A failed image leaves the ad page; a popup after a tap shows in the banner.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false), error());
        // An error for a request that is not for the main frame leaves the single WebView in
        // place.
        assertEquals(1, banner.getChildCount());
        // The popup request is a Message whose obj is a WebViewTransport. Accepting it adds the
        // popup as a second child.
        Message popup = Message.obtain(new Handler(Looper.getMainLooper()));
        popup.obj = web.new WebViewTransport();
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, popup));
        assertEquals(2, banner.getChildCount());
        // A tapped link that no app opens is dropped, and the next ad loads.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The touch comes first so that the URL load follows a user tap.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "unknown-scheme://ad");
        // Child 0 is read again because after the dropped link the banner holds a new WebView and
        // no popup.
        web = (WebView) banner.getChildAt(0);
        assertEquals(1, banner.getChildCount());

        // An ad title makes the banner visible, and the "no-ad" title removes its WebView.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "SelraLio - ad");
        assertEquals(View.VISIBLE, banner.getVisibility());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "no-ad");
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void revisitedBookOpensTheInterstitialWhichClosesAndDismisses() throws Exception {
        // Rate 100 in the server settings; waiting for it shows that the app received it.
        server.settings.put("interstitial", 100);
        Fetcher.getAdSetup();
        waitFor(() -> Globals.adSetup.interstitial == 100);
        Globals.gidBook = "101";
        ActivityController<BookActivity> book = Robolectric.buildActivity(BookActivity.class).setup();
        // Leaving the book screen and returning to it is the revisit that starts the interstitial.
        book.pause().stop().restart().start().resume();

        Intent intent = nextStarted(book.get());
        assertEquals(SelraLioInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", Uri.parse(intent.getStringExtra("URL")).getQueryParameter("t"));

        List<String> events = new ArrayList<>();
        // The listener is static and is set before the activity is built, so it gets that
        // interstitial's callbacks.
        SelraLioGlobals.interstitialListener = new SelraLioInterstitialListener() {
            public void onAdDismissed() { events.add("dismissed"); }
            public void onAdReceived() { events.add("received"); }
            public void onAdTapped() { }
            public void onError(String errorMessage) { }
            public void onNoAdReceived() { }
        };
        ActivityController<SelraLioInterstitialActivity> shown = Robolectric.buildActivity(SelraLioInterstitialActivity.class, intent).setup();
        // Turning the device recreates the ad with its page.
        shown.recreate();
        SelraLioInterstitialActivity ad = shown.get();
        View root = ad.getWindow().getDecorView();
        WebView web = find(root, WebView.class);
        assertEquals(intent.getStringExtra("URL"), shadowOf(web).getLastLoadedUrl());
        // A failed image must not close the ad.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false), error());
        assertFalse(ad.isFinishing());
        Button close = find(root, Button.class);
        assertEquals(View.GONE, close.getVisibility());
        // idleFor moves the looper clock 2 s without real waiting, after which the close button
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        assertTrue(ad.isFinishing());
        // The listener saw exactly one event, the dismissal.
        assertEquals(List.of("dismissed"), events);
    }

    @Test
    public void browserActivityLoadsItsUrl() {
        String page = url + "/banner/?v=1";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelraLioBrowserActivity.class).putExtra("URL", page);
        ActivityController<SelraLioBrowserActivity> browser = Robolectric.buildActivity(SelraLioBrowserActivity.class, intent).setup();
        assertEquals(page, shadowOf(find(browser.get().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        // After recreate the browser must stay open and load the same page.
        browser.recreate();
        assertFalse(browser.get().isFinishing());
        assertEquals(page, shadowOf(find(browser.get().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

        // Without a URL extra the browser activity finishes at once.
        assertTrue(Robolectric.buildActivity(SelraLioBrowserActivity.class).setup().get().isFinishing());
    }

    /**
     * Request for an image; mainFrame sets whether it counts as the page itself. The tests pass
     * false, so their errors are subresource errors.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://srv.selralio.com/pic.png"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; }
        };
    }

    @Test
    public void adUrlEscapesItsValues() {
        SelraLioDeviceData device = SelraLioDeviceData.getInstance(RuntimeEnvironment.getApplication());
        // A space, '&', '=' and '/' in the ids must survive encoding, so parsing gives each value
        // back whole instead of splitting it at '&'.
        Uri url = Uri.parse(SelraLioGlobals.getFullUrl(SelraLioGlobals.AdType.Banner, "pub 1&x=2", "slot/3", device));
        assertEquals("https", url.getScheme());
        assertEquals("/get/", url.getPath());
        assertEquals("100", url.getQueryParameter("v"));
        assertEquals("0", url.getQueryParameter("w"));
        assertEquals("pub 1&x=2", url.getQueryParameter("idp"));
        assertEquals("slot/3", url.getQueryParameter("ida"));
    }
}
