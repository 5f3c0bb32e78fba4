/*
 * Moves a bitmap drawable by rewriting its bounds rectangle. Each setter shifts one axis to a new
 * origin and keeps that axis's size, and each getter reads back the left or top edge.
 */
package com.veldavik.mobile.animations;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;

/**
 * Provides public getter and setter for coordinates of drawable
 */
class TranslatingBitmapDrawable extends BitmapDrawable {

    public TranslatingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public TranslatingBitmapDrawable(Resources res, String filepath) {
        super(res, filepath);
    }

    public TranslatingBitmapDrawable(Resources res, InputStream is) {
        super(res, is);
    }

    public void setXPosition(int xpos) {
        // The bounds are copied so the old width can be read and a new rectangle passed to
        // setBounds. For example, bounds (10,0,60,20) with xpos 30 become (30,0,80,20).
        Rect updatedBounds = new Rect(this.getBounds());
        int width = updatedBounds.width();
        updatedBounds.left = xpos;
        updatedBounds.right = xpos + width;
        setBounds(updatedBounds);
    }

    public int getXPosition() {
        return this.getBounds().left;
    }

    public void setYPosition(int ypos) {
        Rect updatedBounds = new Rect(this.getBounds());
        int height = updatedBounds.height();
        updatedBounds.top = ypos;
        updatedBounds.bottom = ypos + height;
        setBounds(updatedBounds);
    }

    public int getYPosition() {
        return this.getBounds().top;
    }
}
