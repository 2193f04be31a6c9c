// Stand-in for Google Play services' fused location entry point: the real one needs the
// Play services app on the phone. It hands out the stand-in FusedLocationProviderClient.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
