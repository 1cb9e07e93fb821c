/*
 * Lets the user set a new password using a reset token that is passed as the TOKEN argument and
 * shown in an editable field. The two password fields must match and the token field must not be
 * empty before updatePasswordWithToken is called on the client thread. A Handler receives the
 * result: on success (what == 0) the saved user and page settings are reset, the new password is
 * stored on the client thread, and the back stack is popped. On failure it shows a token error for
 * arg1 422 and a generic error otherwise.
 */
package com.mitenia.nexturn.fragments;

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

import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.server.AylaClientThread;

/**
 * This is a Fragment to let user input a new password and then sets the new password to the
 * server.
 */
public class SetNewPasswordFragment extends Fragment {

    /**
     * This is the key for passing the password reset token to the fragment.
     */
    public static final String TOKEN_ARGUMENT = "TOKEN";
    private EditText mPasswordEditText;
    private EditText mPasswordConfirmEditText;
    private EditText mTokenEditText;
    private String mToken;
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.set_new_password_fragment, container, false);

        // Find text views
        mPasswordEditText = (EditText) mView.findViewById(R.id.signin_password);
        mPasswordConfirmEditText = (EditText) mView.findViewById(R.id.signin_password_confirm);
        mTokenEditText = (EditText) mView.findViewById(R.id.token);

        // Populate token to the text view
        mToken = getArguments().getString(TOKEN_ARGUMENT);
        mTokenEditText.setText(mToken);

        Button b = (Button) mView.findViewById(R.id.action_set_new_password);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSetNewPassword();
            }
        });

        return mView;
    }

    private void onSetNewPassword() {
        // Closes the keyboard before any toast or busy indicator appears.
        Utils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
        final String password = mPasswordEditText.getText().toString();
        String passwordConfirm = mPasswordConfirmEditText.getText().toString();
        // The token is read from the field, not from mToken, so the user's edits are what gets
        // sent.
        String token = mTokenEditText.getText().toString();
        if (!password.equals(passwordConfirm)) {
            Toast.makeText(getActivity(), R.string.password_confirm_fail,
                    Toast.LENGTH_SHORT).show();
        } else if (token.length() == 0){
            Toast.makeText(getActivity(), R.string.error_invalid_token,
                    Toast.LENGTH_SHORT).show();
        } else {
            AylaMainActivity.getInstance().showBusyIndicator(true);
            AylaClientThread.getInstance().updatePasswordWithToken(password, token,
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            AylaMainActivity.getInstance().showBusyIndicator(false);
                            if (msg.what == 0) {
                                AylaSystemUtils.saveToLog(
                                        "%s, %s, %s:%s, %s",
                                        "I",
                                        "nexTurn",
                                        "onSetNewPassword",
                                        "Successful",
                                        "updatePasswordWithToken"
                                );
                                // Toasts use the main activity instance because this fragment may
                                // already be detached when the reply arrives.
                                Toast.makeText(AylaMainActivity.getInstance(), R.string.password_reset_success,
                                        Toast.LENGTH_LONG).show();
                                // Resets the saved current user and page number, then keeps the
                                // new password on the client thread for the next sign-in.
                                AylaSystemUtils.saveSetting("currentUser", "");
                                AylaSystemUtils.saveSetting("currentPageNo", 0);
                                AylaClientThread.getInstance().setPassword(password);
                                // The reply can arrive after the fragment is removed, when
                                // getFragmentManager() would not be usable.
                                if (isAdded()) {
                                    getFragmentManager().popBackStack();
                                }
                            } else {
                                AylaSystemUtils.saveToLog(
                                        "%s, %s, %s:%s, %s",
                                        "E",
                                        "nexTurn",
                                        "onSetNewPassword",
                                        "Failed",
                                        "updatePasswordWithToken"
                                );
                                // arg1 carries the failure code, and 422 is shown as an invalid
                                // token.
                                if (msg.arg1 == 422) {
                                    // If there is error in getting token
                                    Toast.makeText(AylaMainActivity.getInstance(), R.string.error_invalid_token,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    // Shows generic error message.
                                    Toast.makeText(AylaMainActivity.getInstance(),
                                            R.string.error_account_confirm_failed,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            super.handleMessage(msg);
                        }
                    });
        }
    }
}
