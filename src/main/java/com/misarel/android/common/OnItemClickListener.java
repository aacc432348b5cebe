/*
 * Reports a tapped item by its view and its position.
 */
package com.misarel.android.common;

import android.view.View;

public interface OnItemClickListener {
    public void onItemClick(View view,int position);
}
