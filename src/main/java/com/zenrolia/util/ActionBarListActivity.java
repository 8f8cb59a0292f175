/*
 * Gives an AppCompat activity the list helpers of a list activity. getListView finds the list in
 * the content view once, caches it and sends its item clicks to onListItemClick. onContentChanged
 * drops the cache, so the next call finds the list of the new layout. setListAdapter and
 * getListAdapter both go through getListView, so they need a list in the current layout.
 */
package com.zenrolia.util;

import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A ListActivity with an action bar: the list is the view with the id android.R.id.list of the
 * content view, looked up when first needed. A layout without such a list is fine as long as the
 * list methods are not used.
 */
public class ActionBarListActivity extends AppCompatActivity {
    private ListView listView;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // A new content view has its own list, looked up again when needed.
        listView = null;
    }

    public ListView getListView() {
        if (listView == null) {
            // Null when the layout has no such list; the lookup then runs again on every call, and
            // the click listener is set only once a list is found.
            listView = (ListView) findViewById(android.R.id.list);
            if (listView != null) {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onListItemClick((ListView) parent, view, position, id);
                    }
                });
            }
        }
        return listView;
    }

    public void setListAdapter(ListAdapter adapter) {
        // With no list in the current layout getListView returns null, and this call throws
        // NullPointerException.
        getListView().setAdapter(adapter);
    }

    public ListAdapter getListAdapter() {
        ListAdapter adapter = getListView().getAdapter();
        // With header or footer views the list wraps the adapter that was set.
        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter;
    }

    /**
     * Called when an item of the list is clicked.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
