// Stand-in for Fabric (its repository is not served): starts no kit and sends nothing; it logs through Timber.
package io.fabric.sdk.android;

import android.content.Context;

import timber.log.Timber;

public class Fabric {
    public static void with(Context context, Object... kits) {
        Timber.d("Fabric: %d kit(s) for %s, nothing is sent", kits.length, context.getPackageName());
    }
}
