package com.veldalin.util.ui;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Shows single views (section headers, not clickable) and whole adapters one after another in
 * one list. getItem returns the item of the adapter a position falls in, e.g. its Cursor.
 */
public class MergeAdapter extends BaseAdapter {

    /**
     * Each piece is a View or a ListAdapter, in list order.
     */
    private final ArrayList<Object> mPieces = new ArrayList<Object>();
    private int mLocal;
    private int mTypeOffset;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addView(View view) {
        mPieces.add(view);
    }

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(adapter);
        adapter.registerDataSetObserver(mObserver);
    }

    public int getCount() {
        int count = 0;
        for (Object piece : mPieces) {
            count += piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
        }
        return count;
    }

    /**
     * Returns the piece that holds position, and sets mLocal to the position inside it and
     * mTypeOffset to the view types of the adapters before it. Only called on the UI thread.
     */
    private Object pieceAt(int position) {
        mTypeOffset = 0;
        for (Object piece : mPieces) {
            int size = piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
            if (position < size) {
                mLocal = position;
                return piece;
            }
            position -= size;
            if (piece instanceof ListAdapter) {
                mTypeOffset += ((ListAdapter) piece).getViewTypeCount();
            }
        }
        return null;
    }

    /**
     * A View piece is its own item.
     */
    public Object getItem(int position) {
        Object piece = pieceAt(position);
        return piece instanceof ListAdapter ? ((ListAdapter) piece).getItem(mLocal) : piece;
    }

    public long getItemId(int position) {
        Object piece = pieceAt(position);
        return piece instanceof ListAdapter ? ((ListAdapter) piece).getItemId(mLocal) : -1;
    }

    /**
     * Views are never recycled; the adapters' types follow one another.
     */
    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (Object piece : mPieces) {
            if (piece instanceof ListAdapter) {
                count += ((ListAdapter) piece).getViewTypeCount();
            }
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        Object piece = pieceAt(position);
        return piece instanceof ListAdapter
                ? mTypeOffset + ((ListAdapter) piece).getItemViewType(mLocal) : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Object piece = pieceAt(position);
        return piece instanceof ListAdapter && ((ListAdapter) piece).isEnabled(mLocal);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Object piece = pieceAt(position);
        return piece instanceof ListAdapter
                ? ((ListAdapter) piece).getView(mLocal, convertView, parent) : (View) piece;
    }
}
