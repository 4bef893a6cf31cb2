package com.pelsavio.tmmssuite.enterprise.ui.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pelsavio.tmmssuite.enterprise.barcodescan.CameraManager;

/**
 * Drawn over the camera preview of the barcode scan: it darkens the screen outside the framing
 * rectangle of the CameraManager, where the decoder looks for the code, and outlines that
 * rectangle. Until the camera has worked out the rectangle nothing is drawn, and the view keeps
 * redrawing until it has one.
 */
public class ViewfinderView extends View {
    private static final long REDRAW_DELAY_MS = 100L;
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = Color.GREEN;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
        if (frame == null) {
            if (cameraManager != null) {
                postInvalidateDelayed(REDRAW_DELAY_MS);
            }
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame, paint);
    }
}
