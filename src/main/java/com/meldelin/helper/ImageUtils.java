/*
 * getDrawable resolves a drawable or colour resource through ContextCompat, and toBitmap builds on
 * it. toBitmap returns a bitmap drawable's own bitmap or draws any other drawable onto a new
 * ARGB_8888 bitmap.
 */
package com.meldelin.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class ImageUtils
{
    /**
     * @param resId a drawable or colour resource
     */
    public static Drawable getDrawable(Context context, int resId)
    {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * Draws a drawable resource into a bitmap; one without its own size gets the notification
     * large icon size.
     */
    public static Bitmap toBitmap(Context context, int resId)
    {
        Drawable drawable = getDrawable(context, resId);
        // The drawable's own bitmap is returned, not a copy of it.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Example: a colour resource gives a drawable with no intrinsic size, -1 by -1, so it is
        // drawn at the notification large icon size.
        if (width <= 0 || height <= 0)
        {
            width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before drawing, because a drawable draws inside its bounds, and these
        // start empty.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
