/*
 * Lists Wi-Fi access point scan results and shows each one's name and key management. setData
 * copies the results into a private list, which the overridden count, item and id methods read.
 * The constructor requires the context to implement MonitorScanListListener and keeps it as the
 * listener. Rows are inflated once, and their child views are cached in a holder stored as the
 * view tag.
 */
package com.mitenia.nexturn.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.listeners.MonitorScanListListener;
import com.mitenia.nexturn.server.AccessPointResults;

import java.util.ArrayList;
import java.util.List;

public class MonitorAccessPointListAdapter extends ArrayAdapter<AccessPointResults> {
    private static final int RESOURCE_ID = R.layout.monitor_wifi_scan_ap_item;
    private static final String LOG_TAG = MonitorAccessPointListAdapter.class.getSimpleName();

    /**
     * Private backing list; it is null before setData, so getCount returns zero.
     */
    private List<AccessPointResults> mItems;
    
    private int mResourceId  = R.layout.monitor_wifi_scan_ap_item;
    private MonitorScanListListener mListener;

    /**
     * Throws ClassCastException when the context does not implement MonitorScanListListener, so
     * construction succeeds only inside a host that does.
     */
    public MonitorAccessPointListAdapter(Context context) {
        super(context, RESOURCE_ID, android.R.id.text1);
        
        if (!(context instanceof MonitorScanListListener)) {
            throw new ClassCastException(context.toString() + " must implement MonitorScanListListener");
        }
        mListener = (MonitorScanListListener) context;
    }
  
    /**
     * Copies the list in its given order; an empty copy invalidates the data set instead of
     * reporting a change.
     */
    public void setData(List<AccessPointResults> value) {
        synchronized (LOG_TAG) {
            mItems = new ArrayList<AccessPointResults>(value);
            if (mItems == null || mItems.size() == 0) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }
    }
    
    @Override
    public int getCount() {
        return (mItems == null) ? 0 : mItems.size();
    }

    @Override
    public AccessPointResults getItem(int index) {
        return (mItems == null) ? null : mItems.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The row id is the result's identifier, not its position.
        return (mItems == null) ? 0 : getItem(index).getIdentifier();
    }
    
    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        AdapterViewHolder holder = null;
        
        // Child lookups run only for a freshly inflated row; recycled rows reuse the holder from
        // their tag.
        if (view == null) {
            view = View.inflate(getContext(), mResourceId, null);
            holder = new AdapterViewHolder();
            holder.mItem = (RelativeLayout) view.findViewById(R.id.monitor_wifi_scan_item);
            holder.mItemView = (RelativeLayout) view.findViewById(R.id.wifi_item_container);
            holder.mGlyphView = view.findViewById(R.id.glyph);
            holder.mTitleView = (TextView) view.findViewById(R.id.device_title);
            holder.mStatusView = (TextView) view.findViewById(R.id.registration_status);
            holder.mSubTitleView = (TextView) view.findViewById(R.id.device_subtitle);
            holder.mEmptyView = (LinearLayout) view.findViewById(R.id.monitor_empty_container);
            holder.mEmptyTextView = (TextView) view.findViewById(R.id.empty_title);
            view.setTag(holder);
        } else {
            holder = (AdapterViewHolder) view.getTag();
        }
        AccessPointResults record = getItem(index);
        holder.mRecord = record;

        // Only the title and subtitle are bound here; the subtitle shows the access point's key
        // management value.
        holder.mTitleView.setText(record.getName());
        holder.mSubTitleView.setText(record.getKeyManagement());
        return view;
    }

    
    /**
     * Cache of the row's child views and the scan result last bound to it.
     */
    public static class AdapterViewHolder {
        public RelativeLayout mItem;
        public AccessPointResults mRecord;
        public View mGlyphView;
        public TextView mTitleView;
        public TextView mStatusView;
        public TextView mSubTitleView;
        public RelativeLayout  mItemView;
        public LinearLayout mEmptyView;
        public TextView mEmptyTextView;
    }
}
