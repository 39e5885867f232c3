/*
 * Asks the HRV web service for the current version of the user's ECG index records, using the
 * encrypted credentials in the inherited userInfo. It broadcasts the version and status to the
 * screen named by fromActivity. The reply intent is built before the call, with its action chosen
 * from fromActivity and its delivery limited to this app's package. It is sent only when
 * uploadData's status is not "-2"; that status shows the security-expired dialog instead.
 * uploadData returns a Result whose version is the server's only when the server status is "0".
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

public class GetECGIndexRecordVersionService extends ECGService {
	
	private static final String TAG = "GetIdxRecordVerService";
	
	@Override
	public void onCreate() {
        super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		String fromActivity = intent.getStringExtra("fromActivity");
		// If fromActivity matches neither screen name, the intent carries no action.
		Intent indexIntent = new Intent();
		if("HeartRhythmNewActivity".equals(fromActivity)) {
			indexIntent.setAction("WowGoHealth_GetECGIndexRecordVersionServiceFromNew");
		} 
		else if("IndexHistoryActivity".equals(fromActivity)) {
			indexIntent.setAction("WowGoHealth_GetECGIndexRecordVersionServiceFromHistory");
		}
		
		indexIntent.setPackage(getPackageName());
		indexIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		Result result = uploadData();
		if("-2".equals(result.result)) {
			showSecurityExpiredDialog();
		}
		else {
			indexIntent.putExtra("version", result.version);
			indexIntent.putExtra("result", result.result);
			sendBroadcast(indexIntent);
		}
	}
	
	/**
	 * Defaults are version "0" and status "1". uploadData assigns the status on every normal
	 * return, so "1" is never broadcast, while version "0" stays after any failure.
	 */
	public static class Result {
		public String version;
		public String result;
		public Result() {
			version = "0";
			result = "1";
		}
	}
	
	private Result uploadData() {
		
		Result result = new Result();
		
		try {
			// Create request
			SoapObject rpc = new SoapObject("http://tempuri.org/", "GetIndexRecordVersionV2");
			
			// Property which holds input parameters
			PropertyInfo ipId = new PropertyInfo();
			
			// Set Name
			ipId.setName("id");
			
			// Set Value
			ipId.setValue(userInfo.getEncryptUserName());
			
			// Add the property to request object
			rpc.addProperty(ipId);
			
			// Property which holds input parameters
			PropertyInfo ipPassword = new PropertyInfo();
			
			// Set Name
			ipPassword.setName("password");
			
			// Set Value
			ipPassword.setValue(userInfo.getEncryptUserPwd());
			
			// Add the property to request object
			rpc.addProperty(ipPassword);
			
			Log.i(TAG, rpc.getName());
			
			// Create envelope
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        envelope.bodyOut = rpc;
	        envelope.dotNet = true;
	        
	        // Set output SOAP object
	        envelope.setOutputSoapObject(rpc);
			// Registers the date marshaller so that dateTime values in the envelope map to Date
			// objects.
			new MarshalDate().register(envelope);
			
			// Create HTTP call object
			HttpTransportGolden transport = new HttpTransportGolden("https://service.ecg-cloud.example/WebService/HRV.asmx");
			transport.call("http://tempuri.org/GetIndexRecordVersionV2", envelope);
			
			// Get the response
			SoapObject response = (SoapObject)envelope.bodyIn;
			
			Log.i(TAG, response.toString());
			
			// Both properties are read before the status is checked, so an exception while reading
			// Version yields status "-1" and version "0" even when the server sent an error code.
			String response_result = response.getProperty("GetIndexRecordVersionV2Result").toString();
			String response_version = response.getProperty("Version").toString();
			
			// For example, status "0" with Version "5" gives version "5", while status "2" gives
			// version "0" and status "2".
			if(response_result.equals("0")) {
				result.version = response_version;
			}
			else {
				result.version = "0";
			}
			result.result = response_result;
		}
		catch(SSLHandshakeException e) {
			// This status makes onHandleIntent show the dialog, and the prepared intent is never
			// sent.
			result.result = "-2";
		}
		catch (Exception e) {
			// Every other exception is logged by its text and reported as "-1" with the default
			// version "0".
			Log.i(TAG, e.toString());
			result.result = "-1";
		}
		
		return result;
	}
}
