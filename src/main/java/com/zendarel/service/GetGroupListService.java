/*
 * Requests the user's group list from the cheering web service and broadcasts it under the
 * GetGroupList_Service action. onHandleIntent reads LastUpdated from the incoming intent and lets
 * callService add the raw groupList and LastUpdate strings to the outgoing intent. It then adds
 * the result code and sends the intent.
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

public class GetGroupListService extends MainService{
	/**
	 * Broadcast action that receivers must match to get the group list.
	 */
	public final static String GetGroupList_Service="WowGoHealth_GETGROUPLIST_SERVICE";
	/**
	 * Android creates services through a public no-argument constructor.
	 */
	public GetGroupListService() 
	{
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String LastUpdated=intent.getStringExtra("LastUpdated");
		Intent intent2=new Intent();
		intent2.setAction(GetGroupList_Service);
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		String result=callService(intent2, LastUpdated);
		intent2.putExtra("result", result);
	    sendBroadcast(intent2);
	}

	
	public String callService(Intent intent, String LastUpdated)
	{
		// Stays "" if the call throws before the code is read.
		String result="";
		try 
		{	
			
			SoapObject request = new SoapObject("http://tempuri.org/","GetGroupListV2");
			
			PropertyInfo id = new PropertyInfo();
			id.setName("id");
			id.setValue(userinfo.getEncryptUserName());
			request.addProperty(id);
			
			PropertyInfo password = new PropertyInfo();
			password.setName("password");
			password.setValue(userinfo.getEncryptUserPwd());
			request.addProperty(password);
					
			PropertyInfo LastUpdated2=new PropertyInfo();
			LastUpdated2.setName("LastUpdated");
			LastUpdated2.setValue(LastUpdated);
			request.addProperty(LastUpdated2);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			MarshalDate md = new MarshalDate();
			md.register(envelope);

			HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.example/WebService/Cheering.asmx");
			ht.call(this.getApplicationContext() , "http://tempuri.org/GetGroupListV2", envelope);
			SoapObject response = (SoapObject)envelope.bodyIn;

			// groupList and LastUpdate are attached whatever the code is, and groupList is passed
			// on as unparsed text. A failure on either read leaves the intent without the later
			// extras but still returns the code already read.
			result = response.getProperty("GetGroupListV2"+"Result").toString();
			String temp=response.getProperty("groupList").toString();
			intent.putExtra("groupList", temp);
			temp=response.getProperty("LastUpdate").toString();
			intent.putExtra("LastUpdate", temp);

		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
