/*
 * Checks that AltCursorAdapter builds each row from the layout at the index its ViewBinder's
 * getItemViewType returns. It also checks that when setViewValue returns false, the adapter fills
 * that column's view with the plain text. The two-row MatrixCursor gives one row of each type: a
 * tweet row in simple_list_item_1 and a gap row in simple_list_item_2.
 */
package com.veldalin.util.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rows of one list take the layout their binder's view type picks, as tweet and gap rows do. */
@RunWith(RobolectricTestRunner.class)
public class AltCursorAdapterTest {

    @Test
    public void binderPicksTheLayoutAndUnboundColumnsFallBackToText() {
        MatrixCursor c = new MatrixCursor(new String[] {"_id", "message", "name", "timeline"});
        c.addRow(new Object[] {1, "hello", "bob", 0});
        c.addRow(new Object[] {2, "gap", "ann", 100});
        AltCursorAdapter adapter = new AltCursorAdapter(RuntimeEnvironment.getApplication(),
                new int[] {android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_2}, c,
                new String[] {"message", "name"}, new int[] {android.R.id.text1, android.R.id.text2});
        // The binder handles only text1, wrapping the value in angle brackets. For any other view
        // it returns false, so the adapter sets the text itself.
        adapter.setViewBinder(new AltCursorAdapter.ViewBinder() {
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view.getId() != android.R.id.text1) {
                    return false;
                }
                ((TextView) view).setText("<" + cursor.getString(columnIndex) + ">");
                return true;
            }

            public int getItemViewType(Cursor cursor, int position) {
                // getItemViewType is given only a position, so the binder moves the cursor there
                // before it reads the column.
                cursor.moveToPosition(position);
                // Timeline values below 100 pick layout 0 and others pick layout 1. Row one (0) is
                // therefore a tweet row and row two (100) a gap row.
                return cursor.getInt(cursor.getColumnIndex("timeline")) < 100 ? 0 : 1;
            }
        });
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // Two layouts were passed in, and the adapter reports two view types.
        assertEquals(2, adapter.getViewTypeCount());
        View tweet = adapter.getView(0, null, parent);
        assertEquals("<hello>", ((TextView) tweet.findViewById(android.R.id.text1)).getText().toString());
        // simple_list_item_1 has no text2, so the name column binds nowhere in a tweet row.
        assertNull(tweet.findViewById(android.R.id.text2));

        View gap = adapter.getView(1, null, parent);
        assertEquals(1, adapter.getItemViewType(1));
        assertEquals("<gap>", ((TextView) gap.findViewById(android.R.id.text1)).getText().toString());
        // text2 shows the raw name because the binder returned false for that view.
        assertEquals("ann", ((TextView) gap.findViewById(android.R.id.text2)).getText().toString());
    }
}
