/*
 * Draws and drives a circular menu: a center button, optionally surrounded by a ring of wedges,
 * one per added item, which can be dragged or flung around the center. Callers add the items and a
 * home item, then pick a display state. Each state setter recomputes the radii and the view height
 * in setLayout, and onMeasure rebuilds the wedge paths through calculateWedges. onTouchEvent
 * hit-tests the center and the wedges against the current rotation, turns the ring while dragging
 * in the Half state, and on release reports the home item or the tapped item to the listener and
 * changes state. A GestureDetector turns flings into state changes, or into a decaying spin posted
 * to the view as Runnables that share the rotation and press fields with drawing and touch
 * handling.
 */
package com.mitenia.nexturn.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mitenia.nexturn.R;

import java.util.ArrayList;
import java.util.List;

public class RotatingWheelView extends View {
    private static final String LOG_TAG = RotatingWheelView.class.getSimpleName();

    private static final boolean HAS_VELOCITY = true;

    /**
     * Display states. None gives the view zero height. Home draws only the center disc, and Half
     * draws the ring with the arrow; in both, the wheel center sits on the bottom edge. Full draws
     * the whole ring with its center in the middle of the view.
     */
    public enum RotatingWheelVisibility {
        RotatingWheelVisibility_None,
        RotatingWheelVisibility_Home,
        RotatingWheelVisibility_Half,
        RotatingWheelVisibility_Full
    }

    /**
     * Changed only through the four state setters, each of which also calls setLayout.
     */
    private RotatingWheelVisibility mVisibility = RotatingWheelVisibility.RotatingWheelVisibility_Home;

    /**
     * Set only from XML attributes, so a view built in code keeps 0 for both.
     */
    private int mColorCenter;
    private int mColorRing;

    private Resources mResources;
    private float mScreenDensity;

    private Paint mPaintHomeSelected = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint mPaintWedgeSelected = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint mPaintCenter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint mPaintRing = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint mPaintSegment = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint mPaintSelection = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Wheel center in view pixels, set by setLayout and onMeasure. In the Home and Half states
     * mCenterY equals the view height.
     */
    private int mCenterX;
    private int mCenterY;

    /**
     * mRadiusCenter is the drawn center disc and the inner edge of each wedge. mRadiusHome bounds
     * the home-button touch area. mRadiusRing is the outer wedge edge and equals the arrow bitmap
     * width. mRadiusWheel is 2.5 times the ring, is set only in setLayout, and bounds the touch
     * area of the whole wheel.
     */
    private int mRadiusCenter;
    private int mRadiusHome;
    private int mRadiusRing;
    private int mRadiusWheel;

    private RotatingWheelItem mHome;
    /**
     * Pixel size of the home icon, read in setRotatingWheelHome; it sizes every wedge's icon rect
     * and the Full-state center radii.
     */
    private int mHomeHeight;
    private int mHomeWidth;
    private RotatingWheelItem.OnRotatingWheelItemClickListener mListener;
    /**
     * The position of an item in this list is the index that wedge indices and mSelectedIndex
     * refer to.
     */
    private List<RotatingWheelItem> mItems = new ArrayList<RotatingWheelItem>();
    private GestureDetector mDetector;
    /**
     * Union of the wedge region bounds; its center is the origin used by getAngle and by the
     * quadrant tests in onTouchEvent and onFling.
     */
    private RectF mViewRect = new RectF();

    /**
     * mStartAngle is the getAngle value at the last down or move event. mRotationAngle is the
     * accumulated ring rotation in degrees that onDraw passes to Canvas.rotate, so a positive
     * value turns the ring clockwise on screen.
     */
    private double mStartAngle;
    private double mRotationAngle;

    private Bitmap mBitmapArrow;

    /**
     * mWedges holds one wedge per item in fixed screen slots, with slot 0 centered straight up.
     * calculateWedges builds mSelectionWedge and mWedgeRect; onTouchEvent reuses mWedgeRect as
     * scratch space during hit testing.
     */
    private int mWedgeCount;
    private Wedge[] mWedges;
    private Wedge mSelectionWedge;
    private RectF mWedgeRect;
    /**
     * Indexed by the quadrant number 1 to 4 from getQuadrant. It is reset on ACTION_DOWN and
     * marked for each event in the Half state, so onFling can tell whether a fling between
     * quadrants 2 and 4 passed through quadrant 3.
     */
    private boolean[] mQuadrantTouched = {false, false, false, false, false};

    /**
     * Cleared on ACTION_DOWN in the ring states and set again on ACTION_UP; while it is false a
     * running FlingRunnable stops at its next step, so touching the ring halts a spin.
     */
    private boolean mAllowRotating = true;

    private boolean mCenterHighlight = false;
    private boolean mWedgeHighlight = false;
    private Wedge mWedgeSelected = null;
    /**
     * -1 means nothing is selected. Otherwise it is an index into mItems, and slots are shifted so
     * that this item is drawn in slot 0 at the top.
     */
    private int mSelectedIndex = -1;

    /**
     * Wedge under the finger at ACTION_DOWN, or null if there is none. A tap selects only when
     * ACTION_UP lands on this same wedge, and every ACTION_UP clears it.
     */
    private Wedge wedgeDown = null;
    private float angle = 0f;
    /**
     * getTheta value from the previous event, used for the sign of the angular change between move
     * events.
     */
    private float theta_old = 0f;
    /**
     * Pixel limits for a vertical swipe: less than 2 dp of sideways travel and more than 15 dp of
     * vertical travel.
     */
    private float SWIPE_VERTICAL_MIN_X;
    private float SWIPE_VERTICAL_MIN_Y;

    /**
     * Ring sector path between an inner and an outer radius, spanning two angles, with a Region
     * copy used for point hit tests. Angles follow Path.arcTo: degrees clockwise on screen from
     * the positive x axis, so 270 points straight up.
     */
    private class Wedge extends Path {
        private int x;
        private int y;
        private int InnerSize;
        private int OuterSize;
        private float StartArc;
        private float ArcWidth;
        private int Index;

        /**
         * Angle bounds copied in from calculateWedges; toString prints them as min, mid, max.
         */
        public double maxValue = 0;
        public double midValue = 0;
        public double minValue = 0;

        /**
         * mRect is the icon rectangle, centered halfway between the inner and outer radius on the
         * wedge's middle angle.
         */
        private Rect mRect;
        private Rect mRotatedRect;
        private Region mWedgeRegion = new Region();

        private Wedge(int x, int y, int InnerSize, int OuterSize, float StartArc, float ArcWidth) {
            super();
            // One subtraction is enough for starts in [360, 720). calculateWedges never passes 720
            // or more, since its largest start is below 270 plus 360.
            if (StartArc >= 360f) {
                StartArc -= 360f;
            }
            this.x = x;
            this.y = y;
            this.InnerSize = InnerSize;
            this.OuterSize = OuterSize;
            this.StartArc = StartArc;
            this.ArcWidth = ArcWidth;

            this.buildPath();
        }

        @Override
        public String toString() {
            return minValue + "  " + midValue + "  " + maxValue;
        }

        public Region getWedgeRegion() {
            return mWedgeRegion;
        }

        private void buildPath() {
            RectF rect1 = new RectF();
            RectF rect2 = new RectF();
            rect1.set(
                x - this.InnerSize,
                y - this.InnerSize,
                x + this.InnerSize,
                y + this.InnerSize);
            rect2.set(
                x - this.OuterSize,
                y - this.OuterSize,
                x + this.OuterSize,
                y + this.OuterSize);
            // The outer arc is swept forward and the inner arc backward, so close() joins the two
            // radial edges. Example: a start of 225 with a width of 90 gives the top quarter of
            // the ring, from 225 to 315 degrees.
            this.reset();
            this.arcTo(rect2, StartArc, ArcWidth);
            this.arcTo(rect1, StartArc + ArcWidth, -ArcWidth);
            this.close();

            // The wedge region is clipped to the square around its outer circle, so the whole
            // wedge is kept in the region and its bounds.
            Rect bounds = new Rect(x - this.OuterSize, y - this.OuterSize, x + this.OuterSize, y + this.OuterSize);
            mWedgeRegion.setPath(this, new Region(bounds));
        }

        /**
         * Item index this wedge stands for, set by calculateWedges and, in the Full state,
         * rewritten by onDraw.
         */
        public int getIndex() {
            return Index;
        }

        public void setIndex(int index) {
            this.Index = index;
        }
    }

    /**
     * Call (pass a null attribute) for a view created programmatically, or pass the attribute
     * argument we receive in {@link #View(android.content.Context, android.util.AttributeSet)}.
     * @param context
     */
    public RotatingWheelView(Context context) {
        super(context);
        // With no attributes the colors stay 0 and no arrow bitmap is decoded.
        this.initialize(context, null);
    }

    /**
     * Received when a view is inflated from XML with attributes specified in the XML file.
     * @param context
     * @param attrs
     */
    public RotatingWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize(context, attrs);
    }

    /**
     * Called when the style attribute was specified in the XML file. Or, if the default style
     * is defined in theme, we pass 0 here.
     * @param context
     * @param attrs
     * @param defStyle
     */
    public RotatingWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initialize(context, attrs);
    }

    /**
     * set selected index
     * @param index
     */
    public void setSelectedIndex(int index) {
        // Once wedges exist, index must lie within the wedge array, or the lookup throws. The slot
        // shift toward this item takes effect on the next measure or draw.
        mSelectedIndex = index;
        if (mWedges != null) {
            mWedgeSelected = mWedges[index];
        }
        invalidate();
    }

    private void initialize(Context context, AttributeSet attrs) {
        mResources = context.getResources();
        mScreenDensity = mResources.getDisplayMetrics().density;

        // Flings found by this detector reach MyGestureDetector; onTouchEvent feeds it only in the
        // Home and Half states.
        mDetector = new GestureDetector(context, new MyGestureDetector());

        int bitmapId = 0;
        if (attrs != null) {
            // Errors while reading attributes are printed and ignored, which leaves the colors at
            // 0 and no arrow.
            try {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotatingWheelView);
                if (a != null) {
                    mColorCenter = a.getColor(R.styleable.RotatingWheelView_rwv0_center_color, mResources.getColor(R.color.rotating_wheel_center));
                    mColorRing = a.getColor(R.styleable.RotatingWheelView_rwv1_ring_color, mResources.getColor(R.color.background_wheel_odd));
                    bitmapId = a.getResourceId(R.styleable.RotatingWheelView_rwv5_arrow, bitmapId);
                    a.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // setLayout, onMeasure and onDraw all read the arrow bitmap, and its width sets the ring
        // radius.
        if (bitmapId != 0) {
            mBitmapArrow = BitmapFactory.decodeResource(mResources, bitmapId);
        }

        int color = mResources.getColor(R.color.selected);
        mPaintHomeSelected.setColor(color);
        // LightingColorFilter multiplies drawn colors by the selection color, which tints bitmaps
        // drawn with these paints.
        mPaintHomeSelected.setColorFilter(new LightingColorFilter(color, 1));

        color = mResources.getColor(R.color.selected_wheel_glyph);
        mPaintWedgeSelected.setColor(color);
        mPaintWedgeSelected.setColorFilter(new LightingColorFilter(color, 1));

        mPaintCenter.setColor(mColorCenter);
        mPaintRing.setColor(mColorRing);

        mPaintSelection.setColor(0xffFF0000);
        mPaintText.setColor(0xff000000);

        // Both limits depend on screen density; at density 2.0 they come to 4 px and 30 px.
        SWIPE_VERTICAL_MIN_X = scalePX(2);
        SWIPE_VERTICAL_MIN_Y = scalePX(15);

    }

    public void hide() {
        // Each state setter only stores the state and calls setLayout, which resizes the view and
        // resets the rotation.
        mVisibility = RotatingWheelVisibility.RotatingWheelVisibility_None;
        this.setLayout();
    }

    public void show() {
        mVisibility = RotatingWheelVisibility.RotatingWheelVisibility_Home;
        this.setLayout();
    }

    public void setHalfVisibility() {
        mVisibility = RotatingWheelVisibility.RotatingWheelVisibility_Half;
        this.setLayout();
    }

    public void setFullVisibility() {
        mVisibility = RotatingWheelVisibility.RotatingWheelVisibility_Full;
        this.setLayout();
    }

    public void setOnRotatingWheelItemClickListener(RotatingWheelItem.OnRotatingWheelItemClickListener listener) {
        this.mListener = listener;
    }

    public void addRotatingWheelItem(RotatingWheelItem item) {
        mItems.add(item);
    }

    public void setRotatingWheelHome(RotatingWheelItem home) {
        mHome = home;
        // The icon is decoded only to read its size. This must run before the first measure, since
        // the wedge icon rects and the Full-state radii use that size.
        Bitmap icon = BitmapFactory.decodeResource(mResources, home.getIcon());
        mHomeWidth = icon.getWidth();
        mHomeHeight = icon.getHeight();
    }

    private int scalePX(int dp_size) {
        // Rounds to the nearest pixel: at density 1.5, 15 dp gives 22.5 plus 0.5, which truncates
        // to 23 px.
        int px_size = (int) (dp_size * mScreenDensity + 0.5f);
        return px_size;
    }

    private int getIconSize(int size, int min, int max) {
        // Clamps size into [min, max]; for example 5 with bounds 10 and 20 gives 10, and 25 gives
        // 20.
        return size > min ? size <= max ? size : max : min;
    }

    /**
     * Removes whole turns but keeps the sign: 725 gives 5 and -400 gives -40. 360 and -360 are
     * returned as they are, so results lie in [0, 360] or [-360, 0).
     */
    private double normalizeAngle(double angle) {
        if (angle >= 0) {
            while (angle > 360) {
                angle -= 360;
            }
        } else {
            while (angle < -360) {
                angle += 360;
            }
        }
        return angle;
    }

    /**
     * Measures counterclockwise from the positive x axis with y flipped to point up, and returns
     * values in [0, 360): straight up gives 90, left gives 180 and straight down gives 270. The
     * quadrant decides how to unfold the asin value, which on its own covers only -90 to 90.
     */
    private double getAngle(double xTouch, double yTouch) {
        double x = xTouch - mViewRect.centerX();
        double y = mViewRect.centerY() - yTouch;

        switch (getQuadrant(x, y)) {
            case 1:     // Quadrent 1
                return Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
            case 2:     // Quadrent 2
                return 180 - Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
            case 3:     // Quadrent 3
                return 180 + (-1 * Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
            case 4:     // Quadrent 4
                return 360 + Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
            default:
                return 0;
        }
    }

    /**
     * Finds theta, the angle from the center of the circle to the point x,y.
     * Returns an angle in range [0..360).
     */
    private float getTheta(float x, float y) {
        // Calculate the vector from the center to the given point
        float sx = x - mCenterX;
        // Unlike getAngle, this keeps screen y pointing down, so angles grow clockwise; a point
        // straight below the center gives 90.
        float sy = y - mCenterY;
        float length = (float) Math.sqrt(sx * sx + sy * sy);
        float nx = sx / length;
        float ny = sy / length;
        // Find the angle that the vector makes with the positive X-axis.
        float angle = (float) Math.atan2(ny, nx);
        float thetaDeg = angle * (180f / (float) Math.PI);
        if (thetaDeg < 0) {
            thetaDeg += 360f;
        }
        return thetaDeg;
    }

    /*
     ** Get the quadrant of a line
     */
    private static int getQuadrant(double x, double y) {
        // Points on an axis count toward the positive side, x = 0 as right and y = 0 as up, so the
        // origin falls in quadrant 1.
        if (x >= 0) {
            return y >= 0 ? 1 : 4;
        } else {
            return y >= 0 ? 2 : 3;
        }
    }

    private void calculateWedges() {
        mWedgeCount = mItems.size();
        if (mWedgeCount > 0) {
            // Integer division: with 4 items each wedge is 90 degrees and the first start is 225,
            // so slot 0 spans 225 to 315 and is centered straight up.
            float degSlice = 360 / mWedgeCount;
            float start_degSlice = 270f - (degSlice / 2f);
            double rSlice = (2 * Math.PI) / mWedgeCount;
            // rStart is 270 degrees in radians, so icon centers begin straight above the wheel
            // center and step clockwise in the same way as the arc starts.
            double rStart = 3 * Math.PI / 2;

            mWedges = new Wedge[mWedgeCount];
            mViewRect.setEmpty();
            float rotation = 0f;
            float adjust = 360 / mWedgeCount;

            int index = 0;
            // While no wedge is pressed and a selection exists, slot ii stands for item (ii +
            // selected) mod count. With 4 items and item 1 selected, slot 0 stands for item 1 and
            // slot 3 for item 0.
            if (wedgeDown == null && mSelectedIndex >= 0 && mWedgeSelected != null) {
                index = mSelectedIndex;
            }
            for (int ii = 0; ii < mWedges.length; ++ii) {
                int jj = ii + index;
                if (jj < 0) {
                    jj += mWedges.length;
                }
                if (jj >= mWedges.length) {
                    jj -= mWedges.length;
                }
                Wedge w = mWedges[ii] = new Wedge(mCenterX, mCenterY, mRadiusCenter, mRadiusRing, ii * degSlice + start_degSlice, degSlice);
                w.setIndex(jj);

                float xCenter = (float) ((Math.cos(ii * rSlice + rStart) * (mRadiusRing + mRadiusCenter) / 2.0)) + mCenterX;
                float yCenter = (float) ((Math.sin(ii * rSlice + rStart) * (mRadiusRing + mRadiusCenter) / 2.0)) + mCenterY;

                double mid = normalizeAngle((ii * degSlice + start_degSlice + degSlice) / 2);
                double min = normalizeAngle(ii * degSlice + start_degSlice);
                double max = normalizeAngle(ii * degSlice + start_degSlice + degSlice);
                // Catches an exact 360, which normalizeAngle leaves unchanged.
                if (min >= 360) {
                    min -= 360;
                }

                w.minValue = min;
                w.midValue = mid;
                w.maxValue = max;

                // The slot at count / 2 is opposite slot 0 when the count is even; with 4 items it
                // is slot 2, whose start of 405 is reduced to 45, so it spans 45 to 135 below the
                // center.
                if (ii == mWedgeCount / 2) {
                    mSelectionWedge = new Wedge(mCenterX, mCenterY, 0, mRadiusRing, ii * degSlice + start_degSlice, degSlice);
                    mSelectionWedge.midValue = mid;
                    mSelectionWedge.minValue = min;
                    mSelectionWedge.maxValue = max;
                }

                int bh = mHomeHeight;
                int bw = mHomeWidth;
                // Integer halves drop an odd pixel, so an icon 81 px wide gives a rect 80 px wide.
                w.mRect = new Rect((int)xCenter - (bw / 2), (int)yCenter - (bh / 2), (int)xCenter + (bw / 2), (int)yCenter + (bh / 2));

                mViewRect.union(new RectF(w.getWedgeRegion().getBounds()));

                rotation += adjust;
            }

            mWedgeRect = new RectF();
            Region wr = mSelectionWedge.getWedgeRegion();
            Rect r = wr.getBounds();
            // The selection wedge's region is replaced by a plain rectangle: its bounds inset 20
            // dp on each side and 6 dp at the bottom, keeping only the lower half.
            wr.set(r.left + scalePX(20), r.top + r.height() / 2, r.right - scalePX(20), r.bottom - scalePX(6));

            invalidate();
        }
    }

    private void setLayout() {
        int width = this.getWidth();
        int height = this.getHeight();
        // Needs the arrow bitmap, whose width becomes the ring radius in every visible state.
        int bw = mBitmapArrow.getWidth();

        mCenterX = width / 2;
        // Example with a 200 px arrow and an 80 px home icon: Home or Half gives a 200 px tall
        // view with the center on its bottom edge and a 111 px center disc. Full gives a 400 px
        // tall view centered at y 200, with a 120 px disc and a 160 px home radius. None keeps the
        // earlier radii.
        if (mVisibility == RotatingWheelVisibility.RotatingWheelVisibility_None) {
            height = 0;
        } else if (mVisibility == RotatingWheelVisibility.RotatingWheelVisibility_Full) {
            mRadiusCenter = (int)(mHomeWidth * 1.5f);
            mRadiusHome = (int)(mHomeWidth * 2.0f);
            mRadiusRing = bw;
            height = mRadiusRing * 2;
            mCenterY = height / 2;
        } else {
            mRadiusCenter = (int) (bw / 1.8f);
            mRadiusHome = mRadiusCenter;
            mRadiusRing = bw;
            height = mRadiusRing;
            mCenterY = height;
        }
        mRadiusWheel = (int)(mRadiusRing * 2.5f);

        // reset rotation values
        mStartAngle = 0;
        // The rotation resets on every state change, so each state starts with slot 0 at the top.
        mRotationAngle = 0;

        // The view asks for FrameLayout params that fill the parent's width, use the computed
        // height and anchor at the bottom.
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        ((FrameLayout.LayoutParams) lp).gravity = Gravity.BOTTOM;
        setLayoutParams(lp);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        int wsize = MeasureSpec.getSize(widthMeasureSpec);
        int hsize = MeasureSpec.getSize(heightMeasureSpec);

        int width = wsize;
        int height = hsize;
        // Uses the same radius and center rules as setLayout, based on the offered size, so they
        // are ready before calculateWedges runs. It leaves mRadiusWheel and the rotation
        // untouched.
        int bw = mBitmapArrow.getWidth();

        mCenterX = width / 2;
        if (mVisibility == RotatingWheelVisibility.RotatingWheelVisibility_None) {
            height = 0;
        } else if (mVisibility == RotatingWheelVisibility.RotatingWheelVisibility_Full) {
            mRadiusCenter = (int) (mHomeWidth * 1.5f);
            mRadiusHome = (int) (mHomeWidth * 2.0f);
            mRadiusRing = bw;
            height = mRadiusRing * 2;
            mCenterY = height / 2;
        } else {
            mRadiusCenter = (int) (bw / 1.8f);
            mRadiusHome = mRadiusCenter;
            mRadiusRing = bw;
            height = mRadiusRing;
            mCenterY = height;
        }

        // An exact size from the parent replaces the computed one on that axis.
        if (wmode == MeasureSpec.EXACTLY) {
            width = wsize;
        }
        if (hmode == MeasureSpec.EXACTLY) {
            height = hsize;
        }

		setMeasuredDimension(width, height);
        // Wedges are rebuilt on every measure pass. calculateWedges reads mItems and the home icon
        // size, so both should be set before layout.
        calculateWedges();

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mHome == null || mVisibility == RotatingWheelVisibility.RotatingWheelVisibility_None) {
            return;
        }

        // index is the selected item and shifts which slot each item is drawn in. Home and Full
        // always draw unrotated; Half keeps the drag rotation unless nothing is pressed and a
        // selection exists.
        int index = 0;
        if (mVisibility != RotatingWheelVisibility.RotatingWheelVisibility_Half) {
            angle = 0f;
            mStartAngle = mRotationAngle = 0f;
            if (mSelectedIndex >= 0 && mWedgeSelected != null) {
                index = mSelectedIndex;
            }
        } else {
            if (wedgeDown == null && mSelectedIndex >= 0 && mWedgeSelected != null) {
                angle = 0f;
                mStartAngle = mRotationAngle = 0f;
            }
        }

        Resources res = this.getContext().getResources();
        final int selectedBackgroundBorderColor = R.color.selected;
        final int selectedBackgroundColor = R.color.selected_solid;
        final int backgroundBorderColor = R.color.background;
        final int backgroundEvenColor = R.color.background_wheel_even;
        final int backgroundOddColor = R.color.background_wheel_odd;

        int bw = mHomeWidth;
        int bh = mHomeHeight;
        final int bp = bw / 10;
        final int left = mCenterX - (bw / 2);
        final int top;
        if (mVisibility == RotatingWheelVisibility.RotatingWheelVisibility_Full) {
            top = mCenterY - bh / 2;
        } else {
            top = mCenterY - bw - bp;
        }

        // Draw home center
        if (mVisibility == RotatingWheelVisibility.RotatingWheelVisibility_Home) {
            // Draw center button
            canvas.drawCircle(mCenterX, mCenterY, mRadiusCenter, mCenterHighlight ? mPaintHomeSelected : mPaintCenter);
        } else {
            canvas.drawCircle(mCenterX, mCenterY, mRadiusRing, mPaintRing);             // Draw ring
            canvas.drawCircle(mCenterX, mCenterY, mRadiusCenter, mCenterHighlight ? mPaintHomeSelected : mPaintCenter);
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.rotate((float) mRotationAngle, mCenterX, mCenterY);
            // Item ii is drawn in slot (ii - index) mod count, the reverse of the mapping in
            // calculateWedges. With 4 items and item 1 selected, item 0 goes to slot 3 and item 1
            // to slot 0. In Full, setIndex stores the item number so a tap reports the item drawn
            // there.
            for (int ii = 0; ii < mWedges.length; ++ii) {
                int jj = ii - index;
                if (jj < 0) {
                    jj += mWedges.length;
                }
                Wedge w = mWedges[jj];
                if (mVisibility == RotatingWheelVisibility.RotatingWheelVisibility_Full) {
                    w.setIndex(ii);
                }
                boolean selBack = mWedgeHighlight && w.equals(wedgeDown);
                Rect r;
                if (mVisibility == RotatingWheelVisibility.RotatingWheelVisibility_Half) {
                    r = w.mRect;
                } else {
                    r = w.mRotatedRect;
                }

                // Even and odd items alternate fill colors. While mWedgeHighlight is set, the
                // pressed wedge uses the solid selection fill and border. Each wedge is filled and
                // then stroked 2 dp wide with the same paint.
                int background = selBack ? selectedBackgroundColor : ii % 2 == 0 ? backgroundEvenColor : backgroundOddColor;
                mPaintSegment.setColor(res.getColor(background));
                mPaintSegment.setStyle(Paint.Style.FILL);
                canvas.drawPath(w, mPaintSegment);
                mPaintSegment.setColor(res.getColor(selBack ? selectedBackgroundBorderColor : backgroundBorderColor));
                mPaintSegment.setStyle(Paint.Style.STROKE);
                mPaintSegment.setStrokeWidth(scalePX(2));
                canvas.drawPath(w, mPaintSegment);
            }
            canvas.restore();
        }

        // Draw arrow
        if (mVisibility == RotatingWheelVisibility.RotatingWheelVisibility_Half) {
            // The arrow is centered on the wheel center and drawn only in the Half state.
            bw = mBitmapArrow.getWidth();
            bh = mBitmapArrow.getHeight();
            canvas.drawBitmap(mBitmapArrow, mCenterX - (bw / 2), mCenterY - (bh / 2), null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(0);
        float y = e.getY(0);
        // theta uses clockwise screen angles and is used only for the move direction. currentAngle
        // uses getAngle around the mViewRect center and drives the drag rotation.
        final float theta = this.getTheta(x, y);
        int pointerID = 0;
        final int state = e.getAction();
        final int eventX = (int) e.getX(pointerID);
        final int eventY = (int) e.getY(pointerID);
        final double currentAngle = this.getAngle(eventX, eventY);
		boolean inside = false;
        boolean touchHandled = true;
        boolean homeButton = false;
        Wedge selected = null;

        float dx = Math.abs((float) eventX - mCenterX);
        float dy = Math.abs((float) eventY - mCenterY);
        // A point counts when the square root of |dx| plus the square root of |dy| is at most the
        // square root of the radius. Along an axis this reaches the full radius; on a diagonal a
        // radius of 160 admits only dx = dy = 40.
        homeButton = (Math.sqrt(dx) + Math.sqrt(dy)) <= Math.sqrt(mRadiusHome);
        inside = (Math.sqrt(dx) + Math.sqrt(dy)) <= Math.sqrt(mRadiusWheel);
        if (inside) {
            Matrix cmt = new Matrix();
            // cmt is the ring's current rotation about the center. Its inverse maps the touch back
            // into the unrotated frame in which the wedge paths and regions were built.
            cmt.postRotate((float) mRotationAngle, mCenterX, mCenterY);
            float[] pt = {x, y};
            Matrix inv = new Matrix();
            cmt.invert(inv);
            inv.mapPoints(pt);
            // Each wedge is tested by its bounds, inset 6px, after rotating the bounds by the
            // current wheel rotation. The point, rotated back, must also lie in the wedge region.
            for (int ii = 0; ii < mWedges.length; ++ii) {
                Wedge w = mWedges[ii];
                w.computeBounds(mWedgeRect, true);
                mWedgeRect.inset(6, 6);
                cmt.mapRect(mWedgeRect);
                // If several wedges match, the last one in slot order wins, and selected stays
                // null when none match.
                if (mWedgeRect.contains(x, y) && w.getWedgeRegion().contains((int) pt[0], (int) pt[1])) {
                    selected = w;
                }
            }
        }

        switch (state) {
            case MotionEvent.ACTION_DOWN:
                theta_old = theta;
                if (inside) {
                    if (mVisibility == RotatingWheelVisibility.RotatingWheelVisibility_Home) {
                        if (homeButton) {
                            mCenterHighlight = true;
                        } else {
                            // Returning false on ACTION_DOWN means the rest of the gesture is not
                            // delivered to this view, so in the Home state only presses on the
                            // home button are followed.
                            touchHandled = false;
                        }
                    } else {
                        if (homeButton) {
                            mCenterHighlight = true;
                        } else {
                            if (selected != null) {
                                mWedgeHighlight = true;
                            }
                            // Records the pressed wedge, or null when the press falls between
                            // wedges.
                            wedgeDown = selected;
                        }
                        for (int ii = 0; ii < mQuadrantTouched.length; ++ii) {
                            mQuadrantTouched[ii] = false;
                        }
                        // The drag baseline is set at the press, and clearing mAllowRotating stops
                        // any running spin.
                        mStartAngle = currentAngle;
                        mAllowRotating = false;
                    }
                } else {
                    touchHandled = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float delta_theta = theta - theta_old;
                theta_old = theta;

                int direction = delta_theta > 0 ? 1 : -1;
                angle += direction * 3;
                if (mVisibility == RotatingWheelVisibility.RotatingWheelVisibility_Half) {
                    // Moving the finger counterclockwise raises getAngle and lowers
                    // mRotationAngle, which Canvas.rotate turns counterclockwise, so the ring
                    // follows the finger: going from 90 to 100 degrees adds -10.
                    mRotationAngle += mStartAngle - currentAngle;
                    mStartAngle = currentAngle;
                    for (Wedge w : mWedges) {
                        w.minValue += normalizeAngle(mRotationAngle);
                        w.midValue += normalizeAngle(mRotationAngle);
                        w.maxValue += normalizeAngle(mRotationAngle);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                mAllowRotating = true;
                mWedgeHighlight = false;
                mCenterHighlight = false;
                // Releasing on the home button reports mHome and switches Home to Half, or
                // switches any other state back to Home.
                if (homeButton) {
                    wedgeDown = null;
                    this.playSoundEffect(SoundEffectConstants.CLICK);

                    if (mListener != null) {
                        mListener.onRotatingWheelItemClick(mHome);
                    }
                    if (mVisibility == RotatingWheelVisibility.RotatingWheelVisibility_Home) {
                        this.setHalfVisibility();
                    } else {
                        this.show();
                    }
                } else if (inside && selected != null && selected == wedgeDown) {
                    mWedgeSelected = wedgeDown;
                    wedgeDown = null;
                    mSelectedIndex = mWedgeSelected.getIndex();
                    this.playSoundEffect(SoundEffectConstants.CLICK);
                    if (mListener != null) {
                        mListener.onRotatingWheelItemClick(mItems.get(mSelectedIndex));
                    }
                    this.show();
				}
                wedgeDown = null;
                break;
        }

        // The gesture detector sees events only in the Half and Home states. In Half, each event
        // also marks its quadrant for onFling.
        if (mVisibility == RotatingWheelVisibility.RotatingWheelVisibility_Half) {
            mQuadrantTouched[getQuadrant(e.getX() - mViewRect.centerX(), mViewRect.centerY() - e.getY())] = true;
            mDetector.onTouchEvent(e);
        } else {
            if (mVisibility == RotatingWheelVisibility.RotatingWheelVisibility_Home) {
                mDetector.onTouchEvent(e);
            }
        }
        // Press, highlight and rotation fields may have changed, so the view redraws after every
        // event.
        invalidate();
        return touchHandled;
    }

    /**
     * State changes from flings are posted to the view's queue, so they run after the current
     * touch dispatch returns.
     */
    private class SwipeUpRunnable implements Runnable {
        public SwipeUpRunnable() {
        }

        public void run() {
            setFullVisibility();
        }
    }

    private class SwipeDownRunnable implements Runnable {
        public SwipeDownRunnable() {
        }

        public void run() {
            setHalfVisibility();
        }
    }

    private class FlingRunnable implements Runnable {
        private float velocity;

        public FlingRunnable(float velocity) {
            this.velocity = velocity;
        }

        public void run() {
            // Each step turns the ring by velocity / 75 degrees, divides the velocity by 1.0666
            // and posts itself again, until the velocity is 5 or less or a touch clears
            // mAllowRotating. Starting at 1500, the steps are 20, about 18.75 and so on, totaling
            // roughly 320 degrees over about 90 steps.
            if ((Math.abs(velocity) > 5) && mAllowRotating) {
                mRotationAngle = mRotationAngle + (velocity / 75);
                invalidate();
                velocity /= 1.0666F;
                post(this); // post this instance again
            } else {
                invalidate();
            }
        }
    }

    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2,
                               final float velocityX, final float velocityY) {
            final float e1X = e1.getX();
            final float e1Y = e1.getY();
            final float e2X = e2.getX();
            final float e2Y = e2.getY();
            boolean handled = false;

            // Any upward fling outside the Half state opens Full. Since the detector is fed only
            // in Home and Half, this applies to Home flings, which must start on the home button.
            if (mVisibility != RotatingWheelVisibility.RotatingWheelVisibility_Half && e1Y > e2Y) {
                // swiped up while not half visible
                post(new SwipeUpRunnable());
            } else {
                // A nearly vertical fling, under 2 dp sideways and over 15 dp up or down, opens
                // Full or sets Half. A downward fling from Home also reaches these tests.
                if ((Math.abs(e1X - e2X) < SWIPE_VERTICAL_MIN_X) && (e1Y - e2Y > SWIPE_VERTICAL_MIN_Y)) {
                    // vertical swipe up
                    post(new SwipeUpRunnable());
                } else if ((Math.abs(e2X - e1X) < SWIPE_VERTICAL_MIN_X) && (e2Y - e1Y > SWIPE_VERTICAL_MIN_Y)) {
                    // vertical swipe down
                    post(new SwipeDownRunnable());
                } else if ((Math.abs(e2X - e1X) < SWIPE_VERTICAL_MIN_X) && (e2Y - e1Y > SWIPE_VERTICAL_MIN_Y)) {
                    // vertical swipe down
                    post(new SwipeDownRunnable());
                } else {
                    // quadrant detection code
                    int q1 = getQuadrant(e1X - mViewRect.centerX(), mViewRect.centerY() - e1Y);
                    // Quadrants are taken around the mViewRect center with y pointing up. For the
                    // listed start and end pairs, the spin uses the negated sum of velocityX and
                    // velocityY; pairs of 2 and 4 count only when the gesture passed through
                    // quadrant 3.
                    int q2 = getQuadrant(e2X - mViewRect.centerX(), mViewRect.centerY() - e2Y);

                    if ((q1 == 2 && q2 == 2 && Math.abs(velocityX) < Math.abs(velocityY))
                            || (q1 == 3 && q2 == 3)
                            || (q1 == 1 && q2 == 3)
                            || (q1 == 4 && q2 == 4 && Math.abs(velocityX) > Math.abs(velocityY))
                            || (q1 == 2 && q2 == 3)
                            || (q1 == 3 && q2 == 2)
                            || (q1 == 3 && q2 == 4)
                            || (q1 == 4 && q2 == 3)
                            || (q1 == 2 && q2 == 4 && mQuadrantTouched[3])
                            || (q1 == 4 && q2 == 2 && mQuadrantTouched[3])) {
                        post(new FlingRunnable(-1 * (velocityX + velocityY)));
                    } else {
                        // all other quadrant combinations fling with the opposite sign
                        post(new FlingRunnable(velocityX + velocityY));
                    }
                }
            }
            // The fling is always reported as consumed.
            handled = true;

            return handled;
        }
    }
}
