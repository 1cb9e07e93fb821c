/*
 * Lets the user ask for the account confirmation email to be sent again. The address field is
 * prefilled with a constructor-supplied email or with the current user name from AylaClientThread,
 * and the button sends whatever the field then holds. On success a toast is shown and the fragment
 * pops itself off the back stack. On failure an alert shows one of two messages, chosen from the
 * error text.
 */
package com.mitenia.nexturn.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.server.AylaClientThread;

public class ResendConfirmationFragment extends Fragment {

	private static final int LAYOUT_RESOURCE = R.layout.resend_confirmation_fragment;
	private AylaActivityListener mListener;
	private String mEmailAddress;
	private EditText mEmailAddressEditText;
	private Button mResendConfirmationButton;
	private View mView;

	/**
	 * The no-argument form, used when the system recreates the fragment, prefills the field with
	 * the current user name.
	 */
	public ResendConfirmationFragment() {
		mEmailAddress = AylaClientThread.getInstance().getUserName();
	}

	/**
	 * Takes the email directly; a fragment recreated by the system goes through the no-argument
	 * constructor and loses this value.
	 */
	@SuppressLint("ValidFragment")
	public ResendConfirmationFragment(String email) {
		mEmailAddress = email;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(false);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(LAYOUT_RESOURCE, container, false);
		mResendConfirmationButton = (Button) mView
				.findViewById(R.id.action_resend_confirmation);
		mResendConfirmationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resendConfirmation();
			}
		});
		mEmailAddressEditText = (EditText) mView
				.findViewById(R.id.resend_email);
		mEmailAddressEditText.setText(mEmailAddress);
		return mView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof AylaActivityListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implement AylaActivityListener");
		}
		mListener = (AylaActivityListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Sends the field's current text, not the prefilled value; in the reply, what == 0 means the
	 * email was sent.
	 */
	private void resendConfirmation() {
		String email = mEmailAddressEditText.getText().toString();
		AylaClientThread.getInstance().resendConfirmation(email,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 0) {
							Toast.makeText(
									AylaMainActivity.getInstance(),
									R.string.resend_confirmation_success_message,
									Toast.LENGTH_LONG).show();
							// Pops only while still added, because the reply may arrive after the
							// fragment has left.
							if (isAdded()) {
								getFragmentManager().popBackStack();
							}
						} else {
							String error = (String) msg.obj;
							String errorTitle, errorMessage;
							String err1 = "found";
							Resources res = AylaMainActivity.getInstance().getResources();
							errorTitle = res
									.getString(R.string.resend_confirmation_error_title);
							// Error text containing "found" is reported as an unknown address; any
							// other error is reported as an account that is already confirmed.
							if (error.contains(err1)) {
								errorMessage = res
										.getString(R.string.error_email_not_found);
							} else {
								errorMessage = res
										.getString(R.string.error_account_already_confirmed);
							}
							// Built on the main activity rather than getActivity(), so it does not
							// need this fragment to still be attached.
							AlertDialog.Builder ad = new AlertDialog.Builder(
									AylaMainActivity.getInstance());
							ad.setTitle(errorTitle);
							ad.setMessage(errorMessage);
							ad.setPositiveButton(android.R.string.ok, null);
							ad.show();
						}
						super.handleMessage(msg);
					}
				});

	}
}
