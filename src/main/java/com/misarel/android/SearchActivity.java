/*
 * Searches books on the server by title or author and shows the results in a grid. The query comes
 * from the text field and is submitted either by the search button or by the keyboard's search
 * action. The spinner position decides where % signs are placed around the text and which field is
 * searched. Results replace _books, go to the adapter and the list scrolls back to the top, with a
 * snackbar when nothing is found. Tapping a result sets Globals.gidBook and opens BookActivity.
 */
package com.misarel.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.misarel.android.common.AppBase;
import com.misarel.android.common.BaseActivity;
import com.misarel.android.common.BooksAdapter;
import com.misarel.android.common.Globals;
import com.misarel.android.common.OnBookClickListener;
import com.misarel.android.http.Fetcher;
import com.misarel.android.http.Responses;
import com.misarel.android.models.Book;
import com.misarel.android.models.Books;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {

    // Views
    //
    private EditText _ed;
    private RecyclerView _rvBooks;
    private Spinner _spinSearchMode;

    // Models
    //
    private BooksAdapter _booksAdapter;
    private Books _books;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must be found before the adapter, spinner and editor listener are attached to
        // them.
        findViewsByIds();

        _books = new Books();
        _booksAdapter = new BooksAdapter(this);
        _booksAdapter.setOnBookClickListener(onBookClickListener);

        _rvBooks.setHasFixedSize(true);
        _rvBooks.setLayoutManager(new GridLayoutManager(this, Globals.getColumns(this)));
        _rvBooks.setItemAnimator(new DefaultItemAnimator());
        _rvBooks.setAdapter(_booksAdapter);

        this.setupSpinner();

        // Only the keyboard search action starts a search and is consumed; any other action
        // returns false so default handling applies.
        _ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    search();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();

        AppBase.track("Search");
    }

    private void findViewsByIds(){
        _ed = (EditText) findViewById(R.id.search_ed);
        _rvBooks = (RecyclerView) findViewById(R.id.search_rv_books);
        _spinSearchMode = (Spinner) findViewById(R.id.search_mode);
    }

    /**
     * The order of entries matters: search reads the selected position, 0 to 3, to choose the
     * pattern, so any change here must be matched in its switch.
     */
    private void setupSpinner(){
        List<String> list = new ArrayList<>();
        list.add("Book contains");
        list.add("Book begins");
        list.add("Book ends");
        list.add("Author contains");

        ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                list);
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinSearchMode.setAdapter(spinAdapter);
    }

    public void btSearchTapped(View v){
        this.search();
    }

    private void search(){
        String q = _ed.getText().toString();

        // Queries shorter than 3 characters are rejected before tracking or any request; for
        // example, "ab" only shows the snackbar.
        if (q.length() < 3){
            Snackbar.make(_rvBooks, "Use 3 chars at least", Snackbar.LENGTH_LONG).show();
            return;
        }

        // The raw text is tracked before the % signs are added.
        AppBase.track("Searching: " + q);

        // Title is the default field; only position 3 switches to author.
        Fetcher.SearchBooksBy searchBooksBy = Fetcher.SearchBooksBy.title;

        // For "cat": position 0 sends "%cat%", 1 sends "cat%", 2 sends "%cat", and 3 sends "%cat%"
        // against author. Any other position leaves the text as typed.
        switch (_spinSearchMode.getSelectedItemPosition()){
            case 0:
                q = "%" + q + "%";
                break;
            case 1:
                q = q + "%";
                break;
            case 2:
                q = "%" + q;
                break;
            case 3:
                searchBooksBy = Fetcher.SearchBooksBy.author;
                q = "%" + q + "%";
                break;
        }

        this.showLoading();

        Fetcher.searchBooks(q, searchBooksBy, new Responses.OnBooks() {
            @Override
            public void onSuccess(Books books) {
                // Loading is hidden first in both callbacks, so it does not stay visible after a
                // response.
                hideLoading();

                _books = books;
                _booksAdapter.setBooks(_books);
                _booksAdapter.notifyDataSetChanged();
                // The list is scrolled to the top so a new result set starts at its first item,
                // not at the previous scroll offset.
                _rvBooks.scrollToPosition(0);

                if (_books.size() == 0){
                    Snackbar.make(_rvBooks, "No books found with this terms", Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFail(int errorCode, String error) {
                hideLoading();

                // Negative codes carry a message that is shown as is; zero or positive codes get a
                // fixed text, with the raw error passed alongside.
                if (errorCode < 0){
                    showError(error, error);
                } else {
                    showError("We can't search at this moment. Try again or contact us.",
                            error);
                }
            }
        });
    }

    private final OnBookClickListener onBookClickListener = new OnBookClickListener() {
        @Override
        public void OnBook(Book book, int itemPosition, View v) {
            Globals.gidBook = book.gid;
            Intent i = new Intent(SearchActivity.this, BookActivity.class);
            startActivity(i);
        }
    };
}
