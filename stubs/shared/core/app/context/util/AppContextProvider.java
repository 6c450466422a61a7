/*
 * Stand-in for the maker's shared context library (not served by any registry). It holds the
 * application context that GarminUsbLinkServerApp hands over at start.
 */
package shared.core.app.context.util;

import android.content.Context;

public final class AppContextProvider {
    private static Context appContext;

    private AppContextProvider() {
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** The same context under the name some callers use. */
    public static Context getContext() {
        return appContext;
    }
}
