package com.beardedhen.common.ui.drawer;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * An animation that controls alpha, scale, rotation and translation transformations of a view.
 */
public final class ViewTransformAnimation extends Animation {

    /**
     * Build.VERSION.SDK holds the API level as a string; level 11 is Honeycomb.
     */
    public static final boolean PRE_HONEYCOMB = Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;

    /**
     * The View's values map, used for caching the
     * ViewTransformAnimation objects, so that the
     * same object will return each time.
     */
    private static final WeakHashMap<View, ViewTransformAnimation> animators;

    static {
        // Weak keys let views be garbage-collected. Each animation holds its view only weakly, so
        // a map value never keeps its own key alive.
        animators = new WeakHashMap<View, ViewTransformAnimation>();
    }

    private final Camera camera;

    private final WeakReference<View> viewRef;

    private float alpha;

    private boolean hasPivot;

    private float pivotX;

    private float pivotY;

    private float rotationX;

    private float rotationY;

    private float rotationZ;

    private float translationX;

    private float translationY;

    private float scaleXValue;

    private float scaleYValue;

    // View Bounds, for determining what to invalidate
    private final RectF oldBounds;

    private final RectF newBounds;

    private final Matrix matrix;

    /**
     * Builds an animation wrapper for the specified target view.
     * Lazily gets or creates an associated animation
     * object, caching it for later use.
     *
     * @param view The view whose values are to be animated
     * @return The animation wrapper object
     */
    public static ViewTransformAnimation forView(View view) {
        ViewTransformAnimation anim = animators.get(view);
        // A cached animation is reused only while it is still the view's current animation. If
        // something else has replaced it, a new one with default values is created and installed,
        // and the earlier transform values are lost.
        if (anim == null || anim != view.getAnimation()) {
            anim = new ViewTransformAnimation(view);
            animators.put(view, anim);
        }
        return anim;
    }

    /**
     * Instantiates an object, wrapping the given view for this transformation.
     * The view is associated with this animation.
     *
     * @param view The View whose values are to be wrapped
     */
    private ViewTransformAnimation(View view) {

        this.camera = new Camera();

        // Starts as the identity transform: full alpha, unit scale, no rotation or translation,
        // and the pivot at the view centre.
        alpha = 1;
        scaleXValue = scaleYValue = 1;

        oldBounds = new RectF();
        newBounds = new RectF();
        matrix = new Matrix();

        // Zero duration with fill-after applies the transformation at once and keeps it, so every
        // draw reapplies the current values.
        setDuration(0);
        setFillAfter(true);
        // From here the view holds the strong reference to this animation, while viewRef stays
        // weak.
        view.setAnimation(this);

        viewRef = new WeakReference<View>(view);
    }

    /**
     * @return the alpha value of view.
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * A method used to update the alpha transform. If the value has changed
     * the view's invalidate method is called so that the updated transform will be applied.
     *
     * @param alpha The new alpha transform value
     */
    public void setAlpha(float alpha) {
        // Alpha does not move the bounds, so only the view itself is redrawn.
        if (this.alpha != alpha) {
            this.alpha = alpha;
            final View view = viewRef.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }

    /**
     * @return the x location of the pivot point.
     */
    public float getPivotX() {
        return pivotX;
    }

    /**
     * A method used to update the x location of the pivot point. If the value has
     * changed the view's invalidate method is called so that the updated transform
     * will be applied.
     *
     * @param pivotX The new value for the pivot's x location.
     */
    public void setPivotX(float pivotX) {
        // The first pivot call always applies, because until then the pivot is the view centre.
        // After it, both axes use stored values. For example, setting only pivotX to 10 on a
        // 100x50 view gives a pivot of (10, 0), not (10, 25).
        if (!hasPivot || this.pivotX != pivotX) {
            saveBounds();
            hasPivot = true;
            this.pivotX = pivotX;
            invalidateBounds();
        }
    }

    /**
     * @return the y location of the pivot point.
     */
    public float getPivotY() {
        return pivotY;
    }

    /**
     * A method used to update the y location of the pivot point. If the value has
     * changed the view's invalidate method is called so that the updated transform
     * will be applied.
     *
     * @param pivotY The new value for the pivot's y location.
     */
    public void setPivotY(float pivotY) {
        if (!hasPivot || this.pivotY != pivotY) {
            saveBounds();
            hasPivot = true;
            this.pivotY = pivotY;
            invalidateBounds();
        }
    }

    /**
     * @return the degrees of rotation around z axis.
     */
    public float getRotationZ() {
        return rotationZ;
    }

    /**
     * A method used to update the z-axis rotation of the view. If the value has changed
     * the view's invalidate method is called so that the updated transform will be applied.
     *
     * @param rotationZ The new rotation value about the Z axis
     */
    public void setRotationZ(float rotationZ) {
        if (this.rotationZ != rotationZ) {
            // Every transform setter saves the old bounds before changing its value, so the parent
            // repaints both the area the view left and the area it now covers.
            saveBounds();
            this.rotationZ = rotationZ;
            invalidateBounds();
        }
    }

    /**
     * @return the degrees of rotation around x axis.
     */
    public float getRotationX() {
        return rotationX;
    }

    /**
     * A method used to update the x-axis rotation of the view. If the value has changed
     * the view's invalidate method is called so that the updated transform will be applied.
     *
     * @param rotationX The new rotation value about the X axis
     */
    public void setRotationX(float rotationX) {
        if (this.rotationX != rotationX) {
            saveBounds();
            this.rotationX = rotationX;
            invalidateBounds();
        }
    }

    /**
     * @return the degrees of rotation around y axis.
     */
    public float getRotationY() {
        return rotationY;
    }

    /**
     * A method used to update the y-axis rotation of the view. If the value has changed
     * the view's invalidate method is called so that the updated transform will be applied.
     *
     * @param rotationY The new rotation value about the Y axis
     */
    public void setRotationY(float rotationY) {
        if (this.rotationY != rotationY) {
            saveBounds();
            this.rotationY = rotationY;
            invalidateBounds();
        }
    }

    /**
     * @return the scale value along the x axis.
     */
    public float getScaleX() {
        return scaleXValue;
    }

    /**
     * A method used to update the x-axis scale of the view. If the value has changed
     * the view's invalidate method is called so that the updated transform will be applied.
     *
     * @param scaleX The new scale value along the X axis
     */
    public void setScaleX(float scaleX) {
        if (this.scaleXValue != scaleX) {
            saveBounds();
            this.scaleXValue = scaleX;
            invalidateBounds();
        }
    }

    /**
     * @return the scale value along the y axis.
     */
    public float getScaleY() {
        return scaleYValue;
    }

    /**
     * A method used to update the y-axis scale of the view. If the value has changed
     * the view's invalidate method is called so that the updated transform will be applied.
     *
     * @param scaleY The new scale value along the Y axis
     */
    public void setScaleY(float scaleY) {
        if (this.scaleYValue != scaleY) {
            saveBounds();
            this.scaleYValue = scaleY;
            invalidateBounds();
        }
    }

    /**
     * @return the scroll position along the x axis.
     */
    public int getScrollX() {
        final View view = viewRef.get();
        return view == null ? 0 : view.getScrollX();
    }

    /**
     * A method used to update the x-axis scroll of the view.
     *
     * @param scrollX The new scroll value along the X axis
     */
    public void setScrollX(int scrollX) {
        final View view = viewRef.get();
        if (view != null) {
            // The scroll value lives on the view rather than in the matrix, and scrollTo triggers
            // its own redraw.
            view.scrollTo(scrollX, view.getScrollY());
        }
    }

    /**
     * @return the scroll position along the y axis.
     */
    public int getScrollY() {
        final View view = viewRef.get();
        return view == null ? 0 : view.getScrollY();
    }

    /**
     * A method used to update the y-axis scroll of the view.
     *
     * @param scrollY The new scroll value along the Y axis
     */
    public void setScrollY(int scrollY) {
        final View view = viewRef.get();
        if (view != null) {
            view.scrollTo(view.getScrollX(), scrollY);
        }
    }

    /**
     * @return the translation along the x axis.
     */
    public float getTranslationX() {
        return translationX;
    }

    /**
     * A method used to update the x-axis translation of the view. If the value has changed
     * the view's invalidate method is called so that the updated transform will be applied.
     *
     * @param translationX The new value for x-axis translation.
     */
    public void setTranslationX(float translationX) {
        if (this.translationX != translationX) {
            saveBounds();
            this.translationX = translationX;
            invalidateBounds();
        }
    }

    /**
     * @return the translation along the y axis.
     */
    public float getTranslationY() {
        return translationY;
    }

    /**
     * A method used to update the y-axis translation of the view. If the value has changed
     * the view's invalidate method is called so that the updated transform will be applied.
     *
     * @param translationY The new value for y-axis translation.
     */
    public void setTranslationY(float translationY) {
        if (this.translationY != translationY) {
            saveBounds();
            this.translationY = translationY;
            invalidateBounds();
        }
    }

    /**
     * A method used to update the horizontal location of the view. If the value has changed
     * the view's invalidate method is called so that the updated transform will be applied.
     *
     * @param x The new value for view's x location.
     */
    public void setX(float x) {
        final View view = viewRef.get();
        if (view != null) {
            // Converts an absolute position into a translation from the layout left. For example,
            // left 40 and x 100 give translationX 60.
            setTranslationX(x - view.getLeft());
        }
    }

    /**
     * A method used to update the vertical location of the view. If the value has changed
     * the view's invalidate method is called so that the updated transform will be applied.
     *
     * @param y The new value for view's y location.
     */
    public void setY(float y) {
        final View view = viewRef.get();
        if (view != null) {
            setTranslationY(y - view.getTop());
        }
    }

    /**
     * The horizontal location of the view on the screen. This reflects
     * the translation ({@link #setTranslationX(float)}) that is applied to the view.
     *
     * @return The horizontal position of the view.
     */
    public float getX() {
        final View view = viewRef.get();
        // Reflects translation only, not scale or rotation.
        return view == null ? 0 : view.getLeft() + translationX;
    }

    /**
     * The vertical location of the view on the screen. This reflects
     * the translation ({@link #setTranslationY(float)}) that is applied to the view.
     *
     * @return The vertical position of the view.
     */
    public float getY() {
        final View view = viewRef.get();
        return view == null ? 0 : view.getTop() + translationY;
    }

    private void saveBounds() {
        final View view = viewRef.get();
        if (view != null) {
            computeBounds(oldBounds, view);
        }
    }

    private void invalidateBounds() {
        final View view = viewRef.get();
        // Without a parent there is nothing to invalidate. The values still apply at the next
        // draw.
        if (view != null && view.getParent() != null) {
            final RectF newBounds = this.newBounds;
            computeBounds(newBounds, view);
            // The union covers the old and new positions. Floor and ceil round outward so partly
            // covered pixels are included; for example, 10.4 to 20.2 becomes 10 to 21.
            newBounds.union(oldBounds);
            ((View) view.getParent()).invalidate((int) Math.floor(newBounds.left), (int) Math.floor(newBounds.top), (int) Math.ceil(newBounds.right),
                    (int) Math.ceil(newBounds.bottom));
        }
    }

    private void computeBounds(RectF bounds, View view) {
        // Starts from the view's own rectangle in local coordinates.
        bounds.set(0, 0, view.getWidth(), view.getHeight());

        final Matrix m = this.matrix;
        m.reset();
        computeMatrix(m, view);
        m.mapRect(bounds);

        // Moves the rectangle into parent coordinates, which the parent's invalidate expects.
        bounds.offset(view.getLeft(), view.getTop());

        // Keeps left at or below right and top at or below bottom for the union and the integer
        // rectangle.
        if (bounds.right < bounds.left) {
            final float f = bounds.right;
            bounds.right = bounds.left;
            bounds.left = f;
        }
        if (bounds.bottom < bounds.top) {
            final float f = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = f;
        }
    }

    /**
     * Expects m to start as the identity; computeBounds resets it first, and the rotation branch
     * overwrites it through Camera.getMatrix. The order is rotate about the pivot, then scale,
     * then translate, so translation is in unscaled parent pixels.
     */
    private void computeMatrix(Matrix m, View view) {
        final float w = view.getWidth();
        final float h = view.getHeight();
        final float px = hasPivot ? pivotX : w / 2f;
        final float py = hasPivot ? pivotY : h / 2f;

        final float rX = rotationX;
        final float rY = rotationY;
        final float rZ = rotationZ;

        if (rX != 0 || rY != 0 || rZ != 0) {
            final Camera c = camera;
            c.save();
            c.rotateX(rX);
            c.rotateY(rY);
            c.rotateZ(-rZ);
            c.getMatrix(m);
            c.restore();
            // Moves the pivot to the origin before rotating and back afterwards, so the rotation
            // turns about the pivot.
            m.preTranslate(-px, -py);
            m.postTranslate(px, py);
        }

        final float sX = scaleXValue;
        final float sY = scaleYValue;
        if (sX != 1f || sY != 1f) {
            m.postScale(sX, sY);
            // postScale scales about the origin, and this shift keeps the pivot in place. It
            // equals -px*(sX-1). For example, with w 100, px 50 and sX 2 the shift is -50, so
            // point 50 maps to 100-50=50.
            m.postTranslate(-(px / w) * (sX * w - w), -(py / h) * (sY * h - h));
        }

        m.postTranslate(translationX, translationY);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // interpolatedTime is ignored; the stored values are applied unchanged on every frame.
        final View view = viewRef.get();
        if (view != null) {
            t.setAlpha(alpha);
            // Writes directly into the transformation's own matrix.
            computeMatrix(t.getMatrix(), view);
        }
    }
}
