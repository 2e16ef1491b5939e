package common.utils;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own, such as BaseAdInfo.
 */
public class ContextHolder {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
