/*
 * Deletes, on the server, raw sleep records that are pending deletion locally, then updates the
 * local table. callService collects the user's records returned for the argument 3 and joins the
 * non-zero server ids into a single comma-separated string. It sends this string with the
 * encrypted credentials, and when the server answers "0" it passes the matching local sleep ids to
 * updateOrDeleteA5SleepRecordTemp. The static isUploading flag is true only while onHandleIntent
 * runs. Only "-2" has a visible effect, the security dialog; there is no broadcast.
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

public class DeleteOriginalSleepRecordsService extends MainService {

    private static final String TAG = "DeleteOriginalSleepRecordsService";
    /**
     * A separate flag from AddOriginalSleepRecordsService.isUploading, even though both classes
     * use the same sleep endpoint.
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

        // Other results are dropped: this service sends no broadcast, so callers cannot observe
        // success or "-1".
        if("-2".equals(result))
            showSecurityExpiredDialog();

        isUploading = false;
    }

    private String callService() {
        String result;
        try{
            int userId = userinfo.getUserId();

            StringBuilder sbSleepIds = new StringBuilder();
            StringBuilder sbServerIds = new StringBuilder();

            A5SleepRecord[] a5sAry = dbHelper.getA5SleepRecordTemp(userId, 3);
            for(A5SleepRecord temp : a5sAry){
                // Records with serverId 0 never reached the server and are skipped. For example,
                // server ids 11, 0 and 12 with sleep ids 4, 5 and 6 give "11,12" and "4,6".
                if(temp.getServerId() != 0) {
                    if (sbSleepIds.length() == 0) {
                        sbSleepIds.append(temp.getSleepId());
                        sbServerIds.append(temp.getServerId());
                    } else {
                        sbSleepIds.append(",").append(temp.getSleepId());
                        sbServerIds.append(",").append(temp.getServerId());
                    }
                }
            }

            SoapObject so = new SoapObject("http://tempuri.org/", "DeleteOriginalSleepRecords");
            PropertyInfo pi = new PropertyInfo();
            pi.setName("id");
            pi.setValue(userinfo.getEncryptUserName());
            so.addProperty(pi);
            pi = new PropertyInfo();
            pi.setName("password");
            pi.setValue(userinfo.getEncryptUserPwd());
            so.addProperty(pi);
            // Only the server ids are sent; the sleep ids are kept for the local update. When no
            // record qualifies, an empty serverId string is still sent.
            pi = new PropertyInfo();
            pi.setName("serverId");
            pi.setValue(sbServerIds.toString());
            so.addProperty(pi);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.bodyOut = so;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(so);
            MarshalDate md = new MarshalDate();
            md.register(envelope);
            HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.service.example/Api/Sleep.asmx");
            ht.debug = false;
            ht.call("http://tempuri.org/DeleteOriginalSleepRecords", envelope);

            SoapObject responseBody = (SoapObject) envelope.bodyIn;
            result = responseBody.getProperty("DeleteOriginalSleepRecords"+"Result").toString();
            Log.d(TAG, "result = " + result);

            // Local rows are changed only after server success, and only those whose ids were
            // included in the request.
            if(result.equals("0")){
                dbHelper.updateOrDeleteA5SleepRecordTemp(sbSleepIds.toString(), "3");
            }
        }catch (SSLHandshakeException e) {
            result = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            result = "-1";
        }

        return result;
    }
}
