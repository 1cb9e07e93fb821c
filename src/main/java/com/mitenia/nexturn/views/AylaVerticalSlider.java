package com.mitenia.nexturn.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the bottom is 0 and the top is the maximum. It is drawn rotated a
 * quarter turn, so its width and height are swapped when it is measured and laid out, and touches
 * are read along its height.
 */
public class AylaVerticalSlider extends SeekBar {

    private OnSeekBarChangeListener mListener;

    public AylaVerticalSlider(Context context) {
        super(context);
    }

    public AylaVerticalSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AylaVerticalSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The sizes are swapped so the seek bar lays out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the specs swapped, then the result swapped back, so the upright view gets
        // the lying bar's size turned.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // After the turn and the shift, the lying bar's start is drawn at the bottom of the view.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // Kept because onTouchEvent does not call the seek bar's own touch handling, so start and
        // stop tracking are reported from here.
        mListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    /**
     * Sets the progress and moves the thumb to it. The seek bar places its thumb for a lying bar,
     * so the thumb is placed again for the upright one.
     */
    public void setProgressAndThumb(int progress) {
        setProgress(progress);
        // Repeating the size change makes the seek bar place its thumb again with the swapped
        // sizes.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;

            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;

            case MotionEvent.ACTION_UP:
                trackTouch(event);
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;

            default:
                break;
        }
        // Every event is taken while enabled, so the slider keeps the rest of the gesture.
        return true;
    }

    /**
     * Turns the touch height into a progress value: the bar's length runs along the view's
     * height, less the padding of the lying bar at both ends.
     */
    private void trackTouch(MotionEvent event) {
        // Height 300 with padding 10 at each end gives a length of 280; a touch at y 150 is 140
        // from the bottom, which is progress 50 when the maximum is 100.
        int length = getHeight() - getPaddingLeft() - getPaddingRight();
        if (length <= 0) {
            return;
        }
        float fromBottom = getHeight() - getPaddingLeft() - event.getY();
        int progress = Math.round(getMax() * fromBottom / length);
        // Touches past either end give values outside 0 to the maximum, so they are clamped.
        setProgressAndThumb(Math.max(0, Math.min(getMax(), progress)));
    }
}
