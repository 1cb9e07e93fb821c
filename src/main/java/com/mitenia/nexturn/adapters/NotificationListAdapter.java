/*
 * Keeps an in-memory list of sensor datapoints, each wrapped with the device that produced it, and
 * shows each as a row with a type icon, name, status label and formatted date. setProperty and the
 * array form of setData merge new datapoints into the list and skip any already present. The List
 * form of setData replaces the list with a copy. Every mutator holds a lock on the static LOG_TAG
 * string, re-sorts by creation time (newest first by default) and then notifies observers. getView
 * reuses recycled rows through a holder kept in the row's tag.
 */
package com.mitenia.nexturn.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.server.AylaClientDatapoint;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Adapter for presenting a list of events from motion and door sensors
 */
public class NotificationListAdapter extends ArrayAdapter<AylaClientDatapoint> {

	/**
	 * Cached in the row's tag so recycled rows skip findViewById; mIndex and mRecord are
	 * overwritten on every bind.
	 */
	public static class AdapterViewHolder {
		
		public String mText;
		public int mIndex;
		public AylaClientDatapoint mRecord;
		public ImageView mTypeView;
		public TextView mNameView;
		public TextView mValueView;
		public TextView mDateView;
	}

	private static final int RESOURCE_ID = R.layout.notification_list_adapter_item;
	private static final String LOG_TAG = NotificationListAdapter.class.getSimpleName();
	
	/**
	 * Set to true in the constructor and read by PropertyComparator, so lists sort newest first.
	 */
	private boolean mDescending;
	private int mResourceId;
	/**
	 * Becomes null only when setData(List) receives null; getCount and getItem treat null as an
	 * empty list.
	 */
	private List<AylaClientDatapoint> mItems;
	private String statusOpenLabel;
	private String statusClosedLabel;
	private String statusMovementLabel;
	private String statusNoMovementLabel;

	/**
	 * An inner class so it can read mDescending. With mDescending true, a 10:00 point against an
	 * 11:00 point gives a positive result, so 11:00 sorts first. Both createdAt values must parse
	 * to non-null dates.
	 */
	public class PropertyComparator implements Comparator<AylaClientDatapoint> {

		@Override
		public int compare(AylaClientDatapoint lhs, AylaClientDatapoint rhs) {

			Date lhsDate = Utils.parseAylaDate(lhs.createdAt());
			Date rhsDate = Utils.parseAylaDate(rhs.createdAt());

			return mDescending ? rhsDate.compareTo(lhsDate) : lhsDate.compareTo(rhsDate);
		}
		
	}
	
	/**
	 * Status labels are resolved once here so getView does no resource lookups per row.
	 */
	public NotificationListAdapter(Context context) {
		super(context, RESOURCE_ID, android.R.id.text1);
		mDescending = true;
		mResourceId = RESOURCE_ID;
		mItems = new ArrayList<AylaClientDatapoint>();
		this.statusOpenLabel = context.getString(R.string.status_open);
		this.statusClosedLabel = context.getString(R.string.status_closed);
		this.statusMovementLabel = context.getString(R.string.status_movement);
		this.statusNoMovementLabel = context.getString(R.string.status_no_movement);
	}

	/**
	 * An empty or null list invalidates observers; any other list reports a plain change.
	 */
	private void notifyChange() {
		if ((mItems == null) || (mItems.size() == 0)) {
			notifyDataSetInvalidated();
		} else {
			notifyDataSetChanged();
		}
	}

	/**
	 * A datapoint counts as a duplicate when createdAt, updatedAt and value all match;
	 * TextUtils.equals treats two nulls as equal. The device is not compared, and the scan is
	 * linear, so merging k points into n items costs about k·n comparisons.
	 */
	private boolean isAylaDatapointInList(AylaDatapoint dp) {
		boolean found = false;
		for (AylaClientDatapoint dp2 : mItems) {
			AylaDatapoint ayp2 = dp2.mDatapoint;
			if (TextUtils.equals(dp.createdAt(), ayp2.createdAt())) {
				if (TextUtils.equals(dp.updatedAt(), ayp2.updatedAt())) {
					if (TextUtils.equals(dp.value(), ayp2.value())) {
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}
	
	public void setProperty(AylaClientDevice device, AylaProperty property) {
		// LOG_TAG is static, so this lock also serializes calls made on different adapter
		// instances.
		synchronized (LOG_TAG) {
			if (property != null) {
				AylaDatapoint[] datapoints = property.datapoints; 
				for (AylaDatapoint datapoint : datapoints) {
					if (!isAylaDatapointInList(datapoint)) {
						mItems.add(new AylaClientDatapoint(device, datapoint));
					}
				}
				// The list is re-sorted after every merge because new points are appended at the
				// end.
				Collections.sort(mItems, new PropertyComparator());
			}
			// Observers are notified even when property is null and nothing changed.
			notifyChange();
		}
	}
	
	public void setData(AylaClientDevice device, AylaDatapoint[] values) {
		synchronized (LOG_TAG) {
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					if (!isAylaDatapointInList(values[i])) {
						mItems.add(new AylaClientDatapoint(device, values[i]));
					}
				}
				Collections.sort(mItems, new PropertyComparator());
			}
			notifyChange();
		}
	}

	public void setData(List<AylaClientDatapoint> value) {
		synchronized (LOG_TAG) {
			// Replaces the contents instead of merging, and copies the list so sorting never
			// reorders the caller's list.
			mItems = value != null ? new ArrayList<AylaClientDatapoint>(value) : null;
			if (mItems != null) {
				Collections.sort(mItems, new PropertyComparator());
			}
			notifyChange();
		}
	}
	
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}
	
	public AylaClientDatapoint getItem(int index) {
		return mItems == null ? null : mItems.get(index);
	}
	
	public long getItemId(int index) {
		// The id is the position, so it shifts when a merge inserts newer items ahead of a row.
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
			holder.mTypeView = (ImageView) row.findViewById(R.id.type_glyph);
			holder.mNameView = (TextView) row.findViewById(R.id.name);
			holder.mValueView = (TextView) row.findViewById(R.id.value);
			holder.mDateView = (TextView) row.findViewById(R.id.date);
			row.setTag(holder);
		} else {
			holder = (AdapterViewHolder)row.getTag();
		}
		AylaClientDatapoint record = getItem(index);
		holder.mIndex = index;
		holder.mRecord = record;
		String status = "";
		// Only the exact string "1" counts as active; any other value, including null, shows the
		// closed or no-movement label.
		boolean active = TextUtils.equals(record.value(), "1");
		if (record.mDevice == null) {
			// a pushed message: its text is the row's name
		} else if (record.mDevice.isDoorSensor()) {
			status = active ? statusOpenLabel : statusClosedLabel;
		} else {
			status = active ? statusMovementLabel : statusNoMovementLabel;
		}
		holder.mNameView.setText(record.getName());
		holder.mValueView.setText(status);
		holder.mDateView.setText(Utils.mediumFormat(record.createdAt()));
		holder.mTypeView.setImageResource(getTypeGlyph(record.mDevice));
		return row;
		
	}
	
	/**
	 * Returns the notification icon for a null device (a pushed message), 0 for a device matching
	 * no type.
	 */
	private int getTypeGlyph(AylaClientDevice device) {
		// Type checks run in order and the first match wins, so a device reporting several types
		// gets the earliest icon in this chain.
		int ret = 0;
		if (device != null) {
			if (device.isDoorSensor()) {
				ret = R.drawable.ic_action_door_white_100;
			} else if (device.isLightSwitch()) {
				ret = R.drawable.ic_action_lightbulb_white_100;
			} else if (device.isMotionSensor()) {
				ret = R.drawable.ic_action_motionsensor_white_100;
			} else if (device.isRemoteSwitch()) {
				ret = R.drawable.ic_action_remote_white_100;
			} else if (device.isSmartPlug()) {
				ret = R.drawable.ic_action_page_icon_white_100;
			}
		} else {
			ret = R.drawable.ic_notification_icon;
		}
		return ret;
	}
	
}
