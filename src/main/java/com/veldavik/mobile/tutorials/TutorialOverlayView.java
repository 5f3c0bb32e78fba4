package com.veldavik.mobile.tutorials;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.ViewUtils;

/**
 * A view rendered on top of an activity to create a transparency effect when a tutorial step is
 * shown, signifying to users that the app is in a specific state.
 */

public class TutorialOverlayView extends RelativeLayout {
    /**
     * A fraction from 0 to 1 of full opacity. 0.7 becomes Math.round(255 * 0.7) = 179 out of 255
     * in renderOverlay.
     */
    float overlayAlpha = 0.7f;

    public TutorialOverlayView(Context context) {
        super(context);
        // Every constructor calls build(), so the sizing, touch blocking and drawing setup never
        // depend on which one is used.
        build();
    }

    public TutorialOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        build();
    }

    public TutorialOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        build();
    }

    private void build() {
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        /*
         * Setting clickable to true allows this view to prevent touch events from passing through
         * to the views under it.
         */
        setClickable(true);

        // A ViewGroup skips its own drawing by default. This lets the tint be drawn even with no
        // background set.
        setWillNotDraw(false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    TutorialOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        build();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        /*
         * Render onto a Bitmap backed with transparent pixels first and then draw the bitmap onto
         * the main canvas.
         */
        Bitmap buffer = Bitmap.createBitmap(
                getWidth(),
                getHeight(),
                Bitmap.Config.ARGB_8888
        );
        // Bitmap.createBitmap needs a width and height above zero, so this relies on the view
        // having been laid out.
        Canvas bufferCanvas = new Canvas(buffer);

        render(bufferCanvas);
        canvas.drawBitmap(buffer, 0, 0, null);

        // The buffer is not used after being copied to the canvas, so its pixel memory is freed
        // each frame.
        buffer.recycle();

        // Children are drawn after the tint so they appear on top of it, unshaded.
        super.dispatchDraw(canvas);
    }

    /**
     * Renders the overlay onto the activity screen in response to a call to its draw function.
     *
     * @param canvas The {@link Canvas} into which the bitmap for this {@link TutorialOverlayView}
     *               is drawn.
     */
    void render(Canvas canvas) {
        // Package-private so subclasses can draw more onto the same buffer after the tint.
        renderOverlay(canvas);
    }

    private void renderOverlay(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /*
         * We need to set the color of the paint first before adjusting the alpha, otherwise the
         * alpha ends right back up 255 as soon as it is set.
         */
        paint.setColor(
                ViewUtils.getColor(getContext(), R.color.tutorial_overlay_color)
        );
        paint.setAlpha(Math.round(255 * overlayAlpha));

        /*
         * This will fill the whole screen with the specified color at the specified alpha.
         */
        canvas.drawRect(new RectF(0, 0, getWidth(), getHeight()), paint);
    }

    public void setOverlayAlpha(float overlayAlpha) {
        // The new alpha takes effect on the next draw; nothing here forces a redraw.
        this.overlayAlpha = overlayAlpha;
    }

}
