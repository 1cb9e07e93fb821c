/*
 * Shows a two-page add-device guide in a ViewPager whose position is mirrored by a RadioGroup, and
 * animates LED and magnet-wand images on those pages. Page selection and radio checks drive each
 * other through onPageSelected and onCheckedChanged, with buttonIDs mapping a page index to its
 * radio id. A Timer ticks about every 41 ms and posts updateScreen to the UI thread through
 * uiHandler, which steps the shared frame counter through a 240-tick cycle. The timer starts in
 * onResume when none is running and is cancelled in onStop. The AylaFragmentListener callbacks
 * have empty or null-returning bodies.
 */
package com.mitenia.nexturn.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RadioGroup;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AddGuideActivity extends FragmentActivity implements
		AylaFragmentListener, RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
	public static final String FRAG_TAG = AddGuideActivity.class
			.getSimpleName();
	private static final String LOG_TAG = FRAG_TAG;
	/**
	 * Must match both the size of buttonIDs and the layout array in AddGuideFragment, or page
	 * lookups go out of range.
	 */
	private static final int TOTAL_PAGES = 2;
	private static final int LAYOUT_RESOURCE = R.layout.setup_guide_fragment;

	/**
	 * Created on the UI thread in field initialisation, so ticks from the Timer thread can be
	 * handed back to the thread that may touch views.
	 */
	final Handler uiHandler = new Handler();
	TimerTask timerTask;
	Timer timer;

	private ArrayList<Integer> buttonIDs;
	private ViewPager mPager;
	private RadioGroup pagerGroup;
	/**
	 * Only read and written on the UI thread through posted runnables; reset by initializeTimer
	 * and onPageSelected so the animation restarts from the top.
	 */
	private int frame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		// Order matters: index 0 is the first page's radio button and index 1 the second, which
		// get and indexOf in the page listeners rely on.
		buttonIDs = new ArrayList<Integer>();
		buttonIDs.add(R.id.page1);
		buttonIDs.add(R.id.page2);
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

		setContentView(LAYOUT_RESOURCE);
		
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new AddGuideAdapter(getSupportFragmentManager()));

		pagerGroup = (RadioGroup) findViewById(R.id.pager_control);
		pagerGroup.setOnCheckedChangeListener(this);
		mPager.setOnPageChangeListener(this);

	}


	@Override
	protected void onResume() {
		super.onResume();
		// The guard prevents a second timer when onResume runs again without an onStop in between,
		// for example after a pause alone.
		if (timer == null) {
			startTickTimer();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void startTickTimer() {
		timer = new Timer();
		initializeTimer();
		// A 41 ms period gives about 24 ticks a second, so one 240-frame cycle lasts 240 × 41 =
		// 9840 ms, roughly 9.8 seconds.
		timer.schedule(timerTask, 41, 41); //initial delay, repeated delay

	}

	private void initializeTimer() {
		frame = 0;

		timerTask = new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the Timer's own thread; posting moves the view changes
				// onto the UI thread.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						updateScreen();
					}
				});
			}
		};

	}

	private void updateScreen() {
		// The counter is incremented before use, so a cycle visits 1 through 239 and then 0.
		frame = (frame + 1) % 240;
		
		
		// flash leds
		if (frame % 38 == 0 || frame % 40 == 0) {
			// Views are null-checked because they may be absent from the current view hierarchy.
			// The branch fires at frames 38, 40, 76, 80, 114, 120, 152, 160, 190, 200, 228 and 0,
			// so smartplugled1 toggles 12 times per cycle.
			if (findViewById(R.id.smartplugled1) != null) {
				findViewById(R.id.smartplugled1).setVisibility(findViewById(R.id.smartplugled1).getVisibility() == View.VISIBLE ? View.GONE :View.VISIBLE);
			}
			// The second LED joins this slow blink only in the second half, at frames 152, 160,
			// 190, 200 and 228; the fast blink below covers the first half.
			if (frame > 120 && findViewById(R.id.smartplugled2) != null) {
				findViewById(R.id.smartplugled2).setVisibility(findViewById(R.id.smartplugled2).getVisibility() == View.VISIBLE ? View.GONE :View.VISIBLE);
			}
		}


		// fade magnet wand in and out
		if (frame == 1 && findViewById(R.id.magnetwand) != null) {
			// Fades in once per cycle at frame 1; setFillAfter keeps the final alpha once the 250
			// ms animation ends.
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setFillAfter(true);
			anim.setDuration(250);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					findViewById(R.id.magnetwand).setVisibility(View.GONE);
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
		
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					// Leaving the wand VISIBLE at the end keeps it shown until the fade-out at
					// frame 120.
					findViewById(R.id.magnetwand).setVisibility(View.VISIBLE);
					
				}
			});
			findViewById(R.id.magnetwand).startAnimation(anim);
		}
		// Fades out half a cycle after the fade-in; the end listener sets GONE so the wand stays
		// hidden until the next frame 1.
		if (frame == 120 && findViewById(R.id.magnetwand) != null) {
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setFillAfter(true);
			anim.setDuration(250);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					findViewById(R.id.magnetwand).setVisibility(View.VISIBLE);
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
		
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					findViewById(R.id.magnetwand).setVisibility(View.GONE);
					
				}
			});
			findViewById(R.id.magnetwand).startAnimation(anim);
		}
		
		// blink second led quickly during the first half of the cycle
		if ((frame % 3 == 0 || frame % 6 == 0) && frame <= 120 && findViewById(R.id.smartplugled2) != null) {
			// Every multiple of 6 is also a multiple of 3, so this toggles on every third frame
			// from 3 to 120, plus frame 0 after the wrap: about every 123 ms.
			findViewById(R.id.smartplugled2).setVisibility(findViewById(R.id.smartplugled2).getVisibility() == View.VISIBLE ? View.GONE :View.VISIBLE);
		}
	}



	/**
	 * Index must be 0 or 1 to pick a layout from viewList. It comes through the arguments, so the
	 * pager can make the fragment again.
	 */
	public static class AddGuideFragment extends Fragment {
				
		private int index;
		private View mView; 
		
		public AddGuideFragment() {
		}

		public AddGuideFragment(int pIndex) {
			Bundle args = new Bundle();
			args.putInt("index", pIndex);
			setArguments(args);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			index = getArguments().getInt("index");
						
			// Position 0 picks page 1 and position 1 picks page 2; any other index throws
			// ArrayIndexOutOfBoundsException.
			int[] viewList = {R.layout.add_guide_page_1, R.layout.add_guide_page_2};
			// attachToRoot is false because the pager adds the returned view to container itself.
			mView = inflater.inflate(viewList[index], 
					container, false);

			return mView;
		}
	}

	private class AddGuideAdapter extends FragmentStatePagerAdapter {

		public AddGuideAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The pager asks only for positions 0 through TOTAL_PAGES - 1, and each call builds a
			// new fragment.
			return new AddGuideFragment(position);
		}

		@Override
		public int getCount() {
			return TOTAL_PAGES;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int pageIndex) {
		// Checking the radio button calls onCheckedChanged, which calls setCurrentItem on the page
		// already shown. Resetting frame restarts the animation for the new page.
		pagerGroup.check(buttonIDs.get(pageIndex));
		frame = 0;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps the checked radio id back to its page index through the order of buttonIDs.
		mPager.setCurrentItem(buttonIDs.indexOf(checkedId));

	}

	@Override
	public String getFragmentLabel(Resources pResources) {
		return null;
	}

	@Override
	public String getFragmentSubLabel(Resources pResources) {
		return null;
	}

	/**
	 * This callback and the ones below have empty bodies, so device-list updates and pushed data
	 * are ignored here.
	 */
	@Override
	public void onActivateFragment() {
	}

	@Override
	public void onDeactivateFragment() {
		
	}
	
	@Override
	public void deviceListChanged(ArrayList<AylaClientDevice> pDevices) {
		
	}

	@Override
	public void deviceListComplete(ArrayList<AylaClientDevice> pDevices) {
	}
	
	@Override
	public void setData(long value, Object obj) {}

	@Override
	public void setData(String value, Object obj) {}

	@Override
	public void updateArguments(Bundle args) 
	{
	}
}
