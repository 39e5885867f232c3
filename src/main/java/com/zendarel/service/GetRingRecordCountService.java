/*
 * Collects the server IDs of automatically recorded sport data from the last 100 days, sends them
 * as one comma-separated string to the history-record SOAP service, and broadcasts the returned
 * ring count and cost. getRecordCountService fills the count and cost fields only on a "0" answer.
 * onHandleIntent then reads those fields into the reply intent. A "-2" result shows the security
 * dialog and sends no broadcast.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.SportRecord;

public class GetRingRecordCountService extends MainService {
    /**
     * Public so receivers can register for this broadcast action.
     */
    public static final String ServerName = "WowGoHealth_GET_RING_RECORD_COUNT_SERVICE";

    /**
     * Raw response text, not parsed here; null until the first "0" answer, then kept across later
     * intents until another "0" answer replaces it.
     */
    private String count;
    private String cost;

    public GetRingRecordCountService() {
        super();
    }

    @Override
    public void onHandleIntent(Intent paramIntent)
    {
        String result = getRecordCountService();

        /*string result: -2:憑證過期, -1:系統異常, 0:OK
        */
        if("-2".equals(result)) {
            showSecurityExpiredDialog();
            return;
        }

        Intent rIntent = new Intent();
        rIntent.setAction(ServerName);

        rIntent.setPackage(this.getPackageName());
        rIntent.putExtra("result", result);
        rIntent.putExtra("count", count);
        rIntent.putExtra("cost", cost);
        sendBroadcast(rIntent);
    }

    private String getRecordCountService()
    {
        String dateFormat = "yyyy/MM/dd";
        String startDate;
        String endDate = "";

        // Locale.US keeps the digits and separators in ASCII whatever the device locale is,
        // matching the "yyyy/MM/dd" pattern.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        Calendar c = Calendar.getInstance();
        // The start date is today minus 100 days; the end date stays empty and goes to the query
        // as it is.
        c.add(Calendar.DATE, -100);
        startDate = sdf.format(c.getTime());
        int userID = userinfo.getUserId();

        SportRecord[] sportRecords = dbHelper.getAutoSportDataInTimeIntervalByUserId(userID, startDate, endDate);

        StringBuilder sb = new StringBuilder();

        // Joins the IDs with a comma after every entry except the last, e.g. IDs 12, 15 and 20
        // give "12,15,20"; no records gives an empty strId.
        if(sportRecords.length != 0)
        {
            for (int i = 0; i < sportRecords.length; i++) {
                sb.append(sportRecords[i].getServerId());

                if(i != (sportRecords.length -1)){
                    sb.append(",");
                }
            }
        }

        String response;
        try {
            final String namespace = "http://tempuri.org/";
            final String SOAP_ACTION = namespace + "GetRingRecordCount";
            final String METHOD_NAME = "GetRingRecordCount";
            SoapObject request = new SoapObject(namespace, METHOD_NAME);
            //Use this to add parameters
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
            pi.setValue(sb.toString());
            request.addProperty(pi);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            new MarshalDate().register(envelope);

            HttpTransportGolden transportSE = new HttpTransportGolden("https://cloud1.service-host.example/WebService/HistoryRecord.asmx");
            // With debug off, ksoap2 does not keep the request and response dumps on the
            // transport.
            transportSE.debug = false;

            transportSE.call(SOAP_ACTION, envelope);
            SoapObject sObj = (SoapObject) envelope.bodyIn;
            response = sObj.getProperty(METHOD_NAME + "Result").toString();
            // Any code other than "0" leaves count and cost as they were and is returned
            // unchanged.
            if ("0".equals(response))
            {
                count = sObj.getProperty("jsonRingCount").toString();
                cost = sObj.getProperty("jsonRingCost").toString();
            }
        } catch (SSLHandshakeException e) {
            // "-2" sends the caller to the security-expired dialog; any other exception yields
            // "-1".
            response = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            response = "-1";
        }

        return response;
    }
}
