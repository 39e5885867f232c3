package com.calrovia.ble.message;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.calrovia.ble.LsBleManager;

/**
 * Hears the phone's notifications (once the user allows it in the system settings) and passes them
 * to LsBleManager, which forwards them to the bands that show messages.
 */
public class NotificationService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null || sbn.getNotification() == null || getPackageName().equals(sbn.getPackageName())) {
            return;
        }
        Bundle extras = sbn.getNotification().extras;
        CharSequence title = extras == null ? null : extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras == null ? null : extras.getCharSequence(Notification.EXTRA_TEXT);
        LsBleManager.getInstance().sendMessage(sbn.getPackageName(),
                title == null ? "" : title.toString(), text == null ? "" : text.toString());
    }
}
