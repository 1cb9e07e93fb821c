/*
 * Draws a menu whose items are string resource ids, using the ArrayAdapter's own storage rather
 * than a private list. setData clears that storage and refills it. Each row container sends
 * touches and clicks back to this adapter. A click makes that row the selected index, redraws the
 * rows and tells the MenuListListener. updateView paints the pressed, selected and normal states
 * by changing the background, the text color and the icon of any ImageView child.
 */
package com.mitenia.nexturn.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.listeners.MenuListListener;

import java.util.Arrays;
import java.util.List;

public class MenuListAdapter extends ArrayAdapter<Integer> implements View.OnTouchListener, View.OnClickListener{
	
    private static final int RESOURCE_ID = R.layout.menu_list_adapter_item;
    private static final String LOG_TAG = MenuListAdapter.class.getSimpleName();

    private int mResourceId;
    private MenuListListener mListener;
    

    public MenuListAdapter(Context context, MenuListListener listener) {
        super(context, RESOURCE_ID, android.R.id.text1);
        mListener = listener;
        mResourceId  = R.layout.menu_list_adapter_item;
    }

    /**
     * Clears and then adds through ArrayAdapter, and by default each of these notifies attached
     * views; a null array leaves the menu empty.
     */
    public void setData(Integer[] values) {
        synchronized (LOG_TAG) {
            clear();
            if (values != null) {
                addAll(Arrays.asList(values));
            }   
        }
    }
    
     public void setData(List<Integer> value) {
        synchronized (LOG_TAG) {
            clear();
            if(value != null){
                addAll(value);
            }
        }
    }
     
    /**
     * Starts at 0, so the first item is drawn selected until a click or a call changes it.
     */
    private int mSelectedIndex;
    /**
     * Besides redrawing, this reports the choice to the listener and passes the index as both
     * arguments; a null listener is skipped.
     */
    public void setSelectedIndex(int value) {
        mSelectedIndex = value;
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.onMenuListItemSelected(value, value);
        }
    }
    public int getSelectedIndex() {
        return mSelectedIndex;
    }
    
    /**
     * Pressed changes only the background and keeps the white text and the default icon. Selected
     * also switches to the red icon and the theme colors. Non-ImageView TextView children get the
     * text color.
     */
    private void updateView(View v, boolean selected, boolean pressed) {
    	int iconId = R.drawable.ic_action_add_white_100;
    	
        int fgc = R.color.white;
        int bgc = R.color.transparent;

        if (pressed) {
            bgc = R.color.selected;
        } else if (selected) {
    			iconId = R.drawable.ic_action_add_red_100;
    			fgc = R.color.theme_1;
    			bgc = R.color.theme_3;
        }
        if (bgc != 0) {
            Resources res = getContext().getResources();
            v.setBackgroundColor(res.getColor(bgc));
            RelativeLayout rl = (RelativeLayout) v;
            for (int i = rl.getChildCount() - 1; i >= 0; i--) {
                View one = rl.getChildAt(i);
                if (one instanceof ImageView) {
                    ((ImageView)one).setImageDrawable(res.getDrawable(iconId));
                } else if (one instanceof TextView) {
                    ((TextView) one).setTextColor(res.getColor(fgc));
                }
            }
        }
    }

    /**
     * Release or cancel always repaints the row as unselected. The selected look returns when a
     * click, or any later data change, rebinds rows through getView. Returning false leaves the
     * event unconsumed, so the click still fires.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            updateView(v, true, true);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
                updateView(v, false, false);
            break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        AdapterViewHolder holder = (AdapterViewHolder) v.getTag();
        setSelectedIndex(holder.mIndex);
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        AdapterViewHolder holder = null;
        Context context = getContext();
        
        if (view == null) {
        	view = View.inflate(context, mResourceId, null);
            holder = new AdapterViewHolder();
            holder.mItemView = (RelativeLayout) view.findViewById(R.id.menu_item_container);
            holder.mTitleView = (TextView) view.findViewById(R.id.menu_item);
                holder.mItemView.setOnTouchListener(this);
                holder.mItemView.setOnClickListener(this);
            // With the holder on the container, onClick can read the bound index straight from the
            // clicked view.
            holder.mItemView.setTag(holder);
            view.setTag(holder);
        } else {
            holder = (AdapterViewHolder) view.getTag();
        }
        Integer record = getItem(index);
        holder.mIndex = index; 
        holder.mRecord = record;
        // Each item is a string resource id, so the title is looked up in resources each time the
        // row is bound.
        holder.mTitleView.setText(context.getString(record));

        // The row's look is set again on every bind, so a recycled view never keeps the state of
        // the row it showed before.
        updateView(holder.mItemView, (mSelectedIndex == index), false);
        return view;
    }
    

    public static class AdapterViewHolder {
        public int mIndex;
        public String mText;
        public Integer mRecord;
        public TextView mTitleView;
        public RelativeLayout  mItemView;
    }
}
