/*
 * Base class for user-service implementations; the sign-in operations of TTCUserServicesInterface
 * are left to subclasses. Each send method logs, then posts a Runnable to MainActivity's UI
 * thread, which calls the matching MainActivity method. If that call throws UnsatisfiedLinkError,
 * meaning the native method is not linked, the error is logged and reported as a debug event
 * instead. The request-code constants are shared with subclasses for matching activity results.
 */
package com.ixtenix.talkingtomcamp.userservices;

import android.util.Log;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingtomcamp.MainActivity;

public abstract class TTCUserServices implements TTCUserServicesInterface {

    private static final String TAG = TTCUserServices.class.getSimpleName();
    /**
     * Distinct codes 9001 to 9003 let onActivityResult tell the sign-in, games sign-in and
     * services-resolution results apart.
     */
    protected static int RC_SIGN_IN = 9001;
    protected static int RC_SIGN_IN_GAMES = 9002;
    protected static int PLAY_SERVICES_RESOLUTION_REQUEST = 9003;

    /**
     * Returns before delivery, because the native call runs later on the UI thread.
     */
    public void sendUserLoggedInStatusToApp(final int status, final String playerId) {
        Logger.info(TAG, "[TTFB] mGoogleClientApi userservices sendUserLoggedInStatusToApp status="+status+" playerId="+playerId);
        // Needs MainActivity.getInstance() to be non-null when this is called.
        MainActivity.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {

                    MainActivity.getInstance().sendUserLoggedInStatusToApp(status, playerId);
                } catch(UnsatisfiedLinkError e) {
                    // Logged and sent as a debug event, so the failed handoff is recorded instead
                    // of crashing the UI thread.
                    Log.e(TAG, "Could not send login data to client!", e);

                    String[] keyvalues = {
                            "p5", "native",
                            "data", "Could not send native_libO7_UserServices_SendUserLoggedInStatusToApp."
                    };
                    sendBQEvent("debug", "debug", keyvalues, false, true);
                }
            }
        });
    }

    public void sendAuthDataToApp(final String playerId, final String serverAuthCode, final String username) {
        // serverAuthCode is left out of this log line, unlike playerId and username.
        Logger.info(TAG, "[TTFB] mGoogleClientApi userservices sendAuthDataToApp playerId="+playerId+" username="+username);
        MainActivity.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {

                    MainActivity.getInstance().sendAuthDataToApp(playerId, serverAuthCode, username);
                } catch(UnsatisfiedLinkError e) {
                    Log.e(TAG, "Could not send auth data to client!", e);

                    String[] keyvalues = {
                            "p5", "native",
                            "data", "Could not send native_libO7_UserServices_SendAuthDataToApp."
                    };

                    sendBQEvent("debug", "debug", keyvalues, false, true);
                }
            }
        });
    }

    /**
     * The queue and flush flags have no effect, because the call always passes false and true.
     */
    public void sendBQEvent(String event, String group, String[] keyvalues, boolean queue, boolean flush) {
        // Always sent as a debug event, regardless of the given event, group and flags.
        MainActivity.getInstance().sendBQEvent("debug", "debug", keyvalues, false, true);
    }
}
