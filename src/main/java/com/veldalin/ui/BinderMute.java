/*
 * Binds rows of muted entries to a list item: a title, a description and a delete button. Titles
 * of user-type mutes get an "@" prefix, decided by a mute_type column whose index is looked up
 * once and cached. The delete button carries the row's id in its tag. Clicking it restarts the
 * owning fragment's delete loader with that id, so the fragment supplies both the loader manager
 * and the loader callbacks.
 */
package com.veldalin.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.data.DB;
import com.veldalin.ui.util.LoaderIds;
import com.veldalin.util.Utils;
import com.veldalin.util.ui.AltCursorAdapter;

public class BinderMute implements AltCursorAdapter.ViewBinder
{
    private static final String TAG = "BINDER.MUTE";

    /**
     * Cached index of the mute_type column. It is -1 until the first title bind, then reused for
     * every later cursor, which requires the column layout to stay the same.
     */
    private int idxType = -1;

    private MuteFragment mFragment;

    public BinderMute(MuteFragment fragment)
    {
        mFragment = fragment;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    {
        switch(view.getId())
        {
            case R.id.mute_title:
                TextView tvTitle = (TextView)view;
                this.idxType = idxType < 0 ? cursor.getColumnIndex("mute_type") : idxType;
                tvTitle.setText(cursor.getInt(idxType) == DB.Mute.TYPE_USER
                                ? "@" + cursor.getString(columnIndex)
                                : cursor.getString(columnIndex));
                break;
            case R.id.mute_btn_delete:
                String id = cursor.getString(columnIndex);
                Utils.printLogInfo(TAG, "bind delete for _id: ", id);
                // The id lives on the view's tag, and the listener reads it back from the clicked
                // view at click time.
                view.setTag(id);
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Utils.printLogInfo(TAG, "click on remove");
                        Bundle b = new Bundle();
                        b.putString("id", (String)v.getTag());
                        // restartLoader is used rather than initLoader, so a second delete under
                        // the same loader id runs again with the new bundle instead of returning
                        // the earlier result.
                        mFragment.getLoaderManager().restartLoader(LoaderIds.ASYNC_DELETE_MUTE, b,
                                mFragment.getLoaderTask());
                    }
                });
                break;
            case R.id.mute_description:
                TextView tvDescription = (TextView)view;
                tvDescription.setText(cursor.getString(columnIndex));
        }
        return true;
    }

    @Override
    public int getItemViewType(Cursor cursor, int position) {
        return 0;
    }
}
