/*
 * Shows AylaClientDevice entries, with only the name bound, for a grid or list view. Either
 * setData overload copies the supplied devices into a private list in the order given, without
 * sorting, and notifies views. Count, item and id lookups then read that private list. getView
 * inflates a row once and caches its child views in a holder stored as the tag; on reuse it only
 * rebinds the index, record and title.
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
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoGridViewAdapter extends ArrayAdapter<AylaClientDevice> {

    private static final int RESOURCE_ID = R.layout.group_list_adapter_item;
    private static final String LOG_TAG = GroupInfoGridViewAdapter.class.getSimpleName();


    /**
     * Private backing list used in place of the ArrayAdapter's internal list; it is null before
     * setData, which makes getCount return zero.
     */
    private List<AylaClientDevice> mItems;
    
    private int mResourceId  = R.layout.group_list_adapter_item;
    

    public GroupInfoGridViewAdapter(Context context) {
        super(context, RESOURCE_ID, android.R.id.text1);
    }

    /**
     * A null array produces an empty list, and an empty list invalidates the data set instead of
     * signalling a change.
     */
    public void setData(AylaClientDevice[] values) {
        synchronized (LOG_TAG) {
            mItems = new ArrayList<AylaClientDevice>();
            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                	mItems.add(values[i]);
                }
            }
            if (mItems == null || mItems.size() == 0) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }
    }
    /**
     * Copies the list in the caller's order, so later edits to the caller's list do not affect the
     * adapter.
     */
    public void setData(List<AylaClientDevice> value) {
        synchronized (LOG_TAG) {
            mItems = new ArrayList<AylaClientDevice>(value);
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
    public AylaClientDevice getItem(int index) {
        return (mItems == null) ? null : mItems.get(index);
    }

    @Override
    public long getItemId(int index) {
        // Row ids come from the device identifier, not the position.
        return (mItems == null) ? 0 : getItem(index).getIdentifier();
    }
    
    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
    	  AdapterViewHolder holder = null;
          
          if (view == null) {
              Context context = getContext();
              view = View.inflate(context, mResourceId, null);
              holder = new AdapterViewHolder();
              holder.mItem = (LinearLayout) view.findViewById(R.id.group_list_adapter_item);
              holder.mItemView = (RelativeLayout) view.findViewById(R.id.group_item_container);
              holder.mTitleView = (TextView) view.findViewById(R.id.menu_item);
              holder.mCountView = (TextView) view.findViewById(R.id.count);
              // The holder is tagged on the inner container as well as on the row root, so a
              // handler attached to either view can recover the bound index and record.
              holder.mItemView.setTag(holder);
              view.setTag(holder);
          } else {
              holder = (AdapterViewHolder) view.getTag();
          }
          AylaClientDevice record = getItem(index);
          holder.mIndex = index; 
          holder.mRecord = record;
          
          holder.mTitleView.setText(record.getName());

          return view;
    }

    /**
     * Per-row cache of child views, plus the index and device last bound to the row.
     */
    public static class AdapterViewHolder {
        public int mIndex;
        public LinearLayout mItem;
        public String mText;
        public AylaClientDevice mRecord;
        public TextView mTitleView;
        public TextView mCountView;
        public RelativeLayout  mItemView;
    }
}
