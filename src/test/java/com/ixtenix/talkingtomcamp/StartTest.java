/*
 * Checks the app's startup wiring: the application is a ChannelApplication, the first activity a
 * HuaweiMain, and MainActivity reports itself visible. libO7_Init then marks the activity as
 * initialised, and IAP_Connect answers the game with "connected" through the native IAP event
 * callback.
 */
package com.ixtenix.talkingtomcamp;

import com.ideaworks3d.marmalade.GameRunner;
import com.ideaworks3d.marmalade.ShadowNativeLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAndTheGamesCallsReachTheNativeSide() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ChannelApplication);
        assertTrue(GameRunner.start() instanceof HuaweiMain);
        assertTrue(MainActivity.isVisible());

        // The quoted empty strings keep the last two arguments present but empty.
        GameRunner.call("libO7_Init false false 0 \"\" \"\"");
        assertTrue(MainActivity.getInstance().isLibO7Inited());
        GameRunner.call("NativeLib_IAP_Connect");
        assertEquals("connected", ShadowNativeLib.events("native_NativeLib_IAP_SendEventToApp", 36).get(0));
    }
}
