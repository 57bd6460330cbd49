// Stand-in for the Android Image Cropper library (not served from Maven Central).
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap with a crop window over it. The window covers the whole image until the user
 * drags a new one across it; {@link #getCroppedImage()} returns the pixels inside the window.
 */
public class CropImageView extends ImageView {
    private final Paint windowPaint = new Paint();
    private Bitmap bitmap;
    private final Rect cropRect = new Rect();
    private float startX, startY;

    public CropImageView(Context context, AttributeSet attrs) {
        // An ImageView here; the library's CropImageView is a FrameLayout holding its own image
        // and overlay views.
        super(context, attrs);
        windowPaint.setStyle(Paint.Style.STROKE);
        windowPaint.setStrokeWidth(4);
        windowPaint.setColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
        cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // Touch points are mapped from view to bitmap coordinates.
        Matrix toBitmap = new Matrix();
        getImageMatrix().invert(toBitmap);
        float[] point = {event.getX(), event.getY()};
        toBitmap.mapPoints(point);
        // Any later event spans the window from the press point to the finger; the library drags
        // the window's corners, edges or centre instead.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = point[0];
            startY = point[1];
        } else {
            Rect window = new Rect(Math.round(Math.min(startX, point[0])), Math.round(Math.min(startY, point[1])),
                    Math.round(Math.max(startX, point[0])), Math.round(Math.max(startY, point[1])));
            if (window.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) && !window.isEmpty()) {
                cropRect.set(window);
                invalidate();
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            RectF window = new RectF(cropRect);
            getImageMatrix().mapRect(window);
            canvas.drawRect(window, windowPaint);
        }
    }
}
