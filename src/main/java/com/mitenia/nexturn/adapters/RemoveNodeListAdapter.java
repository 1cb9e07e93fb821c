/*
 * Lists node devices for the user to pick one for removal; each row shows a type glyph and the
 * device name. The adapter is the touch and click listener for each row's container view. A press
 * tints the row; a click on a node row keeps the selected tint and reports the index and device to
 * the SimpleNodeListListener. The array form of setData keeps every entry, while the ArrayList
 * form keeps only nodes. Each bind resets the row colours, so a recycled row does not keep an
 * earlier highlight.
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

/**
 * Adapter for presenting a list of node devices that can be selected for removal
 */
public class RemoveNodeListAdapter extends ArrayAdapter<AylaClientDevice> implements View.OnTouchListener, View.OnClickListener {

	/**
	 * Stored on both the row and its container view; onClick receives the container and reads the
	 * holder from its tag.
	 */
	public static class AdapterViewHolder {
		
		public String mText;
		public int mIndex;
		public AylaClientDevice mRecord;
		public View mNodeItem;
		public ImageView mNodeGlyph;
		public TextView mNodeName;
	}

	private static final int RESOURCE_ID = R.layout.remove_list_adapter_item;
	private static final String LOG_TAG = RemoveNodeListAdapter.class.getSimpleName();
	
	private int mResourceId;
	/**
	 * Null until the first setData call; getCount and getItem treat null as empty.
	 */
	private ArrayList<AylaClientDevice> mItems;
	private SimpleNodeListListener mListener;

	private String mDevicePlugLabel;
	private String mDeviceLightLabel;
	private String mDeviceDoorSensorLabel;
	private String mDeviceRemoteLabel;
	private String mDeviceMotionSensorLabel;
	private String mDeviceNoneLabel;
	
	/**
	 * The listener is held for onClick; device-type labels are resolved once here so getView does
	 * no resource lookups per row.
	 */
	public RemoveNodeListAdapter(Context context, SimpleNodeListListener listener) {
		super(context, RESOURCE_ID, android.R.id.text1);
		mListener = listener;
		mResourceId = RESOURCE_ID;
		mDevicePlugLabel = context.getString(R.string.device_plug);
		mDeviceLightLabel = context.getString(R.string.device_light);
		mDeviceDoorSensorLabel = context.getString(R.string.device_door_sensor);
		mDeviceRemoteLabel = context.getString(R.string.device_remote);
		mDeviceMotionSensorLabel = context.getString(R.string.device_motion_sensor);
		mDeviceNoneLabel = context.getString(R.string.device_none);
	}

	private void notifyChange() {
		if ((mItems == null) || (mItems.size() == 0)) {
			notifyDataSetInvalidated();
		} else {
			notifyDataSetChanged();
		}
	}

	/**
	 * Keeps every element without applying the isNode filter used by the ArrayList overload.
	 */
	public void setData(AylaClientDevice[] values) {
		synchronized (LOG_TAG) {
			mItems = new ArrayList<AylaClientDevice>();
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					mItems.add(values[i]);
				}
			}
			notifyChange();
		}
	}

	public void setData(ArrayList<AylaClientDevice> value) {
		synchronized (LOG_TAG) {
			mItems = new ArrayList<AylaClientDevice>();
			// Non-node devices are dropped here; a null or empty list leaves the adapter empty and
			// invalidates observers.
			if ((value != null) && (value.size() > 0)) {
				for (AylaClientDevice device : value) {
					if (device.isNode()) {
						mItems.add(device);
					}
				}
			}
			notifyChange();
		}
	}
	
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}
	
	public AylaClientDevice getItem(int index) {
		return mItems == null ? null : mItems.get(index);
	}
	
	public long getItemId(int index) {
		// The id comes from the device's identifier, not its position, so it follows the device
		// when the list is rebuilt.
		return (mItems == null) ? 0L : getItem(index).getIdentifier();
	}

	public static class SimpleErrorContainer extends AylaClientDevice {
		public String mMessage;
		public SimpleErrorContainer(Context context, String message) {
			super(context);
			mMessage = message;
		}
	}
	
	/**
	 * Pressed takes priority over selected. Pressed uses the selected colour, selected uses
	 * selected_row, and neither gives a transparent background; text is always white. The view
	 * must be a RelativeLayout, and only its direct TextView children are recoloured.
	 */
	private void updateView(View row, boolean selected, boolean pressed) {
		int foreground;
		int background;
		if (pressed) {
			foreground = R.color.white;
			background = R.color.selected;
		} else if (selected ) {
			foreground = R.color.white;
			background = R.color.selected_row;
		} else {
			foreground = R.color.white;
			background = R.color.transparent;
		}
		Resources res = getContext().getResources();
		row.setBackgroundColor(res.getColor(background));
		RelativeLayout vg = (RelativeLayout) row;
		int count = vg.getChildCount();
		View view;
		TextView tv;
		for (int i = count - 1; i >= 0; i--) {
			view = vg.getChildAt(i);
			if (view instanceof TextView) {
				tv = (TextView) view;
				tv.setTextColor(res.getColor(foreground));
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Returns false so the touch is not consumed and the view can still fire its click. The
		// listener runs before the view handles ACTION_UP, so the reset on UP comes first and
		// onClick then reapplies the selected tint.
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			updateView(v,true,true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			updateView(v,false,false);
			break;
		}

		return false;
	}

	@Override
	public void onClick(View view) {
		final AdapterViewHolder tag = (AdapterViewHolder) view.getTag();
		// Only node rows report a selection; a click on any other record does nothing.
		if (tag.mRecord.isNode()) {
			updateView(view, true, false);
			mListener.onSimpleNodeListItemSelected(tag.mIndex, tag.mRecord);
		}
	}

	@Override 
	public View getView(int index, View row, ViewGroup parent) {
		AdapterViewHolder holder;
		if (row == null) {
			row = View.inflate(getContext(), mResourceId, null);
			holder = new AdapterViewHolder();
			holder.mNodeItem = row.findViewById(R.id.node_item_container);
			holder.mNodeGlyph = (ImageView) row.findViewById(R.id.node_glyph);
			holder.mNodeName = (TextView) row.findViewById(R.id.node_name);
			holder.mNodeItem.setOnTouchListener(this);
			holder.mNodeItem.setOnClickListener(this);
			holder.mNodeItem.setTag(holder);
			row.setTag(holder);
		} else {
			holder = (AdapterViewHolder)row.getTag();
		}
		AylaClientDevice record = getItem(index);
		holder.mIndex = index;
		holder.mRecord = record;

		String nodeName = null;
		int resId = 0;

		// Type checks run in order and the first match wins. A non-node or a node with no device
		// node gets resId 0, so no glyph is set.
		if (record.isNode()) {
			AylaDeviceNode node = record.getDeviceNode();
			if (node!= null) {
				nodeName = node.model;
				if (record.isSmartPlug()) {
					resId = R.drawable.ic_action_outlet_white_100;
					nodeName = mDevicePlugLabel;
				} else if (record.isLightSwitch()) {
					resId = R.drawable.ic_action_lightbulb_white_100;
					nodeName = mDeviceLightLabel;
				} else if (record.isDoorSensor()) {
					resId = R.drawable.ic_action_door_white_100;
					nodeName = mDeviceDoorSensorLabel;
				} else if (record.isRemoteSwitch()) {
					resId = R.drawable.ic_action_remote_white_100;
					nodeName = mDeviceRemoteLabel;
				} else if (record.isMotionSensor()) {
					resId = R.drawable.ic_action_motionsensor_white_100;
					nodeName = mDeviceMotionSensorLabel;
				}
			}
		} else if (record instanceof RemoveNodeListAdapter.SimpleErrorContainer) {
			nodeName = ((SimpleErrorContainer) record).mMessage;
		}
		if (nodeName == null) {
			nodeName = mDeviceNoneLabel;
		}

		if (resId != 0) {
			Context context = getContext();
			Resources resources = context.getResources();
			Drawable image = resources.getDrawable(resId);
			holder.mNodeGlyph.setImageDrawable(image);
		}
		holder.mNodeName.setText(record.getName());
		// updateView casts this container to RelativeLayout, so node_item_container in the layout
		// must be one; the reset clears any highlight left from an earlier bind.
		updateView(holder.mNodeItem, false, false);
		return row;
	}
}
