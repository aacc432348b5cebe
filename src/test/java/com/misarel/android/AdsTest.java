package com.misarel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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

@Config(qualifiers = "w360dp-h2000dp")
public class AdsTest extends AppTest {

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
        waitFor(() -> Globals.adSetup.booksRate == 7);
        Globals.sourceBooks = Globals.SourceBooks.latestUpdated;
        BooksActivity books = open(BooksActivity.class);
        RecyclerView grid = books.findViewById(R.id.rv_books);
        waitFor(() -> grid.getChildCount() > 0);

        SelraLioBanner banner = grid.getChildAt(0).findViewById(R.id.cell_ad_banner);
        WebView web = (WebView) banner.getChildAt(0);
        Uri ad = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("300", ad.getQueryParameter("w"));
        assertEquals("250", ad.getQueryParameter("h"));
        assertEquals("1", ad.getQueryParameter("t"));
        assertEquals(Globals.selraLioPublisherId, ad.getQueryParameter("idp"));
        assertEquals(Globals.selraLioAdSlotId, ad.getQueryParameter("ida"));
        assertEquals("com.misarel.android", ad.getQueryParameter("pkg"));
        assertNotNull(ad.getQueryParameter("net"));
        assertEquals(View.GONE, banner.getVisibility());

        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "SelraLio - ad");
        assertEquals(View.VISIBLE, banner.getVisibility());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "no-ad");
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void revisitedBookOpensTheInterstitialWhichClosesAndDismisses() throws Exception {
        server.settings.put("interstitial", 100);
        Fetcher.getAdSetup();
        waitFor(() -> Globals.adSetup.interstitial == 100);
        Globals.gidBook = "101";
        ActivityController<BookActivity> book = Robolectric.buildActivity(BookActivity.class).setup();
        book.pause().stop().restart().start().resume();

        Intent intent = nextStarted(book.get());
        assertEquals(SelraLioInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", Uri.parse(intent.getStringExtra("URL")).getQueryParameter("t"));

        List<String> events = new ArrayList<>();
        SelraLioGlobals.interstitalListener = new SelraLioInterstitialListener() {
            public void onAdDismissed() { events.add("dismissed"); }
            public void onAdReceived() { events.add("received"); }
            public void onAdTapped() { }
            public void onError(String errorMessage) { }
            public void onNoAdReceived() { }
        };
        SelraLioInterstitialActivity ad = Robolectric.buildActivity(SelraLioInterstitialActivity.class, intent).setup().get();
        View root = ad.getWindow().getDecorView();
        assertEquals(intent.getStringExtra("URL"), shadowOf(find(root, WebView.class)).getLastLoadedUrl());
        Button close = find(root, Button.class);
        assertEquals(View.GONE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        assertTrue(ad.isFinishing());
        assertEquals(List.of("dismissed"), events);
    }

    @Test
    public void browserActivityLoadsItsUrl() {
        String page = url + "/banner/?v=1";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelraLioBrowserActivity.class).putExtra("URL", page);
        SelraLioBrowserActivity browser = Robolectric.buildActivity(SelraLioBrowserActivity.class, intent).setup().get();
        assertEquals(page, shadowOf(find(browser.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

        assertTrue(Robolectric.buildActivity(SelraLioBrowserActivity.class).setup().get().isFinishing());
    }

    @Test
    public void adUrlEscapesItsValues() {
        SelraLioDeviceData device = SelraLioDeviceData.getInstance(RuntimeEnvironment.getApplication());
        Uri url = Uri.parse(SelraLioGlobals.getFullUrl(SelraLioGlobals.AdType.Banner, "pub 1&x=2", "slot/3", device));
        assertEquals("https", url.getScheme());
        assertEquals("/get/", url.getPath());
        assertEquals("100", url.getQueryParameter("v"));
        assertEquals("0", url.getQueryParameter("w"));
        assertEquals("pub 1&x=2", url.getQueryParameter("idp"));
        assertEquals("slot/3", url.getQueryParameter("ida"));
    }
}
