// Stand-in for the sign-in service behind the user services: never signs in and reports "not logged in" (status 0).
package com.ixtenix.talkingtomcamp.userservices;

import android.content.Intent;

public class NoSignInUserServices extends TTCUserServices {

    @Override
    public int isUserLoggedIn() {
        return 0;
    }

    @Override
    public void userLogin() {
        sendUserLoggedInStatusToApp(0, null);
    }

    @Override
    public void userLogout() {
        sendUserLoggedInStatusToApp(0, null);
    }

    /** No account, so no auth data: the game hears that no one is logged in. */
    @Override
    public void gameAuth() {
        sendUserLoggedInStatusToApp(0, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
