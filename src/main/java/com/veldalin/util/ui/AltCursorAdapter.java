package com.veldalin.util.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A cursor adapter with one row layout per view type. The ViewBinder picks the type of a row
 * (an index into layouts) and binds the columns in from[] to the views in to[]. A view id that a
 * layout does not hold is skipped. When the binder is missing or returns false, the column is
 * bound as text or as an image, as SimpleCursorAdapter does.
 */
public class AltCursorAdapter extends CursorAdapter {

    public interface ViewBinder {
        boolean setViewValue(View view, Cursor cursor, int columnIndex);

        int getItemViewType(Cursor cursor, int position);
    }

    private final int[] mLayouts;
    private final LayoutInflater mInflater;
    private String[] mFrom;
    private int[] mTo;
    private int[] mColumns;
    private ViewBinder mViewBinder;

    /**
     * The adapter requeries its cursor when the cursor's content changes.
     */
    public AltCursorAdapter(Context context, int[] layouts, Cursor c, String[] from, int[] to) {
        super(context, c);
        mLayouts = layouts;
        mInflater = LayoutInflater.from(context);
        mFrom = from;
        mTo = to;
        findColumns(c);
    }

    /**
     * flags are the CursorAdapter flags; 0 for a cursor a loader manages.
     */
    public AltCursorAdapter(Context context, int[] layouts, Cursor c, String[] from, int[] to, int flags) {
        super(context, c, flags);
        mLayouts = layouts;
        mInflater = LayoutInflater.from(context);
        mFrom = from;
        mTo = to;
        findColumns(c);
    }

    public void setViewBinder(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    @Override
    public int getViewTypeCount() {
        return mLayouts.length;
    }

    @Override
    public int getItemViewType(int position) {
        return mViewBinder == null ? 0 : mViewBinder.getItemViewType(getCursor(), position);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(mLayouts[getItemViewType(cursor.getPosition())], parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Callers pair from[] and to[] by index, and some pass one array longer than the other
        // (Search's saved searches, AggregateTimeline's rebinding); the extra entries are unused.
        final int count = Math.min(mFrom.length, mTo.length);
        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(mTo[i]);
            if (v == null) {
                continue;
            }
            if (mViewBinder != null && mViewBinder.setViewValue(v, cursor, mColumns[i])) {
                continue;
            }
            String text = cursor.getString(mColumns[i]);
            if (text == null) {
                text = "";
            }
            if (v instanceof TextView) {
                ((TextView) v).setText(text);
            } else if (v instanceof ImageView) {
                setViewImage((ImageView) v, text);
            }
        }
    }

    /**
     * A number is taken as a drawable resource id, anything else as an image uri.
     */
    private void setViewImage(ImageView v, String value) {
        try {
            v.setImageResource(Integer.parseInt(value));
        } catch (NumberFormatException nfe) {
            v.setImageURI(Uri.parse(value));
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        findColumns(newCursor);
        return super.swapCursor(newCursor);
    }

    /**
     * Binds other columns (for example the full name instead of the screen name) from now on.
     */
    public void changeCursorAndColumns(Cursor c, String[] from, int[] to) {
        mFrom = from;
        mTo = to;
        changeCursor(c);
    }

    private void findColumns(Cursor c) {
        if (c == null) {
            mColumns = null;
            return;
        }
        final int count = mFrom.length;
        if (mColumns == null || mColumns.length != count) {
            mColumns = new int[count];
        }
        for (int i = 0; i < count; i++) {
            mColumns[i] = c.getColumnIndex(mFrom[i]);
        }
    }
}
