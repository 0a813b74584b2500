/*
 * Holds an editable ARGB copy of the picture and paints on it through its own Canvas. Touches are
 * mapped from view to picture coordinates with left, top and scale, and then they stroke with the
 * clearing or photo-restoring paint, pick a colour to clear, or move and zoom the picture. Every
 * finished stroke or colour clear pushes a full pixel snapshot onto steps, and undo and redo copy
 * snapshots back. Brush size, offset and colour tolerance come from setters, and addStep reports
 * each new step to ResultActivity so its undo and redo buttons can follow.
 */
package com.ixvimex.photo.background.eraser.app.cropModule.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.ixvimex.photo.background.eraser.app.cropModule.ResultActivity;

import java.util.ArrayList;

/**
 * The picture that the eraser screen works on: mode 0 erases along the finger, UNERASE_MODE
 * repairs from the photo, MAGIC_MODE clears a colour, MOVING_MODE moves and pinches the picture.
 */
public class HoverView extends View {

    public static final int UNERASE_MODE = 1;
    public static final int MAGIC_MODE = 2;
    public static final int MOVING_MODE = 3;

    private final Bitmap bitmap;
    private final Canvas bitmapCanvas;
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint repairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * mode starts at 0, the eraser; eraseOffset is the brush diameter in screen pixels,
     * circleSpace is how far above the finger the brush works, and magicThreshold is the
     * per-channel colour tolerance.
     */
    private int mode, eraseOffset, circleSpace, magicThreshold;

    // Where the picture's top left corner stands in the view, and how much it is zoomed.
    private float left, top, scale = 1;

    // The picture after each step; step is the one shown.
    private final ArrayList<int[]> steps = new ArrayList<>();
    /**
     * Each snapshot is width times height ints, so a 320x200 picture costs 256000 bytes per step.
     */
    private int step;

    // The picture before the last Auto Erase tap and the colour it took, while it can run again.
    private int[] beforeMagic;
    private int magicColor;

    /**
     * Used only to show the brush circle between a finger's down and up.
     */
    private boolean touching;
    /**
     * touchX and touchY are the last event's view position, used for one-finger moves and the
     * circle; brushX and brushY are the last stroke point in picture coordinates; pinchDistance is
     * the finger gap at the last pinch update.
     */
    private float touchX, touchY, brushX, brushY, pinchDistance;

    public HoverView(Context context, Bitmap bitmap, int width, int height, int viewWidth, int viewHeight) {
        super(context);
        // The untouched copy feeds the repair shader, so repair draws back the picture as it
        // arrived, whatever was cleared since.
        Bitmap original = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Cleared pixels must keep alpha 0 instead of showing as opaque.
        this.bitmap.setHasAlpha(true);
        bitmapCanvas = new Canvas(this.bitmap);
        // Centres the width by height picture in the view; a 320x200 picture in a 320x300 view
        // starts at (0, 50).
        left = (viewWidth - width) / 2f;
        top = (viewHeight - height) / 2f;

        // Round caps turn the single drawPoint on touch-down into a round dot of the stroke width.
        for (Paint paint : new Paint[]{erasePaint, repairPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        // CLEAR makes covered pixels transparent; SRC with the shader writes the original's pixel
        // at the same coordinates, because both bitmaps are one size and bitmapCanvas is never
        // transformed.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        repairPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        repairPaint.setShader(new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(3);
        circlePaint.setColor(Color.RED);

        // Step 0 is the unedited picture, and undo never goes below it.
        steps.add(pixels());
    }

    public void switchMode(int mode) {
        this.mode = mode;
        // Leaving a mode ends the chance to rerun the last Auto Erase tap from the bar.
        beforeMagic = null;
    }

    public int getMode() {
        return mode;
    }

    public void setEraseOffset(int eraseOffset) {
        this.eraseOffset = eraseOffset;
    }

    public void setCircleSpace(int circleSpace) {
        this.circleSpace = circleSpace;
    }

    public void setMagicThreshold(int magicThreshold) {
        this.magicThreshold = magicThreshold;
    }

    public void invalidateView() {
        invalidate();
    }

    /**
     * Returns an immutable copy that callers can keep while editing goes on.
     */
    public Bitmap save() {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * step indexes steps; undo needs an older snapshot, and redo needs a newer one, which exists
     * only after an undo.
     */
    public boolean checkUndoEnable() {
        return step > 0;
    }

    public boolean checkRedoEnable() {
        return step < steps.size() - 1;
    }

    public void undo() {
        if (checkUndoEnable())
            show(step - 1);
    }

    public void redo() {
        if (checkRedoEnable())
            show(step + 1);
    }

    /**
     * Runs the last Auto Erase tap again with the current threshold, from the picture before it.
     */
    public void magicEraseBitmap() {
        // beforeMagic is non-null only while the shown step is the one made by the last tap, so
        // overwriting that step in place keeps one history entry per tap. Each rerun starts from
        // the pixels before the tap, so a narrower threshold brings colours back. No invalidate
        // happens here, so the result shows on the next redraw.
        if (beforeMagic == null)
            return;
        clearMagicColour();
        steps.set(step, pixels());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // x and y are pointer 0's position, and they are stored as touchX and touchY at the end
        // for the next event.
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                if (mode == MAGIC_MODE) {
                    // Picture coordinates come from subtracting the corner and dividing by the
                    // zoom; at scale 2 with left -100, a touch at view x 160 lands on column 130.
                    magicTap((x - left) / scale, (y - top) / scale);
                } else if (mode != MOVING_MODE) {
                    brushX = (x - left) / scale;
                    // Shifting up by circleSpace makes the stroke land under the drawn circle, not
                    // under the finger.
                    brushY = (y - circleSpace - top) / scale;
                    // A tap without moves still leaves a dot.
                    bitmapCanvas.drawPoint(brushX, brushY, brush());
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Gives the first two-finger move a baseline gap to compare against.
                pinchDistance = distance(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVING_MODE && event.getPointerCount() > 1) {
                    // factor is the change in gap since the last move, so repeated moves compound
                    // into scale.
                    float d = distance(event), factor = d / pinchDistance;
                    float midX = (x + event.getX(1)) / 2, midY = (y + event.getY(1)) / 2;
                    scale *= factor;
                    // Keeps the picture point under the fingers' midpoint fixed: from scale 1 and
                    // left 0, with midpoint 100 and factor 2, left becomes -100, so picture column
                    // 100 stays at view x 100.
                    left = midX - (midX - left) * factor;
                    top = midY - (midY - top) * factor;
                    pinchDistance = d;
                } else if (mode == MOVING_MODE) {
                    // Moves by the distance since the previous event, not since touch-down.
                    left += x - touchX;
                    top += y - touchY;
                } else if (mode != MAGIC_MODE) {
                    float bx = (x - left) / scale, by = (y - circleSpace - top) / scale;
                    // Joining the last point to the new one keeps fast moves from leaving gaps.
                    bitmapCanvas.drawLine(brushX, brushY, bx, by, brush());
                    brushX = bx;
                    brushY = by;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays goes on moving the picture from where it is.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                x = event.getX(stays);
                y = event.getY(stays);
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                // A whole stroke becomes one step; Auto Erase already added its step on
                // touch-down, and zoom changes no pixels.
                if (mode == 0 || mode == UNERASE_MODE)
                    addStep();
                break;
        }
        touchX = x;
        touchY = y;
        invalidate();
        // Claiming every event makes the later moves and the up keep coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Translating and then scaling draws picture pixel (px, py) at view (left + px*scale, top
        // + py*scale); restore keeps the circle in plain view coordinates.
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.restore();
        // The radius is half the on-screen brush width, so the circle matches the stroke at any
        // zoom.
        if (touching && (mode == 0 || mode == UNERASE_MODE))
            canvas.drawCircle(touchX, touchY - circleSpace, eraseOffset / 2f, circlePaint);
    }

    private Paint brush() {
        Paint paint = mode == UNERASE_MODE ? repairPaint : erasePaint;
        // Dividing by scale keeps the on-screen width equal to eraseOffset: 20 at scale 2 is 10
        // picture pixels. The paint is shared and changed in place, so each call sets the width
        // again.
        paint.setStrokeWidth(eraseOffset / scale);
        return paint;
    }

    private void magicTap(float x, float y) {
        // The check runs on the floats before the int cast, which truncates toward zero and would
        // otherwise turn -0.5 into column 0.
        if (x < 0 || y < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight())
            return;
        magicColor = bitmap.getPixel((int) x, (int) y);
        // Tapping an already cleared pixel adds no step.
        if (Color.alpha(magicColor) == 0)
            return;
        // The snapshot array is shared, not copied, and clearMagicColour clones it before changing
        // pixels.
        beforeMagic = steps.get(step);
        clearMagicColour();
        addStep();
    }

    private void clearMagicColour() {
        int[] p = beforeMagic.clone();
        for (int i = 0; i < p.length; i++) {
            // Red, green and blue must each be within magicThreshold, inclusive, and alpha is
            // ignored. Blue (0,0,200) and near blue (0,30,220) differ by at most 30, so tapping
            // blue at threshold 30 clears both, while at 29 it clears only blue.
            if (Math.abs(Color.red(p[i]) - Color.red(magicColor)) <= magicThreshold
                    && Math.abs(Color.green(p[i]) - Color.green(magicColor)) <= magicThreshold
                    && Math.abs(Color.blue(p[i]) - Color.blue(magicColor)) <= magicThreshold)
                p[i] = Color.TRANSPARENT;
        }
        // With the stride equal to the width, the array is written back row by row over the whole
        // picture.
        bitmap.setPixels(p, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private void addStep() {
        // A new edit after an undo drops every snapshot that could have been redone.
        steps.subList(step + 1, steps.size()).clear();
        steps.add(pixels());
        step++;
        // Reaches the open editor through ResultActivity's static accessor to refresh both
        // buttons.
        ResultActivity.getImageEditorActivity1().updateUndoButton();
        ResultActivity.getImageEditorActivity1().updateRedoButton();
    }

    private void show(int step) {
        this.step = step;
        // The shown step may no longer be a tap's step, so the bar must not rerun it.
        beforeMagic = null;
        bitmap.setPixels(steps.get(step), 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        invalidate();
    }

    private int[] pixels() {
        int[] p = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(p, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return p;
    }

    private static float distance(MotionEvent event) {
        // Uses only the first two pointers.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
