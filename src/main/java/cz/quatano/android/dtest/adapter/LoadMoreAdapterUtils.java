/*
 * Shared helpers that add one footer row to an adapter implementing ILoadMore, so the list can
 * show a loading row, an error row or an offline row after the real items. The adapter forwards
 * getCount and getView here. getCount adds the footer while the status is not STATUS_LOADED_ALL,
 * and getView either builds the footer for the last position or hands the position to
 * regularGetView. Showing the loading row is what calls onLoadMoreRequest, so fetching the next
 * page is driven by the list reaching its end.
 */
package cz.quatano.android.dtest.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.lib.utils.Utils;

/**
 * Utilities for adapters with load more, error & offline functionality
 * 
 */
public class LoadMoreAdapterUtils {
    
    public static final String TAG = "LoadMoreAdapter";
    
    /**
     * Values the adapter reports from getStatus; they choose which footer, if any, getView shows.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;
    public static final int STATUS_LOADED_ALL = 2;
    public static final int STATUS_OFFLINE = 3;
    
    /**
     * Interface for adapter which supports load more
     * 
     */
    public static interface ILoadMore extends Adapter {
        public void onLoadMoreRequest();
        public void notifyDataSetChanged();
        public View regularGetView(final int position, 
                                   final View convertView, 
                                   final ViewGroup parent);
        public int getStatus();
        public Context getContext();
        public LayoutInflater getInflater();
    }
    
    /**
     * Get additional count if can load more
     * 
     * @param adapter
     * @param superCount
     * @return count
     */
    public static int getCount(final ILoadMore adapter, final int superCount) {
        // Example: 20 loaded items with status STATUS_OK give 21 rows, while with
        // STATUS_LOADED_ALL they give 20.
        if (adapter.getStatus() != STATUS_LOADED_ALL) {
            return superCount + 1;
        }
        return superCount;
    }
    
    /**
     * Get additional views: more, offline or error
     * 
     * @param adapter
     * @return
     */
    public static View getView(final ILoadMore adapter, 
                               final int position, 
                               View convertView,
                               final ViewGroup parent) {
        // adapter.getCount() must be the count from getCount above, so that the last position is
        // the footer. With STATUS_LOADED_ALL neither inner branch matches, and the last real item
        // falls through to regularGetView.
        if (position >= adapter.getCount() - 1) {
            // check if can load more
            if (adapter.getStatus() == STATUS_OK || 
                    (adapter.getStatus() == STATUS_OFFLINE && Utils.isInternetAvailable(adapter.getContext()))) {
                // Footer rows are inflated fresh instead of reusing convertView, and they get no
                // tag, which marks them as footers for the check below.
                convertView = adapter.getInflater().inflate(R.layout.list_loading, null);
                adapter.onLoadMoreRequest();
                return convertView;
            // error or offline view
            } else if (adapter.getStatus() == STATUS_ERROR || adapter.getStatus() == STATUS_OFFLINE) {
                convertView = adapter.getInflater().inflate(R.layout.list_load_error, null);
                
                TextView text = (TextView) convertView.findViewById(android.R.id.text1);
                if (adapter.getStatus() == STATUS_ERROR) {
                    text.setText(R.string.load_error_tap_to_try_again);
                } else {
                    text.setText(R.string.load_error_offline);
                }
                
                // An offline row with still no connection gets no click listener, so tapping it
                // does nothing until the row is bound again.
                if (adapter.getStatus() != STATUS_OFFLINE || Utils.isInternetAvailable(adapter.getContext())) {
                    // add refresh listener
                    convertView.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // refresh & notify - kill error/offline views
                            adapter.notifyDataSetChanged();
                            adapter.onLoadMoreRequest();
                        }
                    });
                }

                return convertView;
            }
        }
        
        // Regular views:
        if (convertView == null || convertView.getTag() == null) {
            convertView = null;
        }
        return adapter.regularGetView(position, convertView, parent);
    }
    
}
