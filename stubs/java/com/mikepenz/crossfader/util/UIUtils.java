// Stand-in for com.mikepenz.crossfader.util.UIUtils (Crossfader library, not served here): hands on to materialize.
package com.mikepenz.crossfader.util;

import android.content.Context;

public class UIUtils {

    public static float convertDpToPixel(float dp, Context context) {
        return com.mikepenz.materialize.util.UIUtils.convertDpToPixel(dp, context);
    }
}
