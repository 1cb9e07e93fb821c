/*
 * Drives the app's start, sign-in, sign-up, confirmation, password reset, profile, account removal
 * and sign-out flows through Robolectric against the in-process `cloud` inherited from AppTest,
 * checking the screens, toasts and dialogs as well as the users and mail the cloud stores. Each
 * test puts accounts on the cloud first, starts the app, waits for a fragment, types and clicks,
 * then asserts on what appeared and on the cloud's JSON. Most flows run twice: the second time
 * Back is pressed right after the click, so the cloud's reply arrives after its screen has gone
 * and must still take effect. The helpers at the end search the cloud's "users" and "mail" arrays,
 * open mailed links as a browser would, restart the process and read dialogs.
 */
package com.mitenia.nexturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mitenia.aaml.AylaUser;
import com.mitenia.cloud.Cloud;
import com.mitenia.nexturn.activities.AccountConfirmActivity;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.fragments.CreateAccountFragment;
import com.mitenia.nexturn.fragments.EditProfileFragment;
import com.mitenia.nexturn.fragments.LoginFragment;
import com.mitenia.nexturn.fragments.MonitorFragment;
import com.mitenia.nexturn.fragments.ResendConfirmationFragment;
import com.mitenia.nexturn.fragments.ResetPasswordFragment;
import com.mitenia.nexturn.fragments.SetNewPasswordFragment;
import com.mitenia.nexturn.fragments.SettingsCancelAccountFragment;
import com.mitenia.nexturn.fragments.SettingsFragment;
import com.mitenia.nexturn.server.AylaClientThread;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The start, signing in and the account. */
public class AccountTest extends AppTest {

    @Test
    public void startShowsSplashWithVersionThenSignInThenHome() {
        // As in a new process (an earlier test's start zeroed it).
        AylaApplication.SPLASH_TIME_OUT = 3000;
        startApp();
        // The splash starts the hub once.
        idle();
        // No activity is reported as started at this point; the wait that follows is what brings
        // up the sign-in screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The splash and the sign-in screen show the same version string, checked on each.
        assertEquals("1.0 (1)", ((TextView) splash.findViewById(R.id.version)).getText().toString());
        waitFor(LoginFragment.class);
        assertEquals("1.0 (1)", text(R.id.version));

        account("ann@example.com", "secret1");
        signIn("ann@example.com", "secret1");

        // Turned while the cloud answers the sign-in: the new screen goes on to Home.
        settings();
        click(R.id.logout);
        waitFor(LoginFragment.class);
        type(R.id.user_name, "ann@example.com");
        type(R.id.password, "secret1");
        // The click and the recreate run back to back, before the sign-in's reply is handled, so
        // that reply reaches the recreated activity.
        view(R.id.action_sign_in).performClick();
        // recreate() returns a new activity instance, and the helpers read `hub`, so it must be
        // reassigned before waiting on the next screen.
        hub = hubController.recreate().get();
        waitFor(MonitorFragment.class);
    }

    @Test
    public void rememberMePrefillsTheNextStart() {
        account("ann@example.com", "secret1");
        startApp();
        waitFor(LoginFragment.class);
        // On a fresh install the remember-me box starts checked.
        assertTrue(((CheckBox) view(R.id.remember_me)).isChecked());
        signIn("ann@example.com", "secret1");

        // With the box checked, the saved e-mail and password survive a process restart.
        restartApp();
        assertEquals("ann@example.com", text(R.id.user_name));
        assertEquals("secret1", text(R.id.password));

        // Unchecking it before signing in means the next start shows empty fields and an unchecked
        // box.
        click(R.id.remember_me);
        signIn("ann@example.com", "secret1");
        restartApp();
        assertEquals("", text(R.id.user_name));
        assertEquals("", text(R.id.password));
        assertFalse(((CheckBox) view(R.id.remember_me)).isChecked());
    }

    @Test
    public void signInRefusesEmptyFieldsWrongPasswordAndUnconfirmedAccount() {
        account("ann@example.com", "secret1");
        signUp("bob@example.com", "secret2");
        startApp();
        waitFor(LoginFragment.class);

        type(R.id.user_name, "ann@example.com");
        // An empty password is refused on the phone with a toast, read straight after the click
        // with no wait.
        type(R.id.password, "");
        click(R.id.action_sign_in);
        assertEquals(string(R.string.error_user_password_empty), latestToast());

        type(R.id.password, "wrong-one");
        click(R.id.action_sign_in);
        // A wrong password goes to the cloud, so its refusal dialog is waited for rather than read
        // at once.
        assertEquals(string(R.string.error_invalid_credentials), waitForDialog(R.string.error_title_login_failed));

        // This account was created by signUp and never confirmed, so correct credentials still
        // fail, with a different message and no change of screen.
        type(R.id.user_name, "bob@example.com");
        type(R.id.password, "secret2");
        click(R.id.action_sign_in);
        assertEquals(string(R.string.confirm_account), waitForDialog(R.string.error_title_login_failed));
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void createAccountMailsTheConfirmationLink() {
        startApp();
        waitFor(LoginFragment.class);
        click(R.id.action_create_account);
        waitFor(CreateAccountFragment.class);
        type(R.id.signin_email, "new@example.com");
        type(R.id.signin_password, "secret3");
        type(R.id.signin_password_confirm, "secret3");
        click(R.id.signin_create_account);

        waitFor(LoginFragment.class);
        assertEquals(string(R.string.create_account_success_msg), latestToast());
        // cloudAccount returns the cloud's live user object, or null when no user has that e-mail.
        JsonObject account = cloudAccount("new@example.com");
        assertEquals("secret3", account.get("password").getAsString());
        // A new account stays unconfirmed until its mailed link is opened.
        assertFalse(account.get("confirmed").getAsBoolean());
        assertEquals("new@example.com", lastMail().get("to").getAsString());
        // The new account's e-mail and password are filled in for signing in once it is confirmed.
        assertEquals("new@example.com", text(R.id.user_name));
        assertEquals("secret3", text(R.id.password));

        // Left at once, before the cloud's reply: the account is made and kept for signing in all the same.
        click(R.id.action_create_account);
        waitFor(CreateAccountFragment.class);
        type(R.id.signin_email, "two@example.com");
        type(R.id.signin_password, "secret4");
        type(R.id.signin_password_confirm, "secret4");
        // Clears the first creation's toast, so the wait below can only be satisfied by this
        // attempt's toast.
        ShadowToast.reset();
        view(R.id.signin_create_account).performClick();
        hub.onBackPressed();
        waitUntil("the success", () -> string(R.string.create_account_success_msg).equals(latestToast()));
        assertTrue(screen() instanceof LoginFragment);
        // The client thread singleton still takes the new user's name even though the creation
        // screen was gone before the reply.
        assertEquals("two@example.com", AylaClientThread.getInstance().getUserName());
        assertEquals("secret4", cloudAccount("two@example.com").get("password").getAsString());
    }

    @Test
    public void createAccountRefusesMissingFieldsUnequalPasswordsAndTakenEmail() {
        account("ann@example.com", "secret1");
        startApp();
        waitFor(LoginFragment.class);
        click(R.id.action_create_account);
        waitFor(CreateAccountFragment.class);

        type(R.id.signin_email, "new@example.com");
        click(R.id.signin_create_account);
        // With only the e-mail typed, the dialog's message is the missing-fields text followed by
        // a newline and the names of both empty fields, comma separated.
        assertEquals(string(R.string.missing_fields) + "\nPassword, Confirm password", dialogMessage(R.string.missing_fields_title));

        type(R.id.signin_password, "secret3");
        type(R.id.signin_password_confirm, "secret4");
        click(R.id.signin_create_account);
        // Unequal passwords are refused locally with a dialog of their own, before any request is
        // sent.
        assertEquals(string(R.string.password_confirm_fail), dialogMessage(R.string.password_confirm_fail_title));

        type(R.id.signin_email, "ann@example.com");
        type(R.id.signin_password_confirm, "secret3");
        click(R.id.signin_create_account);
        // The taken-e-mail refusal comes from the cloud, so its text is waited for.
        waitUntil("the refusal", () -> "E-mail has already been taken".equals(latestToast()));
        assertTrue(screen() instanceof CreateAccountFragment);
        // Both earlier attempts were refused on the phone, so the first e-mail never reached the
        // cloud.
        assertNull(cloudAccount("new@example.com"));

        // Left at once, before the cloud's reply: the refusal still shows.
        ShadowToast.reset();
        view(R.id.signin_create_account).performClick();
        hub.onBackPressed();
        waitUntil("the refusal", () -> "E-mail has already been taken".equals(latestToast()));
        // Back moved the user to the sign-in screen, and the late refusal shows as a toast without
        // pulling the user back.
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void resendConfirmationMailsTheLinkAgain() {
        signUp("bob@example.com", "secret2");
        startApp();
        waitFor(LoginFragment.class);
        type(R.id.user_name, "bob@example.com");
        click(R.id.action_resend_confirmation);
        waitFor(ResendConfirmationFragment.class);
        // The resend screen is prefilled from the e-mail typed on the sign-in screen.
        assertEquals("bob@example.com", text(R.id.resend_email));
        click(R.id.action_resend_confirmation);

        waitFor(LoginFragment.class);
        assertEquals(string(R.string.resend_confirmation_success_message), latestToast());
        // Two mails: the sign-up's and the resend's, and the resend carries the same link as the
        // first.
        assertEquals(2, cloud.array("mail").size());
        assertEquals(cloud.array("mail").get(0).getAsJsonObject().get("link"), lastMail().get("link"));

        // Left at once, before the cloud's reply: the mail goes all the same, and a refusal still shows.
        click(R.id.action_resend_confirmation);
        waitFor(ResendConfirmationFragment.class);
        type(R.id.resend_email, "bob@example.com");
        ShadowToast.reset();
        view(R.id.action_resend_confirmation).performClick();
        hub.onBackPressed();
        waitUntil("the success", () -> string(R.string.resend_confirmation_success_message).equals(latestToast()));
        assertTrue(screen() instanceof LoginFragment);
        // The third mail is this resend, sent even though its screen was left at once.
        assertEquals(3, cloud.array("mail").size());
        click(R.id.action_resend_confirmation);
        waitFor(ResendConfirmationFragment.class);
        // An address with no account: the refusal dialog still shows after Back has been pressed.
        type(R.id.resend_email, "nobody@example.com");
        view(R.id.action_resend_confirmation).performClick();
        hub.onBackPressed();
        assertEquals(string(R.string.error_email_not_found), waitForDialog(R.string.resend_confirmation_error_title));
    }

    @Test
    public void confirmAccountFromTheMailedLinkThenSignIn() {
        signUp("bob@example.com", "secret2");
        startApp();
        waitFor(LoginFragment.class);

        // The last mail is the one from signUp, so its link is the confirmation link.
        openLink(lastMail().get("link").getAsString());
        // The welcome toast uses the first name that signUp sent with the account.
        waitUntil("the welcome", () -> string(R.string.welcome_new_account, "Bob").equals(latestToast()));
        assertTrue(cloudAccount("bob@example.com").get("confirmed").getAsBoolean());

        signIn("bob@example.com", "secret2");
    }

    @Test
    public void forgotPasswordMailsTheResetLink() {
        account("ann@example.com", "secret1");
        startApp();
        waitFor(LoginFragment.class);
        type(R.id.user_name, "ann@example.com");
        click(R.id.action_forgot_password);
        waitFor(ResetPasswordFragment.class);
        assertEquals("ann@example.com", text(R.id.reset_email));

        // An empty address is refused on the phone with a toast, before anything is sent.
        type(R.id.reset_email, "");
        click(R.id.action_request_reset);
        assertEquals(string(R.string.error_email_invalid), latestToast());

        type(R.id.reset_email, "ann@example.com");
        click(R.id.action_request_reset);
        waitFor(LoginFragment.class);
        assertEquals(string(R.string.reset_password_token_sent), latestToast());
        // The mailed link uses the app's own scheme, which openLink hands to the running hub.
        assertTrue(lastMail().get("link").getAsString().startsWith("nexturnkit://app/user_reset_password_token?token="));

        // Left at once, before the cloud's reply: the link is mailed all the same.
        click(R.id.action_forgot_password);
        waitFor(ResetPasswordFragment.class);
        type(R.id.reset_email, "ann@example.com");
        ShadowToast.reset();
        view(R.id.action_request_reset).performClick();
        hub.onBackPressed();
        waitUntil("the mail", () -> string(R.string.reset_password_token_sent).equals(latestToast()));
        assertTrue(screen() instanceof LoginFragment);
        assertEquals(2, cloud.array("mail").size());
    }

    @Test
    public void setNewPasswordFromTheResetLinkThenSignIn() {
        account("ann@example.com", "secret1");
        Map<String, String> params = new HashMap<>();
        params.put("emailTemplateId", AylaClientThread.NEXTURN_RESET_EMAIL_TEMPLATE_ID);
        // Requested straight through the library, as from another device, so the reset mail exists
        // before the app starts.
        AylaUser.resetPassword(null, "ann@example.com", params);
        startApp();
        waitFor(LoginFragment.class);

        openLink(lastMail().get("link").getAsString());
        waitFor(SetNewPasswordFragment.class);
        // The token field is filled in from the link's query.
        assertEquals(lastMail().get("token").getAsString(), text(R.id.token));
        type(R.id.signin_password, "secret9");
        type(R.id.signin_password_confirm, "secret9");
        click(R.id.action_set_new_password);

        waitFor(LoginFragment.class);
        assertEquals(string(R.string.password_reset_success), latestToast());
        assertEquals("secret9", cloudAccount("ann@example.com").get("password").getAsString());

        // Left at once, before the cloud's reply: the new password is set all the same.
        AylaUser.resetPassword(null, "ann@example.com", params);
        // The second request's mail arrives asynchronously; a count of two means both reset mails
        // are in.
        waitUntil("the second link", () -> cloud.array("mail").size() == 2);
        openLink(lastMail().get("link").getAsString());
        waitFor(SetNewPasswordFragment.class);
        type(R.id.signin_password, "secret10");
        type(R.id.signin_password_confirm, "secret10");
        ShadowToast.reset();
        view(R.id.action_set_new_password).performClick();
        hub.onBackPressed();
        waitUntil("the change", () -> string(R.string.password_reset_success).equals(latestToast()));
        assertEquals("secret10", cloudAccount("ann@example.com").get("password").getAsString());
        signIn("ann@example.com", "secret10");
    }

    @Test
    public void editProfileChangesThePassword() {
        account("ann@example.com", "secret1");
        signInFromStart("ann@example.com", "secret1");
        settings();
        click(R.id.update_profile);
        waitFor(EditProfileFragment.class);
        // The profile is fetched after the screen opens, so the e-mail field is empty until it
        // arrives.
        waitUntil("the profile", () -> "ann@example.com".equals(text(R.id.signin_email)));

        type(R.id.signin_password, "secret7");
        type(R.id.signin_password_confirm, "secret7");
        click(R.id.signin_create_account);

        waitFor(SettingsFragment.class);
        assertEquals(string(R.string.profile_change_success), latestToast());
        JsonObject account = cloudAccount("ann@example.com");
        assertEquals("secret7", account.get("password").getAsString());
        // A password-only change leaves the first and last names on the cloud as they were.
        assertEquals("Ann", account.get("firstname").getAsString());
        assertEquals("Lee", account.get("lastname").getAsString());

        // Left at once, before the cloud's reply: the change is made all the same.
        click(R.id.update_profile);
        waitFor(EditProfileFragment.class);
        waitUntil("the profile", () -> "ann@example.com".equals(text(R.id.signin_email)));
        type(R.id.signin_password, "secret8");
        type(R.id.signin_password_confirm, "secret8");
        ShadowToast.reset();
        view(R.id.signin_create_account).performClick();
        hub.onBackPressed();
        waitUntil("the change", () -> string(R.string.profile_change_success).equals(latestToast()));
        assertTrue(screen() instanceof SettingsFragment);
        assertEquals("secret8", cloudAccount("ann@example.com").get("password").getAsString());
    }

    @Test
    public void deleteAccountFromTheProfile() {
        account("ann@example.com", "secret1");
        signInFromStart("ann@example.com", "secret1");
        settings();
        click(R.id.update_profile);
        waitFor(EditProfileFragment.class);
        click(R.id.signin_delete_account);
        // Confirms the dialog that the delete button raises.
        answer(DialogInterface.BUTTON_POSITIVE);

        waitFor(LoginFragment.class);
        assertEquals(string(R.string.delete_account_success), latestToast());
        assertNull(cloudAccount("ann@example.com"));
        // Unlike sign-out, deleting the account also clears the e-mail field of the sign-in
        // screen.
        assertEquals("", text(R.id.user_name));
    }

    @Test
    public void cancelAccountFromSettings() {
        account("ann@example.com", "secret1");
        signInFromStart("ann@example.com", "secret1");
        settings();
        click(R.id.cancel_account);
        waitFor(SettingsCancelAccountFragment.class);
        // The confirm button on the cancel screen has the same id as the settings entry that
        // opened it.
        click(R.id.cancel_account);

        waitFor(LoginFragment.class);
        assertEquals(string(R.string.delete_account_success), latestToast());
        assertNull(cloudAccount("ann@example.com"));
        assertEquals("", text(R.id.user_name));

        // Left at once, before the cloud's reply: the account still goes, and the user with it.
        account("bob@example.com", "secret2");
        signIn("bob@example.com", "secret2");
        settings();
        click(R.id.cancel_account);
        waitFor(SettingsCancelAccountFragment.class);
        ShadowToast.reset();
        view(R.id.cancel_account).performClick();
        hub.onBackPressed();
        // Back first returns to Settings; only the cloud's late reply then moves the user to the
        // sign-in screen.
        assertTrue(screen() instanceof SettingsFragment);
        waitFor(LoginFragment.class);
        assertEquals(string(R.string.delete_account_success), latestToast());
        assertNull(cloudAccount("bob@example.com"));
    }

    @Test
    public void signOutFromSettings() {
        account("ann@example.com", "secret1");
        signInFromStart("ann@example.com", "secret1");
        // An access token on the cloud's user marks an open session.
        assertTrue(cloudAccount("ann@example.com").has("access_token"));
        settings();
        click(R.id.logout);

        waitFor(LoginFragment.class);
        // Signing out keeps the e-mail in the sign-in field.
        assertEquals("ann@example.com", text(R.id.user_name));
        // The session is ended on the cloud after the screen has already changed, hence the wait.
        waitUntil("the session to end", () -> !cloudAccount("ann@example.com").has("access_token"));
    }

    @Test
    public void hiddenServiceSwitchOnTheResetScreen() throws Exception {
        account("ann@example.com", "secret1");
        startApp();
        waitFor(LoginFragment.class);
        click(R.id.action_forgot_password);
        waitFor(ResetPasswordFragment.class);
        assertEquals(View.GONE, view(R.id.service_type_spinner).getVisibility());
        // Typing this word into the reset field turns on developer mode instead of requesting a
        // reset, and shows the service spinner.
        type(R.id.reset_email, "samplerocks");
        click(R.id.action_request_reset);
        assertEquals("Developer mode enabled", latestToast());
        Spinner spinner = view(R.id.service_type_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());

        idleFor(600);
        // Position 3 is the staging service, matching the 3 at the end of the system property set
        // below.
        spinner.setSelection(3);
        idleFor(100);
        assertEquals("Staging Service", latestToast());

        hub.onBackPressed();
        waitFor(LoginFragment.class);
        // Staging's setting names a second stand-in cloud, holding the same account.
        Cloud staging = new Cloud();
        // A deep copy, so the two clouds hold separate user objects and a token on one does not
        // appear on the other.
        staging.array("users").add(cloud.array("users").get(0).deepCopy());
        System.setProperty("aaml.serviceUrl.3", staging.baseUrl());
        try {
            signIn("ann@example.com", "secret1");
            settings();
            assertEquals(string(R.string.service_staging), text(R.id.service_type));
            assertTrue(staging.array("users").get(0).getAsJsonObject().has("access_token"));
            // The sign-in went to the staging cloud only; the default cloud's user got no token.
            assertFalse(cloud.array("users").get(0).getAsJsonObject().has("access_token"));
        } finally {
            // Cleared in finally so later tests sign in against the default cloud even if an
            // assertion fails.
            System.clearProperty("aaml.serviceUrl.3");
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** An account signed up (not yet confirmed) from another phone: the cloud mails its link. */
    private void signUp(String email, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("firstname", "Bob");
        // Signed up directly through the library rather than through the app's screens; the mail
        // is checked right after the call.
        AylaUser.signUp(null, params, null, null);
        assertEquals(email, lastMail().get("to").getAsString());
    }

    /** The phone's browser opens a link: AccountConfirmActivity hands it on to the hub. */
    private void openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityController<AccountConfirmActivity> confirm = Robolectric.buildActivity(AccountConfirmActivity.class, intent).setup();
        Intent next = shadowOf(confirm.get()).getNextStartedActivity();
        // The confirm activity passes the link on to the hub and finishes itself.
        assertEquals(AylaMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(confirm.get().isFinishing());
        // On a phone the running hub (singleTop) gets the link as a new intent when the intent
        // clears what is over it in its task (this activity), rather than a second hub over it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Delivers the forwarded intent to the existing hub, and idle lets it act on the link.
        hubController.newIntent(next);
        idle();
    }

    /** The process ends and the launcher starts the app again. */
    private void restartApp() {
        closeApp();
        // Drops the old controller before the app is started again.
        hubController = null;
        // Reset as for a new process, as in the first test.
        AylaApplication.SPLASH_TIME_OUT = 3000;
        // Runs the application's onCreate again, as a new process would.
        RuntimeEnvironment.getApplication().onCreate();
        startApp();
        waitFor(LoginFragment.class);
    }

    private JsonObject cloudAccount(String email) {
        // Linear search by e-mail; the objects come from the live array, so later changes on the
        // cloud show in them.
        for (JsonElement u : cloud.array("users")) {
            if (email.equals(u.getAsJsonObject().get("email").getAsString())) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject lastMail() {
        JsonArray mail = cloud.array("mail");
        // Assumes at least one mail: an empty array makes the index -1 and the get throws.
        return mail.get(mail.size() - 1).getAsJsonObject();
    }

    /** The message of the dialog with this title, once it shows. */
    private String waitForDialog(int title) {
        // A one-element array because the lambda cannot assign a local variable; the condition
        // stores each read as it checks it.
        final String[] message = new String[1];
        waitUntil("a dialog " + string(title), () -> (message[0] = dialogMessage(title)) != null);
        return message[0];
    }

    private String dialogMessage(int title) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        // Null when there is no dialog, when it is no longer showing, or when its title differs,
        // so waitForDialog keeps waiting.
        if (dialog == null || !dialog.isShowing() || !string(title).equals(String.valueOf(shadowOf(dialog).getTitle()))) {
            return null;
        }
        String message = String.valueOf(shadowOf(dialog).getMessage());
        // Dismissed once read, so the same dialog is not found again by a later check.
        dialog.dismiss();
        return message;
    }
}
