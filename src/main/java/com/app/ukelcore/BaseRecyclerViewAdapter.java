/*
 * Base for list adapters that keeps items in one list and reports its size as the item count.
 * Every add or clear redraws all rows through reload; subclasses supply the row views.
 */
package com.app.ukelcore;

import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final ArrayList<T> list = new ArrayList<>();
    protected OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /** Null for a position outside the list. */
    public T getItem(int position) {
        // An index of -1 or one equal to the size returns null rather than throwing.
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    /**
     * Returns the live list, not a copy, so edits made through it skip the redraw.
     */
    public List<T> getItems() {
        return list;
    }

    /**
     * Appends after existing items; call clear first to replace them.
     */
    public void addItems(List<T> items) {
        list.addAll(items);
        reload();
    }

    public void clear() {
        list.clear();
        reload();
    }

    public void reload() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
