package com.mitenia.nexturn.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.mitenia.nexturn.AylaApplication;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.common.Utils;

/*
 * Activity for showing the splash.
 */
public class AylaSplashActivity extends Activity {
	/**
	 * Tag naming this activity.
	 */
	private static final String LOG_TAG = AylaSplashActivity.class
			.getSimpleName();

	private static final int LAYOUT_RESOURCE = R.layout.splash_activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * With a positive SPLASH_TIME_OUT the splash view with the version is shown
		 * and the main activity is started after the timeout; otherwise the main
		 * activity is started immediately.
		 */
		if (AylaApplication.SPLASH_TIME_OUT > 0) {
			setContentView(LAYOUT_RESOURCE);
			((TextView) findViewById(R.id.version)).setText(AylaApplication.CURRENT_VERSION);
			// Both runnables call startApp after the same delay. The first starts the main
			// activity and finishes this one; the second then does nothing.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startApp();
				}
			}, AylaApplication.SPLASH_TIME_OUT);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startApp();
				}
			}, AylaApplication.SPLASH_TIME_OUT);
		} else {
			// With a timeout of zero or less, no layout is set and the main activity is started
			// immediately.
			startApp();
		}
	}
	private void startApp() {
		if (isFinishing()) {
			return;
		}
		// Zeroing the timeout makes any later pass through onCreate in the same process skip the
		// splash.
		AylaApplication.SPLASH_TIME_OUT = 0;
		Intent intent = new Intent(this, AylaMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}


	/**
	 * Decodes the kitchen drawable, blurs it with a radius of 12 dp converted to pixels, and uses
	 * the result as the root view's background.
	 */
	private void buildBackgroundImageSync() {
		Bitmap previewBitmap;

		Resources res = getResources();
		previewBitmap = BitmapFactory.decodeResource(res,
				R.drawable.kitchen);

		//Style the background of the picture with blur effect
		previewBitmap = Utils.fastblur(
				previewBitmap,
				Utils.dipsToPixels(res, 12));

		View whole = findViewById(R.id.activity_root);
		// Set the image on the view.
		Drawable drawable = new BitmapDrawable(previewBitmap);
		whole.setBackgroundDrawable(drawable);
	}

	private void buildStyleStart() {
		// Posting defers the decode and blur until after the current main-thread message has
		// finished.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				buildBackgroundImageSync();
			}
		});
	}

}
