/*
 * Asks the SOAP service for the number and total cost of heart-rate records in a date range and
 * broadcasts both with the status code. onHandleIntent passes the account, the dates and the id
 * list to uploadData. uploadData logs the method name and the raw response, parses the two figures
 * only when the status is 0, and maps handshake failures to -2. In that case onHandleIntent shows
 * the security-expired dialog instead of broadcasting.
 */
package com.meldarix.ecgbox.service;

import android.content.Intent;
import android.util.Log;

import com.meldarix.ecgbox.database.DateFormatHelper;

import java.util.Date;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetECGHRRecordCountByDateService extends ECGService {

    private static final String TAG = "GetCountByDateService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String startDate = workIntent.getStringExtra("startDate");
        String endDate = workIntent.getStringExtra("endDate");
        String id = workIntent.getStringExtra("id");
        String password = workIntent.getStringExtra("password");
        String strId = workIntent.getStringExtra("strId");
        GetECGHRRecordCountByDateService.Result result = uploadData(id, password, startDate, endDate, strId);

        if ("-2".equals(result.result)) {
            showSecurityExpiredDialog();
        } else {
            Intent intent = new Intent();
            intent.setPackage(getPackageName());
            intent.setAction("WowGoHealth_GET_ECG_HR_RECORD_COUNT_BY_DATE_SERVICE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // For any non-zero status the count and cost extras carry their defaults, 0 and 0.0.
            intent.putExtra("jsonECGHRCount", result.jsonECGHRCount);
            intent.putExtra("jsonECGHRCost", result.jsonECGHRCost);
            intent.putExtra("result", result.result);
            sendBroadcast(intent);
        }
    }

    /**
     * Returns the server's status, with count and cost filled only on 0; the status stays 1 if a
     * parsed date is null and becomes -1 on any other exception.
     */
    private GetECGHRRecordCountByDateService.Result uploadData(String _id, String _password, String _startDate, String _endDate, String _strId) {
        GetECGHRRecordCountByDateService.Result result = new GetECGHRRecordCountByDateService.Result();
        try {
            // Unreadable date text throws here and is reported as -1.
            Date beginDate = DateFormatHelper.FORMAT.parse(_startDate);
            Date endDate = DateFormatHelper.FORMAT.parse(_endDate);
            if (beginDate == null || endDate == null) return result;

            String NAMESPACE = "http://tempuri.org/";
            String methodName = "GetECGHRRecordCountByDate";
            String SOAP_ACTION = NAMESPACE + methodName;
            String URL = "https://cloud1.ecg-cloud.example/EcgWebService/ECG.asmx";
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
            // The method name is logged before the call, and the raw response is logged after it.
            Log.i(TAG, methodName);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.bodyOut = rpc;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(rpc);

            new MarshalDate().register(envelope);

            HttpTransportGolden ht = new HttpTransportGolden(URL);
            ht.call(SOAP_ACTION, envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            Log.i(TAG, response.toString());
            // The status property name is written out in full instead of built from the method
            // name; a missing property throws and ends as -1.
            String resultSoap = response.getProperty("GetECGHRRecordCountByDateResult").toString();

            if (resultSoap.equals("0")) {
                // Count is parsed as an int and cost as a double from their string forms, for
                // example "12" and "3.5". Both are assigned only after both parse, so a cost such
                // as "N/A" leaves count and cost at 0 with status -1.
                int jsonECGHRCount = Integer.parseInt(response.getProperty("jsonECGHRCount").toString());
                double jsonECGHRCost = Double.parseDouble(response.getProperty("jsonECGHRCost").toString());
                result.jsonECGHRCount = jsonECGHRCount;
                result.jsonECGHRCost = jsonECGHRCost;
            }
            result.result = resultSoap;

        } catch (SSLHandshakeException e) {
            // The handshake catch precedes the generic one; -2 makes onHandleIntent show the
            // security-expired dialog.
            result.result = Result.SECURITY_EXCEPTION_ERROR_RESULT;
        } catch (Exception e) {
            Log.i(TAG, e.toString());
            result.result = Result.DEFAULT_ERROR_RESULT;
        }
        return result;
    }

    /**
     * Values handed back to onHandleIntent; the success code 0 is compared as a literal in
     * uploadData.
     */
    public static class Result {
        static final String DEFAULT_SOAP_RESULT = "1";
        static final String SECURITY_EXCEPTION_ERROR_RESULT = "-2";
        static final String DEFAULT_ERROR_RESULT = "-1";
        public int jsonECGHRCount = 0;
        public double jsonECGHRCost = 0;
        public String result = DEFAULT_SOAP_RESULT;
    }
}
