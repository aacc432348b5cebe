/*
 * Lists the chapters of the book held in Globals.book and marks those already read with a check
 * icon. On creation it loads the gids of read chapters from DB and only then attaches the adapter,
 * so rows are drawn against the loaded list. Tapping a row marks it read and opens PagesActivity.
 * A long-press menu marks one chapter, or that chapter and every chapter after it, as read or
 * unread. Each of these paths updates both DB and _gidsReadedChapters, the in-memory list that
 * getView reads when it draws each row's icon.
 */
package com.misarel.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.misarel.android.common.AppBase;
import com.misarel.android.common.BaseActivity;
import com.misarel.android.common.Globals;
import com.misarel.android.db.DB;
import com.misarel.android.db.DBResponses;
import com.misarel.android.models.BookDetails;
import com.misarel.android.models.Chapter;

import java.util.ArrayList;

public class ChaptersActivity extends BaseActivity {

    /**
     * Menu item ids, matched against item.getItemId() in onContextItemSelected; they only need to
     * be distinct.
     */
    private static final int OPT_MARK_AS_READ            = 100;
    private static final int OPT_MARK_AS_UNREAD          = 200;
    private static final int OPT_MARK_AS_READ_FROM_HERE  = 300;
    private static final int OPT_MARK_AS_UNREAD_FROM_HERE= 400;
    private static final int OPT_SHARE                   = 500;

    private DB _db;
    private BookDetails _book;
    private Adapter _adapter;

    /**
     * Gids of chapters marked read; the add paths check contains first, so each gid is held at
     * most once.
     */
    private ArrayList<String> _gidsReadedChapters;
    /**
     * Row position of the last long-press, set in onCreateContextMenu and read in
     * onContextItemSelected, so the menu must be built before an item is chosen.
     */
    private int _chapterIndexSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _book = Globals.book;
        _adapter = new Adapter(this);
        _db = DB.getInstance();

        // Starts empty so the field is never null before the DB callback replaces it.
        _gidsReadedChapters = new ArrayList<>();
        final ListView lv = (ListView) findViewById(R.id.chapters_lv);
        lv.setOnItemClickListener(adapterItemClickListener);
        registerForContextMenu(lv);

        // The adapter is attached in both branches, so the list still appears if loading fails,
        // just with no check marks.
        _db.getReadedChapters(_book.gid, new DBResponses.OnReadedChapters() {
            @Override
            public void onSuccess(ArrayList<String> gidChapters) {
                // From here on, the list returned by DB is the one that is mutated and read by the
                // adapter.
                _gidsReadedChapters = gidChapters;

                lv.setAdapter(_adapter);
            }

            @Override
            public void onFail(int code, String msg) {
                showError("We can't loaded readed chapters for this book. Try again on contact us.", msg);
                lv.setAdapter(_adapter);
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_chapters;
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppBase.track("Chapters");
    }

    private final AdapterView.OnItemClickListener adapterItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ((ImageView) view.findViewById(R.id.chapter_icon)).setImageResource(R.drawable.ic_check);

            // The chosen position travels through Globals rather than the Intent, so it must be
            // set before startActivity.
            Globals.selectedChapterIndex = position;
            _db.trackChapter(_book.gid, _book.chapters.get(position).gid);
            // Guarded add keeps the one-copy rule that the unread path's single removal relies on.
            if (!_gidsReadedChapters.contains(_book.chapters.get(position).gid)) _gidsReadedChapters.add(_book.chapters.get(position).gid);
            startActivity(new Intent(ChaptersActivity.this, PagesActivity.class));
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because the menu was registered on a ListView, which supplies
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        _chapterIndexSelected = info.position;
        menu.setHeaderTitle("Chapter options");
        menu.add(0, OPT_MARK_AS_READ, 0, "Mark as read");
        menu.add(0, OPT_MARK_AS_UNREAD, 0, "Mark as unread");
        menu.add(0, OPT_MARK_AS_READ_FROM_HERE, 0, "Mark as read from here");
        menu.add(0, OPT_MARK_AS_UNREAD_FROM_HERE, 0, "Mark as unread from here");
        menu.add(0, OPT_SHARE, 0, "Share this");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the position saved when the menu was built, not anything carried by the item.
        Chapter ch = _book.chapters.get(_chapterIndexSelected);

        switch (item.getItemId()) {
            case OPT_MARK_AS_READ:
                _db.trackChapter(_book.gid, ch.gid);
                if (!_gidsReadedChapters.contains(ch.gid)) _gidsReadedChapters.add(ch.gid);
                // Triggers getView for visible rows, which re-reads _gidsReadedChapters to pick
                // each icon.
                _adapter.notifyDataSetChanged();
                break;
            case OPT_MARK_AS_UNREAD:
                _db.untrackChapter(_book.gid, ch.gid);
                // The gid is held at most once, so removing it by index unmarks the chapter. It does
                // nothing if the chapter was not marked read.
                if (_gidsReadedChapters.contains(ch.gid)) {
                    _gidsReadedChapters.remove(_gidsReadedChapters.indexOf(ch.gid));
                }
                _adapter.notifyDataSetChanged();
                break;
            case OPT_MARK_AS_READ_FROM_HERE:
                // Indeterminate and not cancelable, so the user waits until a callback dismisses
                // it.
                final ProgressDialog progressRead = ProgressDialog.show(this, "", "Preparing ...", true, false);
                progressRead.show();

                final ArrayList<String> gidsReads = new ArrayList<>();
                // Gathers gids from the selected chapter to the last; with 10 chapters and
                // position 3 selected, indices 3 to 9 give 7 gids.
                for (int i = _chapterIndexSelected; i < _book.chapters.size(); i++) {
                    gidsReads.add(_book.chapters.get(i).gid);
                }

                final int totalRead = gidsReads.size();
                // Each onTrack index points into gidsReads; index 0 of 7 shows "Marking 1 / 7".
                // The in-memory list grows per tracked chapter, but rows are redrawn only on
                // success, so after a failure the chapters tracked so far stay in the list without
                // a redraw.
                _db.trackChapters(_book.gid, gidsReads, new DBResponses.OnTrackChapters() {
                    @Override
                    public void onTrack(int index) {
                        progressRead.setMessage(String.format("Marking %s / %s", index + 1, totalRead));
                        if (!_gidsReadedChapters.contains(gidsReads.get(index))) _gidsReadedChapters.add(gidsReads.get(index));
                    }

                    @Override
                    public void onSuccess() {
                        progressRead.dismiss();
                        _adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        progressRead.dismiss();
                        showError("We can't mark all the chapters. Try again or contact us", msg);
                    }
                });
                break;
            case OPT_MARK_AS_UNREAD_FROM_HERE:
                final ProgressDialog progressUnread = ProgressDialog.show(this, "", "Preparing ...", true, false);
                progressUnread.show();

                final ArrayList<String> gidsUnread = new ArrayList<>();
                // Same range as the read case: the selected chapter through the end of the book.
                for (int i = _chapterIndexSelected; i < _book.chapters.size(); i++) {
                    gidsUnread.add(_book.chapters.get(i).gid);
                }

                final int totalUnread = gidsUnread.size();
                // Mirrors the read case: each reported index removes that gid from the in-memory
                // list, and the rows are redrawn only on success.
                _db.untrackChapters(_book.gid, gidsUnread, new DBResponses.OnTrackChapters() {
                    @Override
                    public void onTrack(int index) {
                        progressUnread.setMessage(String.format("Marking %s / %s", index + 1, totalUnread));

                        String gid = gidsUnread.get(index);
                        if (_gidsReadedChapters.contains(gid)) {
                            _gidsReadedChapters.remove(_gidsReadedChapters.indexOf(gid));
                        }
                    }

                    @Override
                    public void onSuccess() {
                        progressUnread.dismiss();
                        _adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        progressUnread.dismiss();
                        showError("We can't mark all the chapters. Try again or contact us", msg);
                    }
                });
                break;
            case OPT_SHARE:
                break;
        }
        return true;
    }

    private final class Adapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * Colors for even and odd rows, resolved once here rather than on every getView.
         */
        private int par, impar;

        public Adapter(Context context) {
            inflater = LayoutInflater.from(context);

            par = ContextCompat.getColor(context, R.color.par);
            impar = ContextCompat.getColor(context, R.color.impar);
        }

        @Override
        public int getCount() {
            // The row count comes from the book's chapters, not the read list; every chapter gets
            // a row.
            return _book.chapters.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder rowHolder;

            // Inflates and looks up views only for new rows; recycled rows reuse the RowHolder
            // stored in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_chapter, parent, false);
                rowHolder = new RowHolder();
                rowHolder.tvTitle = (TextView) convertView.findViewById(R.id.chapter_title);
                rowHolder.tvDt = (TextView) convertView.findViewById(R.id.chapter_dt);
                rowHolder.icon = (ImageView) convertView.findViewById(R.id.chapter_icon);
                convertView.setTag(rowHolder);
            } else {
                rowHolder = (RowHolder) convertView.getTag();
            }

            Chapter chapter = _book.chapters.get(position);

            // Alternates backgrounds by position: row 0 gets par, row 1 impar, row 2 par.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(par);
            } else {
                convertView.setBackgroundColor(impar);
            }

            rowHolder.tvTitle.setText(chapter.title);
            rowHolder.tvDt.setText(chapter.dt);
            // Both branches set the icon because a recycled row still shows the icon of the
            // chapter it last held.
            if (_gidsReadedChapters.contains(chapter.gid)) {
                rowHolder.icon.setImageResource(R.drawable.ic_check);
            } else {
                rowHolder.icon.setImageResource(R.drawable.ic_empty);
            }

            return convertView;
        }
    }

    private static class RowHolder {
        public TextView tvTitle;
        public TextView tvDt;
        public ImageView icon;
    }
}
