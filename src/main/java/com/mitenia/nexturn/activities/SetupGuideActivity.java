/*
 * Shows a two-page setup guide in a ViewPager kept in step with a RadioGroup, and blinks red and
 * green LED images on the pages. buttonIDs maps a page index to its radio id in both directions. A
 * Timer started in onResume ticks about every 41 ms and posts updateLEDs to the UI thread through
 * uiHandler, which steps frame through a 36-tick cycle; onPause cancels it. Page changes do not
 * reset frame, and GuideFragment gets its page only from its arguments.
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
import android.widget.RadioGroup;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SetupGuideActivity extends FragmentActivity implements AylaFragmentListener, RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
	private static final String FRAG_TAG = SetupGuideActivity.class.getSimpleName();
	private static final String LOG_TAG = FRAG_TAG;
	/**
	 * Must match both the size of buttonIDs and the layout array in GuideFragment.
	 */
	private static final int TOTAL_PAGES = 2;
	private static final int LAYOUT_RESOURCE = R.layout.setup_guide_fragment;
	
	/**
	 * Built on the UI thread, so tick work posted from the Timer thread runs where views may be
	 * changed.
	 */
	private final Handler uiHandler = new Handler();
	private TimerTask timerTask;
	private Timer timer;

	private ArrayList<Integer> buttonIDs;
	private ViewPager mPager;
	private RadioGroup pagerGroup;
	private int frame;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Index 0 holds the first page's radio button and index 1 the second; both page listeners
		// depend on this order.
		buttonIDs = new ArrayList<Integer>();
		buttonIDs.add(R.id.page1);
		buttonIDs.add(R.id.page2);
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

		setContentView(LAYOUT_RESOURCE);
		
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new SetupGuideAdapter(getSupportFragmentManager()));

		pagerGroup = (RadioGroup) findViewById(R.id.pager_control);
		pagerGroup.setOnCheckedChangeListener(this);
		mPager.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int pageIndex) {
		// Keeps the indicator in step when the user swipes; the resulting onCheckedChanged selects
		// the page already shown.
		pagerGroup.check(buttonIDs.get(pageIndex));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		mPager.setCurrentItem(buttonIDs.indexOf(checkedId));

	}

	public static class GuideFragment extends Fragment {

		/**
		 * The same key is written by the adapter and read in onCreateView, so the two must agree.
		 */
		private static final String ARG_INDEX_KEY = "index";
		private int index;
		private View mView; 
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			Bundle bundle = getArguments();
			// With no arguments, index keeps its default of 0 and the first page layout is shown.
			if (bundle != null) {
				index = bundle.getInt(ARG_INDEX_KEY);
			}
			
			// Index 0 picks page 1 and index 1 picks page 2; a larger index throws
			// ArrayIndexOutOfBoundsException.
			int[] viewList = {R.layout.setup_guide_page_1, R.layout.setup_guide_page_2};
			mView = inflater.inflate(viewList[index], 
					container, false);

			return mView;
		}
	}

	private class SetupGuideAdapter extends FragmentStatePagerAdapter {

		public SetupGuideAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle bundle = new Bundle();
			// The page number goes into the arguments, which the framework restores when it
			// recreates the fragment through its no-argument constructor.
			bundle.putInt(GuideFragment.ARG_INDEX_KEY, position);
			Fragment fragment = new GuideFragment();
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public int getCount() {
			return TOTAL_PAGES;
		}
	}

	/**
	 * Returns null, so no label text is supplied through the listener interface; the callbacks
	 * below do nothing.
	 */
	@Override
	public String getFragmentLabel(Resources pResources) {
		return null;
	}

	@Override
	public String getFragmentSubLabel(Resources pResources) {
		return null;
	}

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
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPause cancels and clears the previous timer, so a fresh one is started on each resume
		// without a check.
		startTickTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void startTickTimer() {
		timer = new Timer();
		initializeTimer();
		// 41 ms per tick over a 36-frame cycle gives 36 × 41 = 1476 ms, about 1.5 seconds per
		// cycle.
		timer.schedule(timerTask, 41, 41); //initial delay, repeated delay

	}

	private void initializeTimer() {
		frame = 0;

		timerTask = new TimerTask() {
			@Override
			public void run() {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						updateLEDs();
					}
				});
			}
		};

	}

	private void updateLEDs() {
		// Incremented before use, so a cycle visits 1 through 35 and then 0.
		frame = (frame + 1) % 36;
		
		// flash red leds
		if (frame % 12 == 0) {
			// Frames 12, 24 and 0 are evenly spaced 12 ticks apart across wraps, so redled1
			// toggles steadily about every 492 ms.
			if (findViewById(R.id.redled1) != null) {
				findViewById(R.id.redled1).setVisibility((findViewById(R.id.redled1).getVisibility() == View.VISIBLE) ? View.GONE :View.VISIBLE);
			}
		}
		if (frame % 4 == 0) {
			// Toggles every 4 ticks, about every 164 ms, three times as often as redled1.
			if (findViewById(R.id.redled2) != null) {
				findViewById(R.id.redled2).setVisibility((findViewById(R.id.redled2).getVisibility() == View.VISIBLE) ? View.GONE :View.VISIBLE);
			}
		}
		

		// flash green leds
		if (frame % 24 == 0 || frame % 30 == 0 || frame % 33 == 0 || frame % 36 == 0) {
			// Within 0 to 35, only frames 24, 30, 33 and 0 match. Both green LEDs toggle together
			// with gaps of 6, 3, 3 and 24 ticks: a quick burst near the end of each cycle, then a
			// long pause.
			if (findViewById(R.id.greenled2) != null) {
				findViewById(R.id.greenled2).setVisibility(findViewById(R.id.greenled2).getVisibility() == View.VISIBLE ? View.GONE :View.VISIBLE);
			}
			if (findViewById(R.id.greenled1) != null) {
				findViewById(R.id.greenled1).setVisibility(findViewById(R.id.greenled1).getVisibility() == View.VISIBLE ? View.GONE :View.VISIBLE);
			}
		}


	}

}
