/*
 * Callback for a tap on an adapter row, given the row's position and view.
 */
package com.app.ukelcore;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(int position, View view);
}
