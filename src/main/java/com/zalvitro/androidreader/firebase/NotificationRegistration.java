/*
 * Registers this device's Firebase token with a configured server and sets up the default
 * notification channel. initialize and register both lead into registerToken, which builds a
 * TokenRegistration and hands it to postRegistration. That method posts JSON through one shared
 * Volley queue and, from the response callbacks, calls itself again until the server answers with
 * status OK or the retries run out. Success saves the token and user name and clears the persisted
 * needs-update flag; running out of retries or having no URL sets the flag, so the next initialize
 * tries again.
 */
package com.zalvitro.androidreader.firebase;

import air.com.yudu.ReaderAIR3506203.R;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvitro.androidreader.Reader;

import org.json.JSONObject;

public class NotificationRegistration
{
    // One queue, and so one set of dispatcher threads, serves every attempt.
    private static RequestQueue requestQueue;

    /**
     * Runs at start-up: a post only happens when an earlier attempt left the needs-update flag
     * set, and the channel is set up only on Android O and later, where channels exist.
     */
    public static void initialize(Context appContext)
    {
        if (TokenRegistration.getTokenNeedsUpdate())
            registerToken(appContext.getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createDefaultNotificationChannel(appContext.getApplicationContext());
    }

    public static void register(Context appContext)
    {
        registerToken(appContext.getApplicationContext());
    }

    static void registerToken(final Context appContext)
    {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token == null)
            token = "";

        final TokenRegistration registration = new TokenRegistration(token);
        // A count of 3 allows up to four posts: the first, then retries with 3, 2 and 1 left; a
        // failure with 0 left sets the needs-update flag.
        postRegistration(appContext.getApplicationContext(), registration, 3);
    }

    private static void postRegistration(final Context appContext,
                                         final TokenRegistration registration, final int retries)
    {
        // The same registration object is reused on every retry, so this check gives the same
        // answer each time; an unchanged token and user name posts nothing and leaves the flag as
        // it was.
        if (!registration.needsRegistration())
            return;
        String registrationUrl = TokenRegistration.getRegistrationUrl();
        if (registrationUrl == null)
        {
            TokenRegistration.setTokenNeedsUpdate(true);
            return;
        }

        JSONObject postProps = registration.toJson();
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        requestQueue.add(new JsonObjectRequest(Request.Method.POST, registrationUrl, postProps,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonResponse)
                            {
                                // Any reply whose status is not OK, compared ignoring case, counts
                                // as a failure, including one with no status member at all.
                                if ("OK".equalsIgnoreCase(jsonResponse.optString("status", "")))
                                {
                                    registration.saveRegistration();
                                    TokenRegistration.setTokenNeedsUpdate(false);
                                }
                                else if (retries > 0)
                                    postRegistration(appContext, registration, retries-1);
                                else
                                    TokenRegistration.setTokenNeedsUpdate(true);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                if (retries > 0)
                                    postRegistration(appContext, registration, retries-1);
                                else
                                    TokenRegistration.setTokenNeedsUpdate(true);
                            }
                        }));
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createDefaultNotificationChannel(Context appContext)
    {
        NotificationManager notificationManager = appContext
                .getSystemService(NotificationManager.class);
        String channelId = appContext.getString(R.string.notification_channel_id_default);
        // When the channel id from resources is unknown to the system, the channel under the
        // previously stored id is deleted and the new id recorded, so a changed id leaves one
        // channel, not two.
        if (notificationManager.getNotificationChannel(channelId) == null)
        {
            // we have a new Id that is not set to the system yet
            String oldId = Reader.getSettings().getString("defaultNotificationChannelId", null);
            if (oldId != null)
                notificationManager.deleteNotificationChannel(oldId);

            // now store the new id so the next time it is initialised we know that it has been set
            Reader.getSettings().putString("defaultNotificationChannelId", channelId);
        }

        // this should now be set and won't do anything if it is already done so
        String channelName = appContext.getString(R.string.notification_channel_name);
        String channelDescription = appContext.getString(R.string.notification_channel_description);
        // Runs on every call; for an id that already exists the system keeps the existing channel
        // rather than adding a second one.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription(channelDescription);
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
