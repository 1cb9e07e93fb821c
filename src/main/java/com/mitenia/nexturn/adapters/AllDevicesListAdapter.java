/*
 * Shows AylaGroup entries sorted with GroupComparator and highlights one row chosen by index.
 * Either setData overload copies the groups into a private list, sorts it and notifies attached
 * views. The overridden count, item and id methods read that private list instead of the
 * ArrayAdapter's own storage. setSelectedIndex triggers a redraw, and getView then draws the
 * matching row bold, colored and enlarged while every other row shrinks, scaling from the first
 * text size it reads from a row.
 */
package com.mitenia.nexturn.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.comparators.GroupComparator;
import com.mitenia.nexturn.server.AylaGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AllDevicesListAdapter extends ArrayAdapter<AylaGroup>{
	
    private static final int RESOURCE_ID = R.layout.all_devices_list_adapter_item;
    private static final String LOG_TAG = AllDevicesListAdapter.class.getSimpleName();


    /**
     * Private backing list that replaces the superclass storage; it is null until the first
     * setData, and getCount then reports zero.
     */
    private List<AylaGroup> mItems;
    /**
     * Base text size in pixels, read once from the first bound row's name view; zero means it has
     * not been read yet.
     */
    float mTextSize;
    
    private int mResourceId  = R.layout.all_devices_list_adapter_item;
    

    public AllDevicesListAdapter(Context context) {
        super(context, RESOURCE_ID, android.R.id.text1);
    }

    /**
     * Copies the array into a fresh list, so later changes to the array do not reach the adapter;
     * a null array gives an empty list. An empty result invalidates the data set; otherwise the
     * list is sorted before views refresh, so every row index refers to a sorted position.
     */
    public void setData(AylaGroup[] values) {
        synchronized (LOG_TAG) {
            mItems = new ArrayList<AylaGroup>();
            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                	mItems.add(values[i]);
                }
            }
            if (mItems == null || mItems.size() == 0) {
                notifyDataSetInvalidated();
            } else {
                Collections.sort(mItems, new GroupComparator());
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Works like the array overload but copies a list; the caller's list itself is neither sorted
     * nor kept.
     */
    public void setData(List<AylaGroup> value) {
        synchronized (LOG_TAG) {
            mItems = new ArrayList<AylaGroup>(value);
            if (mItems == null || mItems.size() == 0) {
                notifyDataSetInvalidated();
            } else {
                Collections.sort(mItems, new GroupComparator()); 
                notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Position in the sorted list; it starts at 0, so the first row is drawn selected until
     * changed, and setData does not reset it.
     */
    private int mSelectedIndex;
    public void setSelectedIndex(int value) {
        mSelectedIndex = value;
        notifyDataSetChanged();
    }
    public int getSelectedIndex() {
        return mSelectedIndex;
    }
    @Override
    public int getCount() {
        return (mItems == null) ? 0 : mItems.size();
    }

    @Override
    public AylaGroup getItem(int index) {
        return (mItems == null) ? null : mItems.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The row id is the group's own identifier, not its position.
        return (mItems == null) ? 0 : getItem(index).getIdentifier();
    }
    
    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        AdapterViewHolder holder = null;
        Context context = getContext();
        
        // A row is inflated only when no recycled view is offered; the holder is stored as the
        // view tag so recycled rows skip the lookups.
        if (view == null) {
        	view = View.inflate(context, mResourceId, null);
            holder = new AdapterViewHolder();
            holder.mItem = view.findViewById(R.id.scene_list_adapter_item);
            holder.mNameView = (TextView) view.findViewById(R.id.name);
            view.setTag(holder);
        } else {
            holder = (AdapterViewHolder) view.getTag();
        }
        AylaGroup record = getItem(index);
        holder.mIndex = index; 
        holder.mRecord = record;
        Resources res = context.getResources();
        
        boolean selected = (mSelectedIndex == index);
        // The size is read before any scaling is applied, so the factors below always work from
        // the layout's original size and do not compound on a recycled, already scaled view.
        if (mTextSize == 0) {
        	mTextSize = holder.mNameView.getTextSize();
        }
        
        holder.mNameView.setText(record.getName());
        holder.mNameView.setTextColor(res.getColor((selected) ? R.color.menu_text : R.color.menu_text_normal));
        holder.mNameView.setTypeface(null, (selected) ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        // Worked example: with a base size of 40 px the selected row is drawn at 50 px and every
        // other row at 34 px.
        holder.mNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (selected) ? mTextSize*1.25f : mTextSize*.85f);
       
        return view;
    }
    

    public static class AdapterViewHolder {
        public int mIndex;
        public View mItem;
        public TextView mNameView;
        public AylaGroup mRecord;
    }
}
