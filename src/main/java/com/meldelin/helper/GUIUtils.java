package com.meldelin.helper;

import android.content.Context;
import android.view.View;

public class GUIUtils
{
    /**
     * Enables or disables a button and gives it the background for that state.
     * @param background a drawable or colour resource
     */
    public static void setButtonState(Context context, View button, boolean enabled, int background)
    {
        button.setEnabled(enabled);
        button.setBackground(ImageUtils.getDrawable(context, background));
    }
}
