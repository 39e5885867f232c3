/*
 * Queries the blood pressure web service for the latest record version and broadcasts the outcome.
 * onHandleIntent builds an intent with the serviceName action and runs getResult, which makes the
 * SOAP call with the account values from the inherited userinfo. It then attaches both the result
 * code and the version field before sending. getResult fills version only when the server answers
 * "0", so the broadcast must read it after that call.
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

public class GetBPRecordVersionService extends MainService{
	/**
	 * Broadcast action; receivers must filter on this exact string to get the result and version
	 * extras.
	 */
	public final static String serviceName = "WowGoHealth_GET_BLOOD_PRESSURE_VERSION_SERVICE";
	/**
	 * Kept as a field so getResult can hand it to onHandleIntent; when the code is not "0" it
	 * keeps any earlier value, or null if never set.
	 */
	private String version;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent intentBP=new Intent();
		intentBP.setAction(serviceName);
		intentBP.addCategory(Intent.CATEGORY_DEFAULT);
		String result=getResult();
		intentBP.putExtra("result", result);//result of the version query
		intentBP.putExtra("version", version);//get newest Version
		sendBroadcast(intentBP);
	}
	  
	private String getResult()
	{
    	String result="1";
		try 
		{	
			
			SoapObject request = new SoapObject("http://tempuri.org/","GetBPRecordVersion");
			
			PropertyInfo id = new PropertyInfo();
			id.setName("id");
			id.setValue(userinfo.getEncryptUserName());
			request.addProperty(id);
			
			PropertyInfo password = new PropertyInfo();
			password.setName("password");
			password.setValue(userinfo.getEncryptUserPwd());
			request.addProperty(password);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			MarshalDate md = new MarshalDate();
			md.register(envelope);
			
			HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.example/WebService/BloodPreasure.asmx");
			ht.call(this.getApplicationContext() , "http://tempuri.org/GetBPRecordVersion", envelope);
			SoapObject response = (SoapObject)envelope.bodyIn;
			
			result = response.getProperty("GetBPRecordVersion"+"Result").toString();
			Log.i("GetBPRecordVerService","result ="+result);
			if(result.equals("0")){
				version=response.getProperty("Version").toString();
			}
			
		} 
		catch (Exception e) {
			Log.d("GetBPRecordVerService", e.toString());
			result="1";
		}
		
		return result;
	}
}
