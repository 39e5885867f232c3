/*
 * Handles Firebase Cloud Messaging callbacks. On a new token it returns early when the default
 * locale is zh-CN. Otherwise, if a user name is stored, it sends the token, the stored encrypted
 * credentials and a short language code to the UpdateToken_V2 SOAP operation, and saves the token
 * locally only when the reply is "0". On an incoming data message that has a "msg" value, and only
 * while the stored ringtone flag is "Y", it chooses a target activity from the collapse key and
 * wraps it in a PendingIntent. It then posts a high-priority notification on channel "second".
 * Collapse key "8/" can instead broadcast a refresh to an open suggestion screen and post nothing.
 * The main-looper Handler lets the SSL dialog run on the UI thread.
 */
package com.zendarel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zendarel.entity.SoHappyParameter;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.lanritro.NewOrEditBloodPressure;
import tw.com.lanritro.NewOrEditBloodglucose2;
import tw.com.lanritro.SPNewMainPage;
import tw.com.lanritro.SPSuggestion;
import tw.com.lanritro.UrgeSettingPage;
import tw.com.lanritro.me_main;
import tw.com.lanritro.wgt_add;
import tw.com.meldarix.commonlibrary.helper.SSLCheckHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.NurseQAEntity;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.com.lanleto.R;

public class WghFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "WghFirebaseMsgService";
    /**
     * Bound to the main looper so dialog work started from the messaging callback runs on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        String GPS = Locale.getDefault().getLanguage();
        String CPS = Locale.getDefault().getCountry();

        // With a zh-CN default locale the token is never uploaded or stored, because this return
        // comes before any database access.
        if (GPS.equals("zh") && CPS.equals("CN")) {
            return;
        }

        //將token串接自己的Server
        DatabaseHelper mDbHelper = DatabaseProvider.getInstance(this).getDatabaseHelper();
        UserInfo loginUserInfo = mDbHelper.getLoginUserInfo();

        // With no logged-in user name the new token is dropped; nothing here keeps it for a later
        // upload.
        if (loginUserInfo.getUserName() != null && loginUserInfo.getUserName().length() != 0) {
            sendRegistrationToServer(mDbHelper, loginUserInfo, token);
        }
    }

    private void sendRegistrationToServer(final DatabaseHelper mDbHelper, final UserInfo loginUserInfo, final String token) {
        try {
            new SoHappyParameter();
            SoapObject request = new SoapObject("http://tempuri.org/","UpdateToken_V2");

            String mlanguage;
            String language=getResources().getString(R.string.language);
            // Maps the app's language resource to the service's code. For example, "zh-tw" becomes
            // "tw", "th-th" becomes "th", "ja-jp" is sent unchanged, and any unlisted value falls
            // back to "en".
            switch(language) {
                case "en-us":
                    mlanguage="en";
                    break;
                case "zh-tw":
                    mlanguage="tw";
                    break;
                case "zh-cn":
                    mlanguage="cn";
                    break;
                case "ja-jp":
                    mlanguage="ja-jp";
                    break;
                case "th-th":
                    mlanguage="th";
                    break;
                default:
                    mlanguage="en";
            }

            //接收參數設定 Data
            PropertyInfo paramPI = new PropertyInfo();      //建立Property物件
            paramPI.setName("id");                          //設定Property名稱
            // The credentials are sent exactly as UserInfo returns them from its encrypted
            // getters; no encryption happens in this method.
            paramPI.setValue(loginUserInfo.getEncryptUserName());  //設定Property值
            request.addProperty(paramPI);                   //放到要送出的資料內

            paramPI = new PropertyInfo();
            paramPI.setName("password");
            paramPI.setValue(loginUserInfo.getEncryptUserPwd());
            request.addProperty(paramPI);

            paramPI = new PropertyInfo();
            paramPI.setName("token");
            paramPI.setValue(token);
            request.addProperty(paramPI);

            paramPI = new PropertyInfo();
            paramPI.setName("language");
            paramPI.setValue(mlanguage);
            request.addProperty(paramPI);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            MarshalDate md = new MarshalDate();
            md.register(envelope);
            //建立HttpTransportGolden物件 設定WebService網址
            HttpTransportGolden httpTransport = new HttpTransportGolden("https://api.example/WebService/AndroidDeviceToken.asmx");
            //使用call方法呼叫WebService方法
            httpTransport.call("http://tempuri.org/UpdateToken_V2",envelope);
            SoapObject soapObject = (SoapObject) envelope.bodyIn;
            //用getProperty方法取得回傳的結果
            String sResult = soapObject.getProperty("UpdateToken_V2Result").toString();

            // Only the exact reply "0" counts as success. Any other reply leaves the locally
            // stored registration ID unchanged.
            if (sResult.equals("0")) {
                mDbHelper.InsertC2DMRegId(token);
            }
        } catch (SSLHandshakeException se) {
            // 安全性可能受到影響，跳訊息提醒使用者
            mHandler.post(() -> SSLCheckHelper.getInstance().showSecurityExpiredDialog());
        } catch (Exception ex) {
            // Failures other than the TLS handshake are only printed, so the token stays
            // unregistered until the next onNewToken call.
            ex.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Receiver message, From: " + remoteMessage.getFrom());
        DatabaseHelper mDbHelper = DatabaseProvider.getInstance(this).getDatabaseHelper();
        String ringtone = mDbHelper.GetC2DMRingtoneActive();

        // Any flag value other than "Y" (the check is case-sensitive) drops the message entirely,
        // with no notification and no broadcast.
        if (ringtone.equals("Y")) {
            Map<String, String> data = remoteMessage.getData();
            // Messages with an empty data map are ignored here, even if they carry a notification
            // payload.
            if (data.size() > 0) {
                //推播訊息
                String msg = data.get("msg");
                if (msg != null) {
                    String collapseKey = remoteMessage.getCollapseKey();

                    // Builds the notification ID from day, hour, minute and second. For example,
                    // the 25th at 14:03:07 gives "25140307", i.e. 25140307; the largest value,
                    // 31235959, fits in an int. Two messages in the same second share an ID, so
                    // the second notification replaces the first.
                    SimpleDateFormat format = new SimpleDateFormat("ddHHmmss", Locale.US);
                    Date d = new Date(System.currentTimeMillis());
                    String sNotificationID = format.format(d);
                    int intent_id = Integer.parseInt(sNotificationID);
                    Intent intent = new Intent();
                    PendingIntent pIntent = null;
                    // This only becomes true on the "8/" path, and when true it suppresses the
                    // notification.
                    boolean isInForeground = false;

                    // When there is no collapse key, pIntent stays null and the notification is
                    // posted without a tap action.
                    if (collapseKey != null) {
                        // Collapse keys such as "1/" or "3/" choose a fixed activity. Keys "4/",
                        // "6/" and any unknown key fall through to the default target.
                        switch (collapseKey) {
                            case "0/":
                                intent.setClass(this, me_main.class);
                                break;
                            case "1/":
                                intent.setClass(this, NewOrEditBloodPressure.class);
                                break;
                            case "2/":
                                intent.setClass(this, NewOrEditBloodglucose2.class);
                                break;
                            case "3/":
                                intent.setClass(this, wgt_add.class);
                                break;
                            case "5/":
                                intent.setClass(this, UrgeSettingPage.class);
                                break;
                            case "7/":
                                intent.setClass(this, SPNewMainPage.class).putExtra("PageNumber", "1");
                                break;
                            case "8/":
                                String isWeekComment = data.get("isWeekComment");
                                String serverID = data.get("serverID");

                                // Both extras are required; without them the message opens
                                // SPNewMainPage at page "0".
                                if (isWeekComment == null || serverID == null) {
                                    intent.setClass(this, SPNewMainPage.class).putExtra("PageNumber", "0");
                                    break;
                                }

                                intent.setClass(this, SPSuggestion.class);
                                NurseQAEntity nurseQAEntity = mDbHelper.getNurseQAById(Integer.parseInt(serverID));
                                //SoHappy專家建議防止推播重複的參數
                                boolean isSPSuggestionInForeground;
                                // The stored header ID and foreground flag are what decide whether
                                // the notification is replaced by a refresh broadcast.
                                SharedPreferences spSuggestion = getSharedPreferences("prefSPSuggestion", MODE_PRIVATE);
                                String prefHeaderServerId = spSuggestion.getString("prefHeaderServerId", "");
                                isSPSuggestionInForeground = spSuggestion.getBoolean("prefIsSPSuggestionInForeground", false);
                                String prefHeaderServerIdByNotification = "";
                                String prefNotificationIsWeekComment = "";
                                // For a question message, the header ID is resolved in priority
                                // order: HeaderNurseQAId first, then HeaderCommentId, then
                                // serverID itself when both ancestor IDs are "0". If none apply,
                                // the header ID stays empty and the target falls back to the main
                                // page.
                                if (isWeekComment.equals("0")) {
                                    if (nurseQAEntity != null) {
                                        if (!nurseQAEntity.getHeaderNurseQAId().equals("") && !nurseQAEntity.getHeaderNurseQAId().equals("0")) {
                                            //代表第一筆是QA
                                            Log.d(TAG, "代表第一筆是QA");
                                            prefNotificationIsWeekComment = "0";
                                            prefHeaderServerIdByNotification = nurseQAEntity.getHeaderNurseQAId();
                                        } else if (!nurseQAEntity.getHeaderCommentId().equals("") && !nurseQAEntity.getHeaderCommentId().equals("0")) {
                                            //代表第一筆是weekComment
                                            Log.d(TAG, "代表第一筆是weekComment");
                                            prefNotificationIsWeekComment = "1";
                                            prefHeaderServerIdByNotification = nurseQAEntity.getHeaderCommentId();
                                        } else if (nurseQAEntity.getAncestorNurseQAId().equals("0") && nurseQAEntity.getAncestorCommentId().equals("0")) {
                                            //代表此筆為使用者提問的第一個問題(Notification推播ServerID將使用nurseQAId)
                                            Log.d(TAG, "代表此筆為使用者提問的第一個問題");
                                            prefNotificationIsWeekComment = "0";
                                            prefHeaderServerIdByNotification = serverID;
                                        } else {
                                            Log.d(TAG, "以上皆非");
                                            intent.setClass(this, SPNewMainPage.class).putExtra("PageNumber", "0");
                                        }
                                    } else {
                                        intent.setClass(this, SPNewMainPage.class).putExtra("PageNumber", "0");
                                    }
                                }
                                // The notification is suppressed only when all of these hold: the
                                // screen's stored flag is true, the stored header ID is neither
                                // empty nor "0", and it equals the resolved ID. For example,
                                // stored "57" and resolved "57" send the broadcast. Because the
                                // resolved ID is only set when isWeekComment is "0", week-comment
                                // messages always produce a notification.
                                if(isSPSuggestionInForeground && !prefHeaderServerId.equals("") && !prefHeaderServerId.equals("0") && !prefHeaderServerIdByNotification.equals("") && prefHeaderServerId.equals(prefHeaderServerIdByNotification)) {
                                    isInForeground = true;
                                }
                                Log.d(TAG, "isInForeground: " + isInForeground);

                                // The replacement intent is broadcast only to this app, where
                                // SPSuggestion registered its receiver. isInForeground also skips
                                // the notification block below, so nothing is posted.
                                if (isInForeground) {    //App在前景，以廣播方式通知SPSuggestion刷新頁面
                                    intent = new Intent("WowGoHealth_SP_SUGGESTION_NOTIFICATION_MSG_SERVICE");
                                    intent.setPackage(getPackageName());
                                    sendBroadcast(intent);
                                } else if(isWeekComment.equals("1")) {  //App未在運行，點擊通知直接開啟APP
                                    try {
                                        intent.putExtra("from", "WghFirebaseMessagingService");
                                        intent.putExtra("isWeekComment", isWeekComment);
                                        // A non-numeric serverID throws here. The catch then
                                        // redirects to the main page, but the extras already added
                                        // stay on the intent.
                                        intent.putExtra("serverId", Integer.valueOf(serverID));
                                    } catch (Exception e) {
                                        Log.d(TAG, "onMessageReceived error: " + e);
                                        intent.setClass(this, SPNewMainPage.class).putExtra("PageNumber", "0");
                                    }
                                } else if (isWeekComment.equals("0")){
                                    //App未在運行，點擊通知後使用同提問首頁的回到最新一筆提問清單的方式(使用Notification推播ServerID)來收合及展開指定提問資訊
                                    try {
                                        intent.putExtra("from", "WghFirebaseMessagingService");
                                        intent.putExtra("isWeekComment", prefNotificationIsWeekComment);
                                        // If no header ID was resolved, Integer.valueOf("") throws
                                        // and the target resets to SPNewMainPage. The "from" and
                                        // "isWeekComment" extras already added remain on the
                                        // intent.
                                        intent.putExtra("serverId", Integer.valueOf(prefHeaderServerIdByNotification));
                                    } catch (Exception e) {
                                        Log.d(TAG, "onMessageReceived error: " + e);
                                        intent.setClass(this, SPNewMainPage.class).putExtra("PageNumber", "0");
                                    }
                                } else {
                                    // Any isWeekComment value other than "0" or "1" opens the main
                                    // page at page "0".
                                    intent.setClass(this, SPNewMainPage.class).putExtra("PageNumber", "0");
                                }
                                break;
                            default:
                                intent.setClass(this, me_main.class);
                                break;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The request code intent_id keeps each PendingIntent separate, except
                            // for messages within the same second. There, FLAG_UPDATE_CURRENT
                            // overwrites the earlier intent's extras.
                            pIntent = PendingIntent.getActivity(this, intent_id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            pIntent = PendingIntent.getActivity(this, intent_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                    }
                    if (!isInForeground) {
                        // The channel ID "second" must match the channel created below on Android
                        // O and later, or the notification has no channel to post to.
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "second");
                        mBuilder.setSmallIcon(R.drawable.notification);                     //設定小圖案
                        mBuilder.setContentTitle(getResources().getString(R.string.app_name));//設定通知標題
                        mBuilder.setContentText(msg);                                       //設定文字
                        mBuilder.setContentIntent(pIntent);                                 //設定通知的intent, 點擊後觸發該intent
                        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
                        mBuilder.setAutoCancel(true);                                       //設定點了通知後，狀態欄的通知訊息會消失
                        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);             //設定重要性等級
                        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);               //設定預設載體 (聲音、震動)

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            NotificationManager notificationManager = getSystemService(NotificationManager.class);
                            // From Android N on, if the user has disabled notifications the method
                            // returns without posting. Android M skips this check.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.areNotificationsEnabled()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    String productionType = "second";
                                    CharSequence channelName = getResources().getString(R.string.strNotificationSwitch);
                                    int importance = NotificationManager.IMPORTANCE_HIGH;
                                    NotificationChannel notificationChannel = new NotificationChannel(productionType, channelName, importance);
                                    notificationChannel.setLightColor(Color.WHITE);
                                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                                    // Creating a channel that already exists does not change its
                                    // importance, so a user's own settings for "second" are kept
                                    // across messages.
                                    notificationManager.createNotificationChannel(notificationChannel);
                                }
                            } else {
                                return;
                            }
                        }

                        // notificationId is a unique int for each notification that you must define
                        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            // Without the notification permission the message is dropped silently.
                            return;
                        }
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                        // intent_id doubles as the notification ID, so a message arriving in the
                        // same second replaces the previous notification.
                        notificationManager.notify(intent_id, mBuilder.build());
                    }
                }
            }
        }
    }
}
