/*
 * Converts sp and dp sizes to pixels with the display metrics, and sp also follows the user's font
 * scale; for example, 10 dp at density 2.0 is 20 px.
 */
package ru.pelvivio.clicktovpn.progressbar;

import android.content.res.Resources;
import android.util.TypedValue;

public class Utils {

    public static float sp2px(Resources resources, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    public static float dp2px(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
