/*
 * Requests a password reset email for the entered address, and holds a hidden developer switch for
 * choosing the backend service type. A blank address gets an error toast, and a fixed keyword
 * reveals the service-type spinner. Any other address goes to AylaClientThread.resetPassword, with
 * a busy indicator shown until the reply arrives. The spinner's selection listener is attached
 * half a second after the view is built and sets the service type for the chosen position.
 * Whatever the reply, a toast is shown and the fragment then pops itself off the back stack while
 * still added.
 */
package com.mitenia.nexturn.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.server.AylaClientThread;

public class ResetPasswordFragment extends Fragment {
	private static final String LOG_TAG = "ResetPasswordFragment";
	private static final int LAYOUT_RESOURCE = R.layout.reset_password_fragment;
	private View mView;
	private AylaActivityListener mListener;
	private String mEmailAddress;
	private EditText mEmailAddressEditText;
	private Button mResetPasswordButton;
	private Spinner _serviceTypeSpinner;
	/**
	 * Positions double as service type indexes: the spinner starts at AylaSystemUtils.serviceType,
	 * and a selection passes its position to setServiceType.
	 */
	private static final String[] _serviceTypes = { "Device", "Field",
			"Production", "Staging", "Demo" };

	/**
	 * Prefills the field with the current user name; this is the form used when the fragment is
	 * recreated.
	 */
	public ResetPasswordFragment() {
		mEmailAddress = AylaClientThread.getInstance().getUserName();
	}

	/**
	 * Takes the email directly; a system-recreated fragment goes through the no-argument
	 * constructor instead.
	 */
	@SuppressLint("ValidFragment")
	public ResetPasswordFragment(String email) {
		mEmailAddress = email;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(LAYOUT_RESOURCE, container, false);
		mEmailAddressEditText = (EditText) mView.findViewById(R.id.reset_email);
		mEmailAddressEditText.setText(mEmailAddress);
		mResetPasswordButton = (Button) mView
				.findViewById(R.id.action_request_reset);
		mResetPasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestPasswordReset();
			}
		});
		// Service type spinner; made visible by developer mode.
		_serviceTypeSpinner = (Spinner) mView
				.findViewById(R.id.service_type_spinner);
		ArrayAdapter<String> serviceTypeSpinnerArrayAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_large_text, _serviceTypes);
		_serviceTypeSpinner.setAdapter(serviceTypeSpinnerArrayAdapter);
		// Shows the current service type; this happens before the listener exists, so it changes
		// nothing.
		_serviceTypeSpinner.setSelection(AylaSystemUtils.serviceType);
		// Attaching the listener after a 500 ms delay keeps the selection set above from being
		// handled as a user choice and re-setting the service type.
		_serviceTypeSpinner.postDelayed(new Runnable() {

			@Override
			public void run() {
				_serviceTypeSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								String message = _serviceTypes[position]
										+ " Service";
								Analytics.logInfo(LOG_TAG, "spinner "
										+ position + " "
										+ _serviceTypes[position]);
								// Positions 0 to 4 cover every entry, and each is set with region
								// "USA"; the default branch handles any other value by doing
								// nothing.
								switch (position) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
									AylaClientThread.getInstance()
											.setServiceType(position, "USA");
									break;
								default:
									break;
								}
								Toast.makeText(
										AylaMainActivity.getInstance(),
										message,
										Toast.LENGTH_LONG).show();
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
			}
		}, 500);
		return mView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof AylaActivityListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implemenet AylaActivityListener");
		}
		mListener = (AylaActivityListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	void requestPasswordReset() {
		Utils.hideSoftKeyboard(getActivity());
		String email = mEmailAddressEditText.getText().toString();
		// Checks run in order: empty address first, then the developer keyword compared ignoring
		// case, then the real request.
		if (TextUtils.isEmpty(email)) {
			Toast.makeText(AylaMainActivity.getInstance(),
					R.string.error_email_invalid, Toast.LENGTH_SHORT).show();
		} else if ("samplerocks".compareToIgnoreCase(email) == 0) {
			// Only reveals the spinner; no request is sent for this input.
			_serviceTypeSpinner.setVisibility(View.VISIBLE);
			Toast.makeText(AylaMainActivity.getInstance(),
					"Developer mode enabled", Toast.LENGTH_LONG)
					.show();
		} else {
			AylaMainActivity.getInstance().showBusyIndicator(true);
			AylaClientThread.getInstance().resetPassword(email, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					int messageID;

					// Cleared first, so the indicator goes away for both outcomes.
					AylaMainActivity.getInstance().showBusyIndicator(false);
					if (msg.what == 0) {
						Toast.makeText(AylaMainActivity.getInstance(),
								R.string.reset_password_token_sent,
								Toast.LENGTH_LONG).show();
					} else {
						String error = (String) msg.obj;
						String err1 = "found";
						// Error text containing "found" means an unknown address; any other
						// failure is shown as an unconfirmed account.
						if (error.contains(err1)) {
							messageID = R.string.error_email_not_found;
						} else {
							messageID = R.string.error_confirm_account;
						}
						Toast.makeText(AylaMainActivity.getInstance(),
								messageID, Toast.LENGTH_LONG).show();
					}
					super.handleMessage(msg);
					// Unlike the resend screen, this pops back after failures too, but only while
					// the fragment is still added.
					if (isAdded()) {
						getFragmentManager().popBackStack();
					}
				}
			});
		}
	}

}
