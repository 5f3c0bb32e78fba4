package com.veldavik.mobile.tutorials;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;

/**
 * Enhances the tutorial view by adding a window for focusing attention on
 * something.
 */
public class ActivityTutorialView extends TutorialOverlayView {
  /**
   * Specifies the possible window shapes.
   */
  public enum WindowType {
    /**
     * A circular window.
     */
    CIRCLE,

    /**
     * No window.
     */
    NONE,

    /**
     * An oval window.
     */
    OVAL,

    /**
     * A rectangular window.
     */
    RECTANGLE
  }

  /**
   * A {@code RectF} object that specifies the position and dimensions of the
   * window.
   */
  private RectF windowBounds;

  /**
   * A float value that specifies the border width of the window.
   */
  private float windowBorderWidth = 38.0f;

  /**
   * A {@code WindowType} value that specifies the shape of the tutorial view's
   * window.
   */
  private WindowType windowType = WindowType.NONE;

  public ActivityTutorialView(Context context) {
    super(context);
  }

  public ActivityTutorialView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ActivityTutorialView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ActivityTutorialView(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected void render(Canvas canvas) {
    super.render(canvas);

    // The type defaults to NONE and the bounds start null, so nothing is cut out until both
    // setters have been called.
    if (windowType != WindowType.NONE && windowBounds != null) {
      renderWindow(canvas);
    }
  }

  /**
   * Renders the tutorial view's window and the border around it.
   */
  private void renderWindow(Canvas canvas) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Example: overlayAlpha 0.5 gives a paint alpha of round(0.5 * 0.8 * 255) = 102.
    paint.setAlpha(Math.round(overlayAlpha * 0.8f * 255f));
    // SRC_OUT keeps the source scaled by the inverse of the destination's alpha and discards the
    // destination under the shape, so each shape replaces the overlay instead of blending onto it.
    // The border is drawn first with this partial alpha. setColor(TRANSPARENT) then also sets the
    // alpha to 0, so the inner shape clears a fully transparent hole. Reversing the two draws
    // would paint the border over the hole.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

    // NONE has no case because render never reaches here with it.
    switch (windowType) {
      case CIRCLE:
        drawCircularWindow(canvas, paint);
        break;
      case OVAL:
        drawEllipticalWindow(canvas, paint);
        break;
      case RECTANGLE:
        drawRectangularWindow(canvas, paint);
        break;
    }
  }

  /**
   * Draws the circular tutorial view window.
   */
  private void drawCircularWindow(Canvas canvas, Paint paint) {
    // A circle uses only the width and centre of the bounds; their height is ignored. Bounds 200
    // wide with a 38 border give a hole of radius 100 inside a ring reaching 138.
    float radius = windowBounds.width() / 2.0f;

    // Draw the window's border.
    canvas.drawCircle(windowBounds.centerX(), windowBounds.centerY(), windowBorderWidth + radius,
        paint);

    // Draw the window.
    paint.setColor(Color.TRANSPARENT);
    canvas.drawCircle(windowBounds.centerX(), windowBounds.centerY(), radius, paint);
  }

  /**
   * Renders an elliptical window.
   *
   * @param canvas The canvas object of the tutorial view in which to render the
   * elliptical window.
   */
  private void drawEllipticalWindow(Canvas canvas, Paint paint) {
    // Draw the window's border.
    canvas.drawOval(getOuterWindowBounds(), paint);

    // Draw the window.
    paint.setColor(Color.TRANSPARENT);
    canvas.drawOval(windowBounds, paint);
  }

  /**
   * Renders a rectangular window.
   *
   * @param canvas The canvas object of the tutorial view in which to render the
   * rectangular window.
   */
  private void drawRectangularWindow(Canvas canvas, Paint paint) {
    // Draw the window's border.
    canvas.drawRect(getOuterWindowBounds(), paint);

    // Draw the window.
    paint.setColor(Color.TRANSPARENT);
    canvas.drawRect(windowBounds, paint);
  }

  /**
   * Returns a <code>RectF</code> object that accounts for the window bounds
   * plus the window border width.
   *
   * @return A <code>RectF</code> object that specifies the position and
   * dimensions of the window, including its border.
   */
  private RectF getOuterWindowBounds() {
    // Example: bounds (100,100,300,200) with a border of 38 give (62,62,338,238).
    float left = windowBounds.left - windowBorderWidth;
    float top = windowBounds.top - windowBorderWidth;
    float right = windowBounds.right + windowBorderWidth;
    float bottom = windowBounds.bottom + windowBorderWidth;

    return new RectF(left, top, right, bottom);
  }

  /**
   * Specifies the window type to display.
   *
   * @param windowType A {@code WindowType} value that specifies the shape of
   * the window to display.
   */
  public void setWindowType(WindowType windowType) {
    // The value is only stored; the new shape appears at the next render.
    this.windowType = windowType;
  }

  /**
   * Returns the window type assigned to the instance.
   *
   * @return A {@code WindowType} value that specifies the shape of the window
   * to display.
   */
  public WindowType getWindowType() {
    return windowType;
  }

  /**
   * Specifies the bounds for the drawn window.
   *
   * @param windowBounds a <code>RectF</code> object that specifies the bounds
   * of the drawn window.
   */
  public void setWindowBounds(RectF windowBounds) {
    // The RectF is kept by reference and nothing is redrawn here; changes show at the next render.
    this.windowBounds = windowBounds;
  }

  /**
   * Returns the window bounds assigned to the view.
   *
   * @return A <code>RectF</code> object that specifies the window's boundaries.
   */
  public RectF getWindowBounds() {
    return windowBounds;
  }

  /**
   * Sets the border width of the window.
   *
   * @param windowBorderWidth A float value that specifies the border width of
   * the window.
   */
  public void setWindowBorderWidth(float windowBorderWidth) {
    this.windowBorderWidth = windowBorderWidth;
  }

  /**
   * Gets the current border width of the window.
   *
   * @return A float value that specifies the border width of the window.
   */
  public float getWindowBorderWidth() {
    return windowBorderWidth;
  }
}
