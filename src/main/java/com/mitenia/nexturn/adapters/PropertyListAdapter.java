/*
 * Shows the datapoints of one device property as rows holding a value label and a date. Each
 * setter builds a new list, sorts it newest first by creation time under a lock on the static
 * LOG_TAG, and notifies observers. getView formats the value as whole watts when power-usage mode
 * is on, and otherwise as a motion or open/closed label chosen by the device. setDevice and
 * setPowerUsage do not notify, so they take effect on the next refresh or data set.
 */
package com.mitenia.nexturn.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Adapter for presenting the datapoints of a single device property
 */
public class PropertyListAdapter extends ArrayAdapter<AylaDatapoint> {

	public static class AdapterViewHolder {
		
		public String mText;
		public int mIndex;
		public AylaDatapoint mRecord;
		public LinearLayout mItem;
		public RelativeLayout mItemView;
		public TextView mValueView;
		public TextView mDateView;
	}

	private static final int RESOURCE_ID = R.layout.property_list_adapter_item;
	private static final String LOG_TAG = PropertyListAdapter.class.getSimpleName();
	
	/**
	 * A null device makes getView fall back to open/closed labels.
	 */
	private AylaClientDevice mDevice;
	private boolean mDescending;
	/**
	 * When true, this takes precedence over mDevice in getView.
	 */
	private boolean mPowerUsage;
	private int mResourceId;
	/**
	 * Stays null until the first setter runs; getCount reports 0 until then.
	 */
	private List<AylaDatapoint> mItems;

	/**
	 * Gives the same ordering as the notification adapter: newest first while mDescending is true.
	 * Both createdAt values must parse to non-null dates.
	 */
	public class PropertyComparator implements Comparator<AylaDatapoint> {

		@Override
		public int compare(AylaDatapoint lhs, AylaDatapoint rhs) {

			Date lhsDate = Utils.parseAylaDate(lhs.createdAt());
			Date rhsDate = Utils.parseAylaDate(rhs.createdAt());

			return mDescending ? rhsDate.compareTo(lhsDate) : lhsDate.compareTo(rhsDate);
		}
		
	}
	
	public PropertyListAdapter(Context context) {
		super(context, RESOURCE_ID, android.R.id.text1);
		mDescending = true;
		mResourceId = RESOURCE_ID;
	}

	private void notifyChange() {
		if ((mItems == null) || (mItems.size() == 0)) {
			notifyDataSetInvalidated();
		} else {
			notifyDataSetChanged();
		}
	}

	public void setDevice(AylaClientDevice device) {
		mDevice = device;
	}
	
	public void setPowerUsage(boolean value) {
		mPowerUsage = value;
	}
	
	public void setProperty(AylaProperty property) {
		synchronized (LOG_TAG) {
			// A fresh list each time, so earlier datapoints are dropped; a null property leaves it
			// empty and invalidates observers.
			mItems = new ArrayList<AylaDatapoint>();
			if (property != null) {
				AylaDatapoint[] datapoints = property.datapoints; 
				for (AylaDatapoint datapoint : datapoints) {
					mItems.add(datapoint);
				}
				Collections.sort(mItems, new PropertyComparator());
			}
			notifyChange();
		}
	}
	
	public void setData(AylaDatapoint[] values) {
		synchronized (LOG_TAG) {
			mItems = new ArrayList<AylaDatapoint>();
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					mItems.add(values[i]);
				}
				Collections.sort(mItems, new PropertyComparator());
			}
			notifyChange();
		}
	}

	public void setData(ArrayList<AylaDatapoint> value) {
		synchronized (LOG_TAG) {
			// Copies the list before sorting so the caller's list keeps its order; null makes the
			// adapter empty.
			mItems = value != null ? new ArrayList<AylaDatapoint>(value) : null;
			if (mItems != null) {
				Collections.sort(mItems, new PropertyComparator());
			}
			notifyChange();
		}
	}
	
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}
	
	public AylaDatapoint getItem(int index) {
		return mItems == null ? null : mItems.get(index);
	}
	
	public long getItemId(int index) {
		return index;
	}

	public static class SimpleErrorContainer extends AylaClientDevice {
		public String mMessage;
		public SimpleErrorContainer(Context context, String message) {
			super(context);
			mMessage = message;
		}
	}
	
	@Override 
	public View getView(int index, View row, ViewGroup parent) {
		AdapterViewHolder holder;
		if (row == null) {
			row = View.inflate(getContext(), mResourceId, null);
			holder = new AdapterViewHolder();
			holder.mItem = (LinearLayout) row.findViewById(R.id.property_list_adapter_item);
			holder.mItemView = (RelativeLayout) row.findViewById(R.id.property_item_container);
			holder.mValueView = (TextView) row.findViewById(R.id.value);
			holder.mDateView = (TextView) row.findViewById(R.id.date);
			row.setTag(holder);
		} else {
			holder = (AdapterViewHolder)row.getTag();
		}
		AylaDatapoint record = getItem(index);
		holder.mIndex = index;
		holder.mRecord = record;
		String status = null;
		Context context = getContext();
		// The raw value is read as hex after a lowercase "0x" prefix, otherwise as decimal, then
		// integer-divided by 100. For example, "0x2710" gives 10000, shown as "100 W", and "12345"
		// shows "123 W". A parse failure, such as "0X10", a bare "0x" or an out-of-int-range
		// number, is caught and the raw string is shown as it is.
		if (mPowerUsage) {
			status = record.value();
			if (!TextUtils.isEmpty(status)) {
				try {
					int value;
					if (status.startsWith("0x")) {
						value = Integer.parseInt(status.substring(2), 16);
					} else {
						value = Integer.parseInt(status);
					}
					value = value / 100;

					status = value + " W";
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else if (mDevice != null) {
			if (mDevice.isMotionSensor()) {
				status = context.getString(TextUtils.equals(record.value(), "1") ? R.string.motion_detected : R.string.motion_stopped);
			} else {
				status = context.getString(TextUtils.equals(record.value(), "1") ? R.string.status_open : R.string.status_closed);
			}
		} else {
			status = context.getString(TextUtils.equals(record.value(), "1") ? R.string.status_open : R.string.status_closed);
		}
		holder.mValueView.setText(status);
		holder.mDateView.setText(Utils.mediumFormat(record.createdAt()));
		return row;
		
	}
	
}
