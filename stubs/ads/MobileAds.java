/*
 * Stand-in for the mobile ad SDK's entry point (the SDK is not served): initialisation completes
 * at once, with no adapters.
 */
package ads;

import android.content.Context;

import initialization.InitializationStatus;
import initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }
}
