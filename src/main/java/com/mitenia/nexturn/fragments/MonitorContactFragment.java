/*
 * Shows a contact's name and lets the user either pick one email and phone number, or edit the
 * current ones. The arguments are wrapped in AylaContactChoices, whose isEditExisting flag decides
 * the mode. In pick mode, spinners list the contact's addresses and numbers, and the button hands
 * the finished contact to the main activity's contact picker listener. In edit mode, text fields
 * show the current values, and the button reports them to ContactUpdatedListener. populateViews
 * can run from onCreateView, onStart and onActivateFragment, and only does work once the views
 * exist and an activity is attached.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaContactPickerListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaContact;

import java.util.ArrayList;

public class MonitorContactFragment extends Fragment implements AylaFragmentListener,
        View.OnClickListener {
    private static final int LAYOUT_RESOURCE = R.layout.monitor_contact_fragment;
    public static final String FRAG_TAG = MonitorContactFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;

    private View mView;
    private AylaActivityListener mListener;
    private TextView mFirstNameTextView;
    private TextView mLastNameTextView;
    private Spinner mEmailSpinner;
    private Spinner mPhoneSpinner;
    private EditText mEmailEditText;
    private EditText mPhoneEditText;
    private Button mChooseContactButton;
    /**
     * Rebuilt from the arguments on every populateViews call, so choices made earlier are
     * discarded each time.
     */
    private AylaContact.AylaContactChoices mContactChoices;
    /**
     * Optional; when unset, an edit still pops the screen but reports nothing.
     */
    private ContactUpdatedListener mContactUpdatedListener;

    void setContactUpdatedListener(ContactUpdatedListener listener) {
        mContactUpdatedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(LAYOUT_RESOURCE, container, false);
        mFirstNameTextView = (TextView) mView.findViewById(R.id.choose_first_name);
        mLastNameTextView = (TextView) mView.findViewById(R.id.choose_last_name);
        mEmailSpinner = (Spinner) mView.findViewById(R.id.choose_email);
        mEmailEditText = (EditText) mView.findViewById(R.id.edit_email);
        mPhoneSpinner = (Spinner) mView.findViewById(R.id.choose_phone);
        mPhoneEditText = (EditText) mView.findViewById(R.id.edit_phone);
        mChooseContactButton = (Button) mView.findViewById(R.id.action_choose_contact);
        mChooseContactButton.setOnClickListener(this);
        populateViews();
        return mView;
    }

    private void populateViews() {
        // Skips until onCreateView has inflated the views and the fragment is attached; onStart
        // retries while the choices are still null.
        if (mFirstNameTextView == null || getActivity() == null) {
            return;
        }
        mContactChoices = new AylaContact.AylaContactChoices(getArguments());
        mFirstNameTextView.setText(mContactChoices.getFirstName());
        mLastNameTextView.setText(mContactChoices.getLastName());
        // Pick mode fills each spinner from the contact's lists; edit mode hides the spinners and
        // shows editable fields instead.
        if (!mContactChoices.isEditExisting()) {
            // Let the user choose which email, phone number to use
            ArrayAdapter<String> emailAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, mContactChoices.getEmailAddresses());
            emailAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            mEmailSpinner.setAdapter(emailAdapter);
            ArrayAdapter<String> phoneAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, mContactChoices.getPhoneNumbers());
            phoneAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            mPhoneSpinner.setAdapter(phoneAdapter);
        } else {
            // Show the user's existing email and phone number, let them edit it if desired
            mEmailSpinner.setVisibility(View.GONE);
            mEmailEditText.setVisibility(View.VISIBLE);
            mEmailEditText.setText(mContactChoices.getChosenEmail());
            mPhoneSpinner.setVisibility(View.GONE);
            mPhoneEditText.setVisibility(View.VISIBLE);
            mPhoneEditText.setText(mContactChoices.getChosenPhone());

            // Change the button to "Update Contact"
            mChooseContactButton.setText(R.string.update_contact);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof AylaActivityListener)) {
            throw new ClassCastException(activity.toString() + " must implement "
                    + "AylaActivityListener");
        }
        mListener = (AylaActivityListener) activity;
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
        // Covers the case where populateViews returned early because no activity was available
        // during onCreateView.
        if (mContactChoices == null) {
            populateViews();
        }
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
    public void onActivateFragment() {
        // Re-reads the arguments each time the fragment is activated, so updated arguments show up
        // in the views.
        populateViews();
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
    public void deviceListChanged(ArrayList<AylaClientDevice> devices) {}

    @Override
    public void onClick(View v) {
        // In edit mode the typed text replaces the chosen email and phone, and the listener is
        // notified before the screen is popped.
        if (mContactChoices.isEditExisting()) {
            // Grab the values from the editText boxes, pass them up
            // to whoever's listening
            mContactChoices.setChosenEmail(mEmailEditText.getText().toString());
            mContactChoices.setChosenPhone(mPhoneEditText.getText().toString());
            if (mContactUpdatedListener != null) {
                mContactUpdatedListener.onContactUpdated(mContactChoices);
            }
            getFragmentManager().popBackStack();
        } else {
            AylaContactPickerListener listener =
                    AylaMainActivity.getInstance().getContactPickerListener();
            // getSelectedItem returns null for an empty spinner, so the chosen email or phone can
            // be null.
            mContactChoices.setChosenEmail((String) mEmailSpinner.getSelectedItem());
            mContactChoices.setChosenPhone((String) mPhoneSpinner.getSelectedItem());
            // Without a contact picker listener the click does nothing and the screen stays;
            // otherwise the screen pops first and the contact is then delivered.
            if (listener != null) {
                getFragmentManager().popBackStack();
                listener.onAylaContactPicked(mContactChoices.getContact());
            }
        }
    }

    @Override
    public void updateArguments(Bundle args) {}

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> devices) {}

    /**
     * Listener notified when the user updates the email or phone of an existing contact
     */
    public interface ContactUpdatedListener {
        /**
         * Receives the same choices object, now holding the email and phone text from the edit
         * fields.
         */
        public void onContactUpdated(AylaContact.AylaContactChoices contactChoices);
    }
}
