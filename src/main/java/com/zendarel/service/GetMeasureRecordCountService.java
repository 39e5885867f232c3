/*
 * Asks a SOAP web service for the measurement record count tied to the last server version stored
 * locally, and broadcasts the result code with the count and cost time. getResult makes the call
 * and, as a side effect, fills the recordCount and costTime fields that onHandleIntent reads right
 * after it.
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

public class GetMeasureRecordCountService extends MainService {
	private static final String TAG = "GetMRCountService";
	public static final String serviceName = "WowGoHealth_GET_MEASURE_RECORD_COUNT_BY_VERSION_SERVICE";
	/**
	 * Set only by getResult, and only when the server's result code is "0"; otherwise null.
	 */
	private String recordCount;
	private String costTime;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// getResult() must run before recordCount and costTime are read below, because it is what
		// fills those fields. When the result is not "0", they are null.
		Intent Result = new Intent();
		Result.setAction(serviceName);
		Result.putExtra("result", getResult());
		Result.putExtra("recordCount", recordCount);
		Result.putExtra("costTime", costTime);
		sendBroadcast(Result);
	}
	
	public String getResult() {
		String result = "1";
		// Cleared first so a failed call never broadcasts values left from an earlier intent
		// handled by the same instance.
		recordCount = null;
		costTime = null;
		try {
			String name = "GetMRecordCountByVersion";
			String soap_url = "https://cloud1.healthservice.example/WebService/Measurement.asmx";
			String methodName	= "http://tempuri.org/" + name;
			String soap_action 	=  methodName;
			SoapObject request 	= new SoapObject("http://tempuri.org/", name);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			new MarshalDate().register(envelope);
				
			PropertyInfo pi	= new PropertyInfo ();
			pi.setName("id");
			pi.setValue(userinfo.getEncryptUserName()); //getEncryptUserName
			request.addProperty(pi);		
			pi	= new PropertyInfo ();
			pi.setName("password"); 
			pi.setValue(userinfo.getEncryptUserPwd()); //getEncryptUserPwd
			request.addProperty(pi);
			pi	= new PropertyInfo ();
			pi.setName("version");
			// The version parameter comes from the local database's last stored server version.
			pi.setValue(dbHelper.getMeasureLastServerVersion());			
			request.addProperty(pi);
			HttpTransportGolden httpTransportSE;
			httpTransportSE = new HttpTransportGolden(soap_url);
			httpTransportSE.call(getApplicationContext(), soap_action, envelope);
			SoapObject rsRequest = (SoapObject) envelope.bodyIn;
			result = rsRequest.getProperty(name+"Result").toString();
			
			Log.i(TAG, "result = "+result);
			if(result.equals("0")){
				// If jsonMCost is missing, the exception leaves recordCount set while the result
				// becomes "1".
				recordCount = rsRequest.getProperty("jsonMCount").toString();
				costTime = rsRequest.getProperty("jsonMCost").toString();
			}
			
		} catch (Exception e) {
			Log.i(TAG, e.toString());
			// Any failure, such as a network error or a missing property, yields "1", the same
			// code as the starting value.
			result = "1";
		}
		return result;
	}	
}
