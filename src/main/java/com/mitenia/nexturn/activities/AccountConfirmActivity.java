/*
 * Forwards a browsable link whose scheme is "nexturnkit" to AylaMainActivity, passing the received
 * intent as the "nexturn_intent" extra with "isNexturn" set to true, then finishes. Any other
 * intent is neither forwarded nor finished.
 */
package com.mitenia.nexturn.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mitenia.nexturn.analytics.Analytics;

/*
 * Receives browsable "nexturnkit" links and forwards them to the main activity.
 */
public class AccountConfirmActivity extends Activity {
	private static final String LOG_TAG = AccountConfirmActivity.class
			.getSimpleName();

	/**
	 * Static, so the last link URI outlives this activity instance; it stays null until a matching
	 * link arrives.
	 */
	static Uri uri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Analytics.logDebug(LOG_TAG, "onCreate");

		Intent intent = this.getIntent();
		Intent activityIntent;

		if (intent.hasCategory(Intent.CATEGORY_BROWSABLE)) {
			if (intent.getScheme().equals("nexturnkit")) {
				Analytics.logInfo(LOG_TAG, "onCreate intent received");
				activityIntent = new Intent(this, AylaMainActivity.class);
				activityIntent.putExtra("isNexturn", true);
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activityIntent.putExtra("nexturn_intent", intent);
				uri = getIntent().getData();
				Analytics.logDebug(LOG_TAG, "onCreate uri " + uri);
				startActivity(activityIntent);
				finish();
			}
		}
	}
}
