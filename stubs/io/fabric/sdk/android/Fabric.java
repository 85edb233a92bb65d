// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK start-up), written from the app's calls.
// Records the kits it is given in the log; sends nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(Context context, Object... kits) {
        StringBuilder names = new StringBuilder();
        for (Object kit : kits) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(kit == null ? "null" : kit.getClass().getName());
        }
        Log.i(TAG, "with kits: " + names);
    }
}
