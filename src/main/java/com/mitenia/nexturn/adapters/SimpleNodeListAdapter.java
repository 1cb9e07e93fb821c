/*
 * Feeds a list view with device records and draws each row in one of two layouts: a text row
 * showing a category, or a node row with a glyph and a name. Data arrives through setData or
 * setErrorMessage. These replace the item list and then rebuild the multi-select bit set before
 * the view refreshes. Selection is held either as one index (single mode) or as one bit per row
 * position (multi mode). Clicks and touches on a row update that state, recolour the row and
 * report the pick to the listener. Because the bit set is rebuilt on each data change, a multi
 * selection survives only through the three-argument setData or a later setSelected.
 */
package com.mitenia.nexturn.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.aaml.AylaDeviceNode;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.listeners.SimpleNodeListListener;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class SimpleNodeListAdapter extends ArrayAdapter<AylaClientDevice> implements View.OnTouchListener, View.OnClickListener {
    private static final String LOG_TAG = SimpleNodeListAdapter.class.getSimpleName();
    private static final int RESOURCE_ID = R.layout.menu_list_adapter_item;
    /**
     * Placeholder row that carries a message string; getView shows that message as the category
     * when the record's isNode() is false.
     */
    public static class SimpleErrorContainer extends AylaClientDevice {
        public String mMessage;

        public SimpleErrorContainer(Context context, String message) {
            super(context);
            mMessage = message;
        }
    }

    /**
     * Per-row cache of child views, stored with setTag on both row containers and on the root so
     * the touch and click handlers can reach it. mIndex and mRecord are rewritten on every bind,
     * so a recycled row always points at its current position.
     */
    public static class AdapterViewHolder {
        public TextView mTitleView;
        public View mItemView;
        public View mNodeItem;
        public ImageView mNodeGlyph;
        public TextView mNodeName;
        public AylaClientDevice mRecord;
        public int mIndex;
        public String mText;
    }

    private List<AylaClientDevice> mItems;
    private String mErrorString;
    private SimpleNodeListListener mListener;
    /**
     * Single-select row index, where -1 means no row is selected; clearErrorMessage and
     * setErrorMessage reset it, setData does not.
     */
    private int mSelectedIndex = -1;
    private int mResourceId;
    private boolean mMultiSelect;
    private boolean mNodeView;
    /**
     * One bit per row position in multi-select mode, null in single mode or when the list is
     * empty. Bits mark positions in the current mItems, not records.
     */
    private BitSet mMultiSelectBits;
    /**
     * Localized category labels are read once in the constructor so getView needs no resource
     * lookups per row.
     */
    private String mDevicePlugLabel;
    private String mDeviceDimmableLightLabel;
    private String mDeviceLightLabel;
    private String mDeviceDoorSensorLabel;
    private String mDeviceRemoteLabel;
    private String mDeviceMotionSensorLabel;
    private String mDeviceNoneLabel;

    public SimpleNodeListAdapter(Context context, SimpleNodeListListener listener) {
        // getView is overridden and inflates mResourceId itself, so the base class's text1 binding
        // is not used to fill rows.
        super(context, RESOURCE_ID, android.R.id.text1);

        mListener = listener;
        mResourceId = RESOURCE_ID;

        mDevicePlugLabel = context.getString(R.string.device_plug);
        mDeviceDimmableLightLabel = context.getString(R.string.device_dimmable_light);
        mDeviceLightLabel = context.getString(R.string.device_light);
        mDeviceDoorSensorLabel = context.getString(R.string.device_door_sensor);
        mDeviceRemoteLabel = context.getString(R.string.device_remote);
        mDeviceMotionSensorLabel = context.getString(R.string.device_motion_sensor);
        mDeviceNoneLabel = context.getString(R.string.device_none);
    }

    /**
     * Must run after mItems is replaced, because the new bit set is sized from it. An empty or
     * null list invalidates the view; otherwise the view is told the data changed.
     */
    private void notifyChange() {
        if (mItems == null || mItems.size() == 0) {
            mMultiSelectBits = null;
            super.notifyDataSetInvalidated();
        } else {
            mMultiSelectBits = mMultiSelect ? new BitSet(mItems.size()) : null;
            super.notifyDataSetChanged();
        }
    }

    public void setNodeView(boolean value) {
        mNodeView = value;
    }

    /**
     * Only sets the flag; the bit set is allocated by the next notifyChange, so call this before
     * setData.
     */
    public void setMultiSelect(boolean value) {
        mMultiSelect = value;
    }

    public void clearErrorMessage() {
        // Every data setter locks on the same static string, so list replacements from different
        // threads do not interleave.
        synchronized (LOG_TAG) {
            mSelectedIndex = -1;
            mErrorString = null;
            mItems = new ArrayList<AylaClientDevice>();
            notifyChange();
        }
    }

    public void setErrorMessage(int res) {
        setErrorMessage(getContext().getString(res));
    }

    /**
     * Leaves exactly one row, so getCount returns 1 and that row shows the message.
     */
    public void setErrorMessage(String value) {
        synchronized (LOG_TAG) {
            mSelectedIndex = -1;
            mErrorString = value;
            mItems = new ArrayList<AylaClientDevice>();
            mItems.add(new SimpleErrorContainer(getContext(), mErrorString));
            notifyChange();
        }
    }

    /**
     * Keeps every element, nodes or not, unlike the List overloads below.
     */
    public void setData(AylaClientDevice[] values) {
        synchronized (LOG_TAG) {
            // Setup the collections
            mItems = new ArrayList<AylaClientDevice>();

            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                    mItems.add(values[i]);
                }
            }

            notifyChange();
        }
    }

    public void setData(List<AylaClientDevice> value) {
        synchronized (LOG_TAG) {
            // Setup the collections
            mItems = new ArrayList<AylaClientDevice>();

            // Only records whose isNode() returns true are kept, so the adapter's positions differ
            // from the input list's positions when non-nodes are dropped.
            if (value != null && value.size() > 0) {
                for (AylaClientDevice record : value) {
                    if (record.isNode()) {
                        mItems.add(record);
                    }
                }
            }

            notifyChange();
        }
    }

    public void setData(List<AylaClientDevice> value, List<AylaClientDevice> selected) {
        synchronized (LOG_TAG) {
            // Setup the collections
            mItems = new ArrayList<AylaClientDevice>();

            if (value != null && value.size() > 0) {
                for (AylaClientDevice record : value) {
                    if (record.isNode()) {
                        mItems.add(record);
                    }
                }
            }

            // Repeats notifyChange inline so that the selection bits can be filled after
            // allocation and before the change notice. A non-empty selected list switches
            // multi-select on and leaves it on.
            if (mItems == null || mItems.size() == 0) {
                mMultiSelectBits = null;
                super.notifyDataSetInvalidated();
            } else {
                if (selected != null && selected.size() > 0) {
                    mMultiSelect = true;
                }

                mMultiSelectBits = mMultiSelect ? new BitSet(mItems.size()) : null;

                if (selected != null && selected.size() > 0) {
                    for (int index = 0; index < mItems.size(); index++) {
                        // Matching uses the records' equals; for example items [A, B, C] with
                        // selected [C] sets bit 2, and getSelected then returns [C].
                        if (selected.contains(mItems.get(index))) {
                            mMultiSelectBits.set(index);
                        }
                    }
                }
                super.notifyDataSetChanged();
            }
        }
    }

    public void setSelected(ArrayList<AylaClientDevice> selected) {
        // Clears every bit first, so a null or empty list leaves nothing selected; the bit set
        // must already exist, which needs multi-select on and a non-empty list.
        mMultiSelectBits.clear();
        if (selected == null || selected.size() == 0) {
            return;
        }

        for (int i = 0; i < mItems.size(); i++) {
            AylaClientDevice record1 = mItems.get(i);
            if (selected.contains(record1)) {
                mMultiSelectBits.set(i);
            }
        }
        super.notifyDataSetChanged();
    }

    public ArrayList<AylaClientDevice> getSelected() {
        ArrayList<AylaClientDevice> selected = new ArrayList<AylaClientDevice>();
        // Walks positions in order, so the result keeps list order regardless of the order in
        // which rows were picked.
        for (int i = 0; i < mItems.size(); i++) {
            if (mMultiSelectBits.get(i)) {
                AylaClientDevice record = getItem(i);
                selected.add(record);
            }
        }

        return selected;
    }

    public boolean toggleSelection(int index) {
        // Flips one bit and returns the new state, true when the row is now selected; onClick uses
        // the returned value to colour the row at once.
        boolean value = !mMultiSelectBits.get(index);

        if (value) {
            mMultiSelectBits.set(index);
        } else {
            mMultiSelectBits.clear(index);
        }

        super.notifyDataSetChanged();
        return value;
    }

    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        super.notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public AylaClientDevice getItem(int index) {
        return mItems == null ? null : mItems.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id comes from the record's identifier, not from its position.
        return mItems == null ? 0 : getItem(index).getIdentifier();
    }

    /**
     * Pressed wins over selected, and selected wins over idle. The text stays white in every case,
     * and only the background changes.
     */
    private void updateView(View v, boolean selected, boolean pressed) {
        int fgColorId = 0;
        int bgColorId = 0;

        if (pressed) {
            fgColorId = R.color.white;
            bgColorId = R.color.selected;
        } else if (selected) {
            fgColorId = R.color.white;
            bgColorId = R.color.selected_row;
        } else {
            fgColorId = R.color.white;
            bgColorId = R.color.transparent;
        }

        if (bgColorId != 0) {
            Resources res = getContext().getResources();
            v.setBackgroundColor(res.getColor(bgColorId));

            // The container is cast to RelativeLayout, so both row containers in the layout must
            // be RelativeLayouts. Only direct TextView children are recoloured.
            RelativeLayout rl = (RelativeLayout) v;
            for (int i = rl.getChildCount() - 1; i >= 0; i--) {
                View view = rl.getChildAt(i);

                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    tv.setTextColor(res.getColor(fgColorId));
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the event still reaches the click listener.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                updateView(v, true, true);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // On release or cancel the row goes back to its resting colour; in single mode
                // that is always the idle colour, and onClick then repaints the picked row.
                AdapterViewHolder holder = (AdapterViewHolder) v.getTag();
                updateView(v, mMultiSelect && mMultiSelectBits.get(holder.mIndex), false);
                break;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        AdapterViewHolder holder = (AdapterViewHolder) v.getTag();
        // Only rows whose record reports isNode() react to clicks.
        if (holder.mRecord.isNode()) {
            boolean selected = true;

            if (mMultiSelect) {
                selected = toggleSelection(holder.mIndex);
            } else {
                // The refresh triggered here repaints the previously selected row as idle;
                // selected stays true for the clicked row.
                setSelectedIndex(holder.mIndex);
            }

            updateView(v, selected, false);
            mListener.onSimpleNodeListItemSelected(holder.mIndex, holder.mRecord);
        }
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        AdapterViewHolder holder = null;

        if (view == null) {
            view = View.inflate(getContext(), mResourceId, null);

            holder = new AdapterViewHolder();

            holder.mItemView = view.findViewById(R.id.menu_item_container);
            holder.mTitleView = (TextView) view.findViewById(R.id.menu_item);
            holder.mItemView.setOnTouchListener(this);
            holder.mItemView.setOnClickListener(this);
            holder.mItemView.setTag(holder);

            holder.mNodeItem = view.findViewById(R.id.node_item_container);
            holder.mNodeGlyph = (ImageView) view.findViewById(R.id.node_glyph);
            holder.mNodeName = (TextView) view.findViewById(R.id.node_name);
            holder.mNodeItem.setOnTouchListener(this);
            holder.mNodeItem.setOnClickListener(this);
            holder.mNodeItem.setTag(holder);

            // Both containers and the root share one holder, so all handlers see the same index
            // and record.
            view.setTag(holder);
        } else {
            holder = (AdapterViewHolder) view.getTag();
        }

        AylaClientDevice record = getItem(index);
        int drawableId = 0;
        String category = null;

        holder.mIndex = index;
        holder.mRecord = record;

        // Make sure only one of the possible views are visible
        holder.mItemView.setVisibility(mNodeView ? View.GONE : View.VISIBLE);
        holder.mNodeItem.setVisibility(mNodeView ? View.VISIBLE : View.GONE);

        if (record.isNode()) {
            AylaDeviceNode node = record.getDeviceNode();

            if (node != null) {
                // The node model is the default category, replaced by a localized label when a
                // type test matches. Order matters: a record that answers true to both dimmable
                // and plain light tests gets the dimmable label.
                category = node.model;

                if (record.isSmartPlug()) {
                    drawableId = R.drawable.ic_action_outlet_white_100;
                    category = mDevicePlugLabel;
                } else if (record.isDimmableLightSwitch()) {
                    drawableId = R.drawable.ic_action_lightbulb_white_100;
                    category = mDeviceDimmableLightLabel;
                } else if (record.isLightSwitch()) {
                    drawableId = R.drawable.ic_action_lightbulb_white_100;
                    category = mDeviceLightLabel;
                } else if (record.isDoorSensor()) {
                    drawableId = R.drawable.ic_action_door_white_100;
                    category = mDeviceDoorSensorLabel;
                } else if (record.isRemoteSwitch()) {
                    drawableId = R.drawable.ic_action_remote_white_100;
                    category = mDeviceRemoteLabel;
                } else if (record.isMotionSensor()) {
                    drawableId = R.drawable.ic_action_motionsensor_white_100;
                    category = mDeviceMotionSensorLabel;
                }
            }
        } else if (record instanceof SimpleErrorContainer) {
            category = ((SimpleErrorContainer) record).mMessage;
        }

        // Reached for records that are neither nodes nor error rows, for unmatched nodes with no
        // model, and for nodes without a device node.
        if (category == null) {
            category = mDeviceNoneLabel;
        }

        holder.mTitleView.setText(category);

        // Set the drawable image
        if (mNodeView && drawableId != 0) {
            Drawable drawable = getContext().getResources().getDrawable(drawableId);
            holder.mNodeGlyph.setImageDrawable(drawable);
        }

        holder.mNodeName.setText(record.getName());

        // Multi mode reads the row's bit and single mode compares against mSelectedIndex; both
        // containers are painted because only one is visible.
        boolean selected = mMultiSelect ? mMultiSelectBits.get(index) : mSelectedIndex == index;
        updateView(holder.mItemView, selected, false);
        updateView(holder.mNodeItem, selected, false);

        return view;
    }
}
