/*
 * Fills a LinearLayout with page-number buttons around the active page and reports taps through
 * OnBtPageClick. Callers set totalPages and activePage and then call render, which clears the
 * layout. render then walks a series of ranges in rising order: the first page, pages by hundreds
 * and then by tens before the active page, each page near it, then pages by tens and by hundreds
 * after it, and the last page. createPages uses lastPage to drop any page that is out of range or
 * already shown.
 */
package com.misarel.android.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.misarel.android.R;

public class Paginator {

    private Context context;
    private int totalPages = 0, activePage = 1;
    /**
     * The highest page added so far. Pages are added in rising order, so a page at or below it is
     * already shown.
     */
    private int lastPage = 0;
    private LayoutInflater inflater;
    private LinearLayout linearLayout;
    private OnBtPageClick onBtPageClick;

    public Paginator(Context ctx, LinearLayout linearLayout, OnBtPageClick onBtPageClick){
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        this.linearLayout = linearLayout;
        this.onBtPageClick = onBtPageClick;
    }

    public void setTotalPages(int totalPages){
        this.totalPages = totalPages;
    }
    public void setActivePage(int activePage){this.activePage = activePage;}


    public void render(){
        linearLayout.removeAllViews();
        lastPage = 0;
        int from = 1;int to = 2;

        // The first and last page buttons are added only when there are more than five pages.
        if(totalPages > 5) createPages(from, to, 1);

        // Example: with totalPages 200 and activePage 60, the buttons are 1, then 10 to 50 by
        // tens, 57 to 62, 63 to 103 by tens, 113, and 200. Offsets below 1, and 213 and above, are
        // dropped.
        from = activePage - 550; to = activePage - 50;
        createPages(from, to, 100);
        from = activePage - 50; to = activePage - 3;
        createPages(from, to, 10);
        from = activePage - 3; to = activePage;
        createPages(from, to, 1);
        from = activePage; to = activePage + 3;
        createPages(from, to, 1);
        from = activePage + 3; to = from + 50;
        createPages(from, to, 10);
        from = to; to = from + 500;
        createPages(from, to, 100);

        if(totalPages > 5) {
            from = totalPages;
            to = totalPages + 1;
            createPages(from, to, 1);
        }
    }
    private void createPages(int from,int to, int step){
        for (int i = from; i < to ; i = i + step) {
            // Offsets may fall below 1 or past the last page, and such values are simply dropped,
            // as are pages another range already added.
            if(i > lastPage && i <= totalPages){
                lastPage = i;
                // The anonymous listener needs a final copy of the loop variable to capture it.
                final int index = i;
                FrameLayout fr = new FrameLayout(context);
                // When a root is given, inflate attaches the layout to fr and returns fr. The
                // frame that holds the button is therefore what gets added to the layout.
                View frPage = inflater.inflate(R.layout.bt_page, fr);
                Button bt = (Button) frPage.findViewById(R.id.bt_page);
                bt.setText(String.format("%s", i));
                if(i == activePage) bt.setBackgroundResource(R.drawable.bt_higthlight);
                bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBtPageClick.onClick(index);
                    }
                });

                linearLayout.addView(frPage);
            }
        }
    }

    public interface OnBtPageClick{
        void onClick(int page);
    }
}
