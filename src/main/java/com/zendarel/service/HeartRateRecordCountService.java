/*
 * Queries a SOAP heart-rate web service for the values it returns as jsonHeartRateCount and
 * jsonHeartRateCost. The request lists the local heart-rate records from the last 100 days that
 * carry a server id. getRecordCountService sends those ids and last-update times as a JSON array
 * and fills the count and cost fields on a "0" reply. onHandleIntent then broadcasts the code with
 * both fields, or shows the security-expired dialog for "-2".
 */
package com.zendarel.service;

import android.content.Intent;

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

public class HeartRateRecordCountService extends MainService {

    public static final String ServerName = "WowGoHealth_HEART_RATE_RECORD_COUNT_SERVICE";
    /**
     * Both fields are reset to null at the start of each request and set only on a "0" reply, so
     * every other code broadcasts null extras.
     */
    private String count, cost;

    @Override
    public void onHandleIntent(Intent intent) {

        String resultStr = getRecordCountService();
        if ("-2".equals(resultStr)) {
            showSecurityExpiredDialog();
        } else {
            Intent broadCastIntent = new Intent();
            broadCastIntent.setAction(HeartRateRecordCountService.ServerName);
            broadCastIntent.setPackage(getPackageName());
            broadCastIntent.putExtra("result", resultStr);
            // count and cost are read from fields filled during getRecordCountService, which is
            // why that call comes first.
            broadCastIntent.putExtra("count", count);
            broadCastIntent.putExtra("cost", cost);
            sendBroadcast(broadCastIntent);
        }
    }

    private String getRecordCountService() {
        String result;
        count = null;
        cost = null;
            // The window starts 100 days before now. It is formatted as yyyy/MM/dd with the US
            // locale so the digits do not depend on the device language.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, -100);
            String date = format.format(day.getTime());
            HeartRateRecord[] recArr = dbHelper.getHeartRateDataInTimeIntervalByUserId(userinfo.getUserId(), date, "");
            JSONArray jsonArr = new JSONArray();

            if (recArr.length != 0) {
                for (HeartRateRecord rec : recArr) {
                    // Records with server id 0 are skipped, so only records that carry a server id
                    // are listed.
                    if (rec.getServerId() != 0) {
                        JSONObject jsonObj = new JSONObject();

                        try {
                            jsonObj.put("strId", String.valueOf(rec.getServerId()));
                            // Slashes become dashes, so yyyy/MM/dd HH:mm:ss turns into yyyy-MM-dd
                            // HH:mm:ss. An entry that fails to build is logged and left out of the
                            // array.
                            jsonObj.put("LastUpdated", rec.getLastUpdate().replace("/", "-"));
                            jsonArr.put(jsonObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        try {
            final String CALL_Method = "HeartRateRecordCount";
            SoapObject request = new SoapObject("http://tempuri.org/", CALL_Method);

            PropertyInfo userAccountPI = new PropertyInfo();
            userAccountPI.setName("UserAccount");
            userAccountPI.setValue(userinfo.getEncryptUserName());
            request.addProperty(userAccountPI);

            PropertyInfo userPasswordPI = new PropertyInfo();
            userPasswordPI.setName("Password");
            userPasswordPI.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(userPasswordPI);

            // An empty JSONArray serialises as "[]", exactly 2 characters, so an empty list is
            // sent as an empty string. Any entry makes the text longer. Both branches add
            // jsonstrIdandLastUpdated, so the request always carries three properties.
            if (jsonArr.toString().length() > 2) {
                PropertyInfo heartRateRecordsPI = new PropertyInfo();
                heartRateRecordsPI.setName("jsonstrIdandLastUpdated");
                heartRateRecordsPI.setValue(jsonArr.toString());
                request.addProperty(heartRateRecordsPI);
            } else {
                PropertyInfo heartRateRecordsPI = new PropertyInfo();
                heartRateRecordsPI.setName("jsonstrIdandLastUpdated");
                heartRateRecordsPI.setValue("");
                request.addProperty(heartRateRecordsPI);
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            new MarshalDate().register(envelope);

            HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://service.example/WebService/HeartRate.asmx");
            androidHttpTransport.debug = false;
            androidHttpTransport.call("http://tempuri.org/" + CALL_Method, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;

            final String CALL_Method_RESULT = CALL_Method + "Result";
            result = resultsRequestSOAP.getProperty(CALL_Method_RESULT).toString();

            if ("0".equals(result)) {
                count = resultsRequestSOAP.getProperty("jsonHeartRateCount").toString();
                cost = resultsRequestSOAP.getProperty("jsonHeartRateCost").toString();
            }
        } catch (SSLHandshakeException e) {
            result = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            result = "-1";
        }
        return result;
    }
}
