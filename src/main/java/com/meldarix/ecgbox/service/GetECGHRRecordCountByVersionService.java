/*
 * Asks the SOAP service for the count and total cost of heart-rate records for a given version
 * string and broadcasts them with the status. The flow matches the date-based count service, but
 * without dates. onHandleIntent passes the account and version to uploadData, which parses the
 * figures only on status 0. A -2 handshake failure shows the security-expired dialog instead of a
 * broadcast.
 */
package com.meldarix.ecgbox.service;

import android.content.Intent;
import android.util.Log;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetECGHRRecordCountByVersionService extends ECGService {

    private static final String TAG = "GetCountService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // The version extra is forwarded unchanged as the Version parameter; with no date parsing
        // there is no early return with status 1.
        String version = workIntent.getStringExtra("version");
        String id = workIntent.getStringExtra("id");
        String password = workIntent.getStringExtra("password");

        Result result = uploadData(id, password, version);

        if ("-2".equals(result.result)) {
            showSecurityExpiredDialog();
        } else {
            Intent intent = new Intent();
            intent.setPackage(getPackageName());
            intent.setAction("WowGoHealth_GET_ECG_HR_RECORD_COUNT_BY_VERSION_SERVICE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("jsonECGHRCount", result.jsonECGHRCount);
            intent.putExtra("jsonECGHRCost", result.jsonECGHRCost);
            intent.putExtra("result", result.result);
            sendBroadcast(intent);
        }
    }

    /**
     * Every path overwrites the default status: the server's code after a completed call, -2 on a
     * handshake failure, or -1 on any other exception.
     */
    private Result uploadData(String _id, String _password, String _version) {
        Result result = new Result();
        try {
            String NAMESPACE = "http://tempuri.org/";
            String methodName = "GetECGHRRecordCountByVersion";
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
            info.setName("Version");
            info.setValue(_version);
            rpc.addProperty(info);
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
            // A missing GetECGHRRecordCountByVersionResult property throws and ends as -1.
            String resultSoap = response.getProperty("GetECGHRRecordCountByVersionResult").toString();

            if (resultSoap.equals("0")) {
                // Both figures are read only on status 0; for other codes count and cost stay 0
                // and 0.0 in the broadcast.
                int jsonECGHRCount = Integer.parseInt(response.getProperty("jsonECGHRCount").toString());
                double jsonECGHRCost = Double.parseDouble(response.getProperty("jsonECGHRCost").toString());
                result.jsonECGHRCount = jsonECGHRCount;
                result.jsonECGHRCost = jsonECGHRCost;
            }
            result.result = resultSoap;

        } catch (SSLHandshakeException e) {
            // The handshake catch comes before the generic one, so handshake failures map to -2,
            // not -1.
            result.result = Result.SECURITY_EXCEPTION_ERROR_RESULT;
        } catch (Exception e) {
            Log.i(TAG, e.toString());
            result.result = Result.DEFAULT_ERROR_RESULT;
        }
        return result;
    }

    /**
     * Holds the broadcast values; uploadData replaces the default status 1 on every path.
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
