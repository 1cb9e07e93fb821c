/*
 * Shows one device, chosen by the id stored under "BUNDLE_DEVICE_ID" in the arguments, with a
 * button that asks RemoteModel to add that device to the remote group. updateDevice is the single
 * entry point for the device: it runs from onCreateView, onResume and updateArguments, resets the
 * pairing state and redraws the name, icon and button. Every RemoteModel callback redraws only the
 * button from the model's current state. Clicks either start pairing or ask the host activity,
 * captured in onAttach, to unload this modal fragment.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.listeners.RemoteModelListener;
import com.mitenia.nexturn.models.RemoteModel;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;

/**
 * The PairRemoteFragment is responsible for pairing a device to the common remote group.
 */
public class PairRemoteFragment extends Fragment implements 
    AylaFragmentListener, View.OnClickListener, RemoteModelListener {

    private static final int LAYOUT_RESOURCE = R.layout.pair_remote_fragment;

	public static final String FRAG_TAG = PairRemoteFragment.class.getSimpleName();
	private static final String LOG_TAG = FRAG_TAG;

	private AylaActivityListener mListener;

    private AylaClientDevice mDevice;
    private long mDeviceId;
    private Button mPairRemote;

    private View mView;
    /**
     * Overwritten by updateArguments and cleared in onDestroyView, so a recreated view reads
     * getArguments() again and loses any bundle passed later.
     */
    private Bundle mArgs = null;

    private RemoteModel mRemoteModel;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRemoteModel = RemoteModel.getInstance(getActivity());

    	mView = inflater.inflate(LAYOUT_RESOURCE, container, false);

        mPairRemote = (Button)mView.findViewById(R.id.action_pair_remote);
        mPairRemote.setOnClickListener(this);
        mView.findViewById(R.id.action_back_to_device).setOnClickListener(this);

        // If mArgs is null (first launch) get new arguments, else use stored
        mArgs = (mArgs != null) ? mArgs : getArguments();
        updateDevice(mArgs);

        // Registered only after the first draw; the matching removeListener is in onDestroyView.
        mRemoteModel.addListener(this);

        return mView;
    }
    
    @Override
    public void onDestroyView() {
        mArgs = null;
        // The model is unregistered and dropped with the view, and onCreateView fetches it again.
        if ( mRemoteModel != null ) {
            mRemoteModel.removeListener(this);
            mRemoteModel = null;
        }
    	super.onDestroyView();
    	mView = null;
    }

    @Override
    public void onRemoteModelChange() {
        // All four callbacks ignore the error code and redraw the button from the model's pairing
        // state.
        updatePairRemoteButton(mDevice);
    }

    @Override
    public void onRemoteModelDeviceAddComplete(int error) {
        updatePairRemoteButton(mDevice);
    }

    @Override
    public void onRemoteModelDeviceRemoveComplete(int error) {
        updatePairRemoteButton(mDevice);
    }

    @Override
    public void onRemoteModelDevicesRemoveComplete(int error) {
        updatePairRemoteButton(mDevice);
    }

    /**
     * With null args nothing changes and the previous device stays shown. Because onResume also
     * calls this, every resume resets the device's pair state.
     */
    private void updateDevice(Bundle args) {
        if (args != null) {
            mDeviceId = args.getLong("BUNDLE_DEVICE_ID");
            mDevice = AylaAPIDevice.getDeviceById(mDeviceId);
            
            // Reset the pairing state for this device
            mRemoteModel.resetPairState(mDevice);
            updateView(mDevice);
        }
    }

    private void updateView(AylaClientDevice device) {
		// Skips drawing while detached, since getString and getResources need an activity.
		if (getActivity() != null) {
			mDevice = device;

			((TextView) mView.findViewById(R.id.label2)).setText(getString(((mRemoteModel.hasRemoteDevice() == true)?R.string.remote_pairing_instructions:R.string.no_remote_found)));

			// Provisional only; updatePairRemoteButton at the end of this method sets the enabled
			// state again.
			mPairRemote.setEnabled(mRemoteModel.hasRemoteDevice());

	        // Update the endpoint text and its icon
			if (mDevice != null) {
				mDevice.getDevice();
				((TextView) mView.findViewById(R.id.name)).setText(mDevice.getName());

				// Update the device type glyph
				Resources res = getResources();
				Drawable icon = null;

				// Checked in this order, so a device matching several types gets the first icon;
				// if none match, the glyph keeps its previous image.
				if (mDevice.isDoorSensor()) {
					icon = res.getDrawable(R.drawable.ic_action_door_white_100);
				} else if (mDevice.isRemoteSwitch()) {
					icon = res.getDrawable(R.drawable.ic_action_remote_white_100);
				} else if (mDevice.isLightSwitch()) {
					icon = res.getDrawable(R.drawable.ic_action_lightbulb_white_100);
				} else if (mDevice.isSmartPlug()) {
					icon = res.getDrawable(R.drawable.ic_action_outlet_white_100);
				} else if (mDevice.isMotionSensor()) {
					icon = res.getDrawable(R.drawable.ic_action_motionsensor_white_100);
				}

				if (icon != null) {
					((ImageView) mView.findViewById(R.id.type_glyph)).setImageDrawable(icon);
				}
			}

			updatePairRemoteButton(device);
		}
	}

	/**
	 * Three outcomes: model ready, styled by pair state; not ready but already paired, shown as
	 * success and enabled; otherwise "connecting to service" and disabled.
	 */
	private void updatePairRemoteButton(AylaClientDevice device) {
        // Turn off the pairing button if we're busy
        boolean ready = mRemoteModel.isReady(device);
        if(ready){
            // Starts from whether a remote exists, and only Connecting forces it off. For example,
            // Failure with a remote gives white text on the failure background with the button
            // enabled, so the user can retry.
            boolean enable = mRemoteModel.hasRemoteDevice();

            RemoteModel.PairState pairState = mRemoteModel.getPairState(mDevice);
            int bgResID = R.drawable.button_page_white;
            int textColorResID = R.color.textcolor_red;
            switch (pairState) {
                case Connecting:
                    enable = false;
                    mPairRemote.setText(getString(R.string.pairing_please_wait));
                    break;
                case NotStarted:
                    mPairRemote.setText(getString(R.string.action_pair_remote));
                    break;
                case Failure:
                    textColorResID = R.color.textcolor_white;
                    bgResID = R.drawable.button_page_failure;
                    mPairRemote.setText(Html.fromHtml(getString(R.string.pairing_failure)));
                    break;
                case Success:
                    textColorResID = R.color.textcolor_white;
                    bgResID = R.drawable.button_page_success;
                    mPairRemote.setText(Html.fromHtml(getString(R.string.pairing_success)));
                    break;
            }
            mPairRemote.setTextColor(getResources().getColor(textColorResID));
            mPairRemote.setBackgroundDrawable(getResources().getDrawable(bgResID));

            mPairRemote.setEnabled(enable);
        } else if(mRemoteModel.isDevicePaired(mDevice)){
            mPairRemote.setText(Html.fromHtml(getString(R.string.pairing_success)));
            mPairRemote.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_page_success));
            mPairRemote.setEnabled(true);
        } else {
            mPairRemote.setText(getString(R.string.connecting_to_service));
            mPairRemote.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_page_white));
            mPairRemote.setEnabled(false);
        }
     }

    /**
     * True only for NotStarted and Failure, the states from which a click starts pairing.
     */
    private boolean isPairButtonEnabled(){
        RemoteModel.PairState pairState = mRemoteModel.getPairState(mDevice);
        return (pairState == RemoteModel.PairState.NotStarted || pairState == RemoteModel.PairState.Failure);
    }

    @Override
	public void onClick(View v) {
		switch(v.getId()) {
        case R.id.action_pair_remote:
            // For example, after Success the state is neither NotStarted nor Failure, so the same
            // button closes the fragment instead of pairing again; a device already paired also
            // closes it.
            if (isPairButtonEnabled() && !mRemoteModel.isDevicePaired(mDevice)) {
                ((AylaMainActivity) getActivity()).showBusyIndicator(true);
                mRemoteModel.addDevice(mDevice);
            }else{
                mListener.onUnloadModalFragment();
            }
        	break;

        case R.id.action_back_to_device:
        	mListener.onUnloadModalFragment();
            break;

        default:
        	break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time if the host cannot receive onUnloadModalFragment; mListener is null
		// again after onDetach.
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

	@Override
	public void onResume() {
		super.onResume();
		updateDevice(mArgs);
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
		// Kept so onResume and a recreated view use this bundle rather than the original
		// arguments.
		mArgs = args;
		updateDevice(mArgs);
	}

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> deviceList) {
    }
}
