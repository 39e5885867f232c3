/*
 * Uploads the user's not-yet-uploaded heart-rate records one at a time to a SOAP web service and
 * broadcasts an overall code. uploadData walks the records from dbHelper: a record with server id
 * 0 goes to the add call, and any other goes to the update call. An update answered "5" is retried
 * as an add. A "0" reply writes the returned server id back through dbHelper, while a "1" reply
 * saves and sends an error log. The result field collects the overall code across all these calls,
 * and isUploading stays true while onHandleIntent runs.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.MainService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.HeartRateRecord;

public class HeartRateRecordUploadService extends MainService {

    public static final String ServerName = "WowGoHealth_UPLOAD_JSON_HEART_RATE_RECORD_SERVICE";
    private static final String TAG = "HeartRateRecordUploadService";
    /**
     * Static, so it can be read without an instance. It is set true when a batch starts and false
     * after the broadcast or the dialog.
     */
    public static boolean isUploading = false;
    /**
     * Overall result. It starts at "0", becomes "-2" on an SSL handshake failure (which also stops
     * the loop) and "1" when an add or update call answers "1" or an update fails with "-1". Other
     * per-record codes leave it unchanged.
     */
    private String result = "0";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        isUploading = true;
        // The field outlives a single batch, so it is reset for each intent.
        result = "0";
        uploadData();

        // A batch that ended in "-2" shows the dialog and sends no broadcast.
        if ("-2".equals(result)) {
            showSecurityExpiredDialog();
        } else {
            Intent it = new Intent();
            it.setAction(ServerName);
            it.addCategory(Intent.CATEGORY_DEFAULT);
            it.setPackage(getPackageName());
            it.putExtra("result", result);

            sendBroadcast(it);
        }
        isUploading = false;
    }

    private void uploadData() {
        String temp;

        for (HeartRateRecord rec : dbHelper.getNotUploadHeartRateRecordByUserId(userinfo.getUserId())) {
            // A zero server id sends the record to the add call; any other id is updated in place
            // on the server.
            if (rec.getServerId() == 0) {
                temp = callAddHeartRateService(rec);
                Log.d(TAG, "add Heart result = " + temp);
                if ("-2".equals(temp)) {
                    result = "-2";
                    // Records after the one that hit the handshake failure are not attempted in
                    // this run.
                    break;
                }
            } else {
                temp = callUpdateHeartRateService(rec);
                Log.d(TAG, "update Heart result = " + temp);

                // A "5" from the update call sends the same record through the add call. The add's
                // code then replaces temp, so a "-2" from the add still stops the loop and a "-1"
                // still sets result to "1".
                if ("5".equals(temp)) {
                    temp = callAddHeartRateService(rec);
                    Log.d(TAG, "add Heart result = " + temp);
                }
                if ("-2".equals(temp)) {
                    result = "-2";
                    break;
                } else if ("-1".equals(temp)) {
                    result = "1";
                }
            }
            try {
                // Adds a 50 ms pause between the requests for consecutive records.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the add call's code, "-2" on an SSL handshake failure, or "-1" on any other
     * exception. Besides returning the code, it updates the local record or the shared result
     * field as handled in the switch below.
     */
    private String callAddHeartRateService(HeartRateRecord rec) {
        String resultStr;
        try {
            final String CALL_Method = "AddHeartRateRecord";
            SoapObject request = new SoapObject("http://tempuri.org/", CALL_Method);

            PropertyInfo userAccountPI = new PropertyInfo();
            userAccountPI.setName("UserAccount");
            userAccountPI.setValue(userinfo.getEncryptUserName());
            request.addProperty(userAccountPI);

            PropertyInfo userPasswordPI = new PropertyInfo();
            userPasswordPI.setName("Password");
            userPasswordPI.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(userPasswordPI);

            PropertyInfo heartRateDatePI = new PropertyInfo();
            heartRateDatePI.setName("recordTime");
            heartRateDatePI.setValue(rec.getHeartRateDate().replace("/", "-"));
            request.addProperty(heartRateDatePI);

            PropertyInfo HRPI = new PropertyInfo();
            HRPI.setName("HR");
            HRPI.setValue(rec.getHeartRateValueArray());
            request.addProperty(HRPI);

            PropertyInfo remarkPI = new PropertyInfo();
            remarkPI.setName("Remark");
            remarkPI.setValue("");
            request.addProperty(remarkPI);

            PropertyInfo lastUpdate = new PropertyInfo();
            lastUpdate.setName("LastUpdated");
            // The record time only has slashes replaced, while LastUpdated also turns spaces into
            // T, so yyyy/MM/dd HH:mm:ss becomes yyyy-MM-ddTHH:mm:ss.
            lastUpdate.setValue(rec.getLastUpdate().replace("/", "-").replaceAll(" ", "T"));
            request.addProperty(lastUpdate);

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
            resultStr = resultsRequestSOAP.getProperty(CALL_Method_RESULT).toString();

            // Codes other than "0", "5" and "1" are returned without any local change.
            switch (resultStr) {
                case "0":
                    String serverId = resultsRequestSOAP.getProperty("serverId").toString();
                    // Stores the returned serverId and "0" against the local record id. A later
                    // count request can then list this record, because its server id is no longer
                    // 0.
                    dbHelper.updateJsonHeartRateRecord(String.valueOf(rec.getHeartRateRecordId()), serverId, "0");
                    break;
                case "5":
                    serverId = resultsRequestSOAP.getProperty("serverId").toString();
                    // Also stores the returned serverId, but through the last-update helper with a
                    // fixed timestamp string.
                    dbHelper.updateJsonHeartRateRecordLastUpdate(String.valueOf(rec.getHeartRateRecordId()), serverId, "0", "2019/01/01 00:00:00");
                    break;
                case "1":
                    // The overall result is set here as well as through the returned code, so a
                    // "1" from an add reaches the broadcast even on the add path, where uploadData
                    // checks only for "-2".
                    result = "1";
                    uploadExceptionMessage(request, "AddHeartRateRecord return 1(Exception)");
                    break;
            }
        } catch (
                SSLHandshakeException e) {
            resultStr = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            resultStr = "-1";
        }
        return resultStr;
    }

    /**
     * Sends the same fields as the add call, plus HeartRateId set to the record's server id. "0"
     * writes the returned serverId back as an add does, and "1" sets result and logs the request.
     * Any other code, including "5", is left for uploadData to act on.
     */
    private String callUpdateHeartRateService(HeartRateRecord rec) {
        String resultStr;
        try {
            final String CALL_Method = "UpdateHeartRateRecord";
            SoapObject request = new SoapObject("http://tempuri.org/", CALL_Method);

            PropertyInfo userAccountPI = new PropertyInfo();
            userAccountPI.setName("UserAccount");
            userAccountPI.setValue(userinfo.getEncryptUserName());
            request.addProperty(userAccountPI);

            PropertyInfo userPasswordPI = new PropertyInfo();
            userPasswordPI.setName("Password");
            userPasswordPI.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(userPasswordPI);

            PropertyInfo heartRateDatePI = new PropertyInfo();
            heartRateDatePI.setName("recordTime");
            heartRateDatePI.setValue(rec.getHeartRateDate().replace("/", "-"));
            request.addProperty(heartRateDatePI);

            PropertyInfo HRPI = new PropertyInfo();
            HRPI.setName("HR");
            HRPI.setValue(rec.getHeartRateValueArray());
            request.addProperty(HRPI);

            PropertyInfo remarkPI = new PropertyInfo();
            remarkPI.setName("Remark");
            remarkPI.setValue("");
            request.addProperty(remarkPI);

            PropertyInfo idPI = new PropertyInfo();
            idPI.setName("HeartRateId");
            idPI.setValue(rec.getServerId());
            request.addProperty(idPI);

            PropertyInfo lastUpdate = new PropertyInfo();
            lastUpdate.setName("LastUpdated");
            lastUpdate.setValue(rec.getLastUpdate().replace("/", "-").replaceAll(" ", "T"));
            request.addProperty(lastUpdate);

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
            resultStr = resultsRequestSOAP.getProperty(CALL_Method_RESULT).toString();

            if ("0".equals(resultStr)) {
                String serverId = resultsRequestSOAP.getProperty("serverId").toString();
                dbHelper.updateJsonHeartRateRecord(String.valueOf(rec.getHeartRateRecordId()), serverId, "0");
            } else if ("1".equals(resultStr)) {
                result = "1";
                uploadExceptionMessage(request, "UpdateHeartRateRecord return 1(Exception)");
            }
        } catch (SSLHandshakeException e) {
            resultStr = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            resultStr = "-1";
        }
        return resultStr;
    }

    /**
     * Writes the phone info and the request's text form to a timestamped file under "errorLog",
     * then passes that file name to the app-log service with fragmentName. The timestamp goes down
     * to milliseconds, so two failures in the same second get different names.
     */
    private void uploadExceptionMessage(SoapObject request, String fragmentName) {
        String fileName = "Log_" + new SimpleDateFormat("yyyy_MMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".txt";
        String content = CommonFunction.getPhoneInfo(HeartRateRecordUploadService.this) + "\n" + request + "\n";
        commfunc.saveFileToInternalStorage(HeartRateRecordUploadService.this, "errorLog", fileName, content);
        commfunc.callAddAppLogService(HeartRateRecordUploadService.this, fragmentName, "errorLog", "Android/WowGoHealth", fileName, false);
    }
}
