/*
 * Displays one book's details and lets the user read, favorite, like and rate it. Loading runs as
 * a chain. getBook fetches the details for the gid captured at creation, stores them in _book and
 * Globals.book, and records the book in local history. getReadedChapters then loads which chapters
 * were read, and only after that does fillForm hide the loader and fill the views. Like and rate
 * share the responseString callback, which reruns the chain so counts and flags come back from the
 * server. Favorites flip the local flag instead.
 */
package com.misarel.android;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.misarel.android.common.AppBase;
import com.misarel.android.common.BaseActivity;
import com.misarel.android.common.Globals;
import com.misarel.android.db.DB;
import com.misarel.android.db.DBResponses;
import com.misarel.android.http.Fetcher;
import com.misarel.android.http.Responses;
import com.misarel.android.models.BookDetails;
import com.misarel.android.models.Chapter;
import com.misarel.android.models.TextValue;
import com.calrotor.tools.FlowLayout;
import com.selralio.sdk.SelraLioInterstitial;

import java.util.ArrayList;
import java.util.Random;

public class BookActivity extends BaseActivity {
    private LayoutInflater _inflater;
    private DB _db;
    /**
     * Starts as an empty BookDetails and is replaced by each successful fetch. Every handler reads
     * the current book from here.
     */
    private BookDetails _book;
    private String _gidBook;
    /**
     * Gids of chapters already read in this book, used for check icons and by btViewLastTapped. It
     * stays empty if the local query fails before any success.
     */
    private ArrayList<String> _gidsReadedChapters;
    private ImageButton _btFavorite;
    private ImageButton _btLike;

    /**
     * Shared by all chapter rows. Each row's tag holds its Integer index into _book.chapters, set
     * in renderChapters, and the cast to int depends on that.
     */
    private final View.OnClickListener chapterClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((ImageView)v.findViewById(R.id.chapter_icon)).setImageResource(R.drawable.ic_check);
            // The check icon is set at once so the row looks read without a reload. The index goes
            // into Globals before PagesActivity starts.
            Globals.selectedChapterIndex = (int)v.getTag();

            //track the chapter readed
            _db.trackChapter(_book.gid, _book.chapters.get(Globals.selectedChapterIndex).gid);

            startActivity(new Intent(BookActivity.this, PagesActivity.class));
        }
    };

    /**
     * Each tag button carries the tag value, not its display text, as its view tag. The handler
     * passes that value through Globals.tag with source byTag so BooksActivity lists that tag's
     * books.
     */
    private final View.OnClickListener tagClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Globals.tag = (String)v.getTag();
            Globals.sourceBooks = Globals.SourceBooks.byTag;
            startActivity(new Intent(BookActivity.this, BooksActivity.class));
        }
    };

    /**
     * Any success reloads the whole book, so liked, likes and rates come from the server rather
     * than being patched locally.
     */
    private final Responses.OnString responseString = new Responses.OnString() {
        @Override
        public void onSuccess(String value) {
            getBook();
        }

        @Override
        public void onFail(int code, String msg) {
            showError("We can't perform last action. Try again or contact us", msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _inflater = LayoutInflater.from(this);
        _db = DB.getInstance();
        _book = new BookDetails();
        _gidsReadedChapters = new ArrayList<>();
        // The gid is copied once. Reloads in onRestart and after actions therefore keep showing
        // this book even if Globals.gidBook changes while another screen is open.
        _gidBook = Globals.gidBook;
        _btFavorite = (ImageButton)findViewById(R.id.book_bt_favorite);
        _btLike = (ImageButton)findViewById(R.id.book_bt_like);

        getBook();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_book;
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppBase.track("Book");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        getBook();

        //show the interstitial only with the configured random chance
        if(Globals.adSetup.interstitial > new Random().nextInt(100)){
            SelraLioInterstitial interstitial = new SelraLioInterstitial(this);
            interstitial.setIdPublisher("YOUR_PUBLISHER_ID");
            interstitial.setIdAdSlot("YOUR_AD_SLOT_ID");
            interstitial.getAd();
        }
    }

    private void getBook() {
        // The loader stays up through both the fetch and the chapter query. fillForm or the
        // failure branch hides it.
        showLoading();
        Fetcher.getBook(_gidBook, Globals.user.gid, new Responses.OnBookDetails() {
            @Override
            public void onSuccess(BookDetails book) {
                _book = book;

                // Published so other screens can read the current book; BooksActivity uses its
                // author for the byAuthor list.
                Globals.book = book;

                _db.addHistoryBook(_book);

                getReadedChapters();
            }

            @Override
            public void onFail(int code, String msg) {
                hideLoading();
                showError("We can't get book details. Try again on contact us.", msg);
            }
        });
    }

    private void getReadedChapters() {
        _db.getReadedChapters(_book.gid, new DBResponses.OnReadedChapters() {
            @Override
            public void onSuccess(ArrayList<String> gidChapters) {
                _gidsReadedChapters = gidChapters;

                fillForm();
            }

            @Override
            public void onFail(int code, String msg) {
                showError("We can't loaded readed chapters for this book. Try again on contact us.", msg);

                //the error on retrieving the readed chapters is not a big deal.
                //we let the user continue using the app
                fillForm();
            }
        });
    }

    /**
     * Reads only _book and _gidsReadedChapters, so it can run again on every reload. The chapter
     * list is always cleared first, and the tag flow is cleared only when the book has tags.
     */
    private void fillForm() {
        hideLoading();

        //title
        ((TextView)findViewById(R.id.book_title)).setText(_book.title);

        //description
        ((TextView)findViewById(R.id.book_description)).setText(_book.summary);

        //updated date
        ((TextView)findViewById(R.id.book_updated)).setText(Html.fromHtml("Updated: <b>" + _book.dtUpdated + "</b>"));

        //views
        ((TextView)findViewById(R.id.book_views)).setText(Html.fromHtml("Views: <b>" +  Globals.formatNumber(_book.views) + "</b>"));

        //status
        ((TextView)findViewById(R.id.book_status)).setText(Html.fromHtml("Status: <b>" +  _book.status + "</b>"));

        //likes
        ((TextView)findViewById(R.id.book_likes)).setText(Html.fromHtml("Likes: <b>" + Globals.formatNumber(_book.likes) + "</b>"));

        //author
        ((Button)findViewById(R.id.book_author)).setText(_book.author);

        //rates
        setRating(_book.rates);

        //favorite
        updateBtFavorite();

        //like
        updateBtLike();

        //big cover
        AppBase.downloadImg(this,Globals.urlPics + _book.cover, (ImageView)findViewById(R.id.book_cover_big));

        //cover, delayed
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The small cover loads 750 ms after the big one, from the same URL built from
                // Globals.urlPics plus the cover path.
                AppBase.downloadImg(BookActivity.this, Globals.urlPics + _book.cover, (ImageView)findViewById(R.id.book_cover));
            }
        }, 750L);

        //tags
        final FlowLayout flow = (FlowLayout)findViewById(R.id.book_tags);
        // Tag buttons are built in a Runnable queued on the flow layout. When the book has no
        // tags, the flow keeps whatever children it already holds.
        flow.post(new Runnable() {
            @Override
            public void run() {
                if(_book.tags.size() > 0) {
                    flow.removeAllViews();
                    for(TextValue tag:_book.tags){
                        View view = _inflater.inflate(R.layout.bt_tag, null);
                        Button bt = (Button)view.findViewById(R.id.bt_tag);
                        bt.setText(tag.text);
                        bt.setTag(tag.value);
                        bt.setOnClickListener(tagClick);
                        flow.addView(view);
                    }
                }
            }
        });

        renderChapters();
    }

    /**
     * The text shows the book's rates with one decimal, so 3.46 becomes "3.5". Layer 2 of the bar
     * is tinted by range: below 3 red, 3 to 4 inclusive yellow, above 4 green. For example, 2.9 is
     * red, 4.0 yellow and 4.1 green.
     */
    private void setRating(float rate) {
        ((TextView)findViewById(R.id.book_rates)).setText(String.format("%.1f", _book.rates));

        RatingBar ratingBar = (RatingBar)findViewById(R.id.book_rating_bar);
        ratingBar.setRating(rate);
        LayerDrawable stars = (LayerDrawable)ratingBar.getProgressDrawable();

        if (rate < 3){
            stars.getDrawable(2).setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        }

        if (rate >= 3 && rate <= 4){
            stars.getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
        }

        if (rate > 4){
            stars.getDrawable(2).setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Shows at most the first five chapters, with backgrounds alternating by even and odd index.
     * With 3 chapters, end becomes 3 and the all-chapters button is hidden. With 8 chapters, rows
     * 0 to 4 appear and the button stays.
     */
    private void renderChapters() {
        final LinearLayout linearChapters = (LinearLayout)findViewById(R.id.book_latest_chapters);
        linearChapters.post(new Runnable() {
            @Override
            public void run() {
                linearChapters.removeAllViews();
                int par = ContextCompat.getColor(BookActivity.this, R.color.par);
                int impar = ContextCompat.getColor(BookActivity.this, R.color.impar);
                View view;
                int end = 5;

                if(_book.chapters.size() < 5) {
                    findViewById(R.id.book_bt_all_chapters).setVisibility(View.GONE);
                    end = _book.chapters.size();
                }

                for(int i = 0; i < end; i++) {
                    view = _inflater.inflate(R.layout.row_chapter, linearChapters, false);

                    if (i % 2 == 0) {
                        view.setBackgroundColor(par);
                    } else {
                        view.setBackgroundColor(impar);
                    }

                    Chapter chapter = _book.chapters.get(i);

                    ((TextView)view.findViewById(R.id.chapter_title)).setText(chapter.title);
                    ((TextView)view.findViewById(R.id.chapter_dt)).setText(chapter.dt);

                    if(_gidsReadedChapters.contains(chapter.gid)) {
                        ((ImageView) view.findViewById(R.id.chapter_icon)).setImageResource(R.drawable.ic_check);
                    }

                    view.setTag(i);
                    view.setOnClickListener(chapterClick);
                    linearChapters.addView(view);
                }
            }
        });
    }

    /**
     * BooksActivity reads the author from Globals.book, which getBook set, for its byAuthor
     * search.
     */
    public void btAuthorTapped(View v) {
        Globals.sourceBooks = Globals.SourceBooks.byAuthor;
        startActivity(new Intent(this, BooksActivity.class));
    }

    /**
     * A summary showing exactly 3 lines is expanded to no limit. Any other line count collapses it
     * back to 3.
     */
    public void summaryClick(View v) {
        TextView t = (TextView)v;
        if(t.getLineCount() == 3) {
            t.setMaxLines(Integer.MAX_VALUE);
        } else {
            t.setMaxLines(3);
        }
    }

    public void btAllChaptersTapped(View v) {
        startActivity(new Intent(this, ChaptersActivity.class));
    }

    /**
     * Indexes are walked from the highest down, and the chapter opened is the first one whose gid
     * is not in the read list. For example, with chapters 0 to 4 where 3 and 4 are read, index 2
     * opens. If all chapters are read, or there are none, only a Snackbar is shown.
     */
    public void btViewLastTapped(View v) {
        //open the first unread chapter, scanning from the end of the list
        Chapter ch;
        for( int i = _book.chapters.size() - 1; i >= 0 ; i--) {
            ch = _book.chapters.get(i);
            if(!_gidsReadedChapters.contains(ch.gid)) {
                Globals.selectedChapterIndex = i;
    
                //track the chapter readed
                _db.trackChapter(_book.gid, ch.gid);
    
                startActivity(new Intent(this, PagesActivity.class));
                return;
            }
        }

        Snackbar.make(findViewById(android.R.id.content), "No unreaded chapters", Snackbar.LENGTH_LONG)
                .show();
    }

    private void updateBtFavorite() {
        if(_book.favorited) {
            _btFavorite.setImageResource(R.drawable.ic_remove_circle);
        } else {
            _btFavorite.setImageResource(R.drawable.ic_add_circle);
        }
    }

    /**
     * An empty user gid sends the user to LoginActivity instead. Removing uses favoriteGid, and
     * saving stores the returned value there so a later remove on this screen can use it. Both
     * paths flip favorited locally without a reload.
     */
    public void btFavoritesTapped(View v) {
        if(Globals.user.gid.equals("")) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            if(_book.favorited) {
                Fetcher.favoriteRemove(_book.favoriteGid, new Responses.OnString() {
                    @Override
                    public void onSuccess(String value) {
                        _book.favorited = false;
                        updateBtFavorite();
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        showError("We can't remove the favorite at this moment. Try again or contact us", msg);
                    }
                });
            } else {
                Fetcher.favoriteSave(Globals.user.gid, _book.gid, new Responses.OnString() {
                    @Override
                    public void onSuccess(String value) {
                        _book.favoriteGid = value;
                        _book.favorited = true;
                        updateBtFavorite();
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        showError("We can't save the favorite at this moment. Try again or contact us", msg);
                    }
                });
            }
        }
    }

    private void updateBtLike() {
        if(_book.liked) {
            _btLike.setBackgroundResource(R.drawable.bt_oval_green);
        } else {
            _btLike.setBackgroundResource(R.drawable.bt_oval);
        }
    }

    /**
     * Uses the same login gate. Because the request goes through responseString, the button and
     * like count change only after the reload, not at the tap.
     */
    public void btLikeTapped(View v) {
        if(Globals.user.gid.equals("")) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            if(_book.liked) {
                Fetcher.likeRemove(_book.gid, Globals.user.gid, responseString);
            } else {
                Fetcher.likeAdd(_book.gid, Globals.user.gid, responseString);
            }
        }
    }

    public void btRateTapped(View v) {
        if(Globals.user.gid.equals("")) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            //show dialog
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_rate);

            // The dialog opens with the user's earlier rating from _book.rated. Only user-made
            // changes send a request, so this pre-fill sends nothing, and the dialog closes after
            // the first rating is sent.
            final RatingBar ratingBar = (RatingBar)dialog.findViewById(R.id.dialog_rating_bar);
            ratingBar.setRating(_book.rated);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    if(fromUser) {
                        Fetcher.rate(_book.gid, Globals.user.gid, rating, responseString);
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        }
    }
}
