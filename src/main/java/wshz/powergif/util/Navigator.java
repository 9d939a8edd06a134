/*
 * Static shared state and launch helpers. It keeps the class of the last resumed BaseActivity and
 * a make mode that GifMakeActivity reads, where 1 builds the animation. It also starts a screen or
 * the device home.
 */
package wshz.powergif.util;

import android.app.Activity;
import android.content.Intent;

public final class Navigator {
    private static Class<?> lastActivity;
    private static int makeMode;

    public static Class<?> getLastActivity() {
        return lastActivity;
    }

    public static void setLastActivity(Class<?> activityClass) {
        lastActivity = activityClass;
    }

    public static int getMakeMode() {
        return makeMode;
    }

    public static void setMakeMode(int mode) {
        makeMode = mode;
    }

    public static void open(Activity from, Class<?> target) {
        from.startActivity(new Intent(from, target));
    }

    /**
     * Starts the launcher's home screen. The calling activity stays open unless its caller
     * finishes it, as MenuHelper does.
     */
    public static void goHome(Activity from) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        from.startActivity(intent);
    }
}
