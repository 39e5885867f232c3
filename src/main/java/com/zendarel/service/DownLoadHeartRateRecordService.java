/*
 * Runs as a background service that syncs heart-rate records with a SOAP web service. downloadData
 * collects the server id and last-update time of each local record from the last 100 days that has
 * a nonzero server id, sends them as a JSON array with the encrypted credentials, and writes every
 * returned entry back through dbHelper.addOrUpdateHeartRateRecord. Local dates use slashes and the
 * server's use dashes, so values are converted in both directions. onHandleIntent then shows the
 * security-expired dialog for "-2" or broadcasts the status string to this app's own package.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.HeartRateRecord;

public class DownLoadHeartRateRecordService extends MainService {

    private static final String TAG = "DownLoadHeartRateRecordService";

    public DownLoadHeartRateRecordService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Same status codes as the other download services: the server's code on a completed call,
        // "-2" for an SSL handshake failure, "-1" for any other exception.
        String result = downloadData();
        if ("-2".equals(result)) {
            showSecurityExpiredDialog();
        } else {
            Intent intentService = new Intent();
            intentService.setAction("WowGoHealth_DOWN_LOAD_JSON_HEART_RATE_RECORD_SERVICE");
            intentService.addCategory(Intent.CATEGORY_DEFAULT);
            intentService.setPackage(getPackageName());
            intentService.putExtra("result", result);
            sendBroadcast(intentService);
        }
    }


    private String downloadData() {
        String result = "";

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        calendar.add(Calendar.DAY_OF_MONTH, -100);
        String startDate = sdf.format(calendar.getTime());
        HeartRateRecord[] heartrates = dbHelper.getHeartRateDataInTimeIntervalByUserId(userinfo.getUserId(), startDate, "");
        JSONArray jsonArray = new JSONArray();

        if (heartrates.length != 0) {
            for (HeartRateRecord heartRate : heartrates) {
                // Records whose server id is 0 are left out of the list sent to the server.
                if (heartRate.getServerId() != 0) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("HRId", String.valueOf(heartRate.getServerId()));
                        // The local yyyy/MM/dd form is sent as yyyy-MM-dd; the reverse replacement
                        // is applied to the server's values further down.
                        jsonObject.put("LastUpdated", heartRate.getLastUpdate().replace("/", "-"));
                        // A JSONException drops only this entry; the loop carries on with the
                        // rest.
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        Log.d(TAG, "jsonArray=" + jsonArray);

        try {
            SoapObject request = new SoapObject("http://tempuri.org/", "DownloadHeartRateRecord");
            PropertyInfo propertyInfo = new PropertyInfo();
            propertyInfo.setName("UserAccount");
            propertyInfo.setValue(userinfo.getEncryptUserName());
            request.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("Password");
            propertyInfo.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(propertyInfo);

            // An empty JSONArray serializes as "[]", which is exactly 2 characters, so any
            // non-empty array is longer; an empty one is sent as "" rather than "[]".
            if (jsonArray.toString().length() > 2) {
                propertyInfo = new PropertyInfo();
                propertyInfo.setName("jsonHRandLastUpdated");
                propertyInfo.setValue(jsonArray.toString());
                request.addProperty(propertyInfo);
            } else {
                propertyInfo = new PropertyInfo();
                propertyInfo.setName("jsonHRandLastUpdated");
                propertyInfo.setValue("");
                request.addProperty(propertyInfo);
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            // for getting .net DateTime
            MarshalDate md = new MarshalDate();
            md.register(envelope);

            HttpTransportGolden ht = new HttpTransportGolden("https://records.example/WebService/HeartRate.asmx");
            ht.call("http://tempuri.org/DownloadHeartRateRecord", envelope);

            SoapObject ro = (SoapObject) envelope.bodyIn;

            // jsonHRdata is read only when the status is "0"; other codes are returned without
            // touching the database.
            result = ro.getProperty("DownloadHeartRateRecordResult").toString();
            Log.i(TAG, "result = " + result);
            if (result.equals("0")) {

                String jsonHRData = ro.getProperty("jsonHRdata").toString();
                Log.i(TAG, "jsonHRData = " + jsonHRData);
                JSONArray jArray = new JSONArray(jsonHRData);

                String RecordDate = "";
                // i-j walks the array from the last entry to the first; for four entries the
                // indices are 3, 2, 1, 0.
                for (int i = jArray.length() - 1, j = 0; j < jArray.length(); j++) {
                    JSONObject jObject = jArray.getJSONObject(i - j);
                    if (jObject != null) {
                        int ServerId = jObject.getInt("ServerId");
                        // Dashes become slashes so the stored date matches the local yyyy/MM/dd
                        // form.
                        String RecordTime = jObject.getString("RecordTime").replace("-", "/");
                        // Only the date part is kept, whether the time follows a space or a "T";
                        // "2020/01/05T10:00:00" gives "2020/01/05". RecordDate is declared outside
                        // the loop, so an entry with neither separator keeps the previous entry's
                        // date, or "" for the first entry.
                        if (RecordTime.split(" ").length > 1)
                            RecordDate = RecordTime.split(" ")[0];
                        if (RecordTime.split("T").length > 1)
                            RecordDate = RecordTime.split("T")[0];
                        String heartRate = jObject.getString("HR");
                        String lastUpdated = "";
                        // Without LastUpdated, midnight of the record date is stored, for example
                        // "2020/01/05 00:00:00".
                        if (jObject.has("LastUpdated"))
                            lastUpdated = jObject.getString("LastUpdated").replace("-", "/");
                        else
                            lastUpdated = RecordDate + " 00:00:00";

                        Log.d(TAG, "RecordTime: " + RecordDate + " HR: " + heartRate);


                        HeartRateRecord heartRateRecord = new HeartRateRecord(userinfo.getUserId(), RecordDate, heartRate, ServerId, 0, lastUpdated);
                        // The server id and last-update time stored here are what the next run
                        // reads back to build jsonHRandLastUpdated.
                        dbHelper.addOrUpdateHeartRateRecord(heartRateRecord);
                    }
                }
            }
        } catch (SSLHandshakeException e) {
            // onHandleIntent turns this code into the security-expired dialog instead of a
            // broadcast.
            result = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            result = "-1";
        }

        return result;
    }
}
