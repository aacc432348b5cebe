/*
 * Shows the current user's favorite books in a grid through BooksAdapter, fetching them again each
 * time the screen resumes. It reuses the shared books layout and hides its paginator bar, since
 * favorites arrive in one response. Tapping a book stores its gid in Globals and opens
 * BookActivity.
 */
package com.misarel.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.misarel.android.common.AppBase;
import com.misarel.android.common.BaseActivity;
import com.misarel.android.common.BooksAdapter;
import com.misarel.android.common.Globals;
import com.misarel.android.common.OnBookClickListener;
import com.misarel.android.http.Fetcher;
import com.misarel.android.http.Responses;
import com.misarel.android.models.Book;
import com.misarel.android.models.Books;

public class FavoritesActivity extends BaseActivity {

    private BooksAdapter _booksAdapter;
    private RecyclerView _rvBooks;
    private Books _books;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Empty until the first fetch in onResume returns.
        _books = new Books();
        _booksAdapter = new BooksAdapter(this);
        _booksAdapter.setOnBookClickListener(onBookClickListener);

        _rvBooks = (RecyclerView) findViewById(R.id.rv_books);
        // Tells RecyclerView that content changes do not change its own size.
        _rvBooks.setHasFixedSize(true);
        // Column count comes from Globals.getColumns for this context.
        _rvBooks.setLayoutManager(new GridLayoutManager(this, Globals.getColumns(this)));
        _rvBooks.setItemAnimator(new DefaultItemAnimator());
        _rvBooks.setAdapter(_booksAdapter);

        // The shared layout's paginator is not used here because all favorites come in a single
        // request.
        findViewById(R.id.books_paginator_bar).setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_books;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetching here rather than in onCreate reloads the list every time the screen returns to
        // the front.
        getFavorites();

        AppBase.track("Favorites");
    }

    private void getFavorites() {
        // Keyed by Globals.user.gid, so a logged-in user must already be set.
        Fetcher.getFavorites(Globals.user.gid, new Responses.OnBooks() {
            @Override
            public void onSuccess(Books books) {
                _books = books;
                // Scrolls to the top before swapping in the new books, then redraws the whole
                // grid.
                _rvBooks.scrollToPosition(0);
                _booksAdapter.setBooks(_books);
                _booksAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(int code, String msg) {
                showError("We can't retrieve your favorites. Try again or contact us", msg);
            }
        });
    }

    private final OnBookClickListener onBookClickListener = new OnBookClickListener() {
        @Override
        public void OnBook(Book book, int index, View v) {
            // The book is passed through Globals, so its gid must be set before BookActivity
            // starts.
            Globals.gidBook = book.gid;

            Intent intent = new Intent(FavoritesActivity.this, BookActivity.class);
            startActivity(intent);
        }
    };
}
