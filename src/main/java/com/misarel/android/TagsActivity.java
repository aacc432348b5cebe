/*
 * Lets the user check tags in a multiple-choice list inside a navigation drawer, then shows the
 * matching books page by page in a grid. onCreate wires up the tag list, the book grid and a
 * Paginator, then requests the tags; when they arrive they fill the list and the drawer opens.
 * Tapping search copies the checked tag values into _tagsSelecteds and loads page 1. Page buttons
 * later reload using those same tags and the chosen page. Each book reply replaces the grid
 * contents, scrolls back to the top and rebuilds the page buttons from the reply's page count.
 */
package com.misarel.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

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
import com.misarel.android.models.Tags;

import java.util.ArrayList;

public class TagsActivity extends BaseActivity {

    private DrawerLayout _drawer;
    private Books _books;

    private BooksAdapter _booksAdapter;
    private ListView _lvTags;

    private Tags _tags;
    private TagsAdapter _tagsAdapter;

    /**
     * Tag values from the last search. Only searchTapped builds this list, so a page click sends
     * whatever that call stored.
     */
    private ArrayList<String> _tagsSelecteds;

    private RecyclerView _rvBooks;
    private Paginator _paginator;
    private LinearLayout _llPages;

    /**
     * Page sent with each book request, counting from 1. Each new search resets it to 1, and the
     * paginator's click handler sets it.
     */
    private int _page = 1;

    private LayoutInflater _inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call superclass
        super.onCreate(savedInstanceState);

        setActionBarIcon(R.drawable.ic_ab_drawer);
        setTitle("Search by tags");

        // super.onCreate has already set the activity_tags layout by this point, so these lookups
        // find their views.
        findViewsByIds();

        _inflater = LayoutInflater.from(this);

        _books = new Books();
        // Starts empty, so TagsAdapter.getCount returns 0 until getTags replaces it.
        _tags = new Tags();

        _tagsAdapter = new TagsAdapter();
        // In multiple choice mode the ListView keeps the checked state for each position.
        // searchTapped reads it back through getCheckedItemPositions.
        _lvTags.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        _lvTags.setAdapter(_tagsAdapter);

        _booksAdapter = new BooksAdapter(this);
        _booksAdapter.setOnBookClickListener(onBookClickListener);

        _rvBooks.setHasFixedSize(true);
        // Three columns in portrait and six in landscape, as Globals.getColumns returns.
        _rvBooks.setLayoutManager(new GridLayoutManager(this, Globals.getColumns(this)));
        _rvBooks.setItemAnimator(new DefaultItemAnimator());
        _rvBooks.setAdapter(_booksAdapter);

        _paginator = new Paginator(this, _llPages, new Paginator.OnBtPageClick() {

            @Override
            public void onClick(int page) {
                // The page is marked active before the request is sent, so the button shows as
                // selected while loading and after a failure.
                _paginator.setActivePage(page);
                _page = page;
                getBooks();
            }
        });

        getTags();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_tags;
    }

    @Override
    protected void onResume() {
        // Call superclass
        super.onResume();

        AppBase.track("BrowseByTags");
    }

    private void findViewsByIds() {
        _drawer = (DrawerLayout) findViewById(R.id.drawer);
        _rvBooks = (RecyclerView) findViewById(R.id.rv_tags_books);
        _llPages = (LinearLayout) findViewById(R.id.ll_tags_pages);
        _lvTags = (ListView) findViewById(R.id.lv_tags);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isCaptured = true;


        switch (item.getItemId()) {
            case android.R.id.home:
                // The navigation icon opens the tag drawer instead of going up.
                _drawer.openDrawer(Gravity.START);
                break;


            default:
                isCaptured = super.onOptionsItemSelected(item);
                break;

        }

        return isCaptured;
    }

    /**
     * Row adapter over _tags. Each row uses the platform multiple-choice layout, whose
     * CheckedTextView shows the checked state that the ListView applies.
     */
    private class TagsAdapter extends BaseAdapter {

        private class CellTag {
            public CheckedTextView ch;
        }

        @Override
        public int getCount() {
            return _tags.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            CellTag cell = null;

            // Only a newly inflated row runs findViewById. A recycled row already carries its
            // CellTag.
            if (view == null) {
                view = _inflater.inflate(android.R.layout.simple_list_item_multiple_choice, viewGroup, false);

                cell = new CellTag();
                cell.ch = (CheckedTextView) view.findViewById(android.R.id.text1);

                view.setTag(cell);
            }

            else {
                cell = (CellTag) view.getTag();
            }

            // Only the title is set here. The check mark comes from the ListView's own choice
            // positions.
            cell.ch.setText(_tags.get(i).title);

            return view;
        }
    }

    private void getTags() {
        Fetcher.getTags(new Responses.OnTags() {
            @Override
            public void onSuccess(Tags tags) {
                // The reply replaces the whole list, so checked positions now index into this new
                // object.
                _tags = tags;
                _tagsAdapter.notifyDataSetChanged();

                // The drawer opens only after a successful load. On failure it stays as it was and
                // an error dialog appears.
                _drawer.openDrawer(Gravity.START);
            }

            @Override
            public void onFail(int statusCode, String error) {
                showError("We can't load the tags. Try again or contact us", error);
            }
        });
    }

    public void searchTapped(View v) {
        _drawer.closeDrawer(Gravity.START);

        // The array can hold false entries for rows that were checked and then unchecked, hence
        // the valueAt test. Example: {0:true, 3:false, 5:true} selects the tags at positions 0 and
        // 5.
        SparseBooleanArray checkedItems = _lvTags.getCheckedItemPositions();

        _tagsSelecteds = new ArrayList<>();

        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                int index = checkedItems.keyAt(i);
                _tagsSelecteds.add(_tags.get(index).tag);
            }
        }

        // With nothing checked, only a snackbar shows. No request is made and the grid stays as it
        // was.
        if (_tagsSelecteds.size() == 0) {
            Snackbar.make(_lvTags, "Please, select one or more tags", Snackbar.LENGTH_LONG).setAction("Ok", null).show();
        }

        else {
            // A new search starts at its first page.
            _page = 1;
            _paginator.setActivePage(_page);
            getBooks();
        }
    }

    private void getBooks() {
        // Both callbacks hide the loading bar again.
        showLoading();

        Fetcher.getBooksByTags(_tagsSelecteds, _page, new Responses.OnBooks() {
            @Override
            public void onSuccess(Books books) {
                hideLoading();

                _books = books;

                _booksAdapter.setBooks(_books);
                _booksAdapter.notifyDataSetChanged();

                // Each new page or search starts at the top of the grid.
                _rvBooks.scrollToPosition(0);

                // A page count above 0 shows and rebuilds the page buttons. A count of 0 hides the
                // whole row.
                if (books.pages > 0) {
                    _llPages.setVisibility(View.VISIBLE);

                    _paginator.setTotalPages(books.pages);
                    _paginator.render();
                }

                else {
                    _llPages.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFail(int statusCode, String error) {
                hideLoading();
                showError("Can't retrieve the books. Try again or contact us", error);
            }
        });
    }

    private final OnBookClickListener onBookClickListener = new OnBookClickListener() {
        @Override
        public void OnBook(Book book, int index, View view) {
            // The gid goes into the static Globals.gidBook before BookActivity starts. The Intent
            // carries no extras.
            Globals.gidBook = book.gid;
            startActivity(new Intent(TagsActivity.this, BookActivity.class));
        }
    };
}
