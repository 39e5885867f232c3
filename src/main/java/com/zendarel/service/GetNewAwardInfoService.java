/*
 * Fetches the award wall page HTML from a SOAP web service, stores it in the local database and
 * broadcasts it together with the result code. onHandleIntent requires non-empty stored
 * credentials, then lets getNewAwardInfo fill the broadcast Intent before sending it. The request
 * carries the encrypted user name and password, a language code and the version "a1.2".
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

import tw.com.lanleto.R;

/**<br>取得勳章牆網頁清單
 */
public class GetNewAwardInfoService extends MainService {
	
	public GetNewAwardInfoService() {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if((userinfo.getUserName()	!= null) &&
					(userinfo.getUserPwd()	!= null) &&
					(userinfo.getUserName().length() > 0) &&
					(userinfo.getUserPwd().length() > 0))				
			{
				Intent mIntent = new Intent();
				mIntent.setAction("WowGoHealth_GET_NEW_AWARD_INFO");
				mIntent.addCategory(Intent.CATEGORY_DEFAULT);
				getNewAwardInfo(mIntent);
				// Sent even when getNewAwardInfo hit an exception, in which case neither extra is
				// present.
				sendBroadcast(mIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * 從服務取得勳章牆網頁
	 * @param Result 回傳結果的Intent
	 */
	public void getNewAwardInfo(Intent Result){
		HttpTransportGolden httpTransportSE;
		try {
			SoHappyParameter par = new SoHappyParameter();
			String soap_url 					= "https://cloud1.healthservice.example/WebService/Home.asmx";
			String soap_action 					= "http://tempuri.org/GetNewAwardInfo_v2";
			String name = "GetNewAwardInfo_v2";
			SoapObject request 					= new SoapObject("http://tempuri.org/", name);
			SoapSerializationEnvelope envelope 	= new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			new MarshalDate().register(envelope);
			// Stays empty unless new HTML arrives, so the infohtml extra is "" for a non-zero code
			// or empty content.
			String infoHtml_ = "";
			PropertyInfo pi	= new PropertyInfo ();
			pi.setName("id");				
			pi.setValue(userinfo.getEncryptUserName()); 
			request.addProperty(pi);
			pi	= new PropertyInfo ();
			pi.setName("password"); 
			pi.setValue(userinfo.getEncryptUserPwd());
			request.addProperty(pi);
			PropertyInfo lang = new PropertyInfo();
			lang.setName("language");
			// Any language code other than the four listed falls back to "en-us".
			String lang_zh = getString(R.string.language);
			if("zh-tw".equals(lang_zh)){
			    lang.setValue("zh-tw");
			}else if("zh-cn".equals(lang_zh)){
			    lang.setValue("zh-cn");
			}else if("en-us".equals(lang_zh)){
				lang.setValue("en-us");
			}else if("th-th".equals(lang_zh)){
				lang.setValue("th-th");
			}else{
				lang.setValue("en-us");
			}
			request.addProperty(lang);
			PropertyInfo version = new PropertyInfo();
			version.setName("version");
			version.setValue("a1.2");
			request.addProperty(version);
			
			httpTransportSE = new HttpTransportGolden(soap_url);
			httpTransportSE.call(getApplicationContext(), soap_action, envelope);
			SoapObject rsRequest = (SoapObject) envelope.bodyIn;
			String result = rsRequest.getProperty("GetNewAwardInfo_v2Result").toString();
			Log.i("GetNewAwardInfoService", "result ="+result);
			// The HTML is stored as received, without decryption, and only on result "0"; empty
			// text or "anyType{}" leaves the database unchanged.
			if(result.equals("0")){
				//取得infoHtml
				String receiveHtml = rsRequest.getProperty("infoHtml").toString();
				if(!receiveHtml.equals("anyType{}") && (receiveHtml.length()>0)){
				    infoHtml_ = receiveHtml;
			    	dbHelper.UpdateHtml(userinfo.getUserId(),"ol_MeAwardHtml",infoHtml_);
			    }
			}
			// Both extras are set only if everything above succeeded; an exception earlier skips
			// them both.
			Result.putExtra("infohtml", infoHtml_);
			Result.putExtra("result", result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
