/*
 * Collects finger strokes into a single Path, draws it on screen, and exports it as a base64 PNG
 * on a white background. A touch down starts a new subpath with a tiny segment, and each move
 * extends it through the batched historical points and then the current one. mEmpty records
 * whether anything was drawn: base64Representation and isEmpty read it, and clear resets it
 * together with the path.
 */
package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * A pad the finger draws strokes on (a signature); the drawing is given as a base64 PNG.
 */
public class DrawingView extends View {
    private static final float STROKE_WIDTH_DP = 3;

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mEmpty = true;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The width is given in dp and scaled by density, so a density of 2 gives a 6 px stroke on
        // every screen.
        mPaint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
    }

    public boolean isEmpty() {
        return mEmpty;
    }

    public void clear() {
        mPath.reset();
        mEmpty = true;
        invalidate();
    }

    public String base64Representation() {
        // Returns an empty string when nothing was drawn or the view has no size yet, since
        // Bitmap.createBitmap rejects a zero width or height.
        if (mEmpty || getWidth() == 0 || getHeight() == 0) return "";

        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills the bitmap white first, so the exported PNG is opaque with black strokes and not
        // black on transparent.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // The PNG bytes are already in the stream, so the bitmap's memory can be freed before
        // encoding.
        bitmap.recycle();
        // NO_WRAP keeps the base64 text on one line, with no line breaks inside.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled pad returns false, so the touch goes on to other handlers and nothing is
        // drawn.
        if (!isEnabled()) return false;

        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture, which would otherwise cut
                // the stroke off and scroll instead.
                getParent().requestDisallowInterceptTouchEvent(true);
                mPath.moveTo(x, y);
                // A tap leaves a dot
                mPath.lineTo(x + 0.1f, y + 0.1f);
                mEmpty = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A single MOVE event can batch several samples, and tracing them all keeps fast
                // strokes smooth instead of drawing straight chords.
                for (int index = 0; index < event.getHistorySize(); index++) {
                    mPath.lineTo(event.getHistoricalX(index), event.getHistoricalY(index));
                }
                mPath.lineTo(x, y);
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }
}
