/*
 * Downloads breath-training records for a date range from a SOAP web service, merges them into the
 * local breath database and then broadcasts the outcome inside the app. onHandleIntent takes the
 * account and date range from the intent. uploadData first collects the server ids already stored
 * locally for that range and sends them with the request. On a successful reply, each JSON record
 * goes through updateBreathRecord, which inserts, updates or deletes by server id, and the Result
 * status decides between the security-expired dialog and the broadcast.
 */
package com.meldarix.ecgbox.service;

import android.content.Intent;
import android.util.Base64;

import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGBreathRecordDataEntity;
import com.meldarix.ecgbox.database.ECGBreathRecordDataSource;
import com.meldarix.ecgbox.database.ECGHRRecordDataEntity;

import java.util.ArrayList;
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

public class GetECGBreathRecordService extends ECGService {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // All four extras are read without a null check; a missing date makes uploadData throw and
        // report -1.
        String _id = workIntent.getStringExtra("id");
        String _password = workIntent.getStringExtra("password");

        String _startDate = workIntent.getStringExtra("startDate");
        String _endDate = workIntent.getStringExtra("endDate");

        Result result = uploadData(_id, _password, _startDate, _endDate);

        // -2 is the code uploadData sets when the TLS handshake fails; in that case no broadcast
        // is sent, so receivers only hear about other outcomes.
        if ("-2".equals(result.result)) {
            showSecurityExpiredDialog();
        } else {
            Intent intent = new Intent();
            // Setting the package limits delivery to this app; receivers match on the action and
            // the default category.
            intent.setPackage(getPackageName());
            intent.setAction("WowGoHealth_GetECGBreathRecordService");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("json", result.json);
            intent.putExtra("result", result.result);
            sendBroadcast(intent);
        }
    }

    /**
     * Returns a Result whose status is the server's own code after a completed call, the default 1
     * when a parsed date is null, -2 on an SSL handshake failure and -1 for any other exception,
     * such as bad dates, a non-object reply or malformed JSON.
     */
    private Result uploadData(String _id, String _password, String _startDate, String _endDate) {
        String resultSoap = Result.DEFAULT_SOAP_RESULT;
        String jsonData;
        Date beginDate;
        Date endDate;
        Result result = new Result();
        try {
            // Comma-separated server ids of the breath records already stored locally in the range
            StringBuilder strIdStr = new StringBuilder();
            final ECGBreathRecordDataSource dbHelper = this.getBreathDBHelper();
            // Only the first ten characters of each date string are used for the local query; a
            // string shorter than ten characters throws here and ends as -1.
            ArrayList<ECGBreathRecordDataEntity> records = dbHelper.getECGBreathRecordByDate(_startDate.substring(0, 10), _endDate.substring(0, 10));
            for (int i = 0; i < records.size(); i++) {
                // Records still carrying the default server id are left out of the list; for local
                // server ids 12 and 40 the loop yields "12,40", and with none the empty string is
                // sent.
                if (records.get(i).getServerId() != ECGHRRecordDataEntity.DEFAULT_SERVER_ID) {
                    if (strIdStr.toString().equals("")) {
                        String strId = "" + records.get(i).getServerId();
                        strIdStr = new StringBuilder(strId);
                    } else {
                        strIdStr.append(",").append(records.get(i).getServerId());
                    }
                }
            }
            // The full strings, not the ten-character prefixes, are parsed here; DateFormat.parse
            // throws on text it can't read, which lands in the generic catch.
            beginDate = DateFormatHelper.FORMAT.parse(_startDate);
            endDate = DateFormatHelper.FORMAT.parse(_endDate);
            // A null date returns early with status 1 and no request made.
            if (beginDate == null || endDate == null) {
                return result;
            }
            String NAMESPACE = "http://tempuri.org/";
            String SOAP_ACTION = NAMESPACE + "GetECGBreathRecord";
            String URL = "https://cloud1.ecg-cloud.example/EcgWebService/ECG.asmx";
            String methodName = "GetECGBreathRecord";
            SoapObject rpc = new SoapObject(NAMESPACE, methodName);
            PropertyInfo info = new PropertyInfo();//Id
            info.setName("id");
            info.setValue(_id);
            rpc.addProperty(info);

            info = new PropertyInfo();
            info.setName("password");
            info.setValue(_password);
            rpc.addProperty(info);

            info = new PropertyInfo();
            info.setName("StartDate");
            // Dates are re-formatted from the local format to ISO 8601 before they are sent.
            info.setValue(ECGService.FORMAT_ISO8601.format(beginDate));
            rpc.addProperty(info);

            info = new PropertyInfo();
            info.setName("EndDate");
            info.setValue(ECGService.FORMAT_ISO8601.format(endDate));
            rpc.addProperty(info);

            info = new PropertyInfo();
            info.setName("strId");
            info.setValue(strIdStr.toString());
            rpc.addProperty(info);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.bodyOut = rpc;
            // dotNet makes ksoap2 qualify parameters with the namespace in the form ASP.NET
            // services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(rpc);

            // Registering MarshalDate lets the envelope serialize and read java.util.Date values.
            new MarshalDate().register(envelope);

            HttpTransportGolden ht = new HttpTransportGolden(URL);
            ht.call(SOAP_ACTION, envelope);

            // bodyIn is cast directly, so a fault or other non-object body throws and is reported
            // as -1.
            SoapObject response = (SoapObject) envelope.bodyIn;

            // The status lives in the property named after the method plus Result, here
            // GetECGBreathRecordResult; getProperty throws if either property is absent.
            resultSoap = response.getProperty(methodName + Result.RESULT_TAG).toString();
            jsonData = response.getProperty(Result.BREATH_DATA_TAG).toString();

            // The JSON array is applied only when the status is 0; any other server code is passed
            // through with no local change.
            if (resultSoap.equals(Result.SUCCESS_RESULT)) {
                JSONArray array = new JSONArray(jsonData);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject data = array.getJSONObject(i);
                    // updateBreathRecord catches its own errors, so a bad field in one record does
                    // not stop the loop.
                    if (data != null) {
                        updateBreathRecord(data);
                    }
                }
            }
            // After a completed call the server's code is returned as is, whatever its value.
            result.result = resultSoap;

        } catch (SSLHandshakeException e) {
            result.result = Result.SECURITY_EXCEPTION_ERROR_RESULT;
        } catch (Exception e) {
            result.result = Result.DEFAULT_ERROR_RESULT;
        }
        return result;
    }

    /**
     * Applies one server record to the local database by its Status: U or A upsert the record, D
     * deletes it by server id, and any other status is ignored. Any exception while reading or
     * storing is printed and that record is dropped.
     */
    private void updateBreathRecord(JSONObject data) {

        try {
            String status = data.getString(Result.BREATH_STATUS_TAG);
            if (status.equals("U") || status.equals("A")) {
                ECGBreathRecordDataEntity record
                        = new ECGBreathRecordDataEntity();

                // Numeric fields arrive as strings and go through Integer.parseInt; a value such
                // as "72.5" throws and drops the whole record.
                record.setLevel(Integer.parseInt(data.getString(Result.BREATH_LEVEL_TAG)));
                record.setTrainingTime(Integer.parseInt(data.getString(Result.BREATH_TRAINING_TIME_TAG)));
                record.setAvgHr(Integer.parseInt(data.getString(Result.BREATH_AVG_HR_TAG)));
                record.setMaxHr(Integer.parseInt(data.getString(Result.BREATH_MAX_HR_TAG)));
                record.setMinHr(Integer.parseInt(data.getString(Result.BREATH_MIN_HR_TAG)));
                record.setHrDetail("");

                record.setMemo(data.getString(Result.BREATH_MEMO_TAG));
                record.setMacAddress(data.getString(Result.BREATH_MAC_ADDRESS_TAG));
                record.setServerId(Integer.parseInt(data.getString(Result.BREATH_ID)));
                // The plan defaults to empty so that a record whose plan fields are missing or
                // malformed is still saved; the nested catch keeps that failure local.
                record.setTrainingPlan("");
                try {
                    int InspiratoryTime = data.getInt("InspiratoryTime");
                    int ExhalationTime = data.getInt("ExhalationTime");
                    // HoldTime is parsed as a float from its string, unlike the other three plan
                    // fields, which are read with getInt.
                    float HoldTime = Float.parseFloat(data.getString("HoldTime"));
                    int CyclesTimes = data.getInt("CyclesTimes");
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("InspiratoryTime", InspiratoryTime);
                    dataObj.put("ExhalationTime", ExhalationTime);
                    dataObj.put("HoldTime", HoldTime);
                    dataObj.put("CyclesTimes", CyclesTimes);
                    // The plan is stored as a JSON object string, so a HoldTime of 2.5 is kept as
                    // the number 2.5 next to the three integer fields.
                    record.setTrainingPlan(dataObj.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                record.setRSAScore(data.getString(Result.BREATH_RSA_SCORE));
                // The image arrives Base64-encoded and is stored as decoded bytes; invalid Base64
                // throws and drops the record.
                record.setFigureImg(Base64.decode(data.getString(Result.BREATH_FIGURE_IMG), Base64.DEFAULT));

                // The record time goes through the heart-rate entity's server date converter, the
                // same one the heart-rate download uses.
                record.setRecordTime(ECGHRRecordDataEntity.convertDateFromServer(data.getString(Result.BREATH_RECORD_TIME_TAG)));
                record.setUpdate(0);
                // Checking the server id first makes repeated downloads update existing rows
                // instead of adding duplicates.
                if (this.getBreathDBHelper().checkServerExists(record.getServerId())) {
                    //Update
                    this.getBreathDBHelper().updateECGBreathRecord(record);
                } else {
                    //Insert
                    this.getBreathDBHelper().insertECGBreathRecord(record);
                }

            } else if (status.equals("D")) {
                // Deletion needs only the id; the other fields of a D record are not read.
                int serverId = Integer.parseInt(data.getString(Result.BREATH_ID));
                this.getBreathDBHelper().deleteECGBreathRecordByServerId(serverId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the status codes and property names for this call, plus the values handed back to
     * onHandleIntent; result starts at 1, the code that remains if a date parses to null.
     */
    public static class Result {
        static final String RESULT_TAG = "Result";
        static final String DEFAULT_SOAP_RESULT = "1";
        static final String SUCCESS_RESULT = "0";
        static final String SECURITY_EXCEPTION_ERROR_RESULT = "-2";
        static final String DEFAULT_ERROR_RESULT = "-1";

        static final String BREATH_DATA_TAG = "jsonECGBreath";
        static final String BREATH_LEVEL_TAG = "RecordLevel";
        static final String BREATH_TRAINING_TIME_TAG = "TrainingTime";
        static final String BREATH_AVG_HR_TAG = "AvgHR";
        static final String BREATH_MAX_HR_TAG = "MaxHR";
        static final String BREATH_MIN_HR_TAG = "MinHR";
        static final String BREATH_MEMO_TAG = "Memo";
        static final String BREATH_MAC_ADDRESS_TAG = "MacAddress";

        static final String BREATH_RSA_SCORE = "RSAScore";
        static final String BREATH_RECORD_TIME_TAG = "RecordTime";
        static final String BREATH_STATUS_TAG = "Status";
        static final String BREATH_FIGURE_IMG = "FigureImg";
        static final String BREATH_ID = "ECGBreathId";

        public String json = "";
        public String result = DEFAULT_SOAP_RESULT;
    }
}
