/*
 * Asks an authentication web service to send a password-reset email for a given address, then
 * broadcasts the server's answer. onHandleIntent reads the "email" and "languageType" extras and
 * passes them to GetResult. GetResult encrypts the email with CryptoUtil, adds a customer id and
 * the language, and calls SendEmailToResetPasswordV2. The broadcast result is the server's reply
 * text, or "false" if anything throws.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.entity.SoHappyParameter;
import com.zendarel.utility.MainService;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;

public class GetAccountAndPasswordByEmailService extends MainService{

	private static final String TAG = GetAccountAndPasswordByEmailService.class.getSimpleName(); 
	
	@Override
	public void onCreate() 
	{
	     super.onCreate();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		String email = intent.getStringExtra("email");
		String languageType=intent.getStringExtra("languageType");
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers match on this inline action string; category DEFAULT is added as well.
		broadcastIntent.setAction("WowGoHealth_GET_ACCOUNT_AND_PASSWORD_BY_EMAIL_SERVICE");		
		broadcastIntent.putExtra("result", GetResult(email,languageType));		
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Takes only the two strings, not the Intent; it is protected, so a subclass may call or
	 * override it.
	 */
	protected String GetResult(String email,String languageType)
	{
		String strResult = "";	
		try
		{	
			// Only its CUSTOMER_ID value is used.
			SoHappyParameter mPara = new SoHappyParameter();
		    
			SoapObject soapObject = new SoapObject("http://tempuri.org/", 
					"SendEmailToResetPasswordV2");		
			PropertyInfo propertyInfo = new PropertyInfo();
			propertyInfo.setName("email");
			// Only the email is encrypted; the language is sent as passed in, which is null if the
			// extra was absent.
			String encryptEmail = CryptoUtil.getInstance().encrypt(email);
			propertyInfo.setValue(encryptEmail);
			soapObject.addProperty(propertyInfo);
			
			PropertyInfo propertyInfo2 = new PropertyInfo();
			propertyInfo2.setName("customerId");
			propertyInfo2.setValue(mPara.CUSTOMER_ID);
			soapObject.addProperty(propertyInfo2);
			
			PropertyInfo propertyInfo3 = new PropertyInfo();
			propertyInfo3.setName("Language");
			propertyInfo3.setValue(languageType);
			soapObject.addProperty(propertyInfo3);	

			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);			
			soapEnvelope.bodyOut = soapObject;
			soapEnvelope.dotNet = true;
			soapEnvelope.setOutputSoapObject(soapObject);
			new MarshalDate().register(soapEnvelope);			
			
			HttpTransportGolden httpTransportGolden = new HttpTransportGolden("https://cloud1.service.example/WebService/Authenticate.asmx");
			httpTransportGolden.call(getApplicationContext(), "http://tempuri.org/SendEmailToResetPasswordV2", soapEnvelope);
			
			SoapObject returnData = (SoapObject)soapEnvelope.bodyIn;
			StringBuilder sb = new StringBuilder();
			sb.append("SendEmailToResetPasswordV2").append("Result");
			// The reply property is the method name plus "Result"; its text is returned unchanged.
			strResult = returnData.getProperty(sb.toString()).toString();
			Log.i(TAG, "strResult=" + strResult);
		}
		catch(Exception e)
		{
			// Any failure, whether network, encryption or a missing property, is reported as the
			// string "false".
			strResult = "false";
		}		
		return strResult;
	}
}
