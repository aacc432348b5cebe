/*
 * Feeds a RecyclerView grid of book covers and mixes in banner ad cells at a fixed spacing when
 * Globals.adSetup.booksRate is positive and ads are on. Positions that are multiples of the rate
 * hold ads, starting with position 0. BookHolder.bind maps every other position back to a book
 * index, and getItemCount adds enough ad cells for the number of books. The caller sets the Books
 * and calls notifyDataSetChanged itself. A click reports the book mapped at that cell's last bind.
 */
package com.misarel.android.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.misarel.android.R;
import com.misarel.android.models.Book;
import com.misarel.android.models.Books;
import com.selralio.sdk.SelraLioBanner;

public class BooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Spacing between ad cells, read once from Globals.adSetup when the adapter is built.
     */
    private float _adRate;
    private Context _context;
    private Books _books;
    private LayoutInflater _inflater;
    private OnBookClickListener _onBookClickListener;
    private boolean _showAds;

    private final int BOOK = 1;
    private final int AD = 2;

    public BooksAdapter(Context context) {
        _adRate = Globals.adSetup.booksRate;
        _context = context;
        _inflater = LayoutInflater.from(context);
        _books = new Books();
        _showAds = true;
    }

    public void setOnBookClickListener(OnBookClickListener onBookClickListener) {
        _onBookClickListener = onBookClickListener;
    }

    public void setBooks(Books books) {
        _books = books;
    }

    public void showAds(boolean showAds) {
        _showAds = showAds;
    }

    private class BookHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView img;
        private final TextView title;
        private final TextView dt;


        /**
         * Book index saved at bind time, so onClick reports the book shown rather than the adapter
         * position.
         */
        private int index;

        public BookHolder(View v) {
            super(v);

            img = (ImageView) v.findViewById(R.id.book_cover);
            title = (TextView) v.findViewById(R.id.book_title);
            dt = (TextView) v.findViewById(R.id.book_dt);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (_onBookClickListener != null) {
                _onBookClickListener.OnBook(_books.get(index), index, view);
            }
        }

        public void bind(int position) {
            index = position;

            // Map the adapter position to the book index, skipping the ad cells
            if (_adRate > 0 && _showAds) {
                // With rate 5, positions 0, 5 and 10 are ads. Position 6 gives sinceFirstAd 5,
                // adsPassed floor(5/5.0) = 1 and index 4, the fifth book. Position 4 gives index
                // 3.
                int sinceFirstAd = position - 1;
                int adsPassed = (int) Math.floor( sinceFirstAd / _adRate);
                index = sinceFirstAd - adsPassed;
            }

            // A position past the last book binds nothing.
            if (index <= _books.size() - 1) {
                Book book = _books.get(index);

                title.setText(book.title);
                dt.setText(book.dtUpdated);
                String img_url = Globals.urlPics + book.cover;
                AppBase.downloadImg(_context, img_url, img, 260, 400);
            }
        }
    }

    private class AdHolder extends RecyclerView.ViewHolder {
        private final SelraLioBanner banner;

        public AdHolder(View v) {
            super(v);

            banner = (SelraLioBanner) v.findViewById(R.id.cell_ad_banner);
            banner.setIdPublisher(Globals.selraLioPublisherId);
            banner.setIdAdSlot(Globals.selraLioAdSlotId);
            // Every ad cell requests a fixed 300 by 250 banner.
            banner.setAdWidthAndHeight(300, 250);
        }

        public void bind() {
            // A new ad is requested each time the cell is bound.
            banner.getAd();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == BOOK) {
            View v = _inflater.inflate(R.layout.cell_book, parent, false);
            holder = new BookHolder(v);
        }

        else {
            View v = _inflater.inflate(R.layout.cell_ad, parent, false);
            holder = new AdHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder.getItemViewType() == BOOK) {
             ((BookHolder) holder).bind(position);
        }

        else {
            ((AdHolder) holder).bind();
        }
    }

    @Override
    public int getItemCount() {
        int total = _books.size();

        if (_adRate > 0 && _books.size() > 0 && _showAds) {
            // The division is done in float. With rate 5 and 20 books, 20/4.0 = 5 ads are added,
            // giving 25 cells: ads at 0, 5, 10, 15 and 20, with books in between.
            total += (int) Math.ceil( _books.size() / (_adRate - 1) );
        }

        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // The remainder is taken in float, so a whole-number rate matches its exact multiples, 0
        // included.
        if (_adRate > 0 && _showAds && position % _adRate == 0) {
           return AD;
        }

        return BOOK;
    }
}
