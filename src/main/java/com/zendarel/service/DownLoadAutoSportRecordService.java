/*
 * Runs as a background service that downloads automatically measured sport records from a SOAP web
 * service and stores them through dbHelper. onHandleIntent calls downloadData, which first reads
 * this user's local auto records from the last 100 days to build a comma-separated list of their
 * server ids. It sends that list with the encrypted credentials, then adds each record in the
 * returned JSON. The status string it returns either opens the security-expired dialog ("-2") or
 * is broadcast to this app's own package under the "result" extra.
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
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.SportRecord;

public class DownLoadAutoSportRecordService extends MainService {

    private static final String TAG = "DownLoadAutoSportRecordService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // downloadData returns the server's status code on a completed call ("0" means success),
        // "-2" only on an SSL handshake failure, and "-1" on any other exception.
        String result = downloadData();
        if ("-2".equals(result)) {
            // For "-2" no broadcast is sent, so receivers get no result for that run; only the
            // dialog is shown.
            showSecurityExpiredDialog();
        } else {
            Intent sendMainActivityIntent = new Intent();
            sendMainActivityIntent.setAction("WowGoHealth_DOWN_LOAD_AUTO_SPORT_RECORD_SERVICE");
            sendMainActivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // setPackage limits delivery to receivers inside this app's own package.
            sendMainActivityIntent.setPackage(getPackageName());
            Log.d("index~", "HR = " + getPackageName());
            sendMainActivityIntent.putExtra("result", result);
            sendBroadcast(sendMainActivityIntent);
        }
    }

    private String downloadData() {
        String result = "";
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        // Going back 100 days sets the lower bound of the local query; the empty string passed as
        // the end bound leaves the upper side open.
        calendar.add(Calendar.DAY_OF_MONTH, -100);
        String startDate = sdf.format(calendar.getTime());
        SportRecord[] autoRecords = dbHelper.getAutoSportDataInTimeIntervalByUserId(userinfo.getUserId(), startDate, "");
        StringBuilder id = new StringBuilder();

        // A comma follows every id but the last, so server ids 5, 8 and 12 give "5,8,12"; with no
        // local records strId is sent as "".
        if (autoRecords.length != 0) {
            for (int i = 0; i < autoRecords.length; i++) {
                id.append("");
                id.append(autoRecords[i].getServerId());
                if (i != autoRecords.length - 1)
                    id.append(",");
            }
        }
        Log.i(TAG, "length = " + autoRecords.length + ", id = " + id);

        try {
            SoapObject request = new SoapObject("http://tempuri.org/", "GetSportImageRecordV3");
            PropertyInfo pi = new PropertyInfo();
            pi.setName("id");
            pi.setValue(userinfo.getEncryptUserName());
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("password");
            pi.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strId");
            pi.setValue(id.toString());
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("AutoMeasure");
            pi.setValue("Y");
            request.addProperty(pi);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            // dotNet switches ksoap2 to the element and namespace style that .NET ASMX services
            // expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            MarshalDate marshalDate = new MarshalDate();
            // Registering MarshalDate lets the envelope map xsd dateTime values to and from
            // java.util.Date.
            marshalDate.register(envelope);

            HttpTransportGolden ht = new HttpTransportGolden("https://records.example/WebService/HistoryRecord.asmx");
            ht.call("http://tempuri.org/GetSportImageRecordV3", envelope);

            // A body that is not a SoapObject, or a missing property below, throws and falls into
            // the generic catch, giving "-1".
            SoapObject ro = (SoapObject) envelope.bodyIn;

            // Only a status of "0" leads to parsing jsonSportImage; any other code is returned
            // unchanged.
            result = ro.getProperty("GetSportImageRecordV3Result").toString();
            String jsonSportImage = ro.getProperty("jsonSportImage").toString();

            Log.i(TAG, "result = " + result + " " + jsonSportImage);
            if ("0".equals(result)) {
                JSONArray jArray = new JSONArray(jsonSportImage);
                // walk the server records from last to first
                for (int i = jArray.length() - 1,j = 0; j < jArray.length(); j++) {
                    // With i fixed at length-1, the index i-j runs from the last entry down to 0;
                    // for three entries it visits 2, 1, 0.
                    if (jArray.getJSONObject(i-j) != null) {
                        String Type = jArray.getJSONObject(i-j).getString("Type");
                        String TypeName = jArray.getJSONObject(i-j).getString("TypeName");
                        String Remark = jArray.getJSONObject(i-j).getString("Remark");
                        // Calorie arrives as a string; a non-numeric value throws, ends the loop
                        // and returns "-1", while records added before it stay stored.
                        float Calorie = Float.parseFloat(jArray.getJSONObject(i-j).getString("Calorie"));
                        int RunMinutes = jArray.getJSONObject(i-j).getInt("RunMinutes");
                        String RecordTime = jArray.getJSONObject(i-j).getString("RecordTime");
                        // A time with only hours and minutes, such as "08:30", splits into two
                        // parts and becomes "08:30:00"; "08:30:15" is left unchanged.
                        if (RecordTime.split(":").length < 3) {
                            RecordTime += ":00";
                        }
                        int ServerId = jArray.getJSONObject(i-j).getInt("ServerId");
                        String Distance = jArray.getJSONObject(i-j).getString("Distance");
                        int FootSteps = jArray.getJSONObject(i-j).getInt("FootSteps");
                        String AutoMeasure = jArray.getJSONObject(i-j).getString("AutoMeasure");

                        // ServerId is stored with the record, and the next run builds its strId
                        // list from these server ids.
                        SportRecord sportRecord = new SportRecord(userinfo.getUserId(), Type, TypeName, Remark, Calorie, RunMinutes,
                                RecordTime, Distance, FootSteps, AutoMeasure, null, null, null, null, null, null, null, null, null, ServerId, 0);

                        dbHelper.addSportRecord(sportRecord);
                    }
                }
            }

        } catch (SSLHandshakeException e) {
            // This code is what onHandleIntent turns into the security-expired dialog.
            result = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            result = "-1";
        }

        return result;
    }
}
