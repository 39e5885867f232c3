/*
 * Pulls the user's messages from a SOAP message service, using the local last-update mark as the
 * version, and merges them into the local message table. It then announces the result code by an
 * in-package broadcast. onHandleIntent calls syncMessageByUser, which gets the version from
 * judgeLastUpdate and posts the encrypted credentials. On code "0" it flags the message page for
 * refresh and parses the JSON list into MessageInfo rows. A "-2" code shows the security-expired
 * dialog and skips the broadcast; every other code, including "-1" for exceptions, is broadcast in
 * the result extra.
 */
package com.zendarel.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zendarel.utility.MainService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.lanritro.ProgramMessageActivity;
import tw.com.meldarix.wghserieslibrary.entity.MessageInfo;

public class SyncMessageByUserService extends MainService {
    private static final String TAG = "SyncMsgByUserService";

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = this.syncMessageByUser();
        if ("-2".equals(result)) {
            this.showSecurityExpiredDialog();
            return;
        }

        // Receivers filter on this fixed action, and setPackage keeps the broadcast inside this
        // app.
        String action = "WowGoHealth_SYNC_MESSAGE_BY_USER_SERVICE";
        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setPackage(getPackageName());
        i.putExtra("result", result);
        this.sendBroadcast(i);
    }

    /**
     * 同步使用者的訊息資料
     * @return 執行結果的錯誤訊息, 如果是0為成功
     */
    private String syncMessageByUser() {
        String result;
        try {
            String servletUrl = "https://api.healthcloud.example/WebService/Message.asmx";
            SoapObject request = new SoapObject("http://tempuri.org/", "SyncMessageByUser");

            PropertyInfo pi = new PropertyInfo();
            pi.setName("id");
            pi.setValue(this.userinfo.getEncryptUserName());
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("password");
            pi.setValue(this.userinfo.getEncryptUserPwd());
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("version");
            // Sends the local last-update mark as the version parameter, or the fixed default when
            // the table reports none.
            pi.setValue(this.judgeLastUpdate());
            request.addProperty(pi);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            MarshalDate md = new MarshalDate();
            md.register(envelope);

            HttpTransportGolden transportSE = new HttpTransportGolden(servletUrl);
            transportSE.call("http://tempuri.org/SyncMessageByUser", envelope);

            SoapObject resSoapObj = (SoapObject) envelope.bodyIn;
            // Any value other than "0" skips all local writes and is returned as is.
            result = resSoapObj.getProperty("SyncMessageByUserResult").toString();

            Log.d(TAG, "result: " + result);

            if(result.equals("0")){
                //標記訊息頁需要重新整理
                SharedPreferences getProgramMessageSp = this.getSharedPreferences(ProgramMessageActivity.prefProgramMsgFileName, MODE_PRIVATE);
                getProgramMessageSp.edit().putBoolean(ProgramMessageActivity.prefProgramMsgNeedRefresh, true).apply();
                // The refresh flag above is already written at this point. It stays set even if
                // the JSON parse or a database call below throws and the result becomes "-1".
                // Messages handled before such a failure also remain saved.
                String jsonSync = resSoapObj.getProperty("jsonSync").toString();
                JSONObject json = new JSONObject(jsonSync);
                JSONArray jsonArray = json.getJSONArray("JsonMessage");
                String title;
                String content;
                String date;
                String updateStatus;
                int serverId;
                int readCount;
                MessageInfo msg;
                if (jsonArray.length() > 0) {
                    for (int ii = 0; ii < jsonArray.length(); ii++) {
                        // A missing key or a non-integer ServerId or ReadCount throws
                        // JSONException, which ends the whole loop with "-1".
                        json = jsonArray.getJSONObject(ii);
                        title = json.getString("Title");
                        content = json.getString("Content");
                        date = json.getString("RecordDate");
                        updateStatus = json.getString("UpdateStatus");
                        serverId = json.getInt("ServerId");
                        readCount = json.getInt("ReadCount");

                        //加入訊息時記錄加入時間
                        long current = System.currentTimeMillis();
                        // The sync time is formatted in GMT+8 with the seconds fixed to 00, so a
                        // clock reading of 10:15:42 there is stored as 10:15:00.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                        String syncDate = sdf.format(new Date(current));
                        msg = new MessageInfo(serverId, readCount, 0, date, title, content, syncDate, updateStatus);

                        //讀取serverId數量確認是否有相同serverId訊息
                        if (dbHelper.selectServerId(serverId)) {
                            // A message already stored under this ServerId is overwritten only
                            // when its stored read flag is not 1. Read messages keep their old
                            // content, and a null lookup result leaves the row as is.
                            MessageInfo msgTmp = dbHelper.selectIsRead(serverId);

                            if (msgTmp != null && msgTmp.getIsRead() != 1) {
                                //尚未讀取的訊息以新資料更新
                                dbHelper.updateMsg(msg, serverId);
                            }
                        } else {
                            //新增訊息
                            dbHelper.insertMsg(msg);
                        }
                    }
                }
            }
        } catch(SSLHandshakeException she) {
            result = "-2";
        } catch(Exception e) {
            e.printStackTrace();
            result = "-1";
        }
        return result;
    }

    /**
     * 取得本機最後更新時間作為版本資訊
     * @return 無資料時為2000-01-01 00:00:00
     */
    private String judgeLastUpdate(){
        String localVersion = this.dbHelper.getLastUpdate();
        // The "00" value from getLastUpdate marks an empty local store and is swapped for the
        // fixed earliest version; any other value is sent unchanged.
        if(localVersion.equals("00")){
            localVersion = "2000-01-01 00:00:00";
        }
        return localVersion;
    }
}
