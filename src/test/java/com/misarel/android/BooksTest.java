/*
 * Tests of the book list screen, of the adapter that mixes ad cells among books, and of the page
 * button bar. openList stores the chosen Globals.SourceBooks value before opening BooksActivity,
 * which loads that source. It then waits for the first titles and checks which book leads. The
 * adapter and paginator tests build those classes directly on a plain context instead of going
 * through an activity.
 */
package com.misarel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misarel.android.common.BooksAdapter;
import com.misarel.android.common.Globals;
import com.misarel.android.common.Paginator;
import com.misarel.android.models.Book;
import com.misarel.android.models.BookDetails;
import com.misarel.android.models.Books;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@Config(qualifiers = "w360dp-h2000dp")
public class BooksTest extends AppTest {

    /**
     * Collects the book_title texts of the cells currently laid out in the recycler.
     */
    private List<String> titles(BooksActivity activity) {
        return texts(activity.findViewById(R.id.rv_books), R.id.book_title);
    }

    private BooksActivity openList(Globals.SourceBooks source, String first) {
        // The source has to be set before open, since the activity picks what to load from this
        // static field.
        Globals.sourceBooks = source;
        BooksActivity activity = open(BooksActivity.class);
        waitFor(() -> !titles(activity).isEmpty());
        assertEquals(first, titles(activity).get(0));
        return activity;
    }

    @Test
    public void latestIsPagedAndATapOpensTheBook() {
        BooksActivity latest = openList(Globals.SourceBooks.latestUpdated, "Lunch Break Heroes");
        LinearLayout pages = latest.findViewById(R.id.ll_pages);
        // The latest list has two pages, so the bar shows page buttons 1 and 2.
        assertEquals(Arrays.asList("1", "2"), texts(pages));

        pages.getChildAt(1).findViewById(R.id.bt_page).performClick();
        // Page 2 is fetched asynchronously; its first book is "Class Rep Chronicles".
        waitFor(() -> titles(latest).get(0).equals("Class Rep Chronicles"));

        ((RecyclerView) latest.findViewById(R.id.rv_books)).getChildAt(0).performClick();
        assertEquals(BookActivity.class.getName(), nextStarted(latest).getComponent().getClassName());
        // A cell tap stores the book's gid in Globals.gidBook, which the book screen then loads.
        assertEquals("107", Globals.gidBook);
    }

    @Test
    public void eachSourceListsItsBooks() {
        // The top-viewed list has no paginator, so its bar is GONE.
        assertEquals(View.GONE, openList(Globals.SourceBooks.topViewed, "Starfall Courier").findViewById(R.id.books_paginator_bar).getVisibility());
        openList(Globals.SourceBooks.topLiked, "Salt and Honey");
        openList(Globals.SourceBooks.topRated, "Salt and Honey");
        // byTag reads Globals.tag, and byAuthor reads Globals.book.author, so both are set before
        // their lists open.
        Globals.tag = "school-life";
        assertEquals(4, titles(openList(Globals.SourceBooks.byTag, "Lunch Break Heroes")).size());
        Globals.book = new BookDetails();
        Globals.book.author = "Jonas Brekke";
        assertEquals(Arrays.asList("Starfall Courier", "Orbit of Small Things"), titles(openList(Globals.SourceBooks.byAuthor, "Starfall Courier")));
    }

    @Test
    public void adCellsAreInterleavedAndBookIndexesSkipThem() {
        // A rate of 5 puts an ad at every fifth position: 0, 5 and 10.
        Globals.adSetup.booksRate = 5;
        BooksAdapter adapter = new BooksAdapter(RuntimeEnvironment.getApplication());
        Books books = new Books();
        for (int i = 0; i < 9; i++) {
            Book b = new Book();
            b.title = "Book " + i;
            books.add(b);
        }
        adapter.setBooks(books);

        // ad, 4 books, ad, 4 books, ad, 1 book: every book gets a cell
        assertEquals(12, adapter.getItemCount());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int position = 0; position < 12; position++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            if (position % 5 == 0) {
                assertNotNull(holder.itemView.findViewById(R.id.cell_ad_banner));
            } else {
                // Subtracts the ads before the position: position 6 gives 6 - 1 - 1 = 4, "Book 4",
                // and position 11 gives 11 - 1 - 2 = 8, "Book 8".
                int index = position - 1 - (position - 1) / 5;
                assertEquals("Book " + index, ((TextView) holder.itemView.findViewById(R.id.book_title)).getText().toString());
            }
        }

        adapter.showAds(false);
        // With ads off, the count falls back to the number of books.
        assertEquals(9, adapter.getItemCount());
    }

    @Test
    public void paginatorShowsNeighboursAndStepsAroundTheActivePage() {
        LinearLayout bar = new LinearLayout(RuntimeEnvironment.getApplication());
        int[] clicked = {0};
        // The callback writes into an array because a lambda cannot assign a local variable.
        Paginator paginator = new Paginator(RuntimeEnvironment.getApplication(), bar, page -> clicked[0] = page);
        paginator.setTotalPages(200);
        paginator.setActivePage(120);
        paginator.render();

        // With 200 pages and page 120 active, the bar shows page 1, five steps of ten down (70 to
        // 110), three neighbours on each side (117 to 123), five steps of ten up (133 to 173) and
        // page 200; page 120 is at index 9 and page 133 at index 13.
        assertEquals(Arrays.asList("1", "70", "80", "90", "100", "110", "117", "118", "119", "120", "121", "122",
                "123", "133", "143", "153", "163", "173", "200"), texts(bar));
        Button active = bar.getChildAt(9).findViewById(R.id.bt_page);
        // The active page button uses the bt_higthlight background.
        assertEquals(R.drawable.bt_higthlight, shadowOf(active.getBackground()).getCreatedFromResId());
        bar.getChildAt(13).findViewById(R.id.bt_page).performClick();
        assertEquals(133, clicked[0]);

        // The first and last pages show once when the active page is near them.
        paginator.setTotalPages(7);
        paginator.setActivePage(4);
        paginator.render();
        // With 7 pages, the neighbours of page 4 already reach pages 1 and 7, and no step of ten
        // fits.
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7"), texts(bar));

        // Five pages or fewer: no first and last shortcuts.
        paginator.setTotalPages(3);
        paginator.setActivePage(1);
        paginator.render();
        assertEquals(Arrays.asList("1", "2", "3"), texts(bar));
    }
}
