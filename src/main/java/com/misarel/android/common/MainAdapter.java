/*
 * Drives a list of six fixed home-screen sections, each row holding a title button and its own
 * nested grid of books. onBindViewHolder passes the position to BooksSectionHolder.bind. bind
 * resets the row to a loading state, sets the section's title and icon, and starts one
 * asynchronous load through Fetcher or DB. The callback built by onBooks then fills the nested
 * BooksAdapter or shows a notice panel. Title taps and book taps go to the one MainAdapterListener
 * set on the adapter, if there is one.
 */
package com.misarel.android.common;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misarel.android.LoginActivity;
import com.misarel.android.R;
import com.misarel.android.db.DB;
import com.misarel.android.http.Fetcher;
import com.misarel.android.http.Responses;
import com.misarel.android.models.Book;
import com.misarel.android.models.Books;

public class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Every holder shares this context: it builds each nested BooksAdapter and GridLayoutManager
     * and starts LoginActivity from the favorites notice.
     */
    private Context _context;
    private LayoutInflater _inflater;

    public MainAdapter(Context ctx){
        _context = ctx;
        _inflater = LayoutInflater.from(ctx);
    }

    /**
     * The click handlers read this field when a tap happens, so a listener set after rows are
     * bound still gets clicks. While it is null, clicks are ignored.
     */
    private MainAdapterListener _listener;
    public void setMainAdapterListener(MainAdapterListener listener){
        _listener = listener;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every position uses this one layout, because getItemViewType keeps the default single
        // type. attachToParent is false because the RecyclerView adds the view itself.
        View v = _inflater.inflate(R.layout.cell_main_books_section, parent, false);

        return new BooksSectionHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BooksSectionHolder) holder).bind(position);
    }

    @Override
    public int getItemCount() {
        // This count matches the cases 0 to 5 in BooksSectionHolder.bind. A row past 5 would keep
        // its progress bar showing, because no load starts for it.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Holders are recycled between positions, so one holder can show several sections over time.
     * activeSection records the section it shows now.
     */
    private class BooksSectionHolder extends RecyclerView.ViewHolder {

        private Button btSection;
        private int activeSection;
        private ProgressBar progress;
        private RecyclerView grid;
        private BooksAdapter adapter;
        private LinearLayout panelNotice;
        private Button panelNoticeBt;
        private TextView panelNoticeTxt;
        public BooksSectionHolder(View itemView) {
            super(itemView);
            btSection = (Button)itemView.findViewById(R.id.cell_main_section_bt);
            progress = (ProgressBar)itemView.findViewById(R.id.cell_main_section_progress);
            grid = (RecyclerView) itemView.findViewById(R.id.cell_main_section_grid);
            panelNotice = (LinearLayout)itemView.findViewById(R.id.cell_main_section_notice);
            panelNoticeBt = (Button)itemView.findViewById(R.id.cell_main_section_notice_bt);
            panelNoticeTxt = (TextView)itemView.findViewById(R.id.cell_main_section_notice_msg);

            // Each holder keeps its nested adapter and grid for its whole life, with ads off and
            // the column count from Globals.getColumns. bind only swaps the books inside.
            adapter = new BooksAdapter(_context);
            adapter.showAds(false);
            adapter.setOnBookClickListener(bookClickListener);
            grid.setHasFixedSize(true);
            grid.setLayoutManager(new GridLayoutManager(_context, Globals.getColumns(_context)));
            grid.setAdapter(adapter);
        }
        public void bind(int position){
            // This is set before the load starts, because callbacks from an earlier bind compare
            // their section against it to drop stale results.
            activeSection = position;
            // Reset to the loading state, because a recycled holder may still have its grid hidden
            // or its notice showing from the section it showed before.
            progress.setVisibility(View.VISIBLE);
            grid.setVisibility(View.VISIBLE);
            panelNotice.setVisibility(View.GONE);
            panelNoticeBt.setVisibility(View.GONE);
            // btSectionClick reports this tag as the section number.
            btSection.setTag(position);
            btSection.setOnClickListener(btSectionClick);

            switch (position){
                case 0:
                    // lastest
                    btSection.setText("Latests updates");
                    btSection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lastest_books, 0, R.drawable.ic_keyboard_arrow_right, 0);
                    Fetcher.getTopLatestBooksHome(onBooks(position));
                    break;
                case 1:
                    // favorites
                    btSection.setText("Favorites");
                    btSection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorites, 0, R.drawable.ic_keyboard_arrow_right, 0);

                    // An empty gid shows a login prompt in place of the grid. No fetch is made, so
                    // no callback touches this row later.
                    if(Globals.user.gid.equals("")){
                        progress.setVisibility(View.GONE);
                        grid.setVisibility(View.GONE);
                        panelNotice.setVisibility(View.VISIBLE);
                        panelNoticeBt.setVisibility(View.VISIBLE);
                        panelNoticeTxt.setText("Log In to save your favorite books, rate and like. Is Free!");
                        panelNoticeBt.setText("Log In");
                        panelNoticeBt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _context.startActivity(new Intent(_context, LoginActivity.class));
                            }
                        });
                    }else{
                        Fetcher.getFavoritesHome(Globals.user.gid, onBooks(position));
                    }
                    break;
                case 2:
                    btSection.setText("Top viewed");
                    btSection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_trending_up, 0, R.drawable.ic_keyboard_arrow_right, 0);
                    Fetcher.getTopViewedBooksHome(onBooks(position));
                    break;
                case 3:
                    btSection.setText("Top rated");
                    btSection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_top_rated, 0, R.drawable.ic_keyboard_arrow_right, 0);
                    Fetcher.getTopRatedBooksHome(onBooks(position));
                    break;
                case 4:
                    btSection.setText("Top liked");
                    btSection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumb_up, 0, R.drawable.ic_keyboard_arrow_right, 0);
                    Fetcher.getTopLikedBooksHome(onBooks(position));
                    break;
                case 5:
                    // history visited books
                    btSection.setText("Recent viewed books");
                    btSection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_history, 0, R.drawable.ic_keyboard_arrow_right, 0);
                    // History comes from the local database, not from Fetcher, but it reports
                    // through the same OnBooks callback.
                    DB.getInstance().getHistoryBooksHome(onBooks(position));
                    break;
            }

        }

        /**
         * Made for each section's load. It updates this holder's views only if the holder is
         * still bound to that section when the result arrives.
         */
        private Responses.OnBooks onBooks(final int section) {
            return new Responses.OnBooks() {
                @Override
                public void onSuccess(Books books) {
                    // Example: a holder bound to section 0 is recycled and bound to section 3
                    // before the first load returns. activeSection is then 3, so the section-0
                    // result is dropped and does not overwrite the new row.
                    if (section != activeSection) return;
                    adapter.setBooks(books);
                    adapter.notifyDataSetChanged();
                    progress.setVisibility(View.GONE);
                    // An empty result keeps the grid visible but empty and also shows the notice.
                    // The notice button stays hidden, because bind hid it.
                    if(books.size() == 0){
                        panelNoticeTxt.setText("No books to show");
                        panelNotice.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFail(int code, String msg) {
                    // A failure hides the grid. Only a fixed message is shown; code and msg are
                    // not displayed.
                    if (section != activeSection) return;
                    progress.setVisibility(View.GONE);
                    grid.setVisibility(View.GONE);
                    panelNoticeTxt.setText("We can't load the content. Try again or contact us");
                    panelNotice.setVisibility(View.VISIBLE);
                }
            };
        }

        private View.OnClickListener btSectionClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_listener != null) _listener.onTitleSectionClick((int)v.getTag());
            }
        };
        private OnBookClickListener bookClickListener = new OnBookClickListener() {
            @Override
            public void OnBook(Book book, int index, View v) {
                // Only the book reaches the listener; the grid's index and view are dropped.
                if(_listener != null) _listener.onBookClick(book);
            }
        };
    }

    /**
     * onTitleSectionClick gets the section number 0 to 5, as numbered in bind. onBookClick gets
     * the book tapped in any section's grid.
     */
    public interface MainAdapterListener{
        void onTitleSectionClick(int section);
        void onBookClick(Book book);
    }

}
