/*
 * Turns incoming Firebase messages into a tray notification that opens BaseActivity. Messages with
 * a notification payload use its title and body; data-only messages take customBody and
 * customTitle, falling back to resource text chosen from editionName and isSubscriptionRelease.
 * Both paths reach showNotification, which copies the data entries into the launch intent as
 * extras and posts on the default channel.
 */
package com.zalvitro.androidreader.firebase;

import air.com.yudu.ReaderAIR3506203.R;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvitro.androidreader.BaseActivity;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class YuduFirebaseMessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        // A notification payload wins over data; a message with neither a notification nor any
        // data entries shows nothing.
        if (message.getNotification() != null)
            showRemoteNotification(message.getNotification(), message.getData());
        else if (message.getData().size() > 0)
            handleDataMessage(message.getData());
    }

    private void showRemoteNotification(RemoteMessage.Notification notification, Map<String, String> data)
    {
        showNotification(notification.getBody(), notification.getTitle(), data);
    }

    private void handleDataMessage(Map<String, String> data)
    {
        String messageBody = data.get("customBody");
        String alertTitle = data.get("customTitle");
        String editionName = data.get("editionName");
        // BooleanUtils treats an absent value as false, so such a message gets the new-edition
        // texts rather than the subscription ones.
        boolean isSubscriptionRelease = org.apache.commons.lang3.BooleanUtils.toBoolean(data.get("isSubscriptionRelease"));

        if (StringUtils.isEmpty(messageBody))
            messageBody = buildBody(editionName, isSubscriptionRelease);

        if (StringUtils.isEmpty(alertTitle))
            if (isSubscriptionRelease)
                alertTitle = getString(R.string.notification_title_for_new_subscription_edition);
            else
                alertTitle = getString(R.string.notification_title_for_new_edition);

        showNotification(messageBody, alertTitle, data);
    }

    private void showNotification(String messageBody, String alertTitle, Map<String, String> data)
    {
        // A null or empty body shows nothing, which can happen for a notification payload that has
        // no body.
        if (StringUtils.isEmpty(messageBody))
            return;

        Intent intent = new Intent(this, BaseActivity.class);
        if (data != null)
        {
            for (Map.Entry<String, String> e : data.entrySet())
                intent.putExtra(e.getKey(), e.getValue());
        }
        // Request code 0 with FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // The channel id comes from the same resource NotificationRegistration uses when it
        // creates the channel on Android O and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                getString(R.string.notification_channel_id_default))
                    .setSmallIcon(R.drawable.ic_stat_notify_general)
                    .setContentTitle(alertTitle!=null ? alertTitle : getString(R.string.app_name))
                    .setContentText(messageBody)
                    .setColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.notificationIconColour))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

        // From Android O the sound belongs to the channel, so it is set on the builder only for
        // older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            Uri defaultSoundUri= RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(defaultSoundUri);
        }

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // a fixed id is used, so each notification replaces the previous one

        notificationManager.notify(0, notificationBuilder.build());
    }

    private String buildBody(String editionName, boolean isSubscriptionRelease)
    {
        if (StringUtils.isNotEmpty(editionName))
        {
            String pattern = isSubscriptionRelease ?
                    getString(R.string.notification_body_for_new_subscription_edition) :
                    getString(R.string.notification_body_for_new_edition);
            try
            {
                // An empty editionName skips the pattern entirely; if formatting throws, for
                // example on a malformed pattern, the no-name text below is returned instead.
                return String.format(pattern, editionName);
            } catch (Exception e)
            {
                // Fall through, format can be wrong in which case we go over the default
            }

        }

        return isSubscriptionRelease ?
                getString(R.string.notification_body_for_new_subscription_edition_with_no_name) :
                getString(R.string.notification_body_for_new_edition_with_no_name);
    }

}
