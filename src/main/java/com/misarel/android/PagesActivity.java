/*
 * Shows the pages of the chapter selected by Globals.book and Globals.selectedChapterIndex as a
 * swipeable pager of zoomable images. Around the pager sit a page counter, an overlay menu with a
 * seek bar for jumping, chapter navigation, save and share, and an ad banner. getPages records the
 * chapter for recents, fetches its page list, then resets the index, the seek bar, the counter and
 * the adapter, while the page-change listener keeps these in step as the user swipes. Changing
 * chapter alters the global selected index and calls getPages again. Zooming an image deactivates
 * the pager so that panning does not turn the page.
 */
package com.misarel.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.misarel.android.common.AppBase;
import com.misarel.android.common.BaseActivity;
import com.misarel.android.common.Globals;
import com.misarel.android.common.PicUtils;
import com.misarel.android.db.DB;
import com.misarel.android.http.Fetcher;
import com.misarel.android.http.Responses;
import com.misarel.android.models.Chapter;
import com.misarel.android.models.Pages;
import com.calrotor.tools.NineViewPager;
import com.calrotor.tools.imageviewtouch.ImageViewTouch;
import com.selralio.sdk.SelraLioBanner;

public class PagesActivity extends BaseActivity {
    /**
     * Holds the loaded page paths, which are relative to Globals.urlPics; the save and share
     * handlers return early while it is empty.
     */
    private Pages _pages;
    /**
     * Zero-based position of the page on screen; the counter shows this value plus one.
     */
    private int _index = 0;
    private ViewPageAdapter _adapter;
    private FrameLayout _menu;
    private TextView _jumpText;
    private SeekBar _jumpSeek;
    private TextView _tvIndex;
    private NineViewPager _viewPager;
    private SelraLioBanner _banner;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViews();
        _pages = new Pages();
        _adapter = new ViewPageAdapter(this);

        _viewPager.addOnPageChangeListener(onPageChangeListener);
        _viewPager.setOnSwipeOutListener(onSwipeOutListener);
        _viewPager.setAdapter(_adapter);

        _jumpSeek.setOnSeekBarChangeListener(onSeekBarChangeListener);

        // The banner is created before getPages so that onPageSelected can request a new ad on
        // every page change. Its size depends on orientation: 160 by 600 in landscape and 728 by
        // 90 otherwise.
        _banner = new SelraLioBanner(this);
        _banner.setIdPublisher("YOUR_PUBLISHER_ID");
        _banner.setIdAdSlot("YOUR_AD_SLOT_ID");

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            _banner.setAdWidthAndHeight(160,600);
        } else {
            _banner.setAdWidthAndHeight(728, 90);
        }
        ((FrameLayout)findViewById(R.id.ad_place)).addView(_banner);


        getPages();
    }

    @Override protected int getLayoutResource() {
        return R.layout.activity_pages;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppBase.track("Pages");
    }


    private void findViews() {
        _viewPager = (NineViewPager) findViewById(R.id.vp_pic);
        _tvIndex = (TextView) findViewById(R.id.tv_pic_index);
        _menu = (FrameLayout) findViewById(R.id.overlay_menu);
        _jumpSeek = (SeekBar) findViewById(R.id.jump_seek);
        _jumpText = (TextView) findViewById(R.id.jump_text);
    }

    private void getPages() {
        // Reads the chapter from the global book at the selected index, so that index must be in
        // range before every call. The chapter is tracked before the fetch, so it is recorded even
        // if the fetch later fails.
        final Chapter ch = Globals.book.chapters.get(Globals.selectedChapterIndex);

        // Track for future recents
        DB.getInstance().trackChapter(Globals.book.gid, ch.gid);

        Fetcher.getPages(Globals.book.gid, ch.gid, new Responses.OnPages(){
            public void onSuccess(Pages pages) {
                _index = 0;
                _pages = pages;

                // The seek bar is zero-based, so a 20-page chapter gets a max of 19 while the jump
                // label shows 1 to 20.
                _jumpSeek.setMax(pages.size() - 1);
                _jumpSeek.setProgress(_index);
                _adapter.notifyDataSetChanged();
                // Setting the adapter again after the data change makes the pager rebuild from its
                // first page, which matches the reset of _index to 0.
                _viewPager.setAdapter(_adapter);
                _tvIndex.setText(String.format("%s/%s", _index + 1, pages.size()));

                Snackbar.make(_viewPager, "Reading: " + ch.title, Snackbar.LENGTH_LONG).show();
            }

            public void onFail(int code, String msg) {
                showError("We can't load the pages of this chapter. Try again or contact us.", msg);
            }
        });
    }


    public void jump(View v) {
       // Scrolls smoothly to the zero-based seek position; onPageSelected then updates _index and
       // the counter.
       _viewPager.setCurrentItem(_jumpSeek.getProgress(), true);
    }


    private boolean isMenuVisible() {
        return _menu.getVisibility() == View.VISIBLE;
    }

    public void toggleMenu(View v) {
        // From Honeycomb upward the menu fades over the platform's short animation time. Hiding
        // fades to 0 and sets GONE only when the fade ends. Showing first sets alpha 0 and
        // VISIBLE, then fades to 1 and clears the listener, so a pending hide cannot set GONE
        // afterwards. Older versions just flip the visibility.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            long duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
            if (isMenuVisible()) {
                _menu.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        _menu.setVisibility(View.GONE);
                    }
                });
            } else {
                _menu.setAlpha(0f);
                _menu.setVisibility(View.VISIBLE);
                _menu.animate().alpha(1f).setDuration(duration).setListener(null);
            }
        } else {
            _menu.setVisibility(isMenuVisible() ? View.GONE : View.VISIBLE);
        }
    }

    public void dismissOverlayMenu(View v) {
        toggleMenu(null);
    }


    /**
     * Next moves to a lower index, so the next chapter sits toward index 0; at index 0 only a
     * message is shown.
     */
    private void nextChapter() {
        if (Globals.selectedChapterIndex - 1 < 0) {
            Snackbar.make(_viewPager, "No more chapters", Snackbar.LENGTH_LONG).show();
        } else {
            --Globals.selectedChapterIndex;
            getPages();
        }
    }
    private void previousChapter() {
        // Previous moves to a higher index, bounded by the last chapter in the list.
        if (Globals.selectedChapterIndex + 1 > Globals.book.chapters.size() - 1) {
            Snackbar.make(_viewPager, "No more chapters", Snackbar.LENGTH_LONG).show();
        } else {
            ++Globals.selectedChapterIndex;
            getPages();
        }
    }

    /**
     * Both chapter buttons close the overlay menu through toggleMenu before they load the other
     * chapter.
     */
    public void btNextChapter(View v) {
        toggleMenu(null);
        nextChapter();
    }
    public void btPreviousChapter(View v) {
        toggleMenu(null);
        previousChapter();
    }


    public void btSaveImageTapped(View v) {
        // Uses the page currently shown, so nothing is saved until the pages are loaded.
        if (_pages.isEmpty()) return;
        String url = Globals.urlPics + _pages.get(_index);
        PicUtils.saveImage(this, url, "MisaRel", "via comicsreader.example", new PicUtils.OnSavedImage(){
            public void onSuccess(String path) {
                Snackbar.make(_viewPager, "Saved in MisaRel gallery folder", Snackbar.LENGTH_LONG).show();
            }

            public void onFail(int code, String msg) {
                showError(msg, msg);
            }
        });
    }
    public void btShareTapped(View v) {
        if (_pages.isEmpty()) return;
        String url = Globals.urlPics + _pages.get(_index);
        // The share text joins the book title and the current chapter title, for example "Title:
        // Chapter 3 at #MisaRelApp".
        String msg = String.format("%s: %s at #MisaRelApp",
            Globals.book.title,
            Globals.book.chapters.get(Globals.selectedChapterIndex).title
        );

        PicUtils.share(this, url, "MisaRel", "via comicsreader.example", msg, new PicUtils.OnShared(){
            public void onFail(int code, String msg) {
                showError(msg, msg);
            }
        });
    }


    /**
     * The pager is deactivated while a pinch is in progress. When the pinch ends it stays
     * deactivated while the scale is above 1.0 and is reactivated at 1.0 or below.
     */
    private final ImageViewTouch.OnScaleListener onScaleListener = new ImageViewTouch.OnScaleListener(){
        public void onScaleBegin() {
            _viewPager.deactivate();
        }

        public void onScaleEnd(float scale) {
            if (scale > 1.0) _viewPager.deactivate();
            else _viewPager.activate();
        }
    };
    private final ImageViewTouch.OnImageViewTouchSingleTapListener onSingleTapListener = new ImageViewTouch.OnImageViewTouchSingleTapListener(){
        public void onSingleTapConfirmed() {

        }
    };
    private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener(){
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
        public void onPageScrollStateChanged(int state) { }

        // Keeps _index, the seek bar and the counter in step with the page on screen, and requests
        // a fresh ad on each page change.
        public void onPageSelected(int index) {
            _index = index;

            _jumpSeek.setProgress(index);
            _tvIndex.setText(String.format("%s/%s", index + 1, _pages.size()));
            _banner.getAd();
        }
    };
    /**
     * Swiping past the first page offers the previous chapter and swiping past the last page
     * offers the next one; each offer is a Snackbar action that dismisses itself before changing
     * chapter.
     */
    private final NineViewPager.OnSwipeOutListener onSwipeOutListener = new NineViewPager.OnSwipeOutListener(){
        public void onSwipeOutAtStart() {
            final Snackbar b = Snackbar.make(_viewPager, "Previous chapter?", Snackbar.LENGTH_LONG);
            b.setAction("Yes", new View.OnClickListener() {
                public void onClick(View v) {
                    b.dismiss();
                    previousChapter();
                }
            });
            b.show();
        }

        public void onSwipeOutAtEnd() {
            final Snackbar b = Snackbar.make(_viewPager, "Next chapter?", Snackbar.LENGTH_LONG);
            b.setAction("Yes", new View.OnClickListener() {
                public void onClick(View v) {
                    b.dismiss();
                    nextChapter();
                }
            });
            b.show();
        }
    };
    private final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Shows the one-based page number for the seek position, so progress 0 shows 1.
            _jumpText.setText(String.valueOf(progress + 1));
        }

        public void onStartTrackingTouch(SeekBar seekBar) {}
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };



    /**
     * Builds one view per entry of _pages, so after _pages is replaced, notifyDataSetChanged
     * changes the page count.
     */
    private final class ViewPageAdapter extends PagerAdapter {
        private LayoutInflater inflater;


        public ViewPageAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        public int getCount() {
            return _pages.size();
        }

        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the inflated view itself as the key, so comparing identity
            // is enough here.
            return view == obj;
        }

        /**
         * Inflates a page, attaches the shared scale and tap listeners, adds the page to the
         * pager, and starts loading its image from the picture host plus the page path.
         */
        public Object instantiateItem(ViewGroup collection, int index) {

            View v = inflater.inflate(R.layout.pager_pic, collection, false);

            ImageViewTouch pic = (ImageViewTouch) v.findViewById(R.id.pic);
            pic.setOnScaleListener(onScaleListener);
            pic.setSingleTapListener(onSingleTapListener);

            collection.addView(v);

            String url = Globals.urlPics + _pages.get(index);
            AppBase.downloadImg(PagesActivity.this, url, pic);

            return v;
        }

        public void destroyItem(ViewGroup collection, int position, Object view) {
            // The key object is the view returned by instantiateItem, so it is removed from the
            // pager directly.
            collection.removeView((FrameLayout) view);
        }
    }

}
