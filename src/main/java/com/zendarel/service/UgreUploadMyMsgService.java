/*
 * Posts one message to a list of groups on the cheering SOAP service and broadcasts the outcome.
 * onHandleIntent passes its intent to uploadData. uploadData sends the encrypted credentials with
 * the message and groupIdFList extras and returns the "UploadMessageByGroupIdListResult" text, or
 * "" when the call fails. The stack trace of a failure is printed, but it is not passed to
 * receivers.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class UgreUploadMyMsgService extends MainService {
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent itt = new Intent();
		// This is the same action the reply upload service broadcasts, so receivers get both kinds
		// of result under one action.
		itt.setAction("WowGoHealth_UPLOAD_MSG_REPLY_SERVICE");
		itt.addCategory(Intent.CATEGORY_DEFAULT);
		//call webservice
		String resultStr = uploadData(intent);
		itt.putExtra("result", resultStr);
		sendBroadcast(itt);
	}
	
	public String uploadData(Intent intent)
	{
		
		// Stays empty if any step throws, which is how receivers see a failure.
		String result = "";
		try {
			SoapObject request;
			request = new SoapObject( "http://tempuri.org/", "UploadMessageByGroupIdList" );
			
			PropertyInfo ui_id = new PropertyInfo();
			ui_id.setName("id");
			ui_id.setValue(userinfo.getEncryptUserName());
			request.addProperty(ui_id);
						
			PropertyInfo ui_pwd = new PropertyInfo();
			ui_pwd.setName("password");
			ui_pwd.setValue(userinfo.getEncryptUserPwd());
			request.addProperty(ui_pwd);
			
			PropertyInfo message = new PropertyInfo();
			message.setName("message");
			message.setValue(intent.getStringExtra("message"));
			request.addProperty(message);
			
			PropertyInfo groupId_list = new PropertyInfo();
			groupId_list.setName("groupIdFList");
			// The group list is forwarded as one string exactly as received. No splitting or
			// checking happens here.
			groupId_list.setValue(intent.getStringExtra("groupIdFList"));
			request.addProperty(groupId_list);
			
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);	
			soapEnvelope.bodyOut = request;
			soapEnvelope.dotNet=true;
			soapEnvelope.setOutputSoapObject(request);
			
			MarshalDate md = new MarshalDate();
			md.register(soapEnvelope);
							
			HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://cloud.example/WebService/Cheering.asmx");
			androidHttpTransport.call(getApplicationContext(),"http://tempuri.org/UploadMessageByGroupIdList",soapEnvelope);								
					
			SoapObject soapObj = (SoapObject) soapEnvelope.bodyIn;
			// Builds the name "UploadMessageByGroupIdListResult" and takes that property's text as
			// the result.
			result = soapObj.getProperty(new StringBuilder().append("UploadMessageByGroupIdList").append("Result").toString()).toString();	
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  result;
	
	}	 
	
}
