/*
 * Collects the server ids of the user's A5 sleep temp records (read with
 * dbHelper.getA5SleepRecordTemp(userId, 2)) and sends them as a comma-separated strId to
 * GetOriginalSleepRecords, with the encrypted account name and password. On reply "0" it walks the
 * JSON array in jsonOriginalSleep. Each entry becomes an A5SleepRecord that is added to or updated
 * in the local temp table. onHandleIntent broadcasts only the result code, so receivers read the
 * new records from the database. On "-2", an SSL handshake failure, it shows the security-expired
 * dialog instead.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.A5SleepRecord;

public class GetOriginalSleepRecordsService extends MainService{
	/**
	 * Same text as the action broadcast by onHandleIntent, so receivers can filter on this
	 * constant.
	 */
	public static final String ServiceName = "WowGoHealth_GET_ORIGINAL_SLEEP_RECORDS_SERVICE";
	private static final String TAG = "GetOriginalSleepRecords";
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String result = callService();
		if("-2".equals(result)){
			showSecurityExpiredDialog();
		}
		else {
			Intent i = new Intent();                            
			i.setAction("WowGoHealth_GET_ORIGINAL_SLEEP_RECORDS_SERVICE");                       
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setPackage(getPackageName());
			i.putExtra("result", result);
			sendBroadcast(i);
		}
	}
	
	private String callService(){
		String result = "";
		
		try{
			int userId = userinfo.getUserId();
			A5SleepRecord [] a5SleepRecordTemp = dbHelper.getA5SleepRecordTemp(userId, 2);
			StringBuilder sbServerID = new StringBuilder();
			// A comma goes before every id except the first, so ids 3, 8 and 9 give "3,8,9", and
			// no records give "".
			for(A5SleepRecord record : a5SleepRecordTemp){
				if(sbServerID.length() == 0){
					sbServerID.append(record.getServerId());
				}
				else {
					sbServerID.append(",");
					sbServerID.append(record.getServerId());
				}
			}
			Log.d(TAG, "strId="+sbServerID);
	
			SoapObject request = new SoapObject("http://tempuri.org/", "GetOriginalSleepRecords");
			PropertyInfo pi = new PropertyInfo();
			pi.setName("id");
			pi.setValue(userinfo.getEncryptUserName());// id p0
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("password");
			pi.setValue(userinfo.getEncryptUserPwd());// password p1
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("strId");
			pi.setValue(sbServerID.toString());
			request.addProperty(pi);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
	        new MarshalDate().register(envelope);
	        
			HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://cloud1.health.example/WebService/Sleep.asmx");
			androidHttpTransport.call("http://tempuri.org/GetOriginalSleepRecords", envelope);
	
			SoapObject soapObject = (SoapObject) envelope.bodyIn;
			result = soapObject.getProperty("GetOriginalSleepRecords"+"Result").toString();
			if(result.equals("0")){
				String jsonData = soapObject.getProperty("jsonOriginalSleep").toString();
				JSONArray jsonArray = new JSONArray(jsonData);
				// Entries are handled in array order. A missing key or a non-numeric ServerId
				// throws and ends the loop with "-1".
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String sid = jsonObject.getString("ServerId");
					String utc = jsonObject.getString("Utc");
					String utcTimeMillis;

					// The time zone and formatter serve only the log line and are rebuilt for each
					// entry.
					TimeZone tz = Calendar.getInstance().getTimeZone();
					Locale currentLocale = Locale.getDefault();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",currentLocale);
					sdf.setTimeZone(tz);
					String sleepArray = jsonObject.getString("OriginalSleepRecord");
					int serverId = Integer.parseInt(sid);
					A5SleepRecord r = new A5SleepRecord(userId, utc, sleepArray, serverId, 0);
					// The record's UTC value is treated as seconds and multiplied by 1000 to get
					// milliseconds for Date, so 60 becomes 60000. A non-numeric value throws and
					// the result becomes "-1".
					utcTimeMillis = r.getSleepUTC();
					Long u = Long.parseLong(utcTimeMillis) * 1000;
					utcTimeMillis = u.toString();
					Log.d(TAG, "OriginalSleepRecord serverId="+sid+" UTC="+r.getSleepUTC()+"("+sdf.format(new Date(Long.parseLong(utcTimeMillis)))+")"+" ,SleepArray="+r.getSleepArray());
					// Each entry is written as soon as it is parsed, so a failure partway through
					// leaves the earlier entries stored while the result becomes "-1".
					dbHelper.addOrUpdateA5SleepRecordTemp(r);
				}
			}
		}
		catch (SSLHandshakeException e) {
			result = "-2";
		}
		catch (Exception e)
		{
		 	e.printStackTrace();
			result = "-1";
		}
		return result;
	}
}
