/*
 * Fetches heart-rate records for a date range from the SOAP service, merges them into the local
 * heart-rate database and broadcasts the raw JSON and status to whichever screen asked.
 * onHandleIntent takes the account, the dates, an id list and the calling screen's name.
 * uploadData sends the request and, on success, inserts, updates or deletes local rows according
 * to each record's Status. The screen name then picks the broadcast action.
 */
package com.meldarix.ecgbox.service;

import android.content.Intent;

import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGHRRecordDataEntity;

import java.util.Date;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetECGHRRecordByDateService extends ECGService {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String fromActivity = workIntent.getStringExtra("fromActivity");
        String _id = workIntent.getStringExtra("id");
        String _password = workIntent.getStringExtra("password");

        String _startDate = workIntent.getStringExtra("startDate");
        String _endDate = workIntent.getStringExtra("endDate");
        // strId is passed to the server exactly as received, whereas the breath service builds its
        // own list from the local database.
        String _strId = workIntent.getStringExtra("strId");

        Result result = uploadData(_id, _password, _startDate, _endDate, _strId);

        if ("-2".equals(result.result)) {
            showSecurityExpiredDialog();
        } else {
            Intent intent = new Intent();
            intent.setPackage(getPackageName());
            // Only two caller names get an action; any other value, including null, leaves the
            // intent without an action, though it is still sent.
            if ("HeartRhythmChartActivity".equals(fromActivity))
                intent.setAction("WowGoHealth_GET_ECG_HR_RECORD_BY_DATE_SERVICE_FROM_CHART");
            else if ("HeartRhythmHistoryActivity".equals(fromActivity))
                intent.setAction("WowGoHealth_GET_ECG_HR_RECORD_BY_DATE_SERVICE_FROM_HISTORY");

            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("json", result.json);
            intent.putExtra("result", result.result);
            sendBroadcast(intent);
        }
    }

    /**
     * Returns status 1 when a parsed date is null, the server's code after a completed call, -2 on
     * a handshake failure and -1 on any other exception.
     */
    private Result uploadData(String _id, String _password, String _startDate, String _endDate, String _strId) {
        String resultSoap = Result.DEFAULT_SOAP_RESULT;
        String jsonData;
        Date beginDate;
        Date endDate;
        Result result = new Result();
        try {
            // DateFormat.parse throws on unreadable text, so bad dates end as -1 rather than
            // reaching the null check.
            beginDate = DateFormatHelper.FORMAT.parse(_startDate);
            endDate = DateFormatHelper.FORMAT.parse(_endDate);
            if (beginDate == null || endDate == null) {
                return result;
            }
            String NAMESPACE = "http://tempuri.org/";
            String SOAP_ACTION = NAMESPACE + "GetECGHRRecordByDate";
            String URL = "https://cloud1.ecg-cloud.example/EcgWebService/ECG.asmx";
            String methodName = "GetECGHRRecordByDate";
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
            info.setValue(ECGService.FORMAT_ISO8601.format(beginDate));
            rpc.addProperty(info);

            info = new PropertyInfo();
            info.setName("EndDate");
            info.setValue(ECGService.FORMAT_ISO8601.format(endDate));
            rpc.addProperty(info);

            info = new PropertyInfo();
            info.setName("strId");
            info.setValue(_strId);
            rpc.addProperty(info);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.bodyOut = rpc;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(rpc);

            new MarshalDate().register(envelope);

            HttpTransportGolden ht = new HttpTransportGolden(URL);
            ht.call(SOAP_ACTION, envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;

            // getProperty throws if the GetECGHRRecordByDateResult or jsonECGHR property is
            // absent, which ends as -1.
            resultSoap = response.getProperty(methodName + Result.RESULT_TAG).toString();
            jsonData = response.getProperty(Result.HR_DATA_TAG).toString();
            // The raw JSON is stored before the status check, so receivers get it even for a
            // non-zero code, and also when a later step fails and the status becomes -1.
            result.json = jsonData;

            if (resultSoap.equals(Result.SUCCESS_RESULT)) {
                JSONArray array = new JSONArray(jsonData);
                for (int i = 0; i < array.length(); i++) {
                    // Records are parsed inline with no per-record catch: one bad field aborts the
                    // rest of the loop and reports -1, while rows already written stay in the
                    // database.
                    if (array.getJSONObject(i) != null) {
                        if (array.getJSONObject(i).getString("Status").equals("U")
                                || array.getJSONObject(i).getString("Status").equals("A")) {

                            ECGHRRecordDataEntity record
                                    = new ECGHRRecordDataEntity();

                            // Each numeric field comes as a string; parseInt on something like
                            // "72.0" throws.
                            record.setHeartbeat(Integer.parseInt(array.getJSONObject(i).getString("Heartbeat")));
                            record.setPressure(Integer.parseInt(array.getJSONObject(i).getString("Pressure")));
                            record.setVitalityAge(Integer.parseInt(array.getJSONObject(i).getString("VitalityAge")));
                            record.setEmoIndex(Integer.parseInt(array.getJSONObject(i).getString("EmoIndex")));
                            record.setMacAddress(array.getJSONObject(i).getString("MacAddress"));
                            record.setMemo(array.getJSONObject(i).getString("Memo"));
                            record.setServer_id(Integer.parseInt(array.getJSONObject(i).getString("ECGHRId")));
                            record.setRecordTime(ECGHRRecordDataEntity.convertDateFromServer(array.getJSONObject(i).getString("RecordTime")));
                            record.setUpdate(0);

                            // An upsert keyed on the server id: an existing row is updated,
                            // otherwise a new one is inserted, so re-fetching a range does not
                            // duplicate rows.
                            if (this.getDBHelper().checkServerExists(record.getServer_id())) {
                                //Update
                                this.getDBHelper().updateECGHRRecord(record);
                            } else {
                                //Insert
                                this.getDBHelper().insertECGHRRecord(record);
                            }
                        } else if (array.getJSONObject(i).getString("Status").equals("D")) {
                            // A D status deletes by server id alone; records with any status other
                            // than U, A or D are skipped.
                            int serverId = Integer.parseInt(array.getJSONObject(i).getString("ECGHRId"));
                            this.getDBHelper().deleteECGHRRecordByServerId(serverId);
                        }
                    }
                }
            }
            result.result = resultSoap;

        } catch (SSLHandshakeException e) {
            result.result = Result.SECURITY_EXCEPTION_ERROR_RESULT;
        } catch (Exception e) {
            result.result = Result.DEFAULT_ERROR_RESULT;
        }
        return result;
    }

    /**
     * Codes and the JSON property name for this call; json starts empty and result starts at 1.
     */
    public static class Result {
        static final String RESULT_TAG = "Result";
        static final String DEFAULT_SOAP_RESULT = "1";
        static final String SUCCESS_RESULT = "0";
        static final String SECURITY_EXCEPTION_ERROR_RESULT = "-2";
        static final String DEFAULT_ERROR_RESULT = "-1";
        static final String HR_DATA_TAG = "jsonECGHR";

        public String json = "";
        public String result = DEFAULT_SOAP_RESULT;
    }

}
