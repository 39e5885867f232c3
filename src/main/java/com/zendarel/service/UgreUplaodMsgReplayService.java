/*
 * Posts a reply to a message on the cheering SOAP service and broadcasts the outcome.
 * onHandleIntent passes its whole intent to uploadData. uploadData sends the encrypted credentials
 * with the messId and message extras and returns the "UploadMessageReplayResult" text. On failure
 * it returns the exception's message instead, so the result extra holds either the service reply
 * or error text, and that text may be null.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class UgreUplaodMsgReplayService extends MainService {
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent itt = new Intent();
		// UgreUploadMyMsgService broadcasts under this same action, so a receiver for it gets
		// results from both services.
		itt.setAction("WowGoHealth_UPLOAD_MSG_REPLY_SERVICE");
		itt.addCategory(Intent.CATEGORY_DEFAULT);
		//call webservice
		String resultStr = uploadData(intent);
		itt.putExtra("result", resultStr);
		sendBroadcast(itt);
	}
	
	public String uploadData(Intent intent)
	{
		
		try {
			SoapObject request;
			request = new SoapObject( "http://tempuri.org/", "UploadMessageReplay" );
			
			PropertyInfo ui_id = new PropertyInfo();
			ui_id.setName("id");
			ui_id.setValue(userinfo.getEncryptUserName());
			request.addProperty(ui_id);
						
			PropertyInfo ui_pwd = new PropertyInfo();
			ui_pwd.setName("password");
			ui_pwd.setValue(userinfo.getEncryptUserPwd());
			request.addProperty(ui_pwd);
			
			PropertyInfo mess_id = new PropertyInfo();
			mess_id.setName("messId");
			// getStringExtra yields null for a missing extra, and that null goes into the request
			// unchanged. The same holds for message below.
			mess_id.setValue(intent.getStringExtra("messId"));
			request.addProperty(mess_id);
			
			PropertyInfo message = new PropertyInfo();
			message.setName("message");
			message.setValue(intent.getStringExtra("message"));
			request.addProperty(message);
			
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);	
			soapEnvelope.bodyOut = request;
			soapEnvelope.dotNet=true;
			soapEnvelope.setOutputSoapObject(request);
			
			MarshalDate md = new MarshalDate();
			md.register(soapEnvelope);
							
			HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://cloud.example/WebService/Cheering.asmx");
			androidHttpTransport.call(getApplicationContext(),"http://tempuri.org/UploadMessageReplay",soapEnvelope);								
					
			
			SoapObject soapObj = (SoapObject) soapEnvelope.bodyIn;	
			// Only a successful call reaches this return. Every exception path returns from the
			// catch instead.
			return soapObj.getProperty("UploadMessageReplayResult").toString();		
			
		} catch (Exception e) {
			// A receiver cannot tell error text from a service reply by type, since both arrive as
			// the same string extra.
			return e.getMessage();
		}		
		
	}	 
	
}
