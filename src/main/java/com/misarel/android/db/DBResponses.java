/*
 * Callback interfaces for the operations in DB, each with onSuccess and an onFail carrying an
 * exception hash code and message; OnTrackChapters also reports each processed index.
 */
package com.misarel.android.db;

import java.util.ArrayList;

public class DBResponses
{
    public interface OnHistoryBooksCleared
    {
        void onSuccess ();
        void onFail (int hashCode, String message);
    }

    public interface OnReadedChapters
    {
        void onSuccess (ArrayList<String> gidChapters);
        void onFail (int hashCode, String message);
    }

    public interface OnTrackChapters
    {
        void onTrack (int track);
        void onSuccess ();
        void onFail (int hashCode, String message);
    }
}
