/*
 * Reuses the account-creation form to edit the signed-in user's profile: it relabels the form,
 * shows a delete button and fetches the user's info into the email field and mUser. An update
 * first changes the password when a new one is entered and matches its confirmation. The success
 * handler then sets mPasswordUpdated and re-enters onUpdateAccount, which sends the profile update
 * built from mUser. The busy indicator stays on from the password change through that follow-up
 * update. Deleting asks for confirmation, then clears the stored credentials and logs out.
 */
package com.mitenia.nexturn.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.AylaUser;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.server.AylaClientThread;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>A fragment for editing the signed-in user's profile, changing the password or deleting
 * the account.</p>
 */

public class EditProfileFragment extends CreateAccountFragment
{
    private  Button mDeleteAccountButton;
    
    /**
     * Set only after a successful password change, so the re-entry into onUpdateAccount skips the
     * password step; cleared when the profile update is sent, so the next tap can change the
     * password again.
     */
    private boolean mPasswordUpdated;

    /**
     * Profile as fetched from the server and the source of the fields getParameters sends; null
     * until the fetch succeeds.
     */
    private AylaUser mUser;

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
            // The superclass inflates mView and sets up the edit fields used below.
            super.onCreateView(inflater,container,savedInstanceState);
            mPasswordUpdated = false;
            mPasswordEditText.setHint(R.string.new_password);
            mDeleteAccountButton = (Button) mView.findViewById(R.id.signin_delete_account);
            mDeleteAccountButton.setVisibility(View.VISIBLE);
            
            mDeleteAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteAccount();
                }
            });

            // The create-account button becomes the update button, with its label and click
            // listener replaced.
            Button createAccount = (Button) mView.findViewById(R.id.signin_create_account);
            createAccount.setText(R.string.update_account);
            createAccount.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onUpdateAccount();
                } });

            // The busy indicator stays on until the fetch handler runs.
            AylaMainActivity.getInstance().showBusyIndicator(true);
            updateUserInfo();
            return mView;
    }

    private void updateUserInfo()
    {
        // what == 0 means success, and obj then holds JSON parsed into AylaUser with the shared
        // Gson. On failure a toast shows and, if the fragment is still attached, it pops itself
        // off the back stack.
        AylaClientThread.getInstance().fetchUserInfo(new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                AylaMainActivity.getInstance().showBusyIndicator(false);
                String jsonResults = (String) msg.obj;
                if(msg.what==0){
                    AylaUser aylaUser = AylaSystemUtils.gson.fromJson( jsonResults, AylaUser.class );
                    updateFields(aylaUser);
                }
                else{
                    Toast.makeText(AylaMainActivity.getInstance(), R.string.error_user_info, Toast.LENGTH_LONG).show();
                    if (isAdded()) {
                        getFragmentManager().popBackStack();
                    }
                }
            }
        });
    }
    
    private void updateFields(AylaUser user)
    {
        mUser = user;
        // Only the email is shown; the other profile fields stay in mUser for getParameters.
        mEmailEditText.setText(user.email);
    }

    /**
     * The profile fields this form does not show, as loaded, so the update keeps them.
     */
    @Override
    protected Map<String, String> getParameters() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("firstname", mUser.firstname);
        params.put("lastname", mUser.lastname);
        params.put("country", mUser.country);
        params.put("phone", mUser.phone);
        return params;
    }
    
    private void onUpdateAccount()
    {
        String password = mPasswordEditText.getText().toString();
        String confirmPass = mConfirmEditText.getText().toString();
        
        // With "abc" in both fields and no change made yet, the password is changed. With an empty
        // password the profile update is sent directly. With "abc" against "abd" a toast shows and
        // nothing is sent. After a successful change mPasswordUpdated is true, so the re-entry
        // takes the else branch.
        if(!mPasswordUpdated&&password.length()>0)
        {
            if (password.equals(confirmPass))
            {
                AylaMainActivity.getInstance().showBusyIndicator(true);
                // The current password comes from the client and the new one from the form.
                AylaClientThread.getInstance().changePassword(AylaClientThread.getInstance().getPassword(),password,changePasswordHandler);
            }
            else
            {
                Toast.makeText(getActivity(),R.string.password_confirm_fail,Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            mPasswordUpdated = false;
            AylaMainActivity.getInstance().showBusyIndicator(true);
            Map<String,String> params = getParameters();
            AylaClientThread.getInstance().updateUserInfo(params, updateHandler);
        }
    }
    
    private void onDeleteAccount()
    {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        // Set dialog title
        ad.setTitle(R.string.delete_account);
        ad.setMessage(R.string.delete_account_confirm_message);
        ad.setNegativeButton(android.R.string.no, null);
        ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
               AylaMainActivity.getInstance().showBusyIndicator(true);
                AylaClientThread.getInstance().deleteAccount(deleteHandler);
            }
        });
        ad.show();
    }
    
    /**
     * On success it toasts and pops back if still attached; on failure arg1 carries the error code
     * that picks the message.
     */
    private Handler updateHandler= new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            AylaMainActivity.getInstance().showBusyIndicator(false);
            String jsonResults = (String) msg.obj; 
            if (msg.what == 0){
                Toast.makeText(AylaMainActivity.getInstance(), R.string.profile_change_success, Toast.LENGTH_LONG).show();
                if (isAdded()) {
                    getFragmentManager().popBackStack();
                }
            }
            else {
                String errorMessage = null;
                boolean showErrorToast = false;

                switch (msg.arg1)
                {
                    case 1004:
                        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", "nexTurn", "errors", jsonResults, "userSignUp");
                        AylaUser signUp = AylaSystemUtils.gson.fromJson( jsonResults, AylaUser.class );
                        // showErrorToast is never set in this branch, so a 1004 error shows the
                        // generic error toast, and the parsed result is unused.
                        if(showErrorToast)
                        {
                            Toast.makeText(AylaMainActivity.getInstance(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(AylaMainActivity.getInstance(), R.string.error_changing_profile, Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        Toast.makeText(AylaMainActivity.getInstance(), R.string.error_changing_profile, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };
    
    private Handler changePasswordHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            String jsonResults = (String) msg.obj;  
            if (msg.what == 0) {
                AylaClientThread client = AylaClientThread.getInstance();
                // Stores the new password, read again from the form field, in the client so later
                // calls use it.
                client.setPassword(mPasswordEditText.getText().toString());
                mPasswordUpdated = true;
                // The busy indicator is left on here; the profile update's handler turns it off.
                onUpdateAccount(); //traverse to normal update
            } 
            else {
                AylaMainActivity.getInstance().showBusyIndicator(false);
                String errorMessage = null;
                boolean showErrorToast = false;
                switch (msg.arg1) 
                {
                    case 1004:
                        AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "E", "nexTurn", "errors", jsonResults, "myProfile");                  
                        AylaUser aylaUser = AylaSystemUtils.gson.fromJson( jsonResults, AylaUser.class );

                        // For code 1004 the JSON error body is parsed, and a toast appears only
                        // when it carries a password message, shown after the field's hint.
                        if (aylaUser.password!=null)
                        {
                            showErrorToast = true;
                            mPasswordEditText.requestFocus();
                            errorMessage = mPasswordEditText.getHint()+" "+aylaUser.password;
                        }
                        if(showErrorToast)
                        {
                            Toast.makeText(AylaMainActivity.getInstance(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        Toast.makeText(AylaMainActivity.getInstance(), R.string.error_changing_profile, Toast.LENGTH_LONG).show();
                        break;
                }
            }
            
        }
    };
    
    /**
     * On success it clears the stored user name and password, pops back if still attached, then
     * logs out; on failure it only shows a toast.
     */
    private Handler deleteHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            AylaMainActivity.getInstance().showBusyIndicator(false);
            if (msg.what == 0){
                Toast.makeText(AylaMainActivity.getInstance(), R.string.delete_account_success, Toast.LENGTH_LONG).show();
                AylaClientThread.getInstance().setUserName(null);
                AylaClientThread.getInstance().setPassword(null);
                if (isAdded()) {
                    getFragmentManager().popBackStack();
                }
                AylaMainActivity.getInstance().onLogout ();
            }
            else {
                Toast.makeText(AylaMainActivity.getInstance(), R.string.delete_account_fail, Toast.LENGTH_LONG).show();
            }
        }
    };
}
