/*
 * Shows the rows of DB.Mute in a list, highest _id first, and deletes single rows on request. A
 * cursor loader fills the AltCursorAdapter, and a BinderMute built with this fragment binds the
 * columns into each item view. A second callback set, handed out by getLoaderTask, runs a delete
 * off the main thread and restarts the cursor loader when a row was removed, so the list
 * refreshes. onActivityCreated must build mAdapter before initLoader, because the cursor callbacks
 * swap cursors into it.
 */
package com.veldalin.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.veldalin.R;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.util.LoaderIds;
import com.veldalin.util.Utils;
import com.veldalin.util.ui.AltCursorAdapter;
import com.veldalin.util.ui.AsyncLoader;
import com.veldalin.util.ui.LoaderPayload;

public class MuteFragment extends ListFragment {

    /**
     * Log tag for the background delete.
     */
    public static final String TAG = "DRAFTS.FRAGMENT";
    /**
     * Bundle key for the _id, as a String, of the row the ASYNC_DELETE_MUTE loader deletes.
     */
    public static final String ID_KEY = "id";

    /**
     * Created with no cursor in onActivityCreated; the cursor callbacks swap the loaded cursor in
     * and out.
     */
    private AltCursorAdapter mAdapter;

    private final LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks =
        new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle payload) {

            Loader<Cursor> loader;

            switch (id) {

            case LoaderIds.CURSOR_GET_MUTE:

                // _ID is fetched along with the display columns because the adapter also binds it
                // to the delete button.
                String[] projection = { BaseColumns._ID,
                                        "mute_title",
                                        "mute_description",
                                        "mute_pic_url",
                                        "mute_type" };

                // Descending _id, so the highest ids are listed first.
                String sortOrder = BaseColumns._ID + " DESC";

                loader = new CursorLoader(getActivity(),
                                          DB.Mute.URI,
                                          projection,
                                          null, null,
                                          sortOrder);
                break;

            // Any other id yields no loader.
            default:
                loader = null;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor result) {

            switch (loader.getId()) {

            case LoaderIds.CURSOR_GET_MUTE:
                mAdapter.swapCursor(result);
                getListView().invalidate();
                
                // Animates the list in when the fragment is on screen, otherwise shows it at once,
                // as during first creation.
                if (isResumed()) {
                    setListShown(true);
                }
                else {
                    setListShownNoAnimation(true);
                }                
                break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

            switch (loader.getId()) {

            case LoaderIds.CURSOR_GET_MUTE:
                // Drops the adapter's reference before the loader releases the cursor.
                mAdapter.swapCursor(null);
                break;
            }
        }
    };

    private final LoaderManager.LoaderCallbacks<LoaderPayload> asyncCallbacks =
        new LoaderManager.LoaderCallbacks<LoaderPayload>() {

        @Override
        public Loader<LoaderPayload> onCreateLoader(int id, Bundle payload) {

            AsyncLoader loader;

            switch (id) {

            case LoaderIds.ASYNC_DELETE_MUTE:
                // The Bundle passed to restartLoader or initLoader must carry ID_KEY; the
                // background load reads it through the captured payload parameter.
                loader = new AsyncLoader<LoaderPayload>(getActivity()) {

                    @Override
                    public LoaderPayload loadInBackground() {

                        String id = payload.getString(ID_KEY);

                        Utils.printLogInfo(TAG, "deleting row with _id: ", id);

                        // Deletes by "_id=?" with the id as selection argument; count is the
                        // number of rows removed.
                        final int count = DbProvider.contentResolver.delete(DB.Mute.URI,
                                                                            BaseColumns._ID + "=?",
                                                                            new String[] { id });

                        // Status 0 means at least one row was deleted, 1 means no row matched the
                        // id.
                        if (count > 0) {
                            return new LoaderPayload(0);
                        }
                        else {
                            return new LoaderPayload(1);
                        }
                    }
                };

                break;

            default:
                loader = null;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload result) {

            switch (loader.getId()) {

            case LoaderIds.ASYNC_DELETE_MUTE:

                // The list is reloaded only when a row was actually removed.
                if (result.getStatus() == 0) {
                    getLoaderManager().restartLoader(LoaderIds.CURSOR_GET_MUTE, null, cursorCallbacks);
                }

                // Destroying the loader means the next delete builds a new loader with its new
                // Bundle instead of reusing this one and its delivered result.
                getLoaderManager().destroyLoader(LoaderIds.ASYNC_DELETE_MUTE);

                break;
            }
        }

        // The payload holds no resources, so there is nothing to release.
        @Override
        public void onLoaderReset(Loader<LoaderPayload> loader) {
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        final int[] itemLayouts = new int[] {
            R.layout.mute_item
        };

        // Binds title, description and picture URL to their views and the row _ID to the delete
        // button of the mute_item layout.
        mAdapter = new AltCursorAdapter(getActivity(),
                                       itemLayouts,
                                       null,
                                       new String[] { "mute_title",
                                                      "mute_description",
                                                      "mute_pic_url",
                                                      BaseColumns._ID },
                                       new int[] { R.id.mute_title,
                                                   R.id.mute_description,
                                                   R.id.mute_picture,
                                                   R.id.mute_btn_delete },
                                       0);

        BinderMute mBinder = new BinderMute(this);

        mAdapter.setViewBinder(mBinder);
        setListAdapter(mAdapter);

        // Runs after setListAdapter so the list view exists when initUI styles it.
        initUI();

        // init the list loader; the delete loader is started as needed

        getLoaderManager().initLoader(LoaderIds.CURSOR_GET_MUTE, null, cursorCallbacks);
    }

    private void initUI() {

        // Shows the progress state until the first cursor arrives in onLoadFinished.
        setListShown(false);

        final int bkgColor = getResources().getColor(R.color.profile_bkg);

        // A cache color hint equal to the background keeps the list from drawing a different color
        // behind rows while scrolling.
        getListView().setCacheColorHint(bkgColor);
        getListView().setDivider(getResources().getDrawable(R.drawable.divider));
        getListView().setDividerHeight(2);
        getListView().setBackgroundColor(bkgColor);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Callbacks that must be used with LoaderIds.ASYNC_DELETE_MUTE and a Bundle holding ID_KEY to
     * delete one row.
     */
    public LoaderManager.LoaderCallbacks<LoaderPayload> getLoaderTask() {
        return asyncCallbacks;
    }
}
