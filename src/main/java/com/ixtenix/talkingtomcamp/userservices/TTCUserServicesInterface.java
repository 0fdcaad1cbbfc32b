/*
 * Sign-in operations a user-services implementation provides, plus the activity-result callback
 * that receives its sign-in results.
 */
package com.ixtenix.talkingtomcamp.userservices;

import android.content.Intent;

public interface TTCUserServicesInterface {
    public int isUserLoggedIn();
    public void userLogin();
    public void userLogout();
    public void gameAuth();
    public void onActivityResult(int requestCode, int resultCode, Intent intent);
}
