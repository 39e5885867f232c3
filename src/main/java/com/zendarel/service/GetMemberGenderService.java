/*
 * Fetches the member's gender from the GetGenderEncrypted operation, sending the encrypted account
 * name and password. On reply code "0" the returned isMale value is decrypted with CryptoUtil and
 * kept in a field. onHandleIntent then either shows the security-expired dialog on "-2", an SSL
 * handshake failure, or broadcasts the code and the decrypted text. The action string of that
 * broadcast is the same text as ServiceName.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;

public class GetMemberGenderService extends MainService{

	/**
	 * Same text as the action broadcast by onHandleIntent, so receivers can filter on this
	 * constant.
	 */
	public static final String ServiceName = "WowGoHealth_GET_MEMBER_GENDER_SERVICE";
	
	/**
	 * Holds the decrypted text as-is, without turning it into a boolean. It stays "" until a "0"
	 * reply arrives and is not cleared afterwards.
	 */
	private String isMale = "";
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String result = getMemberGenderInfo();
		
		if("-2".equals(result))
		{
			showSecurityExpiredDialog();
		}
		else
		{
			Intent i = new Intent();                            
			i.setAction("WowGoHealth_GET_MEMBER_GENDER_SERVICE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setPackage(getPackageName());
			i.putExtra("result", result);
			i.putExtra("isMale", isMale);
			sendBroadcast(i);
		}
	}

	private String getMemberGenderInfo() {
		
		String result = "";		
		
		try {
			SoapObject request = new SoapObject("http://tempuri.org/", "GetGenderEncrypted");
			PropertyInfo userNamePi = new PropertyInfo();
			userNamePi.setName("userAccount");
			userNamePi.setValue(userinfo.getEncryptUserName());// id p0
			request.addProperty(userNamePi);
			PropertyInfo userPwdPi = new PropertyInfo();
			userPwdPi.setName("password");
			userPwdPi.setValue(userinfo.getEncryptUserPwd());// password p1
			request.addProperty(userPwdPi);
	
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
	        new MarshalDate().register(envelope);
	        HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://cloud1.health.example/WebService/Plan.asmx");
			androidHttpTransport.call("http://tempuri.org/GetGenderEncrypted", envelope);
			SoapObject soapObject = (SoapObject) envelope.bodyIn;

			result = soapObject.getProperty("GetGenderEncrypted" + "Result").toString();
			
			if(result.equals("0"))
			{
				String genderResult = soapObject.getProperty("isMale").toString();
				CryptoUtil cu = CryptoUtil.getInstance();
				// If decryption throws, the generic catch turns the result into "-1" and isMale
				// keeps its previous value.
				isMale = cu.decrypt(genderResult);
			}
		
		}
		catch (SSLHandshakeException e) {
			result = "-2";
		} 
		catch (Exception e) {
			e.printStackTrace();
			result = "-1";
		}
		return result;
	}

}
