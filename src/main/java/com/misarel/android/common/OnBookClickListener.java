/*
 * Reports a tapped book, with its list index and the tapped view.
 */
package com.misarel.android.common;

import android.view.View;

import com.misarel.android.models.Book;

public interface OnBookClickListener {
    void OnBook(Book book, int index, View v);
}
