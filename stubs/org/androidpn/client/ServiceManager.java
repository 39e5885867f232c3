// Stand-in for the AndroidPN push client (org.androidpn.client), which no registry serves. The
// real client keeps an XMPP connection to an AndroidPN push server; there is no such server here,
// so this stand-in keeps the client's settings and starts no connection.
package org.androidpn.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ServiceManager {
    private static final String TAG = "ServiceManager";
    /** The preference file the client keeps its settings in. */
    public static final String SHARED_PREFERENCE_NAME = "client_preferences";
    public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";

    private final SharedPreferences sharedPrefs;

    public ServiceManager(Context context) {
        sharedPrefs = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /** The drawable shown on the notifications the client posts. */
    public void setNotificationIcon(int iconId) {
        sharedPrefs.edit().putInt(NOTIFICATION_ICON, iconId).apply();
    }

    /** Starts the push client. With no AndroidPN server to reach, nothing is connected. */
    public void startService() {
        Log.i(TAG, "AndroidPN push client stand-in: no push server, no connection started");
    }
}
