/*
 * Builds two comma-separated lists from the user's local meal records, their server ids and their
 * update dates, and sends them with the encrypted account name and password to the
 * GetDietRecordCount SOAP operation. A record with no update date gets the fixed default
 * "1900-01-01 00:00:00". The reply code comes back as a string, and on "0" the count and cost
 * fields are also filled from the reply. onHandleIntent runs the call first. On "-2", an SSL
 * handshake failure, it shows the security-expired dialog; on any other code it broadcasts the
 * code, count and cost to receivers in this package.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.MealRecord;

public class GetMealRecordCountService extends MainService{
	private final static String TAG = "GetMealRecordCount";
	
	/**
	 * Count and cost are set only on a "0" reply and are never reset, so any other reply
	 * broadcasts whatever was stored last, which is 0 on a fresh instance.
	 */
	private int jsonMealCount = 0;
	private double jsonMealCost = 0;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
    
	@Override
	public void onHandleIntent(Intent intent) {
		String result = getCountResult();
		if("-2".equals(result))
		{
			showSecurityExpiredDialog();
		}
		else
		{
			Intent i = new Intent("WowGoHealth_GET_MEAL_RECORD_COUNT_SERVICE");                            
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setPackage(getPackageName());
			i.putExtra("result", result);
			i.putExtra("count", jsonMealCount);
			i.putExtra("cost", jsonMealCost);
			sendBroadcast(i);
		}
	}
	
	private String getCountResult() {
		String result="";		
		
		try
		{
			StringBuilder tempId=new StringBuilder();
			StringBuilder tempUpDate=new StringBuilder();
			MealRecord [] data=dbHelper.getMealRecordByUserId(userinfo.getUserId());
			Log.d(TAG, "data.length="+data.length);
			
			// The id list and date list stay aligned by position. For example, record id 5 with a
			// date and id 7 with a blank date give "5,7" and "<date of 5>,1900-01-01 00:00:00". An
			// empty array sends two empty strings.
			for(int i=0;i<data.length;i++)
			{
				tempId.append("").append(data[i].getServerId());
				if(data[i].getMealUpdateDate()!=null && data[i].getMealUpdateDate().trim().length() > 0)
				{
					tempUpDate.append(data[i].getMealUpdateDate());
				}
				else
				{
					tempUpDate.append("1900-01-01 00:00:00");
				}
				
				// The separator goes after every element except the last, so neither list has a
				// trailing comma.
				if(i!=data.length-1){
					tempId.append(",");
					tempUpDate.append(",");
				}
			}

			Log.i(TAG, "id="+tempId);
			Log.i(TAG, "date="+tempUpDate);
	
			SoapObject request = new SoapObject("http://tempuri.org/", "GetDietRecordCount");
			
			PropertyInfo pi = new PropertyInfo();
			pi.setName("userAccount");
			pi.setValue(userinfo.getEncryptUserName());
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("password");
			pi.setValue(userinfo.getEncryptUserPwd());
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("strId");
			pi.setValue(tempId.toString());
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("strUpdateDate");
			pi.setValue(tempUpDate.toString());
			request.addProperty(pi);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
	        new MarshalDate().register(envelope);

			HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://cloud1.health.example/WebService/HistoryRecord.asmx");
			androidHttpTransport.call("http://tempuri.org/GetDietRecordCount", envelope);
			
			SoapObject soapObject = (SoapObject) envelope.bodyIn;			
			
			result = soapObject.getProperty("GetDietRecordCountResult").toString();
		
			// If either value is not numeric, parsing throws and the result becomes "-1", even
			// though the count may already have been assigned.
			if(result.equals("0")){
				jsonMealCount = Integer.parseInt(soapObject.getProperty("jsonMealCount").toString());
				jsonMealCost = Double.parseDouble(soapObject.getProperty("jsonMealCost").toString());
			}
		}
		catch (SSLHandshakeException e) {
			result = "-2";
		}
		catch (Exception e)
		{
			Log.d(TAG, "error: "+ e);
			result = "-1";
		}
		return result;
	}
}
