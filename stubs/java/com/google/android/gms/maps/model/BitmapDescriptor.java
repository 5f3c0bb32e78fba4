// Stand-in for the Google Maps SDK's BitmapDescriptor: a marker image, as BitmapDescriptorFactory
// makes it. Our own code.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/** One of: a drawable resource, a default marker of a hue, or a bitmap. */
public final class BitmapDescriptor {

    private final int resourceId;
    private final float hue;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, float hue, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.hue = hue;
        this.bitmap = bitmap;
    }

    /** The image as a drawable; a default marker is a round pin of its hue, 24 dp across. */
    public Drawable toDrawable(Context context) {
        if (bitmap != null)
            return new BitmapDrawable(context.getResources(), bitmap);
        if (resourceId != 0)
            return context.getResources().getDrawable(resourceId, context.getTheme());
        int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        GradientDrawable pin = new GradientDrawable();
        pin.setShape(GradientDrawable.OVAL);
        pin.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
        pin.setStroke(Math.max(1, size / 12), Color.WHITE);
        pin.setSize(size, size);
        return pin;
    }
}
