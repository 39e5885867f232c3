/*
 * Downloads the signed-in user's sport settings from a SOAP web service, stores them in the local
 * database, then broadcasts a status code. onHandleIntent calls downloadData, which sends the
 * encrypted account name and password from the inherited userinfo. It parses the reply, and for
 * code "0" turns each JSON element into a SportConfig saved through dbHelper. The string it
 * returns becomes the "result" extra.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.SportConfig;

public class DownLoadSportConfigService extends MainService
{
	private static final String TAG = DownLoadSportConfigService.class.getSimpleName();

	/**
	 * Used as the broadcast action, so receivers must filter on this exact string; it is public so
	 * other classes can refer to it.
	 */
	public static final String ServiceName = "WowGoHealth_DOWN_LOAD_SPORT_CONFIG_SERVICE";

	    public DownLoadSportConfigService() {
	       
	    }

	    @Override
	    public void onCreate() 
	    {
	        super.onCreate();
	    }	

	    @Override
	    protected void onHandleIntent(Intent intent) 
	    {	    	
	        Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ServiceName);  
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// downloadData runs synchronously here, so the broadcast is sent only after the
			// network call and any database writes have finished.
			broadcastIntent.putExtra("result", downloadData());			
			sendBroadcast(broadcastIntent); 
	    }
	        	
		private String downloadData() {
			// Stays empty if an exception occurs before a result code is handled, or if the server
			// returns a code other than 0, 1 or 3.
			String result = "";
			try {			
				SoapObject soapObject = new SoapObject
						("http://tempuri.org/", "GetSportConfigRecord");				
				PropertyInfo propertyInfo1 = new PropertyInfo();
				propertyInfo1.setName("userAccount");
				propertyInfo1.setValue(userinfo.getEncryptUserName());
				soapObject.addProperty(propertyInfo1);
				PropertyInfo propertyInfo2 = new PropertyInfo();
				propertyInfo2.setName("password");
				propertyInfo2.setValue(userinfo.getEncryptUserPwd());
				soapObject.addProperty(propertyInfo2);
				
				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);			
				soapEnvelope.bodyOut = soapObject;
				// dotNet mode makes ksoap2 format the request for a .NET web service; the
				// namespace and SOAP action must match the service's tempuri.org names.
				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(soapObject);
				// Registers MarshalDate so Date values can be serialised in this envelope.
				new MarshalDate().register(soapEnvelope);			
				
				HttpTransportGolden httpTransportGolden = new HttpTransportGolden("https://cloud1.service.example/WebService/HistoryRecord.asmx");
				httpTransportGolden.call(getApplicationContext(), "http://tempuri.org/GetSportConfigRecord", soapEnvelope);
				
				SoapObject returnData = (SoapObject)soapEnvelope.bodyIn;
				// Integer.parseInt throws on a non-numeric result, which goes to the catch and
				// leaves result empty.
				int resultCode = Integer.parseInt(returnData.getProperty("GetSportConfigRecordResult").toString());
				String jsonSportConfig = returnData.getPrimitivePropertySafelyAsString("jsonSportConfig");
				Log.i(TAG, "result = " + resultCode);
				Log.i(TAG, "jsonSportConfig = " + jsonSportConfig);
								
				if (resultCode == 0) 
				{
					result = "0";
					
					JSONArray jsonArray = new JSONArray(jsonSportConfig);
					
					Locale locale = Locale.getDefault();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", locale);
					Calendar calendar = Calendar.getInstance();
					// One timestamp in the device's default locale, in yyyy/MM/dd HH:mm form, is
					// shared by every record written in this pass.
					String updateTime = sdf.format(calendar.getTime());
					
					for (int i = 0; i < jsonArray.length(); i++) 
					{
						int TargetFootSteps = jsonArray.getJSONObject(i).getInt("TargetFootSteps");
						int RemindInterval = jsonArray.getJSONObject(i).getInt("RemindInterval");
						String RemindStartTime = jsonArray.getJSONObject(i).getString("RemindStartTime");
						String RemindEndTime = jsonArray.getJSONObject(i).getString("RemindEndTime");
						String RemindLED = jsonArray.getJSONObject(i).getString("RemindLED");
						String RemindShock = jsonArray.getJSONObject(i).getString("RemindShock");
						String SuccessiveMeasure = jsonArray.getJSONObject(i).getString("SuccessiveMeasure");
						int userId = userinfo.getUserId();
						SportConfig sportConfig = new SportConfig(userId, TargetFootSteps, RemindInterval, RemindStartTime, RemindEndTime, RemindLED, RemindShock, SuccessiveMeasure, updateTime);
						
						// The user's configs are deleted before each insert, so one row per user
						// remains; with a three-element array, the third element's settings are
						// what is stored.
						dbHelper.deleteSportConfigByUserId(userinfo.getUserId());
						dbHelper.addSportConfig(sportConfig);						
					}
					
				}				
				else if (resultCode == 1) 
				{
					Log.i(TAG, "使用者認證失敗");
					result = "1";
				}
				else if (resultCode == 3) 
				{
					result = "3";
					Log.i(TAG, "伺服器發生例外");
				}
				
				
			} catch (Exception ex) {
				Log.i(TAG, "Exception: " +  ex.toString());
			}
			
			return result;
		}   
	
}
