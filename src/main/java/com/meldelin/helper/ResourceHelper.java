package com.meldelin.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;

public class ResourceHelper
{
    private static final String TAG = ResourceHelper.class.getSimpleName();


    /**
     * Request a drawable from a resource id by name
     * @param context Required to access package
     * @param drawableName Name of resource ID
     * @return Drawable object
     */
    public static Drawable getDrawableByName(Context context, String drawableName)
    {
        Crashlytics.log(Log.DEBUG, TAG, "getDrawableByName: Getting drawable from resources by name [" + drawableName + "]");
        Resources resources = context.getResources();
        // The name is lowercased to match resource naming, so "Ic_Logo" finds ic_logo.
        // getIdentifier returns 0 when no drawable has that name.
        int resourceId = resources.getIdentifier(drawableName.toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
        // Returns null for an unknown name, and callers must check for it.
        return (resourceId == 0) ? null : resources.getDrawable(resourceId);
    }

}
