/*
 * Asks the HRV web service for the current version of the user's ECG index results, using the
 * encrypted credentials in the inherited userInfo. It broadcasts version and status, within this
 * app's package, to the screen named by fromActivity. uploadData turns every outcome into a
 * Result. Status "0" carries the server's version, and any other server code carries version "0".
 * An SSL handshake failure gives "-2" and makes onHandleIntent show the security-expired dialog
 * instead of broadcasting; every other exception gives "-1".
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

public class GetECGIndexResultVersionService extends ECGService {
	
	private static final String TAG = "GetIdxResultVerService";
	
	@Override
	public void onCreate() {
        super.onCreate();
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		
		String fromActivity = intent.getStringExtra("fromActivity");

		Result result = uploadData();
		if("-2".equals(result.result)) {
			showSecurityExpiredDialog();
		}
		else {
			Intent indexIntent = new Intent();
			// If fromActivity matches neither screen name, the intent is sent with no action.
			if("HeartRhythmNewActivity".equals(fromActivity)) {
				indexIntent.setAction("WowGoHealth_GetECGIndexResultVersionServiceFromNew");
			} 
			else if("IndexHistoryActivity".equals(fromActivity)) {
				indexIntent.setAction("WowGoHealth_GetECGIndexResultVersionServiceFromHistory");
			}
			
			indexIntent.addCategory(Intent.CATEGORY_DEFAULT);
			indexIntent.setPackage(getPackageName());
			indexIntent.putExtra("version", result.version);
			indexIntent.putExtra("result", result.result);
			sendBroadcast(indexIntent);
		}
	}
	
	/**
	 * Defaults are version "0" and status "1". uploadData assigns the status on every normal
	 * return, so only the version default can reach a receiver.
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
			SoapObject rpc = new SoapObject("http://tempuri.org/", "GetIndexResultVersionV2");
			
			PropertyInfo ipId = new PropertyInfo();
			ipId.setName("id");
			ipId.setValue(userInfo.getEncryptUserName());
			rpc.addProperty(ipId);
			
			PropertyInfo ipPassword = new PropertyInfo();
			ipPassword.setName("password");
			ipPassword.setValue(userInfo.getEncryptUserPwd());
			rpc.addProperty(ipPassword);
			
			Log.i(TAG, rpc.getName());
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        envelope.bodyOut = rpc;
	        envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);
			new MarshalDate().register(envelope);
			HttpTransportGolden transport = new HttpTransportGolden("https://service.ecg-cloud.example/WebService/HRV.asmx");
			transport.call("http://tempuri.org/GetIndexResultVersionV2", envelope);
			
			SoapObject response = (SoapObject)envelope.bodyIn;
			
			Log.i(TAG, response.toString());
			
			// Both properties are read before the status is checked, so an exception reading
			// Version ends as "-1" even when the server sent an error code.
			String response_result = response.getProperty("GetIndexResultVersionV2Result").toString();
			String response_version = response.getProperty("Version").toString();
			
			// For example, status "0" with Version "9" gives version "9", while status "4" gives
			// version "0" and status "4".
			if(response_result.equals("0")) {
				result.version = response_version;
			}
			else {
				result.version = "0";
			}
			result.result = response_result;
		}
		catch(SSLHandshakeException e) {
			result.result = "-2";
		}
		catch (Exception e) {
			
			// This catch logs nothing, so the failure shows only as status "-1" with version "0".
			result.result = "-1";
		}
		
		return result;
	}
}
