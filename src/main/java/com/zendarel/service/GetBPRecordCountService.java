/*
 * Asks the blood-pressure web service how many records are newer than the locally stored
 * blood-pressure server version, and what downloading them costs. It then broadcasts the code with
 * the count and cost. The steps match the glucose count service, but it uses
 * dbHelper.getBPLastServerVersion and the jsonBPCount and jsonBPCost fields. getResult fills
 * recordCount and costTime, which onHandleIntent reads right after getResult returns, so the two
 * methods share that state and must run in that order.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetBPRecordCountService extends MainService
{

    /**
     * Null unless the server answered "0" or "-1", in which case receivers get null for these
     * extras.
     */
    private String recordCount;
    private String costTime;
    /**
     * Public, so receivers can register for this action by reference; no category is added to the
     * broadcast.
     */
    public static final String serviceName = "WowGoHealth_GET_BLOOD_PRESSURE_RECORD_COUNT_BY_VERSION_SERVICE";

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(serviceName);
        // getResult is evaluated before recordCount and costTime are read, so those extras hold
        // this call's values.
        broadcastIntent.putExtra("result", getResult());
        broadcastIntent.putExtra("recordCount", recordCount);
        broadcastIntent.putExtra("costTime", costTime);
        sendBroadcast(broadcastIntent);
    }

    private String getResult()
    {
        String result = "";
        // Reset on each call so an earlier intent's count and cost are never sent with a new
        // result.
        recordCount = null;
        costTime = null;

        try
        {
            SoapObject soapObject =
                    new SoapObject("http://tempuri.org/",
                            "GetBPRecordCountByVersion");
            PropertyInfo propertyInfo1 = new PropertyInfo();
            propertyInfo1.setName("id");
            propertyInfo1.setValue(userinfo.getEncryptUserName());
            soapObject.addProperty(propertyInfo1);
            PropertyInfo propertyInfo2 = new PropertyInfo();
            propertyInfo2.setName("password");
            propertyInfo2.setValue(userinfo.getEncryptUserPwd());
            soapObject.addProperty(propertyInfo2);
            PropertyInfo propertyInfo3 = new PropertyInfo();
            propertyInfo3.setName("version");
            // The last stored blood-pressure version is sent so the server counts only newer
            // records; it is read from dbHelper again for the debug log.
            propertyInfo3.setValue(dbHelper.getBPLastServerVersion());
            soapObject.addProperty(propertyInfo3);

            Log.d("GetBPRecordCountService", "version: " + dbHelper.getBPLastServerVersion());
            
            SoapSerializationEnvelope soapEnvelope =
                    new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.bodyOut = soapObject;
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(soapObject);
            new MarshalDate().register(soapEnvelope);

            HttpTransportGolden httpTransportGolden =
                    new HttpTransportGolden("https://cloud1.service.example/WebService/BloodPreasure.asmx");
            httpTransportGolden
                    .call(getApplicationContext(), "http://tempuri.org/GetBPRecordCountByVersion",
                            soapEnvelope);

            SoapObject returnData = (SoapObject)soapEnvelope.bodyIn;
            StringBuilder sb = new StringBuilder();
            sb.append("GetBPRecordCountByVersion").append("Result");
            // The reply property is the method name plus "Result"; the code stays a string and is
            // compared with equals.
            result = returnData.getProperty(sb.toString()).toString();
            Log.i("GetBPRecordCountService", "result = " + result);
            
            // Only "0" and "-1" carry jsonBPCount and jsonBPCost; for other codes the fields stay
            // null.
            if (result.equals("0") || result.equals("-1"))
            {
                recordCount = returnData.getProperty("jsonBPCount").toString();
                costTime = returnData.getProperty("jsonBPCost").toString();
            }

        }
        catch (Exception ex)
        {
            Log.i("GetBPRecordCountService", ex.toString());
            // Any exception becomes "1", which in the broadcast cannot be told apart from a server
            // code of 1.
            result = "1";
        }
        return result;
    }
    
}
