/*
 * Collects an email, a password and a confirmation, checks them locally and asks the shared client
 * thread to create the account. A click runs onCreateAccount, which first reports any empty fields
 * by their hints and then checks that the two passwords match. It then adds the typed email and
 * password to the fixed profile values from getParameters and sends them with a Handler callback.
 * handleAccountCreated turns the reply into a success path, which stores the credentials on the
 * client thread and pops this screen, or into an error toast or dialog. The listener-interface
 * methods have empty bodies or return null.
 */
package com.mitenia.nexturn.fragments;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.AylaUser;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CreateAccountFragment extends Fragment implements AylaFragmentListener {
    public static final String FRAG_TAG               = CreateAccountFragment.class.getSimpleName();
    private static final String LOG_TAG               = FRAG_TAG;

    private static final int LAYOUT_RESOURCE = R.layout.create_account_fragment;

    protected View                  mView;

    // EditText fields
    protected EditText              mEmailEditText;
    protected EditText              mPasswordEditText;
    protected EditText              mConfirmEditText;
    /**
     * Checked in this order, which is also the order of the hints in the missing-fields message.
     */
    protected EditText[]            mRequiredFields;

    /**
     * Fixed profile values sent with every sign-up. Because the method is protected, a subclass
     * can override it, and onCreateAccount adds email and password to whatever map it returns.
     */
    protected Map<String, String> getParameters() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("firstname", "Nexturn User");
        params.put("lastname", "unknown");
        params.put("country", "unknown");
        return params;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(LAYOUT_RESOURCE, container, false);

        mRequiredFields = new EditText[3];
        mEmailEditText = (EditText)mView.findViewById(R.id.signin_email);
        mRequiredFields[0] = mEmailEditText;

        mPasswordEditText = (EditText)mView.findViewById(R.id.signin_password);
        mRequiredFields[1] = mPasswordEditText;

        mConfirmEditText = (EditText)mView.findViewById(R.id.signin_password_confirm);
        mRequiredFields[2] = mConfirmEditText;

        Button createAccount = (Button)mView.findViewById(R.id.signin_create_account);
        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateAccount();
            }
        });

        return mView;
    }

    //-------------------------------------------------------------------------
    // Account
    //-------------------------------------------------------------------------
    protected void onCreateAccount() {
        StringBuilder sb = new StringBuilder();
        // Builds a comma-separated list of the hints of empty fields. For example, with the email
        // and confirmation empty and hints A, B and C, the text is "A, C".
        for (EditText field : mRequiredFields) {
            String edit = field.getText().toString();
            if (edit.length() == 0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(field.getHint());
            }
        }
        if (sb.length() > 0) {
            // Show missing fields
            String msg = getResources().getString(R.string.missing_fields);
            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
            ad.setTitle(R.string.missing_fields_title);
            ad.setMessage(msg + "\n" + sb.toString());
            ad.setPositiveButton(android.R.string.ok, null);
            ad.show();
        } else {
            String emailStr = mEmailEditText.getText().toString();
            String passwordStr = mPasswordEditText.getText().toString();
            String confirm = mConfirmEditText.getText().toString();
            // The match is checked only once all three fields are filled. It is an exact string
            // comparison, so case and spaces count.
            if (!passwordStr.equals(confirm)) {
                AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                ad.setTitle(R.string.password_confirm_fail_title);
                ad.setMessage(R.string.password_confirm_fail);
                ad.setPositiveButton(android.R.string.ok, null);
                ad.show();
            } else {
                // Create account
                AylaMainActivity.getInstance().showBusyIndicator(true);

                // The default getParameters builds a new map on each call, so adding the email and
                // password here leaves later calls unaffected.
                Map<String, String> params = getParameters();
                params.put("email", emailStr);
                params.put("password", passwordStr);

                // new Handler() binds to the looper of the thread running the click, so the reply
                // is handled on that thread. The busy indicator shown above is hidden before the
                // reply is processed.
                AylaClientThread.getInstance().createAccount(params, new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        AylaMainActivity.getInstance().showBusyIndicator(false);
                        handleAccountCreated(message);
                        super.handleMessage(message);
                    }
                });
            }
        }
    }

    /**
     * Hides the keyboard, then branches on msg.what. A value of 0 means success, with obj holding
     * the user JSON. Any other value is a failure, and arg1 decides how obj is shown.
     */
    private void handleAccountCreated(Message msg) {
        Utils.hideSoftKeyboard(this);
        String obj  = (String)msg.obj;
        if (msg.what == 0) {
            AylaUser user = AylaSystemUtils.gson.fromJson(obj, AylaUser.class);
            String log = "%s, %s, %s:%s, %s:%s, %s";
            String log_email = user.email;
            String log_country = user.country;
            String log_desc = "userSignUp";
            // Logs the sign-up with the parsed email and country.
            AylaSystemUtils.saveToLog(log, "I", "nexTurn", "email", log_email, "country", log_country, log_desc);
            // Successful creation!
            Toast.makeText(AylaMainActivity.getInstance(), R.string.create_account_success_msg, Toast.LENGTH_LONG).show();
            // Set this username and password as the default
            AylaClientThread user_thread = AylaClientThread.getInstance();
            user_thread.setUserName(user.email);
            // The password is read from the field again when the reply arrives, so it is whatever
            // the field holds at that moment.
            user_thread.setPassword(mPasswordEditText.getText().toString());

            // Pop this fragment off the stack
            if (isAdded()) {
                FragmentManager manager = getFragmentManager();
                manager.popBackStack();
            }
        } else {
            String errMsg = null;
            // 1004: field errors returned as user JSON
            if (msg.arg1 == 1004) {
                String log = "%s, %s, %s:%s, %s";
                String log_err = obj;
                String log_desc = "userSignUp";
                AylaSystemUtils.saveToLog(log, "E", "nexTurn", "errors", log_err, log_desc);
                AylaUser user = AylaSystemUtils.gson.fromJson(obj, AylaUser.class);
                // Only one field error is shown, and an email error takes priority over a password
                // error. Focus moves to the field that is reported.
                if (user.email != null) {
                    mEmailEditText.requestFocus();
                    errMsg = mEmailEditText.getHint() + " " + user.email;
                } else if (user.password != null) {
                    mPasswordEditText.requestFocus();
                    errMsg = mPasswordEditText.getHint() + " " + user.password;
                }
                // If the reply names neither field, no message is shown.
                if (errMsg != null) {
                    Toast.makeText(AylaMainActivity.getInstance(), errMsg, Toast.LENGTH_LONG).show();
                }
            } else {
                // Any other failure shows a dialog with the generic sign-up message followed by
                // the raw reply text.
                String msgString = AylaMainActivity.getInstance().getResources().getString(R.string.error_sign_up);
                AlertDialog.Builder ad = new AlertDialog.Builder(AylaMainActivity.getInstance());
                ad.setTitle(R.string.error_sign_up_title);
                ad.setMessage(msgString + "\n" + obj);
                ad.setPositiveButton(android.R.string.ok, null);
                ad.show();
            }
        }
    }



    //---------------------------------------------------------------
    // AylaFragmentListener methods
    //---------------------------------------------------------------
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
    public void setData(String id, Object data) {

    }

    @Override
    public String getFragmentLabel(Resources resources) {
        return null;
    }

    @Override
    public String getFragmentSubLabel(Resources resources) {
        return null;
    }

    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> list) {
    }

    @Override
    public void updateArguments(Bundle bundle) {
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> devices) {

    }


}
