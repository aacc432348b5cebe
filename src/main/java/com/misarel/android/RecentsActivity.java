/*
 * Lists the books kept in the local history database in a grid and lets the user clear that
 * history. The list is read from the DB singleton on create and again on each restart, so it is
 * refreshed after returning from another screen. The adapter renders _books; the DB callbacks
 * replace or empty that list and then notify the adapter. Tapping a book stores its gid in
 * Globals.gidBook and opens BookActivity.
 */
package com.misarel.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.misarel.android.common.AppBase;
import com.misarel.android.common.BaseActivity;
import com.misarel.android.common.BooksAdapter;
import com.misarel.android.common.Globals;
import com.misarel.android.common.OnBookClickListener;
import com.misarel.android.db.DB;
import com.misarel.android.db.DBResponses;
import com.misarel.android.http.Responses;
import com.misarel.android.models.Book;
import com.misarel.android.models.Books;

public class RecentsActivity extends BaseActivity {

    // Models
    //
    private Books _books = new Books();
    private BooksAdapter _booksAdapter;

    // Database
    //
    private final DB _db = DB.getInstance();

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_recents;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle("Recent books");

        _booksAdapter = new BooksAdapter(this);
        _booksAdapter.setOnBookClickListener(onBookClickListener);

        RecyclerView rvBooks = (RecyclerView) findViewById(R.id.rv_books);
        rvBooks.setHasFixedSize(true);
        rvBooks.setLayoutManager(new GridLayoutManager(this, Globals.getColumns(this)));
        rvBooks.setItemAnimator(new DefaultItemAnimator());
        rvBooks.setAdapter(_booksAdapter);

        this.getBooks();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // onRestart runs when the activity comes back from being stopped, so the history is read
        // again to show changes made elsewhere.
        this.getBooks();
    }

    @Override
    protected void onResume(){
        super.onResume();

        AppBase.track("Recents");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recents, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the clear item is handled here; every other item goes to the superclass, whose
        // result is returned.
        boolean consume;
        int id = item.getItemId();

        switch (id){
            case R.id.menu_recents_clear:
                clearList();
                consume = true;
                break;
            default:
                consume = super.onOptionsItemSelected(item);
                break;
        }

        return consume;
    }

    private void getBooks(){
        _db.getHistoryBooks(new Responses.OnBooks() {
            @Override
            public void onSuccess(Books books) {
                // The adapter must be handed the new list object, since reassigning _books alone
                // would leave the adapter showing the old one.
                _books = books;
                _booksAdapter.setBooks(_books);
                _booksAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(int errorCode, String error) {
                showError("We can't load the recent books list. Try again or contact us", error);
            }
        });
    }

    private void clearList(){
        _db.clearHistoryBooks(new DBResponses.OnHistoryBooksCleared() {
            @Override
            public void onSuccess() {
                // This empties the same list instance the adapter holds, so a notify is enough;
                // the list is only emptied after the database reports success.
                _books.clear();
                _booksAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(int errorCode, String error) {
                showError("Unable to clear the list. Try again or contact us", error);
            }
        });
    }

    private final OnBookClickListener onBookClickListener = new OnBookClickListener() {
        @Override
        public void OnBook(Book book, int itemPosition, View v) {
            // The chosen book reaches BookActivity through the global gid, not through intent
            // extras.
            Globals.gidBook = book.gid;
            Intent i = new Intent(RecentsActivity.this, BookActivity.class);
            startActivity(i);
        }
    };
}
