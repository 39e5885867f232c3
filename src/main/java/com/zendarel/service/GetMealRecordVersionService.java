/*
 * Calls GetCalorieRecordVersion with the encrypted account name and password. On reply code "0" it
 * keeps the returned Version string in a field. onHandleIntent shows the security-expired dialog
 * when the code is "-2", which comes from an SSL handshake failure. Otherwise it broadcasts the
 * code and the version to receivers in this package. Any other exception turns the code into "-1".
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetMealRecordVersionService extends MainService{
	/**
	 * Never cleared between calls, so a reply other than "0" broadcasts the last stored version,
	 * or "" on a fresh instance.
	 */
	private String version="";
	
	private static final String TAG = "GetMealRecordVersion";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onHandleIntent(Intent intent) {
		String result = getMealVersionResult();
		if("-2".equals(result))
		{
			showSecurityExpiredDialog();
		}
		else
		{
			Intent i = new Intent();                            
			i.setAction("WowGoHealth_GET_MEAL_RECORD_VERSION_SERVICE");                       
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setPackage(getPackageName());
			i.putExtra("result", result);
			i.putExtra("version", version);
			sendBroadcast(i);
		}
	}

	private String getMealVersionResult() {
		String result = "";		
		
		try {
			SoapObject request = new SoapObject("http://tempuri.org/", "GetCalorieRecordVersion");
			PropertyInfo pi = new PropertyInfo();
			pi.setName("id");
			pi.setValue(userinfo.getEncryptUserName());// id p0
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("password");
			pi.setValue(userinfo.getEncryptUserPwd());// password p1
			request.addProperty(pi);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
	        new MarshalDate().register(envelope);

			HttpTransportGolden httpTransport = new HttpTransportGolden("https://cloud1.health.example/WebService/HistoryRecord.asmx");
			httpTransport.call("http://tempuri.org/GetCalorieRecordVersion", envelope);
			
			SoapObject soapObject = (SoapObject) envelope.bodyIn;
			
			// Any code other than "0" is passed on to receivers unchanged, and the Version
			// property is not read in that case.
			result = soapObject.getProperty("GetCalorieRecordVersion" + "Result").toString();
			Log.i(TAG, "result ="+result);
			if(result.equals("0"))
			{
				version = soapObject.getProperty("Version").toString();
			}
		}
		catch (SSLHandshakeException e) {
			result = "-2";
		} 
		catch (Exception e) {
			// A failure at any step, including a reply missing the expected property, ends up here
			// as "-1".
			e.printStackTrace();
			result = "-1";
		}
		return result;
	}
}
