package com.mitenia.nexturn.listeners;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * OnSwipeTouchListener uses GestureDetector to detect swipes.
 * Subclass Listeners override methods to receive call backs on swipes.
 * Also call backs on touches (onTap) are available.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Time in milliseconds an ACTION_UP waits before it counts as an invalid swipe; a detected
     * fling cancels it first.
     */
    private static int DISPATCH_DELAY = 100;
    private GestureDetector gestureDetector;
    private Context context;
    // Dispatcher to post invalid horizontal swipe
    // invalid x-axis direction that is not long enough to be dismissed
    private Handler dispatchHandler;

    public OnSwipeTouchListener(Context ctx) {
        // Handler is bound to the looper of the creating thread, so build this on the UI thread.
        gestureDetector = new GestureDetector(ctx, new GestureListener());
        this.context = ctx;
        dispatchHandler = new Handler();
    }

  /*
    onTouch method is called when a motion event,
    MotionEvent.ACTION_UP, is mapped to onFling() by GestureListener.
    In order to callback onInvalidHorizontal after onFling() mapping,
    post DispatchRunnable prespectively.
    If onFling() always map to MotionEvents at MotionEvent.ACTION_UP
    properly, MotionEvent event does not need to check ACTION_UP
    properly to call DispatchRunnable.
  */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Every touch release schedules the invalid-swipe callback; onFling removes it only
            // for swipes that pass the thresholds.
            dispatchHandler.postDelayed(dispatchRunnable, DISPATCH_DELAY);
        }
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Vertical swipes need more than 40 px of travel and 40 px/s of speed; horizontal ones
         * need 120 of each.
         */
        private static final int SWIPE_THRESHOLD = 40;
        private static final int SWIPE_VELOCITY_THRESHOLD = 40;

        private static final int SWIPE_HORIZONTAL_THRESHOLD = 120;
        private static final int SWIPE_VELOCITY_HORIZONTAL_THRESHOLD = 120;

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            onSwipeTouchDown();
            // Returning true is required, or GestureDetector drops the rest of the gesture and
            // onFling never fires.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            onTap(motionEvent);
            // Returns false so the tap is not marked consumed.
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            onSwipeScroll(e1, e2, distanceX, distanceY);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The dominant axis decides the direction; a 130 px right, 50 px down fling counts
                // as a right swipe.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_HORIZONTAL_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_HORIZONTAL_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight(velocityX);
                            dispatchHandler.removeCallbacks(dispatchRunnable);
                        } else {
                            onSwipeLeft(velocityX);
                            dispatchHandler.removeCallbacks(dispatchRunnable);
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeDown();
                            dispatchHandler.removeCallbacks(dispatchRunnable);
                        } else {
                            onSwipeUp();
                            dispatchHandler.removeCallbacks(dispatchRunnable);
                        }
                    }
                }
            } catch (Exception exception) {
                // e1 may be null on some framework versions; any exception here just means no
                // swipe is reported.
                exception.printStackTrace();
            }
            // Always false, even when a swipe was handled.
            return result;
        }
    }

    public void onSwipeScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    }

    public void onSwipeTouchDown() {

    }

    public void onTap(MotionEvent momentEvent) {

    }

    /**
     * These no-argument versions are never called here; only the velocity overloads fire.
     */
    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight(float velocityX) {
    }

    public void onSwipeLeft(float velocityX) {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    // Default is NOP
    public void onInvalidHorizaontalSwipe() {
    }

  /*
    DispatchRunnable is launched after a delayed period.
    If GestureDetector detected a onFling() mapped to a MotionEvent
    at MotionEvent.ACTION_UP properly, DispatchRunnable was canceled
    by dispatchHandler.
  */
    private Runnable dispatchRunnable = new Runnable() {
        public void run() {
            onInvalidHorizaontalSwipe();
        }
    };
}
