/*
 * Logs in against the authentication SOAP service on the IntentService worker thread and
 * broadcasts the outcome to receivers in this app. onHandleIntent reads the name and pwd extras
 * and hands them to GetResult. GetResult encrypts both with CryptoUtil, adds a customer id, and
 * returns the service's result text, or "404" when anything fails. The broadcast echoes the name
 * and password back and also carries an isRegister flag when the starting intent had one.
 */
package com.zendarel.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.zendarel.entity.SoHappyParameter;

import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;

public class LoginService extends IntentService {

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public LoginService() {
		super("LoginService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Intent itt = new Intent();
	
		itt.addCategory(Intent.CATEGORY_DEFAULT);		
		itt.setAction("WowGoHealth_GET_LOGIN_SERVICE");
		// Limits delivery of the broadcast, including the echoed name and password, to receivers
		// in this app's package.
		itt.setPackage(getPackageName());
		String name = intent.getStringExtra("name");
		String pwd  = intent.getStringExtra("pwd");
		String result = GetResult(name, pwd);		
		itt.putExtra("result", result);
		
		// Any non-null isRegister value, even "false", is sent on as "true". Name and pwd are
		// echoed in both branches.
		if(intent.getStringExtra("isRegister") != null)
		{
			itt.putExtra("isRegister", "true");
			itt.putExtra("name", name);
			itt.putExtra("pwd", pwd);		
		}
		else
		{
			itt.putExtra("name", name);
			itt.putExtra("pwd", pwd);
		}
		
		sendBroadcast(itt);
			
	}	
	
	protected String GetResult(String name, String pwd)
	{
		// Stays "404" if any step below throws, so receivers see this one value for network
		// errors, faults and missing properties alike.
		String strResult = "404";
		//call webservice
		try {
			
			SoHappyParameter par = new SoHappyParameter();
			
			SoapObject request;
			request = new SoapObject( "http://tempuri.org/", "LoginV2" );

			PropertyInfo userAccount = new PropertyInfo();
			userAccount.setName("userAccount");
			userAccount.setValue(CryptoUtil.getInstance().encrypt(name));
			request.addProperty(userAccount);
			
			PropertyInfo password = new PropertyInfo();
			password.setName("password");
			password.setValue(CryptoUtil.getInstance().encrypt(pwd));
			request.addProperty(password);
			
			PropertyInfo customerId = new PropertyInfo();
			customerId.setName("customerId");
			customerId.setValue(par.CUSTOMER_ID);
			request.addProperty(customerId);
			
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
			soapEnvelope.bodyOut = request;
			soapEnvelope.dotNet=true;
			soapEnvelope.setOutputSoapObject(request);
			
			MarshalDate md = new MarshalDate();
			md.register(soapEnvelope);
						
			HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://cloud.example/WebService/Authenticate.asmx");
			androidHttpTransport.call(getApplicationContext(),"http://tempuri.org/LoginV2",soapEnvelope);								

			SoapObject soapObj = (SoapObject) soapEnvelope.bodyIn;
			
			// Reads the property named "LoginV2Result" and returns its text without checking it.
			strResult = soapObj.getProperty(new StringBuilder()
					.append("LoginV2").append("Result").toString()).toString();
			
			 Log.i("LoginService", "strResult=" + strResult);

			
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return strResult;		 
	}

}
