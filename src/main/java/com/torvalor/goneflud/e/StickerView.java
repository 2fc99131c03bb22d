package com.torvalor.goneflud.e;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.torvalor.goneflud.R;
import com.torvalor.goneflud.util.DisplayUtils;

/**
 * One sticker bitmap drawn under a matrix that moves, scales, rotates and mirrors it. While the
 * sticker is focused (View's focusable flag) a frame and four corner controls are drawn: delete
 * top left, edit top right, flip bottom left and resize bottom right. The controls follow the
 * sticker's rotation and stay in the same places when it is mirrored.
 */
public class StickerView extends View {
    private static final int TOP_LEFT = 0, TOP_RIGHT = 1, BOTTOM_RIGHT = 2, BOTTOM_LEFT = 3;
    private static final int NONE = 0, MOVE = 1, RESIZE = 2, DELETE = 3, FLIP = 4;

    private final boolean colorable;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final Matrix startMatrix = new Matrix();
    private final Drawable deleteIcon, editIcon, flipIcon, resizeIcon;
    private final int controlSize;
    private Bitmap bitmap;
    // Set when a bitmap is to be centred before the view has a size; onSizeChanged centres it.
    private boolean centrePending;
    private int mode = NONE;
    private float lastX, lastY, startDistance, startAngle;
    private String text = "", color = "", font = "";
    private Integer align = 1, circle = 0;
    private boolean editing;

    public StickerView(Context context, boolean colorable) {
        super(context);
        this.colorable = colorable;
        controlSize = DisplayUtils.dpToPx(context, 28);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(DisplayUtils.dpToPx(context, 1));
        framePaint.setColor(Color.WHITE);
        deleteIcon = ContextCompat.getDrawable(context, R.drawable.sticker_delete);
        editIcon = ContextCompat.getDrawable(context, R.drawable.sticker_edit);
        flipIcon = ContextCompat.getDrawable(context, R.drawable.sticker_flip);
        resizeIcon = ContextCompat.getDrawable(context, R.drawable.sticker_resize);
    }

    public boolean isColorable() {
        return colorable;
    }

    /**
     * Paints every opaque pixel of the sticker in the given colour.
     */
    public void applyColor(int color) {
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        invalidate();
    }

    /**
     * With centre, the bitmap is shown at its natural size in the middle of the view. Without, the
     * current placement, scale, rotation and mirroring are kept, and the new bitmap's centre takes
     * the old one's place.
     */
    public void setStickerBitmap(Bitmap b, boolean centre) {
        if (centre) {
            bitmap = b;
            centrePending = getWidth() == 0;
            if (!centrePending) {
                centreBitmap();
            }
        } else {
            if (bitmap != null) {
                matrix.preTranslate((bitmap.getWidth() - b.getWidth()) / 2f,
                        (bitmap.getHeight() - b.getHeight()) / 2f);
            }
            bitmap = b;
        }
        invalidate();
    }

    private void centreBitmap() {
        matrix.setTranslate((getWidth() - bitmap.getWidth()) / 2f, (getHeight() - bitmap.getHeight()) / 2f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (centrePending && bitmap != null && w > 0) {
            centrePending = false;
            centreBitmap();
        }
    }

    /**
     * The bounds of the drawn bitmap in this view's coordinates; empty without a bitmap.
     */
    public Rect getContentRect() {
        Rect rect = new Rect();
        if (bitmap != null) {
            RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(bounds);
            bounds.round(rect);
        }
        return rect;
    }

    /**
     * The mapped corners of the bitmap, in the order top left, top right, bottom right, bottom
     * left as the sticker is seen: when it is mirrored the left and right corners swap back.
     */
    private float[] corners() {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        float[] p = {0, 0, w, 0, w, h, 0, h};
        if (isMirrored()) {
            p = new float[]{w, 0, 0, 0, 0, h, w, h};
        }
        matrix.mapPoints(p);
        return p;
    }

    private boolean isMirrored() {
        float[] v = new float[9];
        matrix.getValues(v);
        return v[Matrix.MSCALE_X] * v[Matrix.MSCALE_Y] - v[Matrix.MSKEW_X] * v[Matrix.MSKEW_Y] < 0;
    }

    private boolean hitCorner(float x, float y, int corner) {
        if (bitmap == null) {
            return false;
        }
        float[] p = corners();
        return Math.abs(x - p[corner * 2]) <= controlSize / 2f && Math.abs(y - p[corner * 2 + 1]) <= controlSize / 2f;
    }

    public boolean hitDelete(int x, int y) {
        return hitCorner(x, y, TOP_LEFT);
    }

    public boolean hitEdit(int x, int y) {
        return hitCorner(x, y, TOP_RIGHT);
    }

    public boolean hitFlip(int x, int y) {
        return hitCorner(x, y, BOTTOM_LEFT);
    }

    public boolean hitResize(int x, int y) {
        return hitCorner(x, y, BOTTOM_RIGHT);
    }

    private float[] centre() {
        float[] c = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
        matrix.mapPoints(c);
        return c;
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, paint);
        if (isFocusable()) {
            float[] p = corners();
            for (int i = 0; i < 4; i++) {
                canvas.drawLine(p[i * 2], p[i * 2 + 1], p[(i * 2 + 2) % 8], p[(i * 2 + 3) % 8], framePaint);
            }
            drawControl(canvas, deleteIcon, p, TOP_LEFT);
            drawControl(canvas, editIcon, p, TOP_RIGHT);
            drawControl(canvas, resizeIcon, p, BOTTOM_RIGHT);
            drawControl(canvas, flipIcon, p, BOTTOM_LEFT);
        }
    }

    private void drawControl(Canvas canvas, Drawable icon, float[] p, int corner) {
        if (icon == null) {
            return;
        }
        int x = Math.round(p[corner * 2]), y = Math.round(p[corner * 2 + 1]), half = controlSize / 2;
        icon.setBounds(x - half, y - half, x + half, y + half);
        icon.draw(canvas);
    }

    /**
     * Only a focused sticker handles touches. Resize scales and rotates about the centre while
     * dragged, the body moves, and delete and flip act when the finger lifts on the control it
     * went down on. A touch that meets none of these (the edit control included, which Edit
     * handles) is not consumed, so it reaches the sticker beneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isFocusable() || bitmap == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (hitCorner(x, y, TOP_LEFT)) {
                    mode = DELETE;
                } else if (hitCorner(x, y, BOTTOM_LEFT)) {
                    mode = FLIP;
                } else if (hitCorner(x, y, TOP_RIGHT)) {
                    mode = NONE;
                } else if (hitCorner(x, y, BOTTOM_RIGHT)) {
                    mode = RESIZE;
                    float[] c = centre();
                    startMatrix.set(matrix);
                    startDistance = (float) Math.hypot(x - c[0], y - c[1]);
                    startAngle = (float) Math.toDegrees(Math.atan2(y - c[1], x - c[0]));
                } else if (getContentRect().contains((int) x, (int) y)) {
                    mode = MOVE;
                } else {
                    mode = NONE;
                }
                lastX = x;
                lastY = y;
                return mode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVE) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                    invalidate();
                } else if (mode == RESIZE) {
                    matrix.set(startMatrix);
                    float[] centre = centre();
                    float distance = (float) Math.hypot(x - centre[0], y - centre[1]);
                    if (startDistance > 0 && distance > 0) {
                        float scale = distance / startDistance;
                        float angle = (float) Math.toDegrees(Math.atan2(y - centre[1], x - centre[0]));
                        matrix.postScale(scale, scale, centre[0], centre[1]);
                        matrix.postRotate(angle - startAngle, centre[0], centre[1]);
                    }
                    invalidate();
                }
                return mode != NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int done = mode;
                mode = NONE;
                boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
                if (done == DELETE && up && hitCorner(x, y, TOP_LEFT) && getParent() != null) {
                    ((ViewGroup) getParent()).removeView(this);
                } else if (done == FLIP && up && hitCorner(x, y, BOTTOM_LEFT)) {
                    float[] centre = centre();
                    matrix.postScale(-1, 1, centre[0], centre[1]);
                    invalidate();
                }
                return done != NONE;
        }
        return mode != NONE;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public Integer getAlign() {
        return align;
    }

    public void setAlign(Integer align) {
        this.align = align;
    }

    public Integer getCircle() {
        return circle;
    }

    public void setCircle(Integer circle) {
        this.circle = circle;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEdit(boolean editing) {
        this.editing = editing;
    }
}
