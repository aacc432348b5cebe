/*
 * Lists books in a grid for the source chosen in Globals.sourceBooks, with optional page buttons.
 * getBooks picks the request for that source and hands every result to the shared onBooks
 * callback, which replaces the adapter's data and shows or hides the paginator. A page button
 * stores its page and calls getBooks again. Tapping a book writes its gid to Globals.gidBook and
 * opens BookActivity.
 */
package com.misarel.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.misarel.android.common.AppBase;
import com.misarel.android.common.BaseActivity;
import com.misarel.android.common.BooksAdapter;
import com.misarel.android.common.Globals;
import com.misarel.android.common.OnBookClickListener;
import com.misarel.android.common.Paginator;
import com.misarel.android.http.Fetcher;
import com.misarel.android.http.Responses;
import com.misarel.android.models.Book;
import com.misarel.android.models.Books;

public class BooksActivity extends BaseActivity {

    private Books _books;
    private RecyclerView _rvBooks;
    private BooksAdapter _booksAdapter;
    private Paginator _paginator;
    private ProgressBar _progress;
    private HorizontalScrollView _paginatorBar;
    /**
     * Current page, starting at 1. Only the latestUpdated and byTag requests send it; the other
     * sources ignore paging.
     */
    private int _page = 1;

    /**
     * Each result replaces the whole list and scrolls back to the top, so a new page never appends
     * to the old one. A pages count of 0 hides the paginator bar, and any positive count rebuilds
     * its buttons.
     */
    private final Responses.OnBooks onBooks = new Responses.OnBooks() {
        @Override
        public void onSuccess(Books books) {
            _books = books;
            _booksAdapter.setBooks(_books);
            _booksAdapter.notifyDataSetChanged();
            _rvBooks.scrollToPosition(0);

            if(books.pages > 0) {
                _paginatorBar.setVisibility(View.VISIBLE);
                _paginator.setTotalPages(books.pages);
                _paginator.render();
            } else {
                _paginatorBar.setVisibility(View.GONE);
            }

            hideLoading();
        }

        @Override
        public void onFail(int code, String msg) {
            hideLoading();
            showError("Can't retrieve the books. Try again or contact us", msg);
        }
    };


    private final OnBookClickListener onBookClickListener = new OnBookClickListener() {
        @Override
        public void OnBook(Book book, int index, View v) {
            // BookActivity copies Globals.gidBook in its onCreate, so the gid must be set before
            // the activity starts.
            Globals.gidBook = book.gid;
            startActivity(new Intent(BooksActivity.this, BookActivity.class));
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _books = new Books();
        _booksAdapter = new BooksAdapter(this);
        _booksAdapter.setOnBookClickListener(onBookClickListener);

        _rvBooks = (RecyclerView)findViewById(R.id.rv_books);
        _rvBooks.setHasFixedSize(true);
        _rvBooks.setLayoutManager(new GridLayoutManager(this, Globals.getColumns(this)));
        _rvBooks.setItemAnimator(new DefaultItemAnimator());
        _rvBooks.setAdapter(_booksAdapter);

        _paginatorBar = (HorizontalScrollView)findViewById(R.id.books_paginator_bar);
        _paginator = new Paginator(this, (LinearLayout)findViewById(R.id.ll_pages),
                new Paginator.OnBtPageClick() {
                    @Override
                    public void onClick(int page) {
                        // The tapped button is marked active before the request, then that page
                        // loads through the same getBooks path.
                        _paginator.setActivePage(page);
                        _page = page;
                        getBooks();
                    }
                });

        getBooks();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_books;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getBooks() {
        showLoading();
        // Each branch tracks a screen name and starts its request, and onBooks or its failure
        // branch hides the loader. The byAuthor branch reads the author of Globals.book, which
        // BookActivity sets when a book loads.
        switch (Globals.sourceBooks){
            case latestUpdated:
                AppBase.track("Books Latest");
                Fetcher.getLatestBooks(_page, onBooks);
                break;
            case topViewed:
                AppBase.track("Books TopViewed");
                Fetcher.getTopViewedBooks(onBooks);
                break;
            case topLiked:
                AppBase.track("Books TopLiked");
                Fetcher.getTopLikedBooks(onBooks);
                break;
            case topRated:
                AppBase.track("Books TopRated");
                Fetcher.getTopRatedBooks(onBooks);
                break;
            case byTag:
                AppBase.track("Books FromTag");
                Fetcher.getBooksByTag(Globals.tag, _page, onBooks);
                break;
            case byAuthor:
                AppBase.track("Books FromAuthor");
                Fetcher.searchBooks(Globals.book.author, Fetcher.SearchBooksBy.author, onBooks);
                break;
        }
    }
}
