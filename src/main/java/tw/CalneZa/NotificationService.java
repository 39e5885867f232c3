/*
 * Listens to posted status-bar notifications and keeps those from a fixed set of app packages. It
 * builds a short text from each one and rebroadcasts it inside this app as a SEND_MSG_BROADCAST
 * intent with packageName and tickerText extras. Each source has one Runnable; a new notification
 * removes that source's pending send and reposts it 1000 ms later, so a burst within a second
 * sends only the last text per source. For some sources, entries with flag bit 512 set are only
 * logged, and so are unknown packages.
 */
package tw.CalneZa;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class NotificationService extends NotificationListenerService {
    private static final String TAG = "NotificationService";
    /**
     * Action string of the rebroadcast; receivers must register for it, and sendBroadcast limits
     * the intent to this app's package.
     */
    public static final String SEND_MSG_BROADCAST = "WowGoHealth_SEND_MSG_BROADCAST";

    /**
     * Uses the looper of the thread that constructs the service, which for a service is the main
     * thread; the delayed sends run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * setParams overwrites the Runnable's fields, so each source has at most one pending send,
     * holding the latest text.
     */
    private final RunWeChat runWeChat = new RunWeChat();
    private final RunLINE runLINE = new RunLINE();
    private final RunGmail runGmail = new RunGmail();
    private final RunQQ runQQ = new RunQQ();
    private final RunMessage runMessage = new RunMessage();
    private final RunWhatsApp runWhatsApp = new RunWhatsApp();

    /**
     * Compared with the notification's package name to pick a source.
     */
    public static final String WX = "com.tencent.mm";
    public static final String LINE = "jp.naver.line.android";
    public static final String QQ = "com.tencent.mobileqq";
    public static final String MMS = "com.android.mms";
    public static final String MMS2 = "com.google.android.apps.messaging";
    public static final String GMAIL = "com.google.android.gm";
    public static final String MESSENGER = "com.facebook.orca";
    public static final String CALL = "com.android.call.ringing";
    public static final String SKYPE = "com.skype.raider";
    public static final String WHATSAPP = "com.whatsapp";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    // 当系统收到新的通知后出现回调
    @Override
    public void onNotificationPosted(StatusBarNotification click) {
        super.onNotificationPosted(click);

        Log.d(TAG, "onNotificationPosted: packageName = " + click.getPackageName()
                + ", tickerText = " + click.getNotification().tickerText
                + ", title = " + click.getNotification().extras.get(Notification.EXTRA_TITLE)
                + ", text = " + click.getNotification().extras.get(Notification.EXTRA_TEXT)
                + ", postTime = " + click.getPostTime()
                + ", flags = " + click.getNotification().flags
                + ", when = " + click.getNotification().when
        );

        String package_name = click.getPackageName();
        // String.valueOf turns a missing ticker, title or text into the string "null", which the
        // "null: null" check below relies on.
        String ticker_text = String.valueOf(click.getNotification().tickerText);
        String title = String.valueOf(click.getNotification().extras.get(Notification.EXTRA_TITLE));
        String text = String.valueOf(click.getNotification().extras.get(Notification.EXTRA_TEXT));
        int flags = click.getNotification().flags;

        // A ticker without a colon is rebuilt as "title: text"; for example, title "Team" and text
        // "hi" give "Team: hi". If both title and text are missing the result is "null: null" and
        // nothing is sent. A ticker that contains a colon is sent unchanged.
        if (WX.equals(package_name)) {
            String message;
            if (!ticker_text.contains(":")) {
                message = title + ": " + text;
                if (message.equals("null: null"))
                    Log.d(TAG, "--------------------------------------------------");
                else {
                    mHandler.removeCallbacks(runWeChat);
                    runWeChat.setParams(package_name, message);
                    mHandler.postDelayed(runWeChat, 1000); //延時1秒執行
                }
            } else {
                mHandler.removeCallbacks(runWeChat);
                runWeChat.setParams(package_name, ticker_text);
                mHandler.postDelayed(runWeChat, 1000); //延時1秒執行
            }

        } else if (LINE.equals(package_name)) {
            // Notifications with flag bit 512 set are dropped for this source; the others are sent
            // as ticker text alone.
            if ((flags & 512) != 0) {
                Log.d(TAG, "--------------------------------------------------");
                return;
            }
            mHandler.removeCallbacks(runLINE);
            runLINE.setParams(package_name, ticker_text);
            mHandler.postDelayed(runLINE, 1000); //延時1秒執行

        } else if (GMAIL.equals(package_name)) {
            if ((flags & 512) != 0) {
                Log.d(TAG, "--------------------------------------------------");
                return;
            }
            // Here the ticker, not the title, comes before the body text.
            String message = ticker_text + ": " + text;

            mHandler.removeCallbacks(runGmail);
            runGmail.setParams(package_name, message);
            mHandler.postDelayed(runGmail, 1000); //延時1秒執行

        } else if (QQ.equals(package_name)) {
            // Built from title and text with no flag filter, so a missing part shows as "null".
            String message = title + ": " + text;

            mHandler.removeCallbacks(runQQ);
            runQQ.setParams(package_name, message);
            mHandler.postDelayed(runQQ, 1000); //延時1秒執行

        } else if (MMS.equals(package_name) || MMS2.equals(package_name)) {
            if ((flags & 512) != 0) {
                Log.d(TAG, "--------------------------------------------------");
                return;
            }
            mHandler.removeCallbacks(runMessage);
            runMessage.setParams(package_name, ticker_text);
            mHandler.postDelayed(runMessage, 1000); //延時1秒執行

        } else if (WHATSAPP.equals(package_name)){
            String message = title + ": " + text;

            mHandler.removeCallbacks(runWhatsApp);
            runWhatsApp.setParams(package_name, message);
            mHandler.postDelayed(runWhatsApp, 1000); //延時1秒執行

        } else {
            Log.d(TAG, "--------------------------------------------------");
        }
    }

    /**
     * run sends whatever setParams last stored once the 1000 ms delay expires; tickerText may hold
     * a composed "title: text" rather than the raw ticker.
     */
    private class RunWeChat implements Runnable {
        private String packageName;
        private String tickerText;

        public void setParams(String packageName, String tickerText) {
            this.packageName = packageName;
            this.tickerText = tickerText;
        }

        @Override
        public void run() {
            sendBroadcast(packageName , tickerText);
        }
    }

    /**
     * Follows the same pattern as RunWeChat; each of these classes only provides a separate
     * pending slot for its source.
     */
    private class RunLINE implements Runnable {
        private String packageName;
        private String tickerText;

        public void setParams(String packageName, String tickerText) {
            this.packageName = packageName;
            this.tickerText = tickerText;
        }
        @Override
        public void run() {
            sendBroadcast(packageName , tickerText);
        }
    }

    private class RunGmail implements Runnable {
        private String packageName;
        private String tickerText;

        public void setParams(String packageName, String tickerText) {
            this.packageName = packageName;
            this.tickerText = tickerText;
        }

        @Override
        public void run() {
            sendBroadcast(packageName , tickerText);
        }
    }

    private class RunQQ implements Runnable {
        private String packageName;
        private String tickerText;

        public void setParams(String packageName, String tickerText) {
            this.packageName = packageName;
            this.tickerText = tickerText;
        }
        @Override
        public void run() {
            sendBroadcast(packageName , tickerText);
        }
    }

    private class RunMessage implements Runnable {
        private String packageName;
        private String tickerText;

        public void setParams(String packageName, String tickerText) {
            this.packageName = packageName;
            this.tickerText = tickerText;
        }
        @Override
        public void run() {
            sendBroadcast(packageName , tickerText);
        }
    }

    private class RunWhatsApp implements Runnable {
        private String packageName;
        private String tickerText;

        public void setParams(String packageName, String tickerText) {
            this.packageName = packageName;
            this.tickerText = tickerText;
        }
        @Override
        public void run() {
            sendBroadcast(packageName , tickerText);
        }
    }

    /**
     * setPackage restricts the intent to this app, so only receivers inside it get the message.
     */
    private void sendBroadcast(String packageName, String tickerText) {
        Intent intent = new Intent();
        intent.setAction(SEND_MSG_BROADCAST);
        intent.setPackage(getPackageName());
        intent.putExtra("packageName", packageName);
        intent.putExtra("tickerText", tickerText);
        sendBroadcast(intent);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getActiveNotifications();
        }
    }
}
