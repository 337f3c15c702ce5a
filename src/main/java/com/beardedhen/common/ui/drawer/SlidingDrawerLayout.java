/*
 * Lays out a content view over a left and a right drawer view, and slides the content sideways to
 * reveal one drawer, driven by method calls or by horizontal swipes. bindViews must run after the
 * three children exist and before the first measure, layout or touch, since those steps use the
 * views and the gesture detector it sets without null checks. Opening or closing runs a translate
 * animation on the content. At its end a listener flips leftOpen or rightOpen, requests a layout
 * so onLayout places the content at its new resting offset, and notifies the DrawerListener. While
 * a drawer is open, a tap on the content is reported through onContentTouched.
 */
package com.beardedhen.common.ui.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.beardedhen.common.text.DensityUtils;

public class SlidingDrawerLayout extends RelativeLayout {

    /**
     * Length of each slide in milliseconds.
     */
    public static final int ANIMATION_DURATION = 300;
    /**
     * Swipe distance before bindViews converts it with DensityUtils; until then handleSwipe
     * compares against 50 raw pixels.
     */
    private static final int DEFAULT_SWIPE_DISTANCE = 50;
    /**
     * Minimum horizontal fling speed, in pixels per second as GestureDetector reports it, for a
     * fling to count as a swipe.
     */
    private static final int VELOCITY_THRESHOLD = 100;

    protected View leftView;
    protected View rightView;
    protected View contentView;

    /**
     * Starting values only; onMeasure overwrites both with the drawers' measured widths, which
     * then set the content offset and slide distance.
     */
    protected int leftWidth = 150;
    protected int rightWidth = 150;

    /**
     * Both start false and change only when a slide animation ends. onLayout checks leftOpen
     * first, so if both were set the left offset would be used.
     */
    protected boolean leftOpen;
    protected boolean rightOpen;

    protected DrawerListener listener;

    protected ShowAnimationListener leftOpenListener;
    protected HideAnimationListener leftCloseListener;

    protected ShowAnimationListener rightOpenListener;
    protected HideAnimationListener rightCloseListener;

    /**
     * Last animation started on the content by toggleLeft or toggleRight.
     */
    protected Animation currentAnimation;

    private GestureDetector gestureDetector;
    private int swipeThreshold = DEFAULT_SWIPE_DISTANCE;

    /**
     * Set by an ACTION_DOWN inside the content while a drawer is open, and cleared by a down or up
     * outside it or by an up that reaches the listener. A down followed by an up, both inside,
     * makes a tap.
     */
    protected boolean clickPending = false;

    public SlidingDrawerLayout(Context context) {
        this(context, null);
    }

    public SlidingDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each id must belong to a child of this layout; listeners and the gesture detector are built
     * from the views found here, so a later call rebinds everything.
     */
    public void bindViews(int leftId, int rightId, int contentId) {

        leftView = findViewById(leftId);
        rightView = findViewById(rightId);
        contentView = findViewById(contentId);

        leftOpenListener = new ShowAnimationListener(leftView, contentView, true);
        leftCloseListener = new HideAnimationListener(leftView, contentView, true);

        rightOpenListener = new ShowAnimationListener(rightView, contentView, false);
        rightCloseListener = new HideAnimationListener(rightView, contentView, false);

        gestureDetector = new GestureDetector(getContext(), new SwipeGestureListener());
        // Replaces the raw default with the value DensityUtils returns for DEFAULT_SWIPE_DISTANCE;
        // handleSwipe reads this through the gesture listener.
        swipeThreshold = DensityUtils.dpToPx(getContext(), DEFAULT_SWIPE_DISTANCE);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

        // Drawers stay pinned to the two edges whatever the state, in coordinates relative to this
        // layout, hence r - l as its width; with a width of 480 and a right drawer of 150, the
        // right drawer spans 330 to 480.
        leftView.layout(0, 0, leftWidth, 0 + leftView.getMeasuredHeight());
        rightView.layout((r - l) - rightWidth, 0, r - l, 0 + rightView.getMeasuredHeight());

        // The content moves right by the left drawer's width and partly off screen; with a width
        // of 480 and leftWidth 150 it spans 150 to 630.
        if (leftOpen) {
            contentView.layout(leftWidth, 0, (r - l) + leftWidth, b - t);
        } else if (rightOpen) {
            // With the right drawer open the content moves left; with a width of 480 and
            // rightWidth 150 it spans -150 to 330.
            contentView.layout(-rightWidth, 0, (r - l) - rightWidth, b - t);
        } else {
            contentView.layout(0, 0, r - l, b - t);
        }
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {

        super.onMeasure(wSpec, hSpec);
        // measureChildren measures each child that is not GONE against this layout's own specs;
        // the drawer widths read next come from that pass and feed onLayout and the slide
        // distances.
        super.measureChildren(wSpec, hSpec);

        leftWidth = leftView.getMeasuredWidth();
        rightWidth = rightView.getMeasuredWidth();
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        super.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {

        // Swipes are checked first; returning true takes the rest of the touch stream away from
        // the children.
        if (gestureDetector.onTouchEvent(e)) {
            return true;
        }

        // Taps on the content only matter while a drawer is open; when both are closed, events
        // pass to the children.
        if (isOpen()) {

            int action = e.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {

                int eventX = (int) e.getX();
                int eventY = (int) e.getY();

                // Bounds come from the content's layout position, which onLayout has shifted; with
                // the left drawer open and content starting at 150, a touch at x 100 lands on the
                // drawer and clears any pending tap.
                boolean inBounds = contentView.getLeft() < eventX &&
                        contentView.getRight() > eventX &&
                        contentView.getTop() < eventY &&
                        contentView.getBottom() > eventY;

                if (inBounds) {

                    if (action == MotionEvent.ACTION_DOWN) {
                        clickPending = true;
                    }

                    // The listener's answer decides whether the up is intercepted. With no
                    // listener, clickPending stays set until a later touch outside the content.
                    if (clickPending && action == MotionEvent.ACTION_UP && listener != null) {
                        clickPending = false;
                        return listener.onContentTouched();
                    }

                } else {
                    clickPending = false;
                }
            }
        }
        return false;
    }

    public void setListener(DrawerListener listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        return leftOpen || rightOpen;
    }

    // Toggles the left drawer: closes it when open, opens it otherwise
    public void toggleLeft() {

        // Any animation still attached to the content makes the call a no-op; the end listeners
        // clear it, so calls during a slide are dropped.
        if (contentView.getAnimation() == null) {

            if (leftOpen) {
                // The translation is relative to the current layout. Closing moves content resting
                // at leftWidth back by leftWidth to 0; opening moves it from 0 to leftWidth, and
                // onLayout then fixes it there.
                currentAnimation = new TranslateAnimation(0f, -leftWidth, 0, 0);
                currentAnimation.setAnimationListener(leftCloseListener);
                currentAnimation.setInterpolator(new AccelerateInterpolator());
            } else {
                currentAnimation = new TranslateAnimation(0f, leftWidth, 0, 0);
                currentAnimation.setAnimationListener(leftOpenListener);
                currentAnimation.setInterpolator(new AccelerateInterpolator());
            }

            currentAnimation.setDuration(ANIMATION_DURATION);
            // Fill-after holds the content at its end position until the listener clears the
            // animation and the new layout takes over, so it does not snap back for a frame.
            currentAnimation.setFillAfter(true);
            currentAnimation.setFillEnabled(true);
            contentView.startAnimation(currentAnimation);
        }
    }

    // Toggles the right drawer: closes it when open, opens it otherwise
    public void toggleRight() {

        if (contentView.getAnimation() == null) {

            if (rightOpen) {
                // Closing moves content resting at -rightWidth right by rightWidth to 0; opening
                // moves it the other way.
                currentAnimation = new TranslateAnimation(0f, rightWidth, 0, 0);
                currentAnimation.setAnimationListener(rightCloseListener);
            } else {
                currentAnimation = new TranslateAnimation(0f, -rightWidth, 0, 0);
                currentAnimation.setAnimationListener(rightOpenListener);
            }

            currentAnimation.setDuration(ANIMATION_DURATION);
            currentAnimation.setFillAfter(true);
            currentAnimation.setFillEnabled(true);
            contentView.startAnimation(currentAnimation);
        }
    }

    public void showLeft() {
        // The flags change only when a slide ends, so a second call during a slide also reaches
        // toggleLeft and is dropped by its animation guard.
        if (!leftOpen) {
            toggleLeft();
        }
    }

    public void hideLeft() {
        if (leftOpen) {
            toggleLeft();
        }
    }

    public void hideRight() {
        if (rightOpen) {
            toggleRight();
        }
    }

    /**
     * Toggles the open flag rather than setting it. It must therefore only run for an animation
     * started from the matching state, as toggleLeft and toggleRight do.
     */
    class ShowAnimationListener implements Animation.AnimationListener {

        View menuView;
        View contentView;
        boolean leftSide;

        ShowAnimationListener(View menu, View content, boolean left) {
            this.menuView = menu;
            this.contentView = content;
            this.leftSide = left;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Shows the drawer as soon as the content starts moving off it.
            menuView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {

            // Clearing first lets the toggle guard accept the next call, and removes the held end
            // transform so it is not added on top of the new layout offset, which would move the
            // content twice as far.
            contentView.clearAnimation();

            if (leftSide) {
                leftOpen = !leftOpen;
            } else {
                rightOpen = !rightOpen;
            }

            // onLayout now places the content at the resting offset that matches the flipped flag.
            requestLayout();

            if (listener != null) {

                if (leftSide) {
                    listener.onLeftOpened();
                } else {
                    listener.onRightOpened();
                }
            }
        }
    }

    class HideAnimationListener implements Animation.AnimationListener {

        View menuView;
        View contentView;
        boolean leftSide;

        HideAnimationListener(View menu, View content, boolean left) {
            this.menuView = menu;
            this.contentView = content;
            this.leftSide = left;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // do nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {

            contentView.clearAnimation();
            // The drawer is hidden only once the content has covered it again.
            menuView.setVisibility(View.INVISIBLE);

            if (leftSide) {
                leftOpen = !leftOpen;
            } else {
                rightOpen = !rightOpen;
            }

            requestLayout();

            if (listener != null) {

                if (leftSide) {
                    listener.onLeftClosed();
                } else {
                    listener.onRightClosed();
                }
            }
        }
    }

    /**
     * onScroll fires repeatedly during a drag. Once a swipe has started an animation, the repeats
     * hit the animation guard in toggleLeft and toggleRight and are dropped.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // A fling must beat both the distance threshold and VELOCITY_THRESHOLD in horizontal
            // speed.
            return handleSwipe(event1, event2, velocityX, true, swipeThreshold);
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            // Scrolls pass zero velocity and skip the speed test, so only distance counts. That
            // distance is measured from the first down event rather than from distanceX, so a slow
            // drag still triggers once it goes far enough.
            return handleSwipe(event1, event2, 0, false, swipeThreshold);
        }

        private boolean handleSwipe(MotionEvent start, MotionEvent end, float vX, boolean isFling, int threshold) {

            // Positive means a rightward drag. With a threshold of 100, a down at x 40 and a move
            // to x 160 give 120 and count as a right swipe.
            float difference = end.getX() - start.getX();
            boolean shouldSwipe;

            if (isFling) {
                shouldSwipe = Math.abs(vX) > VELOCITY_THRESHOLD;
            } else {
                shouldSwipe = true;
            }

            if (Math.abs(difference) > threshold && shouldSwipe) {

                if (difference > 0) {

                    // A rightward swipe while the right drawer is open does not close it here; it
                    // is handed to the listener as a content touch.
                    if (rightOpen) {
                        // The listener's answer, if one is set, becomes the intercept result.
                        return listener != null && listener.onContentTouched();
                    }

                    // With the left drawer already open, a further rightward swipe falls through
                    // to false.
                    if (!leftOpen) {
                        toggleLeft();
                        return true;
                    }

                } else {

                    // Mirror of the rightward case: a leftward swipe with the left drawer open
                    // goes to the listener, and otherwise opens the right drawer if it is closed.
                    if (leftOpen) {
                        return listener != null && listener.onContentTouched();
                    }

                    if (!rightOpen) {
                        toggleRight();
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * onContentTouched's return value becomes the intercept result in both the tap and the swipe
     * paths.
     */
    public interface DrawerListener {
        void onLeftOpened();

        void onRightOpened();

        void onLeftClosed();

        void onRightClosed();

        boolean onContentTouched();
    }
}
