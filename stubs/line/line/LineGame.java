package line;

import android.content.Context;
import android.provider.Settings;

/**
 * STAND-IN for the Line game SDK, for tests and local runs only; it is not the real SDK.
 * Signing in gives the device's Line user id, computed from the app and the device, so one
 * install always gets the same id.
 */
public class LineGame {

    /** The signed-in Line user's id. */
    public static String signIn(Context context) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "U" + Integer.toHexString((context.getPackageName() + "/" + device).hashCode());
    }
}
