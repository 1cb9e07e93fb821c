/*
 * Lists the devices in the RemoteModel's group in a multi-select list and removes the selected
 * ones in one request when Save is pressed. The header shows the remote device's name and type
 * icon. Save stays disabled until the model reports itself enabled and the list has been filled.
 * The outcome arrives in onRemoteModelDevicesRemoveComplete, which hides the busy indicator shown
 * at save, shows a toast, and then either closes the fragment or redraws the list.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.adapters.SimpleNodeListAdapter;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.MonitorStatusListener;
import com.mitenia.nexturn.listeners.RemoteModelListener;
import com.mitenia.nexturn.listeners.SimpleNodeListListener;
import com.mitenia.nexturn.models.RemoteModel;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;

/**
 * The RemoteEditFragment is responsible for unpairing devices from the common remote group.
 */
public class RemoteEditFragment extends Fragment implements AylaFragmentListener, MonitorStatusListener, View.OnClickListener, SimpleNodeListListener, RemoteModelListener {

	private static final int LAYOUT_RESOURCE = R.layout.remote_edit_fragment;

	public static final String FRAG_TAG = RemoteEditFragment.class.getSimpleName();
	private static final String LOG_TAG = FRAG_TAG;

	private AylaActivityListener mListener;

	private ArrayList<AylaClientDevice> mItems;

	private SimpleNodeListAdapter mAdapter;
	private ListView mListView;

	private Button mSaveButton;

	private View mView;

	private RemoteModel mRemoteModel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The model comes from AylaMainActivity.getInstance() rather than getActivity(), and the
		// listener is added before any view exists; it is removed in onDestroyView.
		mRemoteModel = RemoteModel.getInstance(AylaMainActivity.getInstance());
		mRemoteModel.addListener(this);

		mView = inflater.inflate(LAYOUT_RESOURCE, container, false);

		mView.findViewById(R.id.action_cancel).setOnClickListener(this);
		mSaveButton = (Button)mView.findViewById(R.id.action_save);
		mSaveButton.setOnClickListener(this);
		mSaveButton.setEnabled(false); // Disable until we get the nodeList

		// Instantiate the list view adapter
		mAdapter = new SimpleNodeListAdapter(getActivity(), this);
		mAdapter.setNodeView(true);

		// Multi-select lets getSelected return several devices for a single removeDevices call.
		mAdapter.setMultiSelect(true);

		mListView = (ListView) mView.findViewById(R.id.list);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		mListView.setAdapter(mAdapter);
		mListView.setClickable(true);

		// Populate nodeList, if available.
		updateView();

		return mView;
	}

	@Override
	public void onDestroyView() {
		if ( mRemoteModel != null ) {
			mRemoteModel.removeListener(this);
		}
		super.onDestroyView();
	}

	@Override
	public void onRemoteModelChange() {
		updateView();
	}

	/**
	 * Single-device add and remove results are ignored here; only the batch removal started by
	 * Save is handled.
	 */
	@Override
	public void onRemoteModelDeviceAddComplete(int error) {
	}

	@Override
	public void onRemoteModelDeviceRemoveComplete(int error) {

	}

	@Override
	public void onRemoteModelDevicesRemoveComplete(int error) {
		// Devices are removed from the remote group
		AylaMainActivity.getInstance().showBusyIndicator(false);
		// Zero means success: the fragment unloads. Any other code keeps it open and reloads the
		// list so the user can try again.
		if(error == 0){
			Toast.makeText(AylaMainActivity.getInstance(), getString(R.string.unpair_remote_success), Toast.LENGTH_LONG).show();
			mListener.onUnloadModalFragment();
		} else {
			Toast.makeText(AylaMainActivity.getInstance(), getString(R.string.unpair_remote_error), Toast.LENGTH_LONG).show();
			updateView();
		}
	}

	/*
	 * Helper methods
	 */

	private void updateView() {
		// Skips drawing while detached; model changes can still arrive.
		if(getActivity() != null){
			AylaClientDevice remoteDevice = mRemoteModel.getRemoteDevice();
			if(remoteDevice != null) {
				remoteDevice.getDevice();
				((TextView)mView.findViewById(R.id.name)).setText(remoteDevice.getName());

				// Update the device type glyph
				Resources res = getResources();
				Drawable icon = null;

				if(remoteDevice.isDoorSensor()) {
					icon = res.getDrawable(R.drawable.ic_action_door_white_100);
				} else if(remoteDevice.isRemoteSwitch()) {
					icon = res.getDrawable(R.drawable.ic_action_remote_white_100);
				} else if(remoteDevice.isLightSwitch()) {
					icon = res.getDrawable(R.drawable.ic_action_lightbulb_white_100);
				} else if(remoteDevice.isSmartPlug()) {
					icon = res.getDrawable(R.drawable.ic_action_outlet_white_100);
				} else if(remoteDevice.isMotionSensor()) {
					icon = res.getDrawable(R.drawable.ic_action_motionsensor_white_100);
				}

				if(icon != null) {
					((ImageView)mView.findViewById(R.id.type_glyph)).setImageDrawable(icon);
				}
			}

			// mItems is replaced, not merged, each time the model changes, so the list mirrors
			// getDevices().
			if (mRemoteModel.isEnabled()) {
				mItems = mRemoteModel.getDevices();
				// Connect the nodelist data model to the list adapter.
				mAdapter.setData(mItems);
				mSaveButton.setEnabled(true);
			} else {
				mSaveButton.setEnabled(false);
			}

		}
	}

	/**
	 * The busy indicator shown here is hidden in onRemoteModelDevicesRemoveComplete, whatever the
	 * result.
	 */
	private void onSaveRemoteGroup() {
		AylaMainActivity.getInstance().showBusyIndicator(true);
		mRemoteModel.removeDevices(mAdapter.getSelected());
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			// Cancel closes the fragment without changing the group.
			case R.id.action_cancel:
				mListener.onUnloadModalFragment();
				break;
			case R.id.action_save:
				onSaveRemoteGroup();
				break;

			default:
				break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof AylaActivityListener) {
			mListener = (AylaActivityListener) activity;
		} else {
			throw new ClassCastException(activity.toString()
					+ " must implement AylaActivityListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.sendView(this);
	}

	/*
	 * AylaFragmentListener methods
	 */

	@Override
	public void onActivateFragment() {
	}

	@Override
	public void onDeactivateFragment() {
	}

	@Override
	public void setData(long id, Object object) {
	}

	@Override
	public void setData(String token, Object object) {
	}

	/**
	 * No title or subtitle is supplied for this fragment.
	 */
	@Override
	public String getFragmentLabel(Resources res) {
		return null;
	}

	@Override
	public String getFragmentSubLabel(Resources res) {
		return null;
	}

	@Override
	public void deviceListChanged(ArrayList<AylaClientDevice> deviceList) {
	}

	@Override
	public void updateArguments(Bundle args) {
	}

	@Override
	public void deviceListComplete(ArrayList<AylaClientDevice> deviceList) {
	}

    /*
     * MonitorStatusListener and SimpleNodeListListener methods
     */

	@Override
	public void onMonitorStatusChanged(AylaClientDevice node) {
	}

	/**
	 * Selection is not tracked here; onSaveRemoteGroup reads it from the adapter at save time.
	 */
	@Override
	public void onSimpleNodeListItemSelected(long serialNumber, AylaClientDevice node) {
	}
}
