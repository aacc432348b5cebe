/*
 * Keeps a local SQLite store of recently viewed books and of chapters marked as read, behind a
 * single shared instance. Each public operation starts its own thread and opens the database
 * through one DBHelper. Where an operation has a callback, the result is posted back through
 * _handler, so listeners run on that handler's looper. init must run before any other call, since
 * every method reads _dbHelper and init is what sets it. History rows are keyed by book gid and
 * ordered by a stored date string, while chapter rows pair a book gid with a chapter gid.
 */
package com.misarel.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

import com.misarel.android.common.Globals;
import com.misarel.android.http.Responses;
import com.misarel.android.models.Book;
import com.misarel.android.models.BookDetails;
import com.misarel.android.models.Books;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DB
{
    /**
     * The file name SQLiteOpenHelper opens; a different name means a different file, so data
     * stored under the old name is no longer read.
     */
    private static final String DB_NAME = "misarel_v5.db";
    /**
     * Schema version handed to the helper; raising it makes the helper call onUpgrade instead of
     * onCreate on an existing file.
     */
    private static final int DB_VERSION = 1;

    /**
     * Set lazily by getInstance and kept for the life of the process.
     */
    private static DB _instance;

    /**
     * Every callback in this class is posted through this handler.
     */
    private Handler _handler;
    /**
     * Null until init runs; each worker thread takes its database from this one helper.
     */
    private DBHelper _dbHelper;

    /**
     * synchronized so two threads racing on the first call cannot each build an instance with its
     * own Handler.
     */
    public static synchronized DB getInstance ()
    {
        if ( _instance == null ) {
            _instance = new DB();
        }

        return _instance;
    }

    // Public

    public void init (final Context ctx)
    {
        // The helper is made here, so the other methods can use _dbHelper as soon as init returns.
        // Opening a writable database once makes SQLiteOpenHelper run onCreate off the calling
        // thread.
        _dbHelper = new DBHelper(ctx, DB_NAME, null, DB_VERSION);
        new Thread() {
            @Override
            public void run ()
            {
                // The helper's lock is held from open to close, so a call made meanwhile waits and
                // then opens the database again, instead of having it closed while in use.
                synchronized (_dbHelper) {
                    _dbHelper.getWritableDatabase();
                    _dbHelper.close();
                }
            }
        }.start();
    }

    // History Books

    public void addHistoryBook (final BookDetails book)
    {
        // The write runs off the caller's thread and reports nothing back.
        new Thread() {
            @Override
            public void run ()
            {
                SQLiteDatabase db = _dbHelper.getWritableDatabase();

                try {
                    // Update book if it exists
                    ContentValues values = new ContentValues();
                    values.put("gid", book.gid);
                    values.put("title", book.title);
                    values.put("cover", book.cover);
                    // The format yyyy-MM-dd HH:mm:ss sorts as text in time order, which every
                    // order by dt query here relies on; an update also overwrites dt, so reopening
                    // a book moves it to the front.
                    values.put("dt", getCurrentDateTime());

                    // Update first and insert only when no row matched, so a book already in
                    // history keeps its one row keyed by gid instead of hitting the primary key on
                    // insert.
                    int rows = db.update("books_history", values, "gid = ?", new String[]{book.gid});
                    // After either path the delete below keeps only the 28 rows with the latest
                    // dt; for example, adding a 29th book drops the one viewed longest ago.
                    if ( rows == 0 ) {
                        // Insert new book
                        db.insertOrThrow("books_history", null, values);
                    }

                    // Delete extra records
                    db.execSQL("delete from books_history where gid not in (select gid from books_history order by dt desc limit 28);");
                }
                catch (Exception e) {
                    // Any failure, including in the insert or the trim, is only logged and the
                    // caller is not told; a failed insert also skips the trim.
                    log("addHistoryBook: " + e.getLocalizedMessage());
                }
            }
        }.start();
    }

    /**
     * Full history, newest first; results arrive through onBooks on the handler's thread.
     */
    public void getHistoryBooks (Responses.OnBooks onBooks)
    {
        this.runHistoryBooks("select gid,title,cover from books_history order by dt desc", onBooks);
    }

    /**
     * Same as getHistoryBooks but capped at the 12 newest rows.
     */
    public void getHistoryBooksHome (Responses.OnBooks onBooks)
    {
        this.runHistoryBooks("select gid,title,cover from books_history order by dt desc limit 12", onBooks);
    }

    /**
     * Runs the given query on a new thread; the query must select gid, title and cover in that
     * order, since rows are read by column index 0 to 2.
     */
    private void runHistoryBooks (final String sql, final Responses.OnBooks onBooks)
    {
        new Thread() {
            @Override
            public void run ()
            {
                final Books books = new Books();
                SQLiteDatabase db = _dbHelper.getReadableDatabase();
                final Cursor cursor = db.rawQuery(sql, null);
                try {
                    // moveToFirst plus a loop bounded by getCount visits each row once; on an
                    // empty result the loop body never runs and onSuccess gets an empty Books.
                    cursor.moveToFirst();
                    for ( int i=0; i<cursor.getCount(); i++ ) {
                        Book book = new Book();
                        book.gid = cursor.getString(0);
                        book.title = cursor.getString(1);
                        book.cover = cursor.getString(2);

                        books.add(book);
                        cursor.moveToNext();
                    }
                }
                catch ( final Exception e ) {
                    // Run on UI  thread
                    _handler.post( new Runnable() {
                        public void run() {
                            onBooks.onFail(e.hashCode(), e.getLocalizedMessage());
                        }
                    });
                    // Returning here means onSuccess is not also posted after onFail; finally
                    // still closes the cursor.
                    return;
                }
                finally {
                    // Runs on both the early return and the normal path.
                    closeCursor(cursor);
                }

                // Run on UI  thread
                _handler.post(new Runnable() {
                    public void run() {
                        onBooks.onSuccess( books );
                    }
                });
            }
        }.start();
    }

    /**
     * Deletes all history on a worker thread and posts onSuccess or onFail; chapter tracking is
     * left untouched.
     */
    public void clearHistoryBooks (final DBResponses.OnHistoryBooksCleared onClearHistoryBooks)
    {
        new Thread() {
            @Override
            public void run ()
            {
                SQLiteDatabase db = _dbHelper.getWritableDatabase();
                try {
                    // A null where clause deletes every history row.
                    db.delete("books_history", null, null);

                    // Run on UI  thread
                    _handler.post( new Runnable() {
                        public void run() {
                            onClearHistoryBooks.onSuccess();
                        }
                    });
                }
                catch ( final Exception e ) {
                    // Run on UI  thread
                    _handler.post( new Runnable() {
                        public void run() {
                            onClearHistoryBooks.onFail(e.hashCode(), e.getLocalizedMessage());
                        }
                    });
                }
            }
        }.start();
    }

    // Track Chapters

    public void trackChapter (final String gidBook, final String gidChapter)
    {
        new Thread() {
            @Override
            public void run ()
            {
                SQLiteDatabase db = _dbHelper.getWritableDatabase();
                // The lookup before the insert keeps each book and chapter pair to one row, since
                // the table has no unique constraint on the pair.
                final Cursor cursor = db.rawQuery("select id from chapters_track where gid_book = ? and gid_chapter = ?",
                        new String[] {gidBook, gidChapter});

                try {
                    cursor.moveToFirst();
                    if ( cursor.getCount() == 0 ) {
                        ContentValues values = new ContentValues();
                        values.put("gid_book", gidBook);
                        values.put("gid_chapter", gidChapter);
                        db.insertOrThrow("chapters_track", null, values);
                    }
                }
                catch (Exception e) {
                    // Only logged; trackChapter has no callback.
                    log( "trackChapter: " + e.getLocalizedMessage() );
                }
                finally {
                    closeCursor(cursor);
                }
            }
        }.start();
    }

    /**
     * Same check and insert as trackChapter, repeated for each chapter gid on one thread; a
     * failure on one chapter does not stop the rest.
     */
    public void trackChapters (final String gidBook, final ArrayList<String> gidsChapter, final DBResponses.OnTrackChapters onTrackChapters)
    {
        new Thread() {
            @Override
            public void run ()
            {
                SQLiteDatabase db = _dbHelper.getWritableDatabase();
                // A one-element array so the anonymous Runnable can read the failure; each new
                // failure overwrites the last, so onFail reports only the last exception seen.
                final Exception[] exception = new Exception[1];

                for ( int i=0; i<gidsChapter.size(); i++ ) {
                    String gidChapter = gidsChapter.get(i);
                    final Cursor cursor = db.rawQuery("select id from chapters_track where gid_book = ? and gid_chapter = ?",
                            new String[] {gidBook, gidChapter});

                    try {
                        cursor.moveToFirst();
                        if ( cursor.getCount() == 0 ) {
                            ContentValues values = new ContentValues();
                            values.put("gid_book", gidBook);
                            values.put("gid_chapter", gidChapter);
                            db.insertOrThrow("chapters_track", null, values);
                        }
                    }
                    catch (Exception e) {
                        exception[0] = e;
                        log( "trackChapter: " + e.getLocalizedMessage() );
                    }
                    finally {
                        closeCursor(cursor);

                        // Run on UI  thread
                        final int actual = i;
                        // Posted from finally, so onTrack gets every index in order whether that
                        // chapter succeeded or failed; three gids give onTrack(0), onTrack(1) and
                        // onTrack(2), then the final result.
                        _handler.post( new Runnable() {
                            public void run() {
                                onTrackChapters.onTrack(actual);
                            }
                        });
                    }
                }

                // Exactly one of onSuccess or onFail is posted after all onTrack posts; an empty
                // list posts only onSuccess.
                if ( exception[0] == null ) {
                    // Run on UI  thread
                    _handler.post(new Runnable() {
                        public void run() {
                            onTrackChapters.onSuccess();
                        }
                    });
                }
                else {
                    // Run on UI  thread
                    _handler.post(new Runnable() {
                        public void run() {
                            onTrackChapters.onFail(exception[0].hashCode(), exception[0].getLocalizedMessage());
                        }
                    });
                }
            }
        }.start();
    }

    public void untrackChapter (final String gidBook, final String gidChapter)
    {
        new Thread() {
            @Override
            public void run ()
            {
                SQLiteDatabase db = _dbHelper.getWritableDatabase();
                try {
                    // Deleting a pair that is not tracked removes nothing and is not an error.
                    db.delete("chapters_track", "gid_book = ? and gid_chapter = ?", new String[] {gidBook, gidChapter});
                }
                catch ( Exception e ) {
                    log( "untrackChapter: " + e.getLocalizedMessage() );
                }
            }
        }.start();
    }

    /**
     * Mirrors trackChapters with deletes: the same onTrack per index, then one onSuccess, or one
     * onFail carrying the last exception seen.
     */
    public void untrackChapters (final String gidBook, final ArrayList<String> gidsChapter, final DBResponses.OnTrackChapters onTrackChapters)
    {
        new Thread() {
            @Override
            public void run ()
            {
                SQLiteDatabase db = _dbHelper.getWritableDatabase();
                final Exception[] exception = new Exception[1];

                for ( int i=0; i<gidsChapter.size(); i++ ) {
                    try {
                        String gidChapter = gidsChapter.get(i);
                        db.delete("chapters_track", "gid_book = ? and gid_chapter = ?", new String[] {gidBook, gidChapter});
                    }
                    catch ( Exception e ) {
                        exception[0] = e;
                        log( "untrackChapter: " + e.getLocalizedMessage() );
                    }
                    finally {
                        // Run on UI  thread
                        final int actual = i;
                        _handler.post( new Runnable() {
                            public void run() {
                                onTrackChapters.onTrack(actual);
                            }
                        });
                    }
                }

                if ( exception[0] == null ) {
                    // Run on UI  thread
                    _handler.post(new Runnable() {
                        public void run() {
                            onTrackChapters.onSuccess();
                        }
                    });
                }
                else {
                    // Run on UI  thread
                    _handler.post(new Runnable() {
                        public void run() {
                            onTrackChapters.onFail(exception[0].hashCode(), exception[0].getLocalizedMessage());
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Reads every chapter gid tracked for gidBook, in whatever order SQLite returns them, since
     * the query has no order by.
     */
    public void getReadedChapters (final String gidBook, final DBResponses.OnReadedChapters onReadedChapters)
    {
        new Thread() {
            @Override
            public void run ()
            {
                SQLiteDatabase db = _dbHelper.getReadableDatabase();
                final ArrayList<String> gidChapters = new ArrayList<String>();
                final Cursor cursor = db.rawQuery("select gid_chapter from chapters_track where gid_book = ?", new String[] {gidBook});

                try {
                    cursor.moveToFirst();
                    for ( int i=0; i<cursor.getCount(); i++ ) {
                        gidChapters.add(cursor.getString(0));
                        cursor.moveToNext();
                    }
                }
                catch ( final Exception e ) {
                    // Run on UI  thread
                    _handler.post(new Runnable() {
                        public void run() {
                            onReadedChapters.onFail(e.hashCode(), e.getLocalizedMessage());
                        }
                    });
                    // Skips the success post once onFail has been queued.
                    return;
                }
                finally {
                    closeCursor(cursor);
                }

                // Run on UI  thread
                _handler.post(new Runnable() {
                    public void run() {
                        onReadedChapters.onSuccess(gidChapters);
                    }
                });
            }
        }.start();
    }

    // Helpers

    private DB ()
    {
        // new Handler() without a looper binds to the calling thread's looper and throws if it has
        // none, so the first getInstance call must come from a thread with a looper.
        _handler = new Handler();
    }

    private void log (String msg)
    {
        // Errors reach logcat only when Globals.DEBUG is true; otherwise they are dropped.
        if ( Globals.DEBUG ) {
            Log.e("DB Error", msg);
        }
    }

    private String getCurrentDateTime ()
    {
        // Locale.US keeps the digits ASCII whatever the device locale, so stored dt values still
        // compare correctly as text.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return dateFormat.format(new Date());
    }

    private void closeCursor (Cursor cursor)
    {
        // Accepts a null or already closed cursor, so it can be called from any finally block.
        if ( cursor != null && !cursor.isClosed() ) {
            cursor.close();
        }
    }

    // DBHelper

    private static class DBHelper extends SQLiteOpenHelper
    {
        /**
         * Passes straight through to SQLiteOpenHelper; init calls it with DB_NAME, a null cursor
         * factory and DB_VERSION.
         */
        public DBHelper (Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate (SQLiteDatabase db)
        {
            // Runs once, when the file has no schema yet; dt has a default but addHistoryBook
            // always sets it.
            db.execSQL("create table books_history (gid text primary key, title text not null, cover text not null, dt datetime default current_timestamp)");
            // The autoincrement id lets repeated pairs exist, so the read before insert in
            // trackChapter and trackChapters is what keeps them out.
            db.execSQL("create table chapters_track (id integer primary key autoincrement, gid_book text not null, gid_chapter text not null)");
        }

        /**
         * Left empty, so raising DB_VERSION calls this and leaves the existing tables as they are.
         */
        @Override
        public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }
}
