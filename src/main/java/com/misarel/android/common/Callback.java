/*
 * Callback with no arguments and no result.
 */
package com.misarel.android.common;

public interface Callback {
    public void call();
}
