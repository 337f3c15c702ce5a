/*
 * A finger-drawing canvas that records each touch gesture as a Stroke with its own path, colour
 * and pixel width, and replays the strokes in onDraw. The strokes list and latestPathIndex
 * together hold the undo state: strokes up to the index are visible, later ones can be redone, and
 * a new gesture discards them. Undo, redo, clear and the start of a gesture report what is
 * available through an optional UndoListener. getDrawing renders the view off-screen without the
 * grey prompt and scales the result to fit a requested size.
 */
package com.beardedhen.formhatcher.form.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DrawableView extends View {

    private Paint paint = new Paint();
    private Paint promptPaint;
    /**
     * The path of the gesture in progress; it is the same object stored in the newest Stroke, so
     * move events extend that stroke in place.
     */
    private Path path;
    private int currentColour = Color.BLACK;
    private StrokeWidth currentWidth = StrokeWidth.NORMAL;
    private UndoListener undoListener;
    /**
     * Every stroke drawn since the last clear; entries after latestPathIndex are undone but kept
     * for redo until the next ACTION_DOWN removes them.
     */
    private List<Stroke> paths;
    /**
     * Index of the last visible stroke, -1 when none is visible; onDraw renders indices 0 through
     * this value.
     */
    private int latestPathIndex;
    private String prompt;
    private boolean touchEventsEnabled = true;
    /**
     * Set only by markUpdated, so isUpdated can report true even when every stroke is undone or
     * none exists.
     */
    private boolean isUpdated = false;
    /**
     * True only while getDrawing renders, so the exported bitmap leaves out the prompt.
     */
    private boolean isSaving = false;


    /**
     * Shared by both constructors; strokes use an anti-aliased outline paint with round joins, and
     * the prompt uses a light grey paint.
     */
    private void initialise() {

        setBackgroundColor(getResources().getColor(android.R.color.white));

        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(StrokeWidth.NORMAL.getWidth());

        promptPaint = new Paint();
        promptPaint.setAntiAlias(true);
        promptPaint.setColor(Color.LTGRAY);

        paths = new ArrayList<>();
        latestPathIndex = -1;
    }


    /**
     * Constructor when instantiated in a view
     *
     * @param context the calling context
     */
    public DrawableView(final Context context) {
        super(context);
        initialise();
    }


    /**
     * Constructor when instantiated in a view
     *
     * @param context the calling context
     * @param attrs   a view's attributes
     */
    public DrawableView(final Context context,
                        final AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }


    /**
     * Add a listener for changes in undo/redo
     *
     * @param undoListener the listener
     */
    public void addUndoListener(final UndoListener undoListener) {
        this.undoListener = undoListener;
    }


    /**
     * Set the text of the prompt
     *
     * @param prompt shown when no drawings are present
     */
    public void setPromptText(final String prompt) {
        this.prompt = prompt;
    }


    public void disableTouchEvents() {
        touchEventsEnabled = false;
    }


    /**
     * Draws the view, background included, into a bitmap of its current size, then scales it by
     * one factor on both axes so the aspect ratio is kept; the view must already be laid out,
     * since getWidth and getHeight size the bitmap.
     */
    public Bitmap getDrawing(final int dstWidth,
                             final int dstHeight) {

        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // isSaving is set only around draw so that onDraw skips the prompt text for this render.
        isSaving = true;
        draw(canvas);
        isSaving = false;

        int srcWidth = getWidth();
        int srcHeight = getHeight();
        float scaleHeight = (float) dstHeight / srcHeight;
        float scaleWidth = (float) dstWidth / srcWidth;
        // Chooses the smaller of the two scales, so the result fits inside the target. For a
        // 400x300 view and a 200x300 target, the width scale 0.5 wins and the result is 200x150.
        float scaleFactor = (scaleHeight <= scaleWidth) ? scaleHeight : scaleWidth;

        int newWidth = (int) (srcWidth * scaleFactor);
        int newHeight = (int) (srcHeight * scaleFactor);

        return Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);

    }


    /**
     * Stepping back stops at -1; redo is reported as enabled after every call, and undo as
     * disabled once no stroke is visible.
     */
    public void undo() {

        if (latestPathIndex >= 0) {
            latestPathIndex--;
        }

        if (undoListener != null) {
            if (latestPathIndex < 0) {
                undoListener.onUndoEnabledChange(false);
            }
            undoListener.onRedoEnabledChange(true);
        }

        invalidate();
    }


    /**
     * Steps forward only while undone strokes remain: with three strokes and index 0, one redo
     * gives index 1 and keeps redo enabled, and a second gives 2 and disables it.
     */
    public void redo() {

        if (latestPathIndex < paths.size() - 1) {
            latestPathIndex++;
        }

        if (undoListener != null) {
            undoListener.onUndoEnabledChange(true);
            if (latestPathIndex >= paths.size() - 1) {
                undoListener.onRedoEnabledChange(false);
            }
        }

        invalidate();
    }


    /**
     * Drops all strokes, including those kept for redo, so neither undo nor redo is available
     * afterwards.
     */
    public void clear() {
        paths.clear();
        latestPathIndex = -1;

        if (undoListener != null) {
            undoListener.onUndoEnabledChange(false);
            undoListener.onRedoEnabledChange(false);
        }

        invalidate();
    }

    /**
     * True after markUpdated or while at least one stroke is visible.
     */
    public boolean isUpdated() {
        return isUpdated || latestPathIndex >= 0;
    }

    /**
     * Colour and width changes affect only strokes started later, because each Stroke captures its
     * own values at ACTION_DOWN.
     */
    public void setColour(int colour) {
        currentColour = colour;
    }

    public void setWidth(StrokeWidth width) {
        currentWidth = width;
    }


    public void markUpdated() {
        isUpdated = true;
    }


    @Override
    protected void onDraw(android.graphics.Canvas canvas) {

        super.onDraw(canvas);

        // The prompt is drawn only while set; any touch handled while touch events are enabled
        // clears it.
        if (!TextUtils.isEmpty(prompt) && !isSaving) {
            // The text is sized to half the canvas width and starts at a quarter of it, so it is
            // centred: on a 400 pixel canvas it spans x 100 to 300.
            int startX = canvas.getWidth() / 2;
            setTextSizeForWidth(promptPaint, canvas.getWidth() - startX, prompt);
            float top = promptPaint.ascent();
            float bot = promptPaint.descent();
            // Ascent is negative and descent positive, so subtracting their mean from the centre
            // line places the baseline where the text's vertical middle sits at the canvas centre.
            float startY = (canvas.getHeight() / 2) - ((top + bot) / 2);
            canvas.drawText(prompt, (startX / 2), startY, promptPaint);
        }

        for (int i = 0; i <= latestPathIndex; i++) {
            Stroke p = paths.get(i);
            // Each stroke applies its own colour and width before drawing, so one paint serves all
            // strokes.
            paint.setColor(p.colour);
            paint.setStrokeWidth(p.width);
            canvas.drawPath(p.path, paint);
        }

        // Restores the paint to the current colour and width after the loop.
        paint.setColor(currentColour);
        paint.setStrokeWidth(currentWidth.getWidth());
    }


    /**
     * Measures the text at size 48 and scales linearly: if the string is 96 pixels wide at 48 and
     * 200 pixels are wanted, the size becomes 48 * 200 / 96 = 100.
     */
    private static void setTextSizeForWidth(Paint paint, float desiredWidth,
                                            String text) {

        // Pick a reasonably large value for the test.
        float testTextSize = 48f;
        paint.setTextSize(testTextSize);

        // Get the bounds of the text, using our testTextSize.
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Calculate the desired size as a proportion of our testTextSize.
        float desiredTextSize = testTextSize * desiredWidth / bounds.width();

        // Set the paint for that size.
        paint.setTextSize(desiredTextSize);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean result;

        // With touch disabled the event gets the default View handling and no stroke is recorded.
        if (!touchEventsEnabled) {

            result = super.onTouchEvent(event);

        } else {

            prompt = null;
            // Stops a scrolling parent from taking the gesture over as a scroll while drawing.
            getParent().requestDisallowInterceptTouchEvent(true);

            final float x = event.getX();
            final float y = event.getY();

            // Action codes other than down, move and up fall to the default branch and are
            // consumed without changing the path.
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    path = new Path();

                    // Removes undone strokes from the end back to latestPathIndex, so starting a
                    // gesture ends the redo history.
                    for (int i = paths.size() - 1; i > latestPathIndex; i--) {
                        paths.remove(i);
                    }

                    Stroke p = new Stroke(path, currentColour, currentWidth);
                    paths.add(p);
                    latestPathIndex++;
                    path.moveTo(x, y);

                    if (undoListener != null) {
                        undoListener.onUndoEnabledChange(true);
                        undoListener.onRedoEnabledChange(false);
                    }

                    result = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:

                    // Intermediate samples batched into this event are added first, in order, so a
                    // fast gesture keeps its shape instead of joining only the reported end
                    // points.
                    final int historySize = event.getHistorySize();
                    for (int i = 0; i < historySize; i++) {
                        float historicalX = event.getHistoricalX(i);
                        float historicalY = event.getHistoricalY(i);
                        path.lineTo(historicalX, historicalY);
                    }

                    path.lineTo(x, y);

                    // Only move and up events redraw; at ACTION_DOWN the new stroke has just a
                    // starting point.
                    invalidate();

                    result = true;
                    break;

                default:

                    result = true;
                    break;
            }
        }

        return result;
    }


    /**
     * Interface used for undo/redo callbacks
     */
    public interface UndoListener {
        public void onUndoEnabledChange(boolean undoEnabled);

        public void onRedoEnabledChange(boolean redoEnabled);
    }


    /**
     * An inner class so its constructor can reach getResources and turn the density-independent
     * width into pixels.
     */
    public class Stroke {
        private Path path;
        private float width;
        private int colour;

        public Stroke(Path path, int colour, StrokeWidth width) {
            this.path = path;
            this.colour = colour;
            // On a screen with density 2, NORMAL (10) becomes a stroke 20 pixels wide.
            this.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width.getWidth(), getResources().getDisplayMetrics());
        }
    }


    /**
     * Widths are in density-independent pixels; Stroke converts them using the screen density.
     */
    public enum StrokeWidth {

        THIN(3),
        MEDIUM(6),
        NORMAL(10),
        THICK(18);

        private int width;

        StrokeWidth(int width) {
            this.width = width;
        }

        public int getWidth() {
            return width;
        }
    }
}
