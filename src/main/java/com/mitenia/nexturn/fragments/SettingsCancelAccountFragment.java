/*
 * Settings screen with one button that deletes the signed-in account through
 * AylaClientThread.deleteAccount. A Handler gets the result: on success (what == 0) the client
 * thread's user name and password are cleared and the host's onLogout is called, and on failure
 * only a toast is shown. The host activity must implement AylaActivityListener, which onAttach
 * checks. The other interface methods do nothing here.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;

import java.util.ArrayList;

public class SettingsCancelAccountFragment extends Fragment implements AylaFragmentListener,
        View.OnClickListener {
    public static final String FRAG_TAG = SettingsCancelAccountFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;
    private static final int LAYOUT_RESOURCE = R.layout.settings_cancel_account_fragment;

    private AylaActivityListener mListener;
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(LAYOUT_RESOURCE, container, false);
        mView.findViewById(R.id.cancel_account).setOnClickListener(this);
        return mView;
    }

    /**
     * Called from the cancel_account button: deletes the account, forgets its sign-in and signs
     * out, as deleting it from the profile does.
     */
    private void cancelAccount() {
        // Captured before the async call, so the handler still has both after onDetach clears
        // mListener.
        final Activity activity = getActivity();
        final AylaActivityListener listener = mListener;
        AylaMainActivity.getInstance().showBusyIndicator(true);
        AylaClientThread.getInstance().deleteAccount(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AylaMainActivity.getInstance().showBusyIndicator(false);
                // what == 0 is success; any other value leaves the session signed in.
                if (msg.what == 0) {
                    Toast.makeText(activity, R.string.delete_account_success, Toast.LENGTH_LONG).show();
                    // Credentials are cleared before onLogout, so the sign-out flow does not see
                    // the deleted account's user name or password.
                    AylaClientThread.getInstance().setUserName(null);
                    AylaClientThread.getInstance().setPassword(null);
                    listener.onLogout();
                } else {
                    Toast.makeText(activity, R.string.delete_account_fail, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_account:
                cancelAccount();
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked here, so a host without the interface fails at attach time rather than on the
        // first click.
        if (!(activity instanceof AylaActivityListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implemeent AylaActivityListener");
        }
        mListener = (AylaActivityListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not hold the activity after detaching; cancelAccount uses
        // its own captured copy.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendView(this);
    }

    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> deviceList) {

    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> deviceList) {

    }

    @Override
    public void updateArguments(Bundle arguments) {

    }

    @Override
    public void onActivateFragment() {
    }

    @Override
    public void onDeactivateFragment() {
    }

    @Override
    public void setData(long id, Object data) {

    }

    @Override
    public void setData(String key, Object data) {

    }

    @Override
    public String getFragmentLabel(Resources resources) {
        return null;
    }

    @Override
    public String getFragmentSubLabel(Resources resources) {
        return null;
    }
}
