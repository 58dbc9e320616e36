/*
 * Posts the refreshed Firebase token for registration whenever the system reports a new one.
 */
package com.zalvitro.androidreader.firebase;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class YuduFirebaseInstanceIdService extends FirebaseInstanceIdService
{
    @Override
    public void onTokenRefresh()
    {
        NotificationRegistration.registerToken(this);
    }
}
