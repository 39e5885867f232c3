/*
 * Links a device to the user's account through a SOAP call that carries the device id, serial
 * number, user key, app password and last-update time. onHandleIntent reads these five values from
 * the intent extras, passes them to callService and broadcasts under ServiceName. Unlike the
 * wristband service, the broadcast carries only the result. callService sends the credentials from
 * userinfo, converts the app password from hexadecimal first, and returns the server's Result text
 * or "" on any exception.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class AddUserKeyByUserA2Service extends MainService {
    public static final String ServiceName = "WowGoHealth_ADD_USER_KEY_BY_USER_A2_SERVICE";
	
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	String DeviceId = intent.getStringExtra("DeviceId");
    	String DeviceSN = intent.getStringExtra("DeviceSN");
    	String UserKey = intent.getStringExtra("UserKey");
    	String PasswordForApp = intent.getStringExtra("PasswordForApp");
    	String LastUpdated = intent.getStringExtra("LastUpdated");
    	 	
		String result = callService(DeviceId, DeviceSN, UserKey, PasswordForApp, LastUpdated);
		
		Intent newintent = new Intent();
		newintent.setAction(ServiceName);
		newintent.addCategory(Intent.CATEGORY_DEFAULT);
		newintent.putExtra("result", result);
		sendBroadcast(newintent);
	}

	public String callService(String DeviceId, String DeviceSN, String UserKey, String PasswordForApp, String LastUpdated) {
	
		String result = "";
		
		try {
			String methodName = "AddUserKeyByUserA2";
			par.getClass();
    		String nameSpace = "http://tempuri.org/";
    		SoapObject soapObject = new SoapObject(nameSpace, methodName);
    		
    		PropertyInfo pi = new PropertyInfo();
    		pi.setName("userAccount");
    		pi.setValue(userinfo.getEncryptUserName());
    		soapObject.addProperty(pi);
    	
    		pi = new PropertyInfo();
    		pi.setName("password");
    		pi.setValue(userinfo.getEncryptUserPwd());
    		soapObject.addProperty(pi);
    		
    		pi = new PropertyInfo();
    		pi.setName("DeviceId");
    		pi.setValue(DeviceId);
    		soapObject.addProperty(pi);
    		
    		pi = new PropertyInfo();
    		pi.setName("DeviceSN");
    		pi.setValue(DeviceSN);
    		soapObject.addProperty(pi);
    		
    		pi = new PropertyInfo();
    		pi.setName("UserKey");
    		pi.setValue(UserKey);
    		soapObject.addProperty(pi);
    		
    		// the app password arrives as a hex string and is sent as an int
    		int passwordForApp = (int)Long.parseLong(PasswordForApp,16);
    		// For example "1A" becomes 26, and "FFFFFFFF" parses as 4294967295 and becomes -1
    		// after the cast. Digits beyond 32 bits are dropped, and a null or non-hex string
    		// throws, so the method returns "".
    		pi = new PropertyInfo();
    		pi.setName("PasswordForApp");
    		pi.setValue(passwordForApp);
    		soapObject.addProperty(pi);
    		
    		pi = new PropertyInfo();
    		pi.setName("LastUpdated");
    		pi.setValue(LastUpdated);
    		soapObject.addProperty(pi);

	    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    	envelope.bodyOut = soapObject;
	    	envelope.dotNet = true;
	    	envelope.setOutputSoapObject(soapObject);
	
	    	MarshalDate md = new MarshalDate();
	    	md.register(envelope);
	    	
	    	par.getClass();
	    	HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.health.example/WebService/SP.asmx");
	
	    	par.getClass();
	    	// This call passes getApplication() as the context, where the sibling services pass
	    	// getApplicationContext().
	    	ht.call(getApplication(), nameSpace + methodName, envelope);
	    	SoapObject so = (SoapObject) envelope.bodyIn;
	    	
	    	// The result text is passed through unchanged; callers must interpret the server's
	    	// code themselves.
	    	result = so.getProperty(methodName + "Result").toString();
			
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}
		return result;

	}
}
