/*
 * Lists AylaGroup entries and supports two modes: single selection by index, or multi-selection
 * kept in a BitSet where bit i marks row i of the list. Data enters through three setData
 * overloads. The plain ones go through notifyChange, which sorts the list. The filtering overload
 * can drop groups found in a second list or mark them as selected, and it switches multi-select
 * on. In multi-select mode, rows inflated in that mode send touches and clicks to this adapter,
 * which flips bits, repaints the row and reports the index and group to the GroupListListener. In
 * single mode, rows show a device count instead.
 */
package com.mitenia.nexturn.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.comparators.GroupComparator;
import com.mitenia.nexturn.listeners.GroupListListener;
import com.mitenia.nexturn.server.AylaGroup;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

public class GroupListAdapter extends ArrayAdapter<AylaGroup> implements View.OnTouchListener, View.OnClickListener{

    private static final int RESOURCE_ID = R.layout.group_list_adapter_item;
    private static final String LOG_TAG = GroupListAdapter.class.getSimpleName();


    /**
     * Private backing list; positions in it are the bit positions in mMultiSelectBits.
     */
    private List<AylaGroup> mItems;
    
    private int mResourceId;
    private GroupListListener mListener;

    public GroupListAdapter(Context context, GroupListListener listener) {
        super(context, RESOURCE_ID, android.R.id.text1);
        mListener = listener;
        mResourceId  = R.layout.group_list_adapter_item;
    }

    /**
     * The flag affects the bit set only when data is next loaded, because bits are allocated only
     * in notifyChange and in the filtering setData.
     */
    private boolean     mMultiSelect;
    public void setMultiSelect(boolean value) {
        mMultiSelect = value;
    }
    /**
     * One bit per row, all clear after each plain load; null when the list is empty or
     * multi-select is off.
     */
    private BitSet mMultiSelectBits;
    /**
     * Shared by the two plain setData overloads. It sorts before allocating bits, so bit positions
     * match the order getView shows, and each load starts with no selection.
     */
    private void notifyChange() {
        if (mItems == null || mItems.size() == 0) {
            mMultiSelectBits = null;
            notifyDataSetInvalidated();
        } else {
            Collections.sort(mItems, new GroupComparator());
            mMultiSelectBits = (mMultiSelect) ? new BitSet(mItems.size()) : null;
            notifyDataSetChanged();
        }
    }

    /**
     * A null array becomes an empty list, which clears the bit set and invalidates the data set.
     */
    public void setData(AylaGroup[] values) {
        synchronized (LOG_TAG) {
            mItems = new ArrayList<AylaGroup>();
            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                	mItems.add(values[i]);
                }
            }
            notifyChange();
        }
    }
    public void setData(List<AylaGroup> value) {
        synchronized (LOG_TAG) {
            mItems = new ArrayList<AylaGroup>(value);
            notifyChange();
        }
    }
    /**
     * Builds the list from value and can drop any group that is present in list. Example: value
     * holds A, B, C and list holds B. With exclude true the adapter shows A and C with nothing
     * marked; with exclude false it shows A, B, C with only B marked. This overload does not sort,
     * so rows keep the order of value.
     */
    public void setData(List<AylaGroup> value, List<AylaGroup> list, boolean exclude) {
        synchronized (LOG_TAG) {
            mItems = new ArrayList<AylaGroup>();

            // A null or empty second list turns filtering off, so every group in value is kept.
            if (list == null || list.size() == 0) {
                exclude = false;
            }
           
            if (value != null && value.size() > 0) {
                for (AylaGroup record : value) {
                    boolean add = !exclude;
                    if (exclude) {
                        add = !list.contains(record);
                    }
                    if(add){
                        mItems.add(record);
                    }
                }
            }
            if (mItems == null || mItems.size() == 0) {
                mMultiSelectBits = null;
                notifyDataSetInvalidated();
            } else {
                // A non-empty second list switches multi-select on, and nothing here switches it
                // back off; it stays on for later loads until setMultiSelect(false) is called.
                if (list != null && list.size() > 0) {
                    mMultiSelect = true;
                }
                mMultiSelectBits = (mMultiSelect) ? new BitSet(mItems.size()) : null;
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < mItems.size(); i++) {
                        AylaGroup group = mItems.get(i);
                        if (list.contains(group)) {
                            mMultiSelectBits.set(i);
                        }
                    }
                }
                notifyDataSetChanged();

            }
        }
    }

    /**
     * Replaces the selection with the rows whose groups appear in list, matched with contains. The
     * bit set must exist, which means multi-select is on and data is loaded. A null or empty list
     * only clears the bits and returns early.
     */
    public void setSelected(ArrayList<AylaGroup> list) {
        mMultiSelectBits.clear();
        if (list == null || list.size() == 0) {
            return;
        }
        for (int i = 0; i < mItems.size(); i++) {
            AylaGroup group = mItems.get(i);
            if (list.contains(group)) {
                mMultiSelectBits.set(i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Walks the list in display order and collects each group whose bit is set.
     */
    public List<AylaGroup> getSelected() {
        ArrayList<AylaGroup> list = new ArrayList<AylaGroup>();
        for (int i = 0; i < mItems.size(); i++) {
            if (mMultiSelectBits.get(i)) {
               list.add(getItem(i));
            }
        }
        return list;
    }

    /**
     * Flips the bit for one row and redraws; the return value is the new state, true when the row
     * is now selected.
     */
    public boolean toggleSelection(int value) {
        boolean select = !mMultiSelectBits.get(value);
        if (select) {
            mMultiSelectBits.set(value);
        } else {
            mMultiSelectBits.clear(value);
        }
        notifyDataSetChanged();
        return select;
    }

    /**
     * Position chosen in single-select mode; -1 means nothing is chosen.
     */
    private int mSelectedIndex = -1;
    public void setSelectedIndex(int value) {
        mSelectedIndex = value;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }
    /**
     * Counts the set bits for the positions of the current list.
     */
    public int getSelectedCount() {
        int selected = 0;
        for (int i = 0; i < mItems.size(); i++) {
            if (mMultiSelectBits.get(i)) {
                selected++;
            }
        }
        return selected;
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
        return (mItems == null) ? 0 : getItem(index).getIdentifier();
    }

    /**
     * Paints a row container. Pressed wins over selected, which wins over the default transparent
     * background, and every TextView child is set to white. The cast requires v to be a
     * RelativeLayout, which matches the containers this adapter registers.
     */
    private void updateView(View v, boolean selected, boolean pressed) {
        int fgc = R.color.white;;
        int bgc = R.color.transparent;

        if (pressed) {
            bgc = R.color.selected;
        } else  if (selected) {
            bgc = R.color.selected_row;
        }
        if (bgc != 0) {
            Resources res = getContext().getResources();
            v.setBackgroundColor(res.getColor(bgc));
            RelativeLayout rl = (RelativeLayout) v;
            for (int i = rl.getChildCount() - 1; i >= 0; i--) {
                View one = rl.getChildAt(i);
                if (one instanceof TextView) {
                    ((TextView) one).setTextColor(res.getColor(fgc));
                }
            }
        }
    }
    /**
     * Touch down gives pressed feedback at once; release or cancel restores the row to its stored
     * bit state. Returning false leaves the event unconsumed, so the click is still delivered.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            updateView(v, true, true);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
                AdapterViewHolder holder = (AdapterViewHolder) v.getTag();
                // The index comes from the holder tagged on the container, so it follows the row
                // that the recycled view was last bound to.
                updateView(v, mMultiSelectBits.get(holder.mIndex), false);
            break;
        }
        return false;
    }

    /**
     * In multi-select mode this flips the row's bit; otherwise it records the row as the single
     * selection. In both cases the row is repainted at once and the listener receives the index
     * and group.
     */
    @Override
    public void onClick(View v) {
        AdapterViewHolder holder = (AdapterViewHolder) v.getTag();
        boolean selected;

        if (mMultiSelect) {
            selected = toggleSelection(holder.mIndex);
        } else {
            selected = true;
            setSelectedIndex(holder.mIndex);
        }

        updateView(v, selected, false);
       
        mListener.onGroupListItemSelected(holder.mIndex,  holder.mRecord);
        
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        AdapterViewHolder holder = null;
        Context context = getContext();

        if (view == null) {
            view = View.inflate(context, mResourceId, null);
            holder = new AdapterViewHolder();
            holder.mItem = (LinearLayout) view.findViewById(R.id.group_list_adapter_item);
            holder.mItemView = (RelativeLayout) view.findViewById(R.id.group_item_container);
            holder.mTitleView = (TextView) view.findViewById(R.id.menu_item);
            holder.mCountView = (TextView) view.findViewById(R.id.count);
            holder.mItemView.setTag(holder);
            // Listeners are attached only when a row is inflated in multi-select mode; a recycled
            // row keeps whatever was attached when it was created.
            if (mMultiSelect) {
                holder.mItemView.setOnTouchListener(this);
                holder.mItemView.setOnClickListener(this);
            }
            view.setTag(holder);
        } else {
            holder = (AdapterViewHolder) view.getTag();
        }
        AylaGroup record = getItem(index);
        holder.mIndex = index; 
        holder.mRecord = record;
        Resources res = context.getResources();

        holder.mTitleView.setText(record.getName());
        // Multi-select rows hide the count and the more indicator and show selection through the
        // background. Single-select rows show both instead.
        if (mMultiSelect) {
            holder.mCountView.setVisibility(View.GONE);
            view.findViewById(R.id.more).setVisibility(View.GONE);
            boolean selected =  mMultiSelectBits.get(index);
            updateView(holder.mItemView, selected, false);
        } else {
            // Zero uses a dedicated string. Other counts go through the plurals resource, with
            // count passed both to pick the form and as the format argument; for example, 3
            // selects the plural form filled in with 3.
            int count = record.getCount();
            String msg = (count == 0) ? res.getString(R.string.device_count_zero):
                res.getQuantityString(R.plurals.device_count, count, count);

            holder.mCountView.setVisibility(View.VISIBLE);
            holder.mCountView.setText(msg);
            view.findViewById(R.id.more).setVisibility(View.VISIBLE);
        }


        return view;
    }

    public static class AdapterViewHolder {
        public int mIndex;
        public LinearLayout mItem;
        public String mText;
        public AylaGroup mRecord;
        public TextView mTitleView;
        public TextView mCountView;
        public RelativeLayout  mItemView;
    }
}
