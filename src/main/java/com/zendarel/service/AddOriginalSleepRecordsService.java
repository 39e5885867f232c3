/*
 * Uploads pending raw sleep records one at a time to a SOAP sleep service and broadcasts the final
 * result. onHandleIntent raises the static isUploading flag, runs callService, and then either
 * shows the security dialog on "-2" or broadcasts the result string under ServerName. callService
 * fetches the user's pending records from dbHelper. For each record it sends the UTC value and the
 * sleep array, and when the server answers "0" it stores the returned serverId against that
 * record. isUploading is cleared when handling ends.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.A5SleepRecord;

public class AddOriginalSleepRecordsService extends MainService {
    private static final String TAG = "AddOriginalSleepRecordsService";
    public static final String ServerName = "WowGoHealth_ADD_ORIGINAL_SLEEP_RECORDS_SERVICE";
    /**
     * Static, so other classes can read it to see whether an upload is running; it is true only
     * while onHandleIntent executes.
     */
    public static boolean isUploading = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        isUploading = true;
        String result = callService();
        if("-2".equals(result)) {
            showSecurityExpiredDialog();
        }else{
            Intent mIntent = new Intent();
            mIntent.setAction(ServerName);
            mIntent.addCategory(Intent.CATEGORY_DEFAULT);
            mIntent.setPackage(this.getPackageName());
            mIntent.putExtra("result", result);
            sendBroadcast(mIntent);
        }
        isUploading = false;
    }

    private String callService() {
        String result = "";
        // Records are fetched for the current user with the argument 0; the same helper is called
        // with 3 by DeleteOriginalSleepRecordsService.
        A5SleepRecord[] a5sAry = dbHelper.getA5SleepRecordTemp(userinfo.getUserId(), 0);

        // result is overwritten on each pass, so the returned value reflects only the last record.
        // With an empty array no request is sent and "" is broadcast.
        for (A5SleepRecord a5s : a5sAry) {
            try {
                SoapObject request = new SoapObject("http://tempuri.org/", "AddOriginalSleepRecords");

                // 驗證用
                PropertyInfo pi = new PropertyInfo();
                pi.setName("id");
                pi.setValue(userinfo.getEncryptUserName());
                request.addProperty(pi);
                pi = new PropertyInfo();
                pi.setName("password");
                pi.setValue(userinfo.getEncryptUserPwd());
                request.addProperty(pi);


                pi = new PropertyInfo();
                pi.setName("Utc");
                pi.setValue(a5s.getSleepUTC());
                request.addProperty(pi);
                pi = new PropertyInfo();
                pi.setName("OriginalSleeps");
                pi.setValue(a5s.getSleepArray());
                request.addProperty(pi);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                envelope.bodyOut = request;
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                MarshalDate md = new MarshalDate();
                md.register(envelope);
                HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.service.example/Api/Sleep.asmx");
                ht.debug = false;
                ht.call("http://tempuri.org/AddOriginalSleepRecords", envelope);
                SoapObject responseBody = (SoapObject) envelope.bodyIn;
                result = responseBody.getProperty("AddOriginalSleepRecords" + "Result").toString();
                Log.d(TAG, "result = " + result);
                // The local record is linked to its server copy only on success, so records that
                // fail keep no serverId.
                if ("0".equals(result)) {
                    String serverId = responseBody.getProperty("serverId").toString();
                    dbHelper.updateA5SleepRecordTempServerId(a5s.getSleepId(), serverId);
                }

            } catch (SSLHandshakeException e) {
                result = "-2";
                break;
            } catch (Exception e) {
                e.printStackTrace();
                result = "-1";
            }

            // A 50 ms pause between consecutive requests; an interrupt is only logged and the loop
            // continues.
            try {
                Thread.sleep(50L);
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
