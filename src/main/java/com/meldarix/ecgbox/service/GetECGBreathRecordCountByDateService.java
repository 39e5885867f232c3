/*
 * Asks the server for breath-record count and cost totals over a date range and broadcasts them
 * within the app. onHandleIntent reads the account, password and two dates from the intent extras.
 * uploadData collects the server ids of local breath records in that range, sends them with the
 * dates in a SOAP request and fills a Result. onHandleIntent then either shows the
 * security-expired dialog or broadcasts the totals and the result code.
 */
package com.meldarix.ecgbox.service;

import android.content.Intent;

import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGBreathRecordDataEntity;
import com.meldarix.ecgbox.database.ECGHRRecordDataEntity;

import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetECGBreathRecordCountByDateService extends ECGService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String account = intent.getStringExtra("id");
        String password = intent.getStringExtra("password");
        String startDate = intent.getStringExtra("startDate");
        String endDate = intent.getStringExtra("endDate");

        Result r = uploadData(account, password, startDate, endDate);

        // An SSL handshake failure ends here with the dialog and no broadcast, so listeners get
        // nothing for that request.
        if (SECURITY_EXCEPTION.equals(r.result)) {
            showSecurityExpiredDialog();
            return;
        }

        Intent ii = new Intent();
        // Limits delivery to receivers in this app's package.
        ii.setPackage(getPackageName());
        // This names the inherited action string, not this class: in an expression, a field name
        // takes precedence over a type with the same name.
        ii.setAction(GetECGBreathRecordCountByDateService);
        ii.addCategory(Intent.CATEGORY_DEFAULT);
        ii.putExtra("jsonECGBreathCount", r.jsonECGCount);
        ii.putExtra("jsonECGBreathCost", r.jsonECGCost);
        ii.putExtra("result", r.result);
        sendBroadcast(ii);
    }

    private Result uploadData(String account, String password, String startDate, String endDate) {
        Result r = new Result();
        try {
            // Comma-separated server ids of the local records in the date range
            StringBuilder strId = new StringBuilder();
            // substring(0, 10) keeps the first ten characters, the yyyy-MM-dd part when the extras
            // have that shape; a shorter or null extra throws, which ends as EXCEPTION.
            ArrayList<ECGBreathRecordDataEntity> list = getBreathDBHelper().getECGBreathRecordByDate(startDate.substring(0, 10), endDate.substring(0, 10));
            for (int i = 0; i < list.size(); i++) {
                // Records still holding the default server id are skipped; for ids 12, default, 30
                // the string becomes 12,30.
                if (list.get(i).getServerId() != ECGHRRecordDataEntity.DEFAULT_SERVER_ID) {
                    // The first id replaces the empty builder, so the string never starts with a
                    // comma.
                    if ((strId.toString().equals(""))) {
                        strId = new StringBuilder(String.valueOf(list.get(i).getServerId()));
                    } else {
                        strId.append(",");
                        strId.append(list.get(i).getServerId());
                    }
                }
            }

            // The full extras, time included, are parsed here and reformatted below with
            // FORMAT_ISO8601; a parse failure is caught as EXCEPTION.
            Date ds = DateFormatHelper.FORMAT.parse(startDate),
                    de = DateFormatHelper.FORMAT.parse(endDate);

            // Returns the default Result, code 1 with zero totals, without calling the server.
            if (ds == null || de == null) return r;

            SoapObject request = new SoapObject(pars.NAMESPACE, pars.GET_ECG_BREATH_RECORD_COUNT_BY_DATE_METHOD);

            PropertyInfo pi = new PropertyInfo();
            pi.setName("id");
            pi.setValue(account);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("password");
            pi.setValue(password);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("StartDate");
            pi.setValue(FORMAT_ISO8601.format(ds));
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("EndDate");
            pi.setValue(FORMAT_ISO8601.format(de));
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("strId");
            pi.setValue(strId.toString());
            request.addProperty(pi);

            // SOAP 1.1 with dotNet set for a .NET-style service; MarshalDate is registered so Date
            // values can be serialized.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            new MarshalDate().register(envelope);

            // Breath counts are requested from the ECG_HR_URL endpoint.
            HttpTransportGolden ht = new HttpTransportGolden(pars.ECG_HR_URL);
            ht.call(pars.GET_ECG_BREATH_RECORD_COUNT_BY_DATE, envelope);

            SoapObject result = (SoapObject) envelope.bodyIn;
            // The reply code sits in a property named after the method plus Result.
            String _r = result.getProperty(pars.GET_ECG_BREATH_RECORD_COUNT_BY_DATE_METHOD + "Result").toString();

            // Only code 0 carries totals; any other server code is passed on unchanged with zero
            // totals.
            if (_r.equals("0")) {
                int jsonECGBreathCount = Integer.parseInt(result.getProperty("jsonECGBreathCount").toString());
                double jsonECGBreathCost = Double.parseDouble(result.getProperty("jsonECGBreathCost").toString());

                r.jsonECGCount = jsonECGBreathCount;
                r.jsonECGCost = jsonECGBreathCost;
            }

            r.result = _r;
        } catch (SSLHandshakeException e) {
            r.result = SECURITY_EXCEPTION;
        } catch (Exception e) {
            r.result = EXCEPTION;
        }
        return r;
    }

    /**
     * Defaults stand whenever no reply fills the fields; code 1 means no server answer was read,
     * as when a date parses to null.
     */
    public static class Result {
        public double jsonECGCost;
        public int jsonECGCount;
        public String result;

        public Result() {
            jsonECGCost = 0;
            jsonECGCount = 0;
            result = "1";
        }
    }

}
