/*
 * Keeps the running Application in a static field once onCreate runs, so static code with no view
 * at hand can reach the application context.
 */
package zdd.support.application;

import android.app.Application;
import android.content.Context;

/**
 * The library's Application. The host's manifest starts it, so that library code without a view
 * at hand (PaintFactory's typeface) can reach the app's context.
 */
public class ApplicationLib extends Application {
    private static ApplicationLib sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static ApplicationLib get() {
        // Returns null until the host process has run onCreate.
        return sInstance;
    }

    public Context getContext() {
        return getApplicationContext();
    }
}
