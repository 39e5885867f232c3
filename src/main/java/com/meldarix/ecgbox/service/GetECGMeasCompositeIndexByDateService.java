/*
 * Fetches composite index records (SDNN, LF, HF, heart rate and similar float measures) for a date
 * range from a SOAP service, stores them locally and reports a status code by broadcast.
 * onHandleIntent reads the range and id from the intent extras and hands them to uploadData.
 * uploadData builds the request, calls the service and, on code "0", upserts every returned row
 * into the composite index data source, keyed by its server id. The status string it returns
 * decides what happens next: "-2" shows the security-expired dialog and sends no broadcast, and
 * any other value is broadcast back to the activity named in the extras.
 */
package com.meldarix.ecgbox.service;

import android.content.Intent;
import android.util.Log;

import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGMeasCompositeIndexDataEntity;
import com.meldarix.ecgbox.database.ECGMeasCompositeIndexDataSource;

import java.util.Date;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetECGMeasCompositeIndexByDateService extends ECGService {
    private final static String TAG = "GetECGMeasCompositeIndexByDateService";

    public static class Result {
        public String result = "1";
        public String json = "";

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing fromActivity leaves the broadcast below without an action, and the date
        // strings are passed unchecked to uploadData, which parses them.
        String fromActivity = intent.getStringExtra("fromActivity");
        String startDate = intent.getStringExtra("startDate");
        String endDate = intent.getStringExtra("endDate");
        String strId = intent.getStringExtra("strId");

        String result = uploadData(startDate, endDate, strId);
        // "-2" marks a failed TLS handshake in uploadData; the dialog replaces the broadcast, so
        // the calling activity gets no result for this request.
        if("-2".equals(result)) {
            showSecurityExpiredDialog();
            return;
        }

        Intent broadcastIntent = new Intent();
        // The action picks which activity's receiver hears the result; for any other fromActivity
        // no action is set, yet the intent is still sent.
        if("HeartRhythmNewActivity".equals(fromActivity)) {
            broadcastIntent.setAction("WowGoHealth_GetECGMeasCompositeIndexByDateServiceFromNew");
        } else if("IndexHistoryActivity".equals(fromActivity)) {
            broadcastIntent.setAction("WowGoHealth_GetECGMeasCompositeIndexByDateServiceFromHistory");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limiting the broadcast to this app's package keeps it away from other apps' receivers.
        broadcastIntent.setPackage(getPackageName());
        // result is "0" on success, "-1" on any exception other than a handshake failure, "" when
        // a date parses to null, and otherwise whatever code the server returned.
        broadcastIntent.putExtra("result", result);
        sendBroadcast(broadcastIntent);
    }


    /**
     * Returns a status string rather than throwing: every exception becomes "-2" or "-1", so the
     * caller only switches on the code. Rows are written as they are parsed, so rows handled
     * before a failure have already been passed to the data source when the code turns into "-1".
     */
    private String uploadData(String startDate, String endDate, String strId) {
        String result = "";
        try {
            // Both bounds are parsed with the shared helper format and then re-sent in ISO 8601
            // form, so the intent format and the wire format can differ.
            Date start = DateFormatHelper.FORMAT.parse(startDate);
            Date end = DateFormatHelper.FORMAT.parse(endDate);
            if (start == null || end == null) {
                return result;
            }
            String method = "GetMeasCompositeIndexByDateV2";
            SoapObject request = new SoapObject("http://tempuri.org/", method);

            PropertyInfo property;

            property = new PropertyInfo();
            property.setName("id");
            // Credentials come already encrypted from the inherited userInfo, not from the intent.
            property.setValue(userInfo.getEncryptUserName());
            request.addProperty(property);

            property = new PropertyInfo();
            property.setName("password");
            property.setValue(userInfo.getEncryptUserPwd());
            request.addProperty(property);

            property = new PropertyInfo();
            property.setName("StartDate");
            property.setValue(FORMAT_ISO8601.format(start));
            request.addProperty(property);

            property = new PropertyInfo();
            property.setName("EndDate");
            property.setValue(FORMAT_ISO8601.format(end));
            request.addProperty(property);

            property = new PropertyInfo();
            property.setName("strId");
            property.setValue(strId);
            request.addProperty(property);

            // The request carries the credentials, so only its name is logged
            Log.i(TAG, request.getName());

            // SOAP 1.1 envelope with dotNet set, so ksoap2 encodes the body the way ASP.NET
            // services expect.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            MarshalDate md = new MarshalDate();
            md.register(envelope);

            HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://cloud1.service.example/WebService/HRV.asmx");
            // The SOAPAction is the namespace plus the method name, matching the request element
            // built above.
            androidHttpTransport.call("http://tempuri.org/" + method, envelope);

            // bodyIn is cast directly; a fault body is not a SoapObject, so the cast throws and is
            // reported as "-1".
            SoapObject obj = (SoapObject) envelope.bodyIn;
            Log.i(TAG, obj.toString());

            // The status field is the method name plus "Result", here
            // "GetMeasCompositeIndexByDateV2Result".
            String property_method = method + "Result";
            result = obj.getProperty(property_method).toString();

            // The payload is read before the status is checked, so a reply that lacks it ends in
            // the generic catch as "-1".
            String property_json = obj.getProperty("jsonMeasCompositeIndex").toString();


            if ("0".equals(result)) {
                ECGMeasCompositeIndexDataSource dbHelper = getMeasCompositeIndexDBHelper();
                // The payload must be a JSON array of index objects; a malformed string throws
                // JSONException and yields "-1".
                JSONArray jsonArray = new JSONArray(property_json);

                int count = jsonArray.length();

                for (int i = 0; i < count; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        Log.d(TAG, jsonObject.toString());
                        ECGMeasCompositeIndexDataEntity entity = new ECGMeasCompositeIndexDataEntity();
                        // Both id fields arrive as strings and are parsed as ints; a non-numeric
                        // value throws NumberFormatException and stops the loop with "-1".
                        entity.setMeasurementCompositeIndexId(Integer.parseInt(jsonObject.getString("MeasurementCompositeIndexID")));
                        entity.setIndexId(Integer.parseInt(jsonObject.getString("IndexID")));
                        entity.setType(jsonObject.getString("Type"));
                        entity.setSdnn(getFloatValueByKey(jsonObject, "SDNN"));
                        entity.setSdnnRatio(getFloatValueByKey(jsonObject, "SDNNRatio"));
                        entity.setLF(getFloatValueByKey(jsonObject, "LF"));
                        entity.setLFRatio(getFloatValueByKey(jsonObject, "LFRatio"));
                        entity.setLFPercent(getFloatValueByKey(jsonObject, "LFPercent"));
                        entity.setLFPercentRatio(getFloatValueByKey(jsonObject, "LFPercentRatio"));
                        entity.setHF(getFloatValueByKey(jsonObject, "HF"));
                        entity.setHFRatio(getFloatValueByKey(jsonObject, "HFRatio"));
                        entity.setLFHF(getFloatValueByKey(jsonObject, "LFHF"));
                        entity.setLFHFRatio(getFloatValueByKey(jsonObject, "LFHFRatio"));
                        entity.setHeartRate(getFloatValueByKey(jsonObject, "HeartRate"));
                        entity.setHRVAge(getFloatValueByKey(jsonObject, "HRVAge"));
                        entity.setRRSpread(getFloatValueByKey(jsonObject, "RRSpread"));
                        entity.setVLF(getFloatValueByKey(jsonObject, "VLF"));
                        entity.setMeanRR(getFloatValueByKey(jsonObject, "meanRR"));
                        entity.setAnalysisStatus(jsonObject.getString("AnalysisStatus"));
                        entity.setAnsType(jsonObject.getString("AnsType"));
                        entity.setIhb(jsonObject.getString("IHB"));
                        String recordTime = jsonObject.getString("RecordTime");
                        // RecordTime is converted from the server's date format by
                        // DateFormatHelper before storage.
                        entity.setRecordTime(DateFormatHelper.convertDateFromServer(recordTime));

                        int measCompositeIndexId = entity.getMeasurementCompositeIndexId();
                        // Upsert keyed on MeasurementCompositeIndexID: an id already stored is
                        // updated and a new one is inserted, so fetching the same range twice does
                        // not duplicate rows.
                        boolean exists = dbHelper.checkServerExists(measCompositeIndexId);
                        if(exists) {
                            Log.d(TAG, "updateECGMeasCompositeIndex measCompositeIndexId = " + measCompositeIndexId);
                            dbHelper.updateECGMeasCompositeIndex(entity);
                        } else {
                            Log.d(TAG, "insertECGMeasCompositeIndex measCompositeIndexId = " + measCompositeIndexId);
                            dbHelper.insertECGMeasCompositeIndex(entity);
                        }
                    }
                }
            }
        } catch (SSLHandshakeException e) {
            // A failed TLS handshake maps to "-2", which onHandleIntent turns into the
            // security-expired dialog.
            result = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            result = "-1";
        }
        return result;
    }

}
