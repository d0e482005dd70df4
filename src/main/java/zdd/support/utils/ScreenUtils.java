/*
 * Converts dp to px with the display density and reads the screen width in px.
 */
package zdd.support.utils;

import android.content.Context;

/**
 * Display measures in px.
 */
public class ScreenUtils {
    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5
        // px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
