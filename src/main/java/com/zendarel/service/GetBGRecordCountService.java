/*
 * Asks a blood-glucose web service how many records are newer than the locally stored glucose
 * server version, and what downloading them costs. It then broadcasts the code, the count and the
 * cost. getResult sends the encrypted credentials and dbHelper's last glucose version, and keeps
 * the count and cost in two fields. onHandleIntent reads those fields right after getResult
 * returns, so both methods share that state. Exceptions are reported as result "1".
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

//目的: 取得血糖紀錄筆數與下載所需時間
public class GetBGRecordCountService extends MainService 
{
	private String recordCount; //血糖紀錄筆數
	private String costTime; //下載時間
	/**
	 * Private, so receivers must use this same literal string as their filter action; no category
	 * is added to the broadcast.
	 */
	private static final String serviceName = "WowGoHealth_GET_BLOODGLUCOSE_RECORD_COUNT_BY_VERSION_SERVICE";
	
	/**
	 * getResult is evaluated first, so recordCount and costTime hold this call's values when they
	 * are read below, or are null if this call did not set them.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(serviceName);  
		broadcastIntent.putExtra("result", getResult());
		broadcastIntent.putExtra("recordCount", recordCount);
		broadcastIntent.putExtra("costTime", costTime);
        sendBroadcast(broadcastIntent); 	    
	}
	
	private String getResult()
	{
		String result = "";
		// Cleared first so an earlier intent's count and cost, held by the same instance, are
		// never sent with a new result.
		recordCount = null;
		costTime = null;
		
		try
		{
			SoapObject soapObject = new SoapObject("http://tempuri.org/", 
					"GetBSRecordCountByVersion");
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
			// The version sent tells the server which records the device already has; it is read
			// from dbHelper again for the log line below.
			propertyInfo3.setValue(dbHelper.getGLULastServerVersion());
			soapObject.addProperty(propertyInfo3);
			Log.d("GetBGRecordCountService", "version: " + dbHelper.getGLULastServerVersion());
			
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);  
	        soapEnvelope.bodyOut = soapObject;  
	        soapEnvelope.dotNet = true;  
	        soapEnvelope.setOutputSoapObject(soapObject);
	        new MarshalDate().register(soapEnvelope);			
			
	        HttpTransportGolden httpTransportGolden = new HttpTransportGolden("https://cloud1.service.example/WebService/BloodSugar.asmx"); 
	        httpTransportGolden.call(getApplicationContext(), "http://tempuri.org/GetBSRecordCountByVersion", soapEnvelope);
			
	        SoapObject returnData = (SoapObject)soapEnvelope.bodyIn;
	        StringBuilder sb = new StringBuilder();
	        sb.append("GetBSRecordCountByVersion").append("Result");
	        // The code is kept as a string and compared with equals, not parsed.
	        result = returnData.getProperty(sb.toString()).toString();
            Log.i("GetBGRecordCountService", "result = " + result);
            
            // Both "0" and "-1" carry the count and cost fields; for other codes the fields stay
            // null.
            if (result.equals("0") || result.equals("-1")) 
            {            
            	recordCount = returnData.getProperty("jsonBSCount").toString();
                costTime = returnData.getProperty("jsonBSCost").toString();
			}
            
		} catch (Exception ex) {
			Log.i("GetBGRecordCountService", ex.toString());
			// Any exception in building, sending or reading the call is reported as "1", the same
			// string a server code of 1 gives.
			result = "1";	        			
		}
		return result;
	}

}
