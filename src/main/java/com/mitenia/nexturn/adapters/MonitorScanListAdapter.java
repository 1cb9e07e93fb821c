/*
 * Lists scan results one row per AylaScanResults, showing the name and key management text. Rows
 * without a device show an empty tile with the add-monitor prompt instead. setData copies the
 * given list, and getView binds rows, reusing view holders on recycled views. The constructor
 * requires the context to implement MonitorScanListListener and throws a ClassCastException
 * otherwise.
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
import com.mitenia.nexturn.server.AylaScanResults;

import java.util.ArrayList;
import java.util.List;

public class MonitorScanListAdapter extends ArrayAdapter<AylaScanResults>
{

    private static final int RESOURCE_ID = R.layout.monitor_wifi_scan_item;
    private static final String LOG_TAG = MonitorScanListAdapter.class.getSimpleName();

    private List<AylaScanResults> mItems;
    private int mResourceId;
    private MonitorScanListListener mListener;

    public MonitorScanListAdapter(Context context)
    {
        super(context, RESOURCE_ID, android.R.id.text1);

        mResourceId = MonitorScanListAdapter.RESOURCE_ID;
        if (!(context instanceof MonitorScanListListener))
        {
            throw new ClassCastException(context.toString() + " must implement MonitorScanListListener");
        }
        mListener = (MonitorScanListListener) context;
    }

    public void setData(List<AylaScanResults> value)
    {
        synchronized (LOG_TAG)
        {
            // Copies the list so that later changes to the caller's list do not change the rows; a
            // null value throws here.
            mItems = new ArrayList<>(value);
            // An empty result invalidates the list; otherwise the rows are redrawn.
            if (mItems == null || mItems.size() == 0)
            {
                notifyDataSetInvalidated();
            }
            else
            {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount()
    {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public AylaScanResults getItem(int i)
    {
        return mItems == null ? null : mItems.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Uses the scan result's identifier as the row id.
        return mItems == null ? 0 : getItem(i).getIdentifier();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        Context context = getContext();

        AdapterViewHolder holder;
        if (view == null)
        {
            view = View.inflate(context, mResourceId, null);

            holder = new AdapterViewHolder();
            holder.mItem = (RelativeLayout) view.findViewById(R.id.monitor_wifi_scan_item);
            holder.mItemView = (RelativeLayout) view.findViewById(R.id.wifi_item_container);
            holder.mGlyphView = view.findViewById(R.id.glyph);
            holder.mTitleView = (TextView) view.findViewById(R.id.device_title);
            holder.mStatusView = (TextView) view.findViewById(R.id.registration_status);
            holder.mSubTitleView = (TextView) view.findViewById(R.id.device_subtitle);
            holder.mEmptyView = (LinearLayout) view.findViewById(R.id.monitor_empty_container);
            holder.mEmptyTextView = (TextView) view.findViewById(R.id.empty_title);
            // The holder is attached only when the row is inflated; recycled views bring it back
            // through getTag.
            view.setTag(holder);
        }
        else
        {
            holder = (AdapterViewHolder) view.getTag();
        }

        AylaScanResults record = getItem(i);
        holder.mRecord = record;

        holder.mItemView.setVisibility(record.hasDevice() ? View.VISIBLE : View.GONE);
        holder.mTitleView.setText(record.getName());
        holder.mSubTitleView.setText(record.getKeyManagement());
        // The registration status view is always hidden in this list.
        holder.mStatusView.setVisibility(View.GONE);

        // The empty container is the inverse of the item view: exactly one of the two is visible
        // for each record.
        holder.mEmptyView.setVisibility(record.hasDevice() ? View.GONE : View.VISIBLE);
        holder.mEmptyTextView.setText(context.getString(R.string.add_monitor));
        return view;
    }

    public static class AdapterViewHolder
    {
        public AylaScanResults mRecord;
        public RelativeLayout mItem, mItemView;
        public LinearLayout mEmptyView;
        public TextView mTitleView, mStatusView,mEmptyTextView, mSubTitleView;
        public View mGlyphView;
    }
}
