/*
 * Provides the sign-in screen: it collects a user name and password and sends the other buttons
 * (remember me, forgot password, resend confirmation, create account) to the client thread, the
 * main activity or the host listener. Sign-in follows one of two paths. When the cloud is
 * unreachable and the saved "lanModeLogin" setting allows it, the entries are compared with the
 * preferences from the last cloud login and a local AylaUser is built. Otherwise a cloud login
 * starts through AylaClientThread.loginUser with the static LoginUserHandler. On success the
 * handler makes the parsed user current and saves it along with the credentials; on failure it
 * picks an error message from msg.arg1 and the error text.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.aaml.AylaCache;
import com.mitenia.aaml.MiteNia;
import com.mitenia.aaml.AylaReachability;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.AylaUser;
import com.mitenia.nexturn.AylaApplication;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoginFragment extends Fragment implements AylaFragmentListener, View.OnClickListener {
	/*************************************************************************************************
	 * Constants
	 ************************************************************************************************/
	
	/** Fragment tag */
	public static final String FRAG_TAG = LoginFragment.class.getSimpleName();
	
	/** Log identifier */
	private static final String LOG_TAG = FRAG_TAG;

	private static final int LAYOUT_RESOURCE = R.layout.login_fragment;
	
	/*************************************************************************************************
	 * Member Variables
	 ************************************************************************************************/
	
	private AylaActivityListener mListener;
	/**
	 * Set in onCreateView and set to null in onDestroyView, so onClick and updateUserInfo rely on
	 * the view existing.
	 */
	private EditText mUserEditText;
	private EditText mPasswordEditText;
	private CheckBox mRememberMeCheck;
	
	/*************************************************************************************************
	 * Lifecycle
	 ************************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LAYOUT_RESOURCE, container, false);
		
		((TextView)view.findViewById(R.id.version)).setText(AylaApplication.CURRENT_VERSION);

		// All four buttons and the checkbox share this fragment's onClick, which dispatches on
		// view id.
		view.findViewById(R.id.action_sign_in).setOnClickListener(this);
		view.findViewById(R.id.action_create_account).setOnClickListener(this);
		view.findViewById(R.id.action_forgot_password).setOnClickListener(this);
		view.findViewById(R.id.action_resend_confirmation).setOnClickListener(this);

		mUserEditText = (EditText)view.findViewById(R.id.user_name);
		mPasswordEditText = (EditText)view.findViewById(R.id.password);
		
		mRememberMeCheck = (CheckBox)view.findViewById(R.id.remember_me);
		mRememberMeCheck.setOnClickListener(this);

		return view;
	}

	@Override
	public void onDestroyView() {
		View v = getView();
		v.findViewById(R.id.action_sign_in).setOnClickListener(null);
		v.findViewById(R.id.action_create_account).setOnClickListener(null);
		v.findViewById(R.id.action_forgot_password).setOnClickListener(null);
		v.findViewById(R.id.action_resend_confirmation).setOnClickListener(null);

		super.onDestroyView();

		mUserEditText = null;
		mPasswordEditText = null;
		mRememberMeCheck = null;
	}

	/**
	 * Fills the fields from the client-thread singleton; since onStart calls this, each restart
	 * overwrites whatever the user had typed.
	 */
	void updateUserInfo() {
		AylaClientThread user = AylaClientThread.getInstance();
		mUserEditText.setText(user.getUserName());
		mPasswordEditText.setText(user.getPassword());
		mRememberMeCheck.setChecked(user.getRememberMe());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof AylaActivityListener) {
			mListener = (AylaActivityListener)activity;
		} else {
			throw new ClassCastException(activity.toString() + " must implemenet AylaActivityListener");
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
		updateUserInfo();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		Activity ctx = getActivity();
		// The keyboard is hidden before any click is handled.
		Utils.hideSoftKeyboard(this);

		switch(v.getId()) {
		case R.id.remember_me: {
			AylaClientThread user = AylaClientThread.getInstance();
			// The remember-me choice is pushed to the client thread on each toggle, not at
			// sign-in.
			user.setRememberMe(mRememberMeCheck.isChecked());
			break;
		}
		case R.id.action_forgot_password: {
			AylaMainActivity mainActivity = AylaMainActivity.getInstance();
			// Forgot password and resend confirmation pass whatever is in the user field, even
			// when it is empty, because nothing checks it here.
			mainActivity.onForgotPassword(mUserEditText.getText().toString());
			break;
		}
		case R.id.action_resend_confirmation: {
			AylaMainActivity mainActivity = AylaMainActivity.getInstance();
			mainActivity.onResendConfirmation(mUserEditText.getText().toString());
			break;
		}
		case R.id.action_create_account: {
			mListener.showCreateAccountFragment();
			break;
		}
		case R.id.action_sign_in: {

			String userName = mUserEditText.getText().toString();
			String password = mPasswordEditText.getText().toString();

			// Error check to see if the user and/or password are empty.
			if (userName.length() == 0 || password.length() == 0) {
				// The break ends the click without trying any login.
				Toast.makeText(ctx, R.string.error_user_password_empty, Toast.LENGTH_SHORT).show();
				break;
			}

            // The saved setting must name a LanModeLogin constant, and the enum's default name is
            // used when nothing is saved; valueOf throws IllegalArgumentException for a stored
            // string that matches no constant.
            SettingsDebugFragment.LanModeLogin lanModeLogin = SettingsDebugFragment.LanModeLogin.valueOf(
                    AylaSystemUtils.loadSavedSetting("lanModeLogin", SettingsDebugFragment.LanModeLogin.getDefault().name()));

			// The local path runs only when the cloud is unreachable and the setting is not
			// DISABLED; in every other case, including DISABLED with no service, the cloud login
			// is tried.
			if (!AylaReachability.isCloudServiceAvailable() && !SettingsDebugFragment.LanModeLogin.DISABLED.equals(lanModeLogin)) {
	            // Needs the setting to be exactly ENABLED and the library's lanModeState to be
	            // anything but DISABLED; otherwise the "LAN mode not enabled" toast is shown.
	            if (SettingsDebugFragment.LanModeLogin.ENABLED.equals(lanModeLogin) && (MiteNia.lanMode.DISABLED != AylaSystemUtils.lanModeState)) {
					// Since we cannot verify the username/password, check with values the last time we logged into the cloud.
					String lastKnownUser = Utils.getPreferencesString(ctx, "user_name", null);
					// Both preferences are null when never saved, and userName.equals(null) is
					// false, so a device with no saved pair cannot match.
					String lastKnownPassword = Utils.getPreferencesString(ctx, "password", null);
					if(userName.equals(lastKnownUser) && password.equals(lastKnownPassword)) {
						// Credentials match the last cloud login, so log in with a LAN mode token
						AylaUser user = new AylaUser();
						// This user carries fixed header and token values and a zero expiry,
						// because no cloud login issued them.
						user.setauthHeaderValue("none");
						user.setAccessToken("lanModeAuth");
						user.setExpiresIn(0);
						user.setRefreshToken("");
						// Make this the current user
						user = AylaUser.setCurrent(user);
						
						if(mListener != null) {
							mListener.loginSuccess(user);
						}
						Toast.makeText(ctx, R.string.no_service_connection, Toast.LENGTH_LONG).show();
						break;
					} else if (null != lastKnownUser && null != lastKnownPassword) {
						Toast.makeText(ctx, R.string.error_invalid_credentials, Toast.LENGTH_SHORT).show();
						break;
					} else {
						Toast.makeText(ctx, R.string.error_lan_mode_never_logged_into_cloud, Toast.LENGTH_LONG).show();
						break;
					}
				} else {
					Toast.makeText(ctx, R.string.error_lan_mode_not_enabled, Toast.LENGTH_SHORT).show();
                    break;
				}
			} else {
				// Cloud reachable or LAN mode login disabled, so log in through the cloud.
				AylaMainActivity.getInstance().showBusyIndicator(true);
				AylaClientThread user = AylaClientThread.getInstance();
				// The typed credentials are stored on the handler before the request so that
				// handleMessage compares and saves what was entered for this attempt; signing in
				// again before the reply arrives overwrites them.
				loginUserHandler.setCredentials(userName, password);
				user.loginUser(userName, password, loginUserHandler);
				break;
			}
		}
		}
	}


	@Override
	public void deviceListComplete(ArrayList<AylaClientDevice> deviceList) {
	}

	@Override
	public void deviceListChanged(ArrayList<AylaClientDevice> deviceList) {
	}

	@Override
	public void onActivateFragment() {
	}

	@Override
	public void onDeactivateFragment() {
	}

	@Override
	public void setData(long dataType, Object data) {
	}
	
	@Override
	public void setData(String dataID, Object data) {
	}
	
	@Override
	public String getFragmentLabel(Resources res) {
		return(null);
	}
	
	@Override
	public String getFragmentSubLabel(Resources res) {
		return(null);
	}

	@Override
	public void updateArguments(Bundle arguments) {
	}


	/**
	 * Handler to handle user login
	 */
	private LoginUserHandler loginUserHandler = new LoginUserHandler(this);

	/**
	 * Static Handler subclass that holds the LoginFragment through a
	 * {@link WeakReference} so the fragment is not leaked.
	 */
	private static class LoginUserHandler extends Handler {
		private WeakReference<LoginFragment> loginFragmentRef;
		private String requestUserName;
		private String requestPassword;

		private void setCredentials(String userName, String password) {
			requestUserName = userName;
			requestPassword = password;
		}

		public LoginUserHandler(LoginFragment loginFragment) {
			this.loginFragmentRef = new WeakReference<LoginFragment>(loginFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// The indicator is hidden for every reply, even when the activity is finishing and
			// nothing else happens.
			AylaMainActivity.getInstance().showBusyIndicator(false);
			AylaClientThread user = AylaClientThread.getInstance();
			
			LoginFragment loginFragment = loginFragmentRef.get();
			AylaMainActivity mainActivity = AylaMainActivity.getInstance();
			// Once the app was closed there is no screen to sign in to.
			if (mainActivity.isFinishing()) {
				return;
			}
			// Falls back to the main activity when the fragment has been collected or detached, so
			// a late reply can still complete the login.
			AylaActivityListener listener = (loginFragment != null && loginFragment.mListener != null)
					? loginFragment.mListener : mainActivity;

			String enteredUserName = requestUserName;
			String enteredPassword = requestPassword;
			// Read before setUserName and setPassword below, so these are the client thread's
			// previous values; the 1105 branch compares the entry against them.
			String savedUserName = user.getUserName();
			String savedPassword = user.getPassword();

			if(msg != null) {
				// A what of 0 means success, with the user JSON in obj; any other value is a
				// failure, with a code in arg1 and an error string in obj.
				if(msg.what == 0) {
					
					AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "nexTurn", "userLogin", "Successful", "userLogin_handler");
					String jsonResults = (String)msg.obj;
					AylaUser tempUser = AylaSystemUtils.gson.fromJson(jsonResults, AylaUser.class);
	
					// Make this the current user and save it
					tempUser = AylaUser.setCurrent(tempUser);
					// Serialised after setCurrent, so the saved "currentUser" setting matches the
					// object that is now current.
					jsonResults = AylaSystemUtils.gson.toJson(tempUser, AylaUser.class);
					AylaSystemUtils.saveSetting("currentUser", jsonResults);
					
					tempUser.password = AylaClientThread.getInstance().getPassword();
	
					// Only clear the cache if the user has changed
					if (enteredUserName != null && !enteredUserName.equals(user.getUserName())) {
						// reset all caches if the login has changed
						AylaCache.clearAll();
						AylaSystemUtils.saveSetting("currentPageNo", 0);
					}
					// Done after the comparison above, because setting the name first would make
					// the names always equal.
					user.setUserName(enteredUserName);
					user.setPassword(enteredPassword);
					
					if (listener != null) {
						listener.loginSuccess(tempUser);
					}
					
				} else {
					String errorStr = (String)msg.obj;
					
					AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "E", "nexTurn", "Error", msg.arg1, msg.obj, "userLogin_handler");
					Analytics.logError(LOG_TAG, "con: login error " + msg.arg1 + " [" + errorStr + "]");
					// For arg1 1105: when getDeviceReachability returns 0 and the entry matches
					// the saved credentials, the login succeeds locally unless the error text
					// reports an unresolved host; a mismatch reports invalid credentials, and a
					// nonzero reachability reports no connectivity.
					if(msg.arg1 == 1105) {
						if (0 == AylaReachability.getDeviceReachability()) {
							Analytics.logVerbose(LOG_TAG, "con: LAN Mode on.");
							if (enteredUserName.equals(savedUserName) && enteredPassword.equals(savedPassword)) {
								if (errorStr.contains("Unable to resolve host")) {
									user.showLoginFailedMessage(R.string.error_no_connectivity);
								} else {
									AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", "nexTurn", "userLogin", "Successful", "userLogin_lanmode");
									AylaSystemUtils.serviceReachableTimeout = -1;
	
									AylaUser tempUser = new AylaUser();
									tempUser.setauthHeaderValue("none");
									tempUser.setExpiresIn(0);
									tempUser.setRefreshToken("");
	
									// Make this the current user
									tempUser = AylaUser.setCurrent(tempUser);
									listener.loginSuccess(tempUser);
								}
							} else {
								user.showLoginFailedMessage(R.string.error_invalid_credentials);
							}
						} else {
							user.showLoginFailedMessage(R.string.error_no_connectivity);
						}
					} else if (msg.arg1 == 401) {
						AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "E", "nexTurn", "Error", msg.arg1, msg.obj, "userLogin_handler");
						// For 401, the error text decides between the confirm-account message and
						// invalid credentials.
						if (errorStr.contains("confirm your account")) {
							user.showLoginFailedMessage(R.string.confirm_account);
						} else {
							user.showLoginFailedMessage(R.string.error_invalid_credentials);
						}
					} else if (msg.arg1 == 1110) {
						AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "E", "nexTurn", "Error", msg.arg1, msg.obj, "userLogin_handler");
						// Code 1110 is reported as no connectivity, and every code not handled
						// above as invalid credentials.
						user.showLoginFailedMessage(R.string.error_no_connectivity);
					} else {
						AylaSystemUtils.saveToLog("%s, %s, %s:%d, %s, %s", "E", "nexTurn", "error", msg.arg1, msg.obj, "userLogin_handler");
						user.showLoginFailedMessage(R.string.error_invalid_credentials);
					}
				}
			} else { // No message, so log in with the current user
				// With no message, the user the client thread already holds is reported as logged
				// in.
				listener.loginSuccess(AylaClientThread.getInstance().getAylaUser());
			}
		}
	}

}
