/*
 * Fetches the Me home page HTML from a SOAP web service and reports the call's result code by
 * broadcast. onHandleIntent first checks that stored credentials exist, then creates the broadcast
 * Intent, hands it to getMeMainInfo to be filled and sends it. getMeMainInfo sends the encrypted
 * user name and password with a language code and the version "4.0". It decrypts the returned
 * infoHtml, stores it through dbHelper for the current user, and copies the raw result code into
 * the Intent.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.entity.SoHappyParameter;
import com.zendarel.utility.MainService;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.lanleto.R;

/**
 * 取得Me主頁網頁清單
 */
public class GetMeMainService extends MainService{
	
	public GetMeMainService() {
	
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Both user name and password must be non-null and non-empty; otherwise nothing is
			// requested and no broadcast is sent at all.
			if((userinfo.getUserName()	!= null) &&
					(userinfo.getUserPwd()	!= null) &&
					(userinfo.getUserName().length() > 0) &&
					(userinfo.getUserPwd().length() > 0))				
			{
				Intent mIntent = new Intent();
				mIntent.setAction("WowGoHealth_GET_ME_MAIN_INFO");
				mIntent.addCategory(Intent.CATEGORY_DEFAULT);
				getMeMainInfo(mIntent);
				// Sent even when getMeMainInfo failed inside its own catch, in which case the
				// Intent carries no "result" extra.
				sendBroadcast(mIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * 從服務取得Me主頁資訊
	 * @param Result 回傳結果的Intent
	 */
	public void getMeMainInfo(Intent Result){
		HttpTransportGolden httpTransportSE;
		try {
			SoHappyParameter par = new SoHappyParameter();
			String soap_url 					= "https://cloud1.healthservice.example/WebService/Home.asmx";
			String soap_action 					= "http://tempuri.org/GetNewHomeInfo_v4";
			String name 						= "GetNewHomeInfo_v4";
			
			SoapObject request 					= new SoapObject("http://tempuri.org/", name);
			SoapSerializationEnvelope envelope 	= new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			new MarshalDate().register(envelope);
			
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
			
			// The app's language resource is passed through only when it is one of the four listed
			// codes; any other value, such as "ja-jp", falls back to "en-us".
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
			version.setValue("4.0");
			request.addProperty(version);
			httpTransportSE = new HttpTransportGolden(soap_url);
			httpTransportSE.call(getApplicationContext(), soap_action, envelope);
			SoapObject rsRequest = (SoapObject) envelope.bodyIn;
			//取得infoHtml並解密
			String  infoHtml =CryptoUtil.getInstance().decrypt(rsRequest.getProperty("infoHtml").toString());
            // The decrypted HTML is saved under "ol_MeHtml" whatever the result code is; empty
            // text and the literal "anyType{}" make no database update.
            if(infoHtml.length()>0 && ! infoHtml.equals("anyType{}")){
            	dbHelper.UpdateHtml(userinfo.getUserId(),"ol_MeHtml",infoHtml);
            }
			// Read after the HTML is saved, so a missing result property still leaves the new HTML
			// stored but throws before the "result" extra is set.
			String rsSoapObject = rsRequest.getProperty(name+"Result").toString();
			Result.putExtra("result", rsSoapObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
