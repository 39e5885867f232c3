/*
 * Asks the ECG web service, through one SOAP 1.1 call, for the current version of the heart-rate
 * records that belong to the id and password passed in the intent. It then reports the answer by
 * broadcast. onHandleIntent reads the two extras, and uploadData turns every outcome into a Result
 * holding a version string and a status code. onHandleIntent then shows the inherited
 * security-expired dialog for status "-2", or otherwise broadcasts version and status under a
 * fixed action.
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

public class GetECGHRRecordVersionService extends ECGService {
	
	private static final String TAG = "GetVersionService";
	
	@Override
	public void onCreate() {
        super.onCreate();
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Both extras go into the request unchanged; here the credentials come from the caller,
		// not from the inherited userInfo as in the index services.
		String id = intent.getStringExtra("id");
		String password = intent.getStringExtra("password");
		Result result = uploadData(id, password);
		// Status "-2" comes only from an SSL handshake failure in uploadData, and in that case
		// nothing is broadcast.
		if("-2".equals(result.result)) {
			showSecurityExpiredDialog();
		}
		else {
			Intent queryIntent = new Intent();
			queryIntent.setAction("WowGoHealth_GET_ECG_HR_RECORD_VERSION_SERVICE");
			queryIntent.addCategory(Intent.CATEGORY_DEFAULT);
			queryIntent.putExtra("version", result.version);
			queryIntent.putExtra("result", result.result);
			sendBroadcast(queryIntent);
		}
	}
	
	/**
	 * Defaults are version "0" and status "1". uploadData overwrites the status on every normal
	 * return, because both the try and each catch assign it, so "1" never reaches a receiver;
	 * version "0" remains after any failure.
	 */
	public static class Result {
		public String version;
		public String result;
		public Result() {
			version = "0";
			result = "1";
		}
	}
	
	private Result uploadData(String id, String password) {
		
		Result result = new Result();
		
		try {
			
			SoapObject rpc = new SoapObject("http://tempuri.org/", "GetECGHRRecordVersion");
			
			PropertyInfo ipId = new PropertyInfo();
			ipId.setName("id");
			ipId.setValue(id);
			rpc.addProperty(ipId);
			
			PropertyInfo ipPassword = new PropertyInfo();
			ipPassword.setName("password");
			ipPassword.setValue(password);
			rpc.addProperty(ipPassword);
			
			Log.i(TAG, rpc.getName());
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        envelope.bodyOut = rpc;
	        // dotNet mode makes ksoap2 write the parameters in the form an ASP.NET asmx endpoint
	        // expects.
	        envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);
			new MarshalDate().register(envelope);
			HttpTransportGolden transport = new HttpTransportGolden("https://service.ecg-cloud.example/WebService/ECG.asmx");
			transport.call("http://tempuri.org/GetECGHRRecordVersion", envelope);
			
			// Any failure from here on, including a body that is not a SoapObject or a missing
			// property, falls to the catch-all and gives status "-1".
			SoapObject response = (SoapObject)envelope.bodyIn;
			
			Log.i(TAG, response.toString());
			
			String response_result = response.getProperty("GetECGHRRecordVersionResult").toString();
			String response_version = response.getProperty("Version").toString();
			
			// Only server status "0" keeps the returned version: status "0" with Version "17"
			// gives version "17", while status "3" gives version "0" and status "3".
			if(response_result.equals("0")) {
				result.version = response_version;
			}
			else {
				result.version = "0";
			}
			result.result = response_result;
		}
		catch(SSLHandshakeException e) {
			// a failed SSL handshake is reported as "-2" (security expired)
			result.result = "-2";
		}
		catch (Exception e) {
			Log.i(TAG, e.toString());
			result.result = "-1";
		}
		
		return result;
	}
}
