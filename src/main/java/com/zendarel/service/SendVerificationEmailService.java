/*
 * Asks the member-registration SOAP service to send a verification email for an account and
 * broadcasts the service's reply. onHandleIntent takes the userAccount extra and passes it to
 * callService. callService encrypts the account, picks one of four language codes from the app's
 * string resources, and returns the "SendVerificationEmailV2Result" text. Any failure is swallowed
 * and gives an empty result.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.lanleto.R;

public class SendVerificationEmailService extends MainService {
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String strAccount = intent.getStringExtra("userAccount");

		Intent itt = new Intent();
		itt.setAction("WowGoHealth_SEND_VERIFICATION_EMAIL_SERVICE");
		itt.addCategory(Intent.CATEGORY_DEFAULT);
		
		itt.putExtra("result", callService(strAccount));		
		sendBroadcast(itt);
	}
	

	public String callService(String strAccount) {
		// Returned unchanged when any step throws, because the catch below does nothing.
		String result = "";
		try {
			SoapObject request = new SoapObject("http://tempuri.org/", "SendVerificationEmailV2");
			
			PropertyInfo id = new PropertyInfo();
			id.setName("userAccount");
			id.setValue(CryptoUtil.getInstance().encrypt(strAccount));
			request.addProperty(id);
			
			PropertyInfo language = new PropertyInfo();
			language.setName("language");
			// Only zh-tw, zh-cn and th-th are passed through. Any other resource value, such as
			// "ja-jp", is sent as "en-us".
			String languageName = getString(R.string.language);
			if ("zh-tw".equals(languageName)) {
				language.setValue("zh-tw");
			} else if ("zh-cn".equals(languageName)) {
				language.setValue("zh-cn");
			} else if ("th-th".equals(languageName)) {
				language.setValue("th-th");
			} else {
				language.setValue("en-us");
			}
			request.addProperty(language);

			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
			soapEnvelope.bodyOut = request;
			soapEnvelope.dotNet = true;
			soapEnvelope.setOutputSoapObject(request);

			MarshalDate md = new MarshalDate();
			md.register(soapEnvelope);

			HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://cloud.example/WebService/MemberRegister.asmx");
			androidHttpTransport.call(getApplicationContext(), "http://tempuri.org/SendVerificationEmailV2", soapEnvelope);

			SoapObject soapObj = (SoapObject) soapEnvelope.bodyIn;
			// Builds the name "SendVerificationEmailV2Result" and returns that property's text as
			// the broadcast result.
			result = soapObj.getProperty(new StringBuilder().append("SendVerificationEmailV2").append("Result").toString()).toString();

		} catch (Exception e) {

		}
		return result;
	}
	
}
