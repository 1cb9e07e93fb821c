/*
 * Builds a circular menu: a rotating wheel of item icons and separators lies under a fixed inner
 * foreground disc and indicator, and the whole view slides between a resting spot with its centre
 * on the parent's bottom edge and the parent's vertical centre. Gestures from the swipe listener
 * drive it: drags turn the wheel, flings start a decaying spin that ends by snapping to the
 * nearest item, swipes up and down open and close the menu, and taps toggle the wheel or pick an
 * item. Every animation runs on a java.util.Timer ticking every 41 ms and posts each step to the
 * UI thread through the host Activity, so the context must be an Activity. Wheel rotation and
 * vertical slide each own one timer field, and starting an animation cancels the one already
 * stored there.
 */
package com.mitenia.nexturn.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.listeners.OnSwipeTouchListener;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SpinWheelMenu extends FrameLayout {
    private Timer animationTimer;
    private Timer translationAnimationTimer;
    /**
     * Guards the one-time capture of the parent's measured size in onLayout.
     */
    private boolean init;
    /**
     * Y at which the view is vertically centred in its parent; recomputed on every layout and used
     * as the slide target when opening.
     */
    private float centerParentY;
    /**
     * Wheel rotation captured at touch down; drag offsets are added to it rather than to the live
     * rotation.
     */
    private float menuRotation;
    /**
     * True while the menu is open; set at the start of showMenu and cleared at the start of
     * hideMenu, not when the slide finishes.
     */
    private boolean over = false;
    private boolean showback = true;
    /**
     * True while a slide timer runs, so onLayout leaves Y alone and does not fight the animation.
     */
    private boolean animating = false;
    /**
     * True while a wheel timer runs; a swipe up is ignored until the wheel stops.
     */
    private boolean rotating = false;
    private int foregroundId;
    private int foregroundOverId;
    /**
     * Pixel sizes from the layout attributes, 50 when absent; outer sizes the wheel, inner sizes
     * the foreground disc and indicator.
     */
    private int outerDimension;
    private int innerDimension;
    private int parentWidth;
    private int parentHeight;

    private RotatingWheelItem.OnRotatingWheelItemClickListener selectionListener;
    private FrameLayout backgroundView;

    private View foregroundView;
    private View foregroundIndicator;
    private List<RotatingWheelItem> menuItems;
    private RotatingWheelItem selectedMenuItem;
    /**
     * Remembers which icon a touch began on; each icon's tag holds its item. Returning false
     * leaves the event unconsumed, so the gesture can still reach this view's own swipe listener,
     * whose onTap reads the item recorded here.
     */
    private View.OnTouchListener iconClickListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                selectedMenuItem = (RotatingWheelItem) v.getTag();
            }

            return false;
        }
    };

    /**
     * Creates no child views and no gesture handling; those are built only by the attribute
     * constructor.
     */
    public SpinWheelMenu(Context context) {
        super(context);
    }

    public SpinWheelMenu(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
        initializeGestureListener(context);
    }

    private void initializeGestureListener(Context context) {
        this.setOnTouchListener(new OnSwipeTouchListener(context) {
            // A horizontal move too weak to count as a swipe, with no icon touched, snaps the
            // wheel to the nearest item.
            public void onInvalidHorizaontalSwipe() {
                if (selectedMenuItem == null) {
                    goToClosestAngle();
                }
            }

            // The signed velocity is passed on unchanged, so its sign sets the spin direction; an
            // open menu ignores flings.
            public void onSwipeRight(float velocity) {
                selectedMenuItem = null;
                if (!isOver())
                    rotateAnimation(velocity);
            }

            public void onSwipeLeft(float velocity) {
                selectedMenuItem = null;
                if (!isOver())
                    rotateAnimation(velocity);
            }

            // Records the wheel's rotation at touch down so later scroll callbacks offset from a
            // fixed start.
            public void onSwipeTouchDown() {
                super.onSwipeDown();
                if (backgroundView!=null)
                    menuRotation = backgroundView.getRotation();
            }

            public void onSwipeDown() {
                selectedMenuItem = null;
                hideMenu();
            }

            // The listener is told before showMenu starts the slide.
            public void onSwipeUp() {
                super.onSwipeUp();
                selectedMenuItem = null;
                if (!rotating) {
                    if (selectionListener != null)
                        selectionListener.onRotatingWheelSwipeUp();
                    showMenu();
                }
            }

            // A tap within innerDimension / 2 of the centre counts as the centre disc, e.g. a 200
            // px inner size gives a 100 px radius, so a tap 80 px away hits it. There it toggles
            // the wheel while closed and closes the menu while open; elsewhere, if the touch began
            // on an icon, that item is reported and the wheel turns to it.
            public void onTap(MotionEvent endPoint) {
                super.onTap(endPoint);
                if (getDistanceFromCenter(endPoint.getX(), endPoint.getY()) < (innerDimension / 2)) {
                    if (!isOver())
                        setShowback(!isShowback());
                    else
                        hideMenu();
                    return;
                } else {
                    if (selectedMenuItem != null) {
                        if (getSelectionListener() != null)
                            getSelectionListener().onRotatingWheelItemClick(selectedMenuItem);
                        fadeToAngle(selectedMenuItem.getSelectionAngle());
                    }
                }
            }

            // The wheel turns one degree per horizontal pixel dragged: with menuRotation 30 and
            // the finger 45 px right of its start, rotation becomes 75. Only applies while the
            // wheel is shown and the menu is closed.
            public void onSwipeScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                selectedMenuItem = null;
                if (backgroundView != null && showback && !isOver())
                    backgroundView.setRotation(menuRotation + (e2.getX() - e1.getX()));
            }
        });
    }

    /**
     * Creates the three children and sizes them from the attributes; the foreground and indicator
     * share one layout-params object of inner size. Add order sets drawing order: wheel at the
     * bottom, foreground above it, indicator on top.
     */
    private void initialize(final Context context, final AttributeSet attrs) {
        foregroundView = new View(context);
        foregroundIndicator = new View(context);
        backgroundView = new FrameLayout(context);
        foregroundIndicator.setVisibility(View.INVISIBLE);
        init = false;
        if (attrs != null) {
            try {
                TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SpinWheelMenu);
                if (typedArray != null) {
                    foregroundId = typedArray.getResourceId(R.styleable.SpinWheelMenu_swm2_foreground, R.drawable.menu_foreground);
                    int backId = typedArray.getResourceId(R.styleable.SpinWheelMenu_swm3_background, R.drawable.menu_background);
                    foregroundOverId = typedArray.getResourceId(R.styleable.SpinWheelMenu_swm4_foreground_over, R.drawable.menu_foreground);
                    innerDimension = typedArray.getDimensionPixelSize(R.styleable.SpinWheelMenu_swm0_inner_dimension, 50);
                    int indicatorId = typedArray.getResourceId(R.styleable.SpinWheelMenu_swm5_indicator, R.drawable.menu_foreground);

                    outerDimension = typedArray.getDimensionPixelSize(R.styleable.SpinWheelMenu_swm1_outer_dimension, 50);

                    backgroundView.setLayoutParams(new FrameLayout.LayoutParams(outerDimension, outerDimension));
                    backgroundView.setBackgroundResource(backId);
                    addView(backgroundView);
                    FrameLayout.LayoutParams foreLayoutparams = new FrameLayout.LayoutParams(innerDimension, innerDimension);
                    foregroundView.setLayoutParams(foreLayoutparams);
                    foregroundView.setBackgroundResource(foregroundId);
                    foregroundIndicator.setLayoutParams(foreLayoutparams);
                    foregroundIndicator.setBackgroundResource(indicatorId);
                    addView(foregroundView);
                    addView(foregroundIndicator);
                    if (menuItems != null)
                        renderMenuItems();

                    // A TypedArray must be recycled once its values have been read.
                    typedArray.recycle();
                }
            } catch (Exception e) {
            }
        }
    }

    public RotatingWheelItem.OnRotatingWheelItemClickListener getSelectionListener() {
        return selectionListener;
    }

    public void setSelectionListener(RotatingWheelItem.OnRotatingWheelItemClickListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public boolean isShowback() {
        return showback;
    }


    /**
     * Fades the wheel in or out over 200 ms; fillAfter keeps the final alpha. The wheel is made
     * VISIBLE when a fade-in starts and GONE when a fade-out ends, and the end also restores the
     * closed foreground drawable when the menu is not open. The indicator shows only when the
     * wheel is shown and the menu is closed.
     */
    public void setShowback(boolean showback) {
        AlphaAnimation animation;
        boolean lastShowback = this.showback;
        this.showback = showback;
        if (isShowback())
            animation = new AlphaAnimation(0.0f, 1.0f); // Fade in
        else
            animation = new AlphaAnimation(1.0f, 0.0f); // Fade out
        animation.setFillAfter(true);
        animation.setDuration(200);
        if (backgroundView != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (isShowback())
                        backgroundView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!isShowback())
                        backgroundView.setVisibility(View.GONE);
                    if (!isOver())
                        foregroundView.setBackgroundResource(foregroundId);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Passing the current value starts no fade, but the indicator update below still runs.
            if (lastShowback != isShowback())
                backgroundView.startAnimation(animation);
        }

        if (showback && !isOver())
            foregroundIndicator.setVisibility(View.VISIBLE);
        else
            foregroundIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Renders at once when the wheel exists, which also writes each item's selection angle.
     */
    public void setItems(List<RotatingWheelItem> items) {
        this.menuItems = items;
        if (backgroundView != null)
            renderMenuItems();
    }

    /**
     * Picks the first item with the given id and turns the wheel to the angle written at the last
     * render; an unknown id or null list does nothing, and no listener is told.
     */
    public void setSelectedItem(int itemId) {
        if (menuItems != null) {
            for (RotatingWheelItem wheelItem : menuItems)
                if (wheelItem.getItemId() == itemId) {
                    selectedMenuItem = wheelItem;
                    fadeToAngle(selectedMenuItem.getSelectionAngle());
                    return;
                }
        }
    }

    public boolean isOver() {
        return over;
    }

    /**
     * Shortest arc between two angles in degrees: for 355 and 0, d = 355 and the result is
     * min(355, 5) = 5.
     */
    private float angleDistance(float a, float b) {
        float d = Math.abs(a - b) % 360;
        return Math.min(d, 360 - d);
    }

    /**
     * First folds rotation into [0, 360): -30 becomes ((-30 % 360) + 360) % 360 = 330. The strict
     * comparison keeps the earlier item on a tie. The chosen item is reported to the listener
     * before the turn starts.
     */
    private void goToClosestAngle() {
        float currentAngle = backgroundView.getRotation();
        currentAngle = (currentAngle % 360 + 360) % 360;//Fixes angle
        backgroundView.setRotation(currentAngle);

        if (menuItems != null && menuItems.size() > 0) {
            int selectionIndex = 0;
            // Distance wraps around 0/360, so 355 is treated as close to 0.
            float minDistance = angleDistance(currentAngle, menuItems.get(0).getSelectionAngle());
            for (int i = 0; i < menuItems.size(); i++) {
                if (angleDistance(currentAngle, menuItems.get(i).getSelectionAngle()) < minDistance) {
                    selectionIndex = i;
                    minDistance = angleDistance(currentAngle, menuItems.get(i).getSelectionAngle());
                }
            }
            selectedMenuItem = menuItems.get(selectionIndex);
            if (getSelectionListener() != null)
                getSelectionListener().onRotatingWheelItemClick(selectedMenuItem);
            fadeToAngle(menuItems.get(selectionIndex).getSelectionAngle());
        }
    }

    /**
     * Each tick moves the wheel one fifth of the remaining gap and stops once within 1 degree,
     * setting the exact target. From 0 to 90 the gap shrinks by 0.8 per tick, so it ends after 21
     * ticks, about 860 ms. Cancelling the stored timer first means a fling spin and a snap never
     * run together.
     */
    public void fadeToAngle(float angle) {
        if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer = null;
        }
        rotating = true;
        animationTimer = new Timer();
        animationTimer.schedule(new TimerTask() {
                                    // The target is held in the task and set through
                                    // setTargetAngle, which returns the task so it can be
                                    // scheduled in one expression.
                                    private float targetAngleTask;

                                    public TimerTask setTargetAngle(float targetAngle) {
                                        this.targetAngleTask = targetAngle;
                                        return this;
                                    }

                                    @Override
                                    public void run() {
                                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                float pAngle = backgroundView.getRotation();
                                                pAngle = pAngle + ((targetAngleTask - pAngle) / 5.0f);
                                                backgroundView.setRotation(pAngle);
                                                if (Math.abs(targetAngleTask - backgroundView.getRotation()) < 1) {
                                                    backgroundView.setRotation(targetAngleTask);
                                                    rotating = false;

                                                    if (animationTimer != null) {
                                                        animationTimer.cancel();
                                                        animationTimer = null;
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }.setTargetAngle(angle)
                , 0, 41);//about 24 fps
    }

    /**
     * The fling velocity is divided by 20 to give degrees per tick; each tick adds it and then
     * halves it toward zero. A velocity of 2000 turns 100, 50, 25, 12.5, 6.25, 3.125 and 1.5625
     * degrees, about 198 in all, then stops after 7 ticks at 0.78 and snaps to the nearest item.
     */
    public void rotateAnimation(float inicialVelocity) {
        if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer = null;
        }
        rotating = true;
        final float targetVelocity = 0;
        animationTimer = new Timer();
        animationTimer.schedule(new TimerTask() {
                                    private float initialVelocity;

                                    public TimerTask setInitialVelocity(float initialVelocity) {
                                        this.initialVelocity = initialVelocity;
                                        return this;
                                    }

                                    @Override
                                    public void run() {
                                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Java's % keeps the sign, so a backward spin leaves
                                                // rotation in (-360, 0]; goToClosestAngle folds it
                                                // back into range.
                                                backgroundView.setRotation((backgroundView.getRotation() + initialVelocity) % 360);
                                                initialVelocity = initialVelocity + ((targetVelocity - initialVelocity) / 2.0f);
                                                if (Math.abs(initialVelocity) < 1) {
                                                    if (animationTimer != null) {
                                                        animationTimer.cancel();
                                                        animationTimer = null;
                                                    }
                                                    // rotating is cleared before the snap, which sets it
                                                    // again through fadeToAngle.
                                                    rotating = false;
                                                    goToClosestAngle();
                                                }
                                            }
                                        });
                                    }
                                }.setInitialVelocity(inicialVelocity / 20.0f)
                , 0, 41);//about 24 fps
    }

    /**
     * The ring between the inner disc and the wheel edge is outer - inner wide; icons are a third
     * of that and centred halfway across it. With outer 600 and inner 200: icons 133 px, centres
     * 200 px from the middle. Icon i sits i * 360 / n degrees counter-clockwise from the right,
     * since Y subtracts the sine. Separators sit at half steps clockwise, which give the same set
     * of angles, so one falls midway between each pair of neighbouring icons.
     */
    private void renderMenuItems() {
        int iconDimension = Math.abs((outerDimension - innerDimension) / 3);
        int iconDistanceFromCenter = Math.abs((outerDimension + innerDimension) / 4);
        // Clearing first makes a re-render replace the old icons instead of stacking new ones on
        // top.
        backgroundView.removeAllViews();
        Context context = getContext();
        for (int i = 0; i < menuItems.size(); i++) {
            //Add the separator
            View separatorView = new View(context);
            separatorView.setLayoutParams(new FrameLayout.LayoutParams((outerDimension - innerDimension) / 2, 2));
            separatorView.setBackgroundResource(R.color.white);
            separatorView.setX((float) ((outerDimension / 2) + (innerDimension / 2) * Math.cos(((i + 0.5) * 2 * Math.PI) / menuItems.size())));
            separatorView.setY((float) ((outerDimension / 2) + (innerDimension / 2) * Math.sin(((i + 0.5) * 2 * Math.PI) / menuItems.size())));
            float rotation = (360 / menuItems.size()) * i;
            separatorView.setPivotX(0);
            separatorView.setPivotY(1);
            separatorView.setRotation((float) ((i + 0.5) * (360 / menuItems.size())));

            //Add the view
            View currentView = new View(context);
            currentView.setLayoutParams(new FrameLayout.LayoutParams(iconDimension, iconDimension));
            currentView.setTag(menuItems.get(i));
            // Stores the wheel rotation that brings this icon to the top. With 4 items the angles
            // are 270, 0, 90 and 180: item 0 starts at the right, and turning the wheel 270
            // degrees clockwise moves it to the top.
            menuItems.get(i).setSelectionAngle((rotation - 90 + 360) % 360);
            currentView.setBackgroundResource(menuItems.get(i).getIcon());
            currentView.setX((float) (outerDimension / 2 + iconDistanceFromCenter * Math.cos(i * 2 * Math.PI / menuItems.size()) - iconDimension / 2));
            currentView.setY((float) (outerDimension / 2 - iconDistanceFromCenter * Math.sin(i * 2 * Math.PI / menuItems.size()) - iconDimension / 2));
            currentView.setPivotX(iconDimension / 2);
            currentView.setPivotY(iconDimension / 2);
            // Turned by 90 - rotation so each icon stands upright once it reaches the top.
            currentView.setRotation(90 - rotation);
            currentView.setOnTouchListener(iconClickListener);
            backgroundView.addView(currentView);
            backgroundView.addView(separatorView);
        }

    }

    /**
     * Each tick moves the view a third of the way to the centred Y; from 900 to 300 the gap
     * shrinks by 2/3 per tick and ends after 16 ticks, about 650 ms. On arrival it snaps Y, snaps
     * the wheel to the nearest item and fades the wheel in. The open foreground drawable is set at
     * once, before the slide.
     */
    public void showMenu() {
        if (translationAnimationTimer != null) {
            translationAnimationTimer.cancel();
            translationAnimationTimer = null;
        }

        translationAnimationTimer = new Timer();
        animating = true;
        translationAnimationTimer.schedule(new TimerTask() {

                                               @Override
                                               public void run() {
                                                   ((Activity) getContext()).runOnUiThread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           float currentY = getY();
                                                           currentY = currentY + ((centerParentY - currentY) / 3.0f);
                                                           setY(currentY);
                                                           if (Math.abs(centerParentY - getY()) < 1) {
                                                               if (translationAnimationTimer != null) {
                                                                   translationAnimationTimer.cancel();
                                                                   translationAnimationTimer = null;
                                                               }
                                                               animating = false;
                                                               setY(centerParentY);
                                                               goToClosestAngle();
                                                               setShowback(true);
                                                           }
                                                       }
                                                   });
                                               }
                                           }

                , 0, 41);//about 24 fps
        foregroundView.setBackgroundResource(foregroundOverId);
        // Opening hides the indicator straight away.
        if (!over) {
            over = true;
            if (!over && isShowback())
                foregroundIndicator.setVisibility(View.VISIBLE);
            else
                foregroundIndicator.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Slides toward the resting Y, where the view's centre lies on the parent's bottom edge, by a
     * third of the gap per tick. On arrival it snaps Y and fades the wheel out, which also hides
     * the indicator.
     */
    public void hideMenu() {
        if (translationAnimationTimer != null) {
            translationAnimationTimer.cancel();
            translationAnimationTimer = null;
        }
        translationAnimationTimer = new Timer();
        animating = true;
        translationAnimationTimer.schedule(new TimerTask() {

                                               @Override
                                               public void run() {
                                                   ((Activity) getContext()).runOnUiThread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           float currentY = getY();
                                                           currentY = currentY + (((parentHeight - getHeight() / 2) - currentY) / 3.0f);
                                                           setY(currentY);
                                                           if (Math.abs((parentHeight - getHeight() / 2) - getY()) < 1) {
                                                               if (translationAnimationTimer != null) {
                                                                   translationAnimationTimer.cancel();
                                                                   translationAnimationTimer = null;
                                                               }
                                                               animating = false;
                                                               setY(parentHeight - getHeight() / 2);
                                                               setShowback(false);
                                                               if (!over && isShowback())
                                                                   foregroundIndicator.setVisibility(View.VISIBLE);
                                                               else
                                                                   foregroundIndicator.setVisibility(View.INVISIBLE);
                                                           }
                                                       }
                                                   });
                                               }
                                           }

                , 0, 41);
        // Clearing over at once lets the indicator show during the slide if the wheel is still
        // shown.
        if (over) {
            over = false;
            if (!over && isShowback())
                foregroundIndicator.setVisibility(View.VISIBLE);
            else
                foregroundIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Straight-line distance from the view's centre in view-local coordinates, as the tap handler
     * passes MotionEvent X and Y; the centre uses integer halves, so a 601 px width gives 300.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    double getDistanceFromCenter(float x, float y) {
        float centerX = getWidth() / 2;
        float centerY = getHeight() / 2;
        return Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
    }

    /**
     * Only toggles visibility; no slide runs and over is unchanged.
     */
    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Parent size is captured on the first layout only and reused after. Each pass recentres
     * horizontally and puts the wheel's pivot at the view's middle so it spins in place. Y is set
     * only when no slide runs: parent 1200 and height 600 give 300 when open and 900 when closed.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!init) {
            parentWidth = ((View) getParent()).getMeasuredWidth();
            parentHeight = ((View) getParent()).getMeasuredHeight();
            init = true;
        }
        centerParentY = (parentHeight - getHeight()) / 2;

        //Fix Background View
        backgroundView.setPivotX(getWidth() / 2);
        backgroundView.setPivotY(getHeight() / 2);
        setX((parentWidth - getWidth()) / 2);
        if (!animating) {
            if (isOver())
                setY((parentHeight - getHeight()) / 2);
            else
                setY(parentHeight - getHeight() / 2);
        }
        // While the wheel is visible, the inner views are offset by half the ring width to sit
        // over its centre; outer 600 and inner 200 give 200 px. With the wheel gone they move to
        // the origin.
        if (backgroundView.getVisibility() == View.VISIBLE) {
            foregroundView.setX((outerDimension - innerDimension) / 2);
            foregroundView.setY((outerDimension - innerDimension) / 2);
            foregroundIndicator.setX((outerDimension - innerDimension) / 2);
            foregroundIndicator.setY((outerDimension - innerDimension) / 2);
        } else {
            foregroundIndicator.setX(0);
            foregroundIndicator.setY(0);
            foregroundView.setX(0);
            foregroundView.setY(0);
        }
    }


}
