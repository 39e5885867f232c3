/*
 * Downloads the last 90 days of blood pressure readings from the web service, stores them in the
 * local database, then broadcasts a status code. onHandleIntent calls getData and puts its code in
 * the "result" extra. getData builds the date window and sends the SOAP request with the inherited
 * userinfo values. When the server answers "0" with a non-empty JSON array, it maps each element
 * to a BloodPressureData and hands it to the DAO one at a time. Rows are written as they are
 * parsed, so rows before a failing element stay stored.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.database.BloodPressureDao;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.BloodPressureData;

public class GetBloodPressureByDateService extends MainService{
	private final static String TAG="GetBpByDateService";
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String result;
		Intent intentBP=new Intent();
		// Receivers listen on this action; the broadcast is sent whatever code getData returns.
		intentBP.setAction("WowGoHealth_DOWN_LOAD_BLOOD_PRESSURE_SERVICE");
		intentBP.addCategory(Intent.CATEGORY_DEFAULT);
		result = getData();
		intentBP.putExtra("result", result);//get result of loading BP data 
		sendBroadcast(intentBP);
	}
	
	/**
	 * <p>call getBloodPressureByDate to save data to database</p>
	 */
	
	public String getData()
	{
		// "404" is returned if no result was read, or if a later JSON or database exception
		// stops the import, so a partly imported list does not report "0".
		String result="404";
		
		  // Locale.US keeps ASCII digits in the timestamp; the pattern carries no zone, so both
		  // bounds are in device local time.
		  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		  Calendar c = Calendar.getInstance();
		  String EndDate = dateFormat.format(c.getTime());//今日
		  // Calendar.add rolls over month and year boundaries, so StartDate is exactly 90 days
		  // before EndDate at the same time of day.
		  c.add(Calendar.DAY_OF_MONTH, -90);
		  String StartDate = dateFormat.format(c.getTime());//今日-90天
		
		try {			
			SoapObject request = new SoapObject("http://tempuri.org/","GetBloodPressureByDate");
			
			PropertyInfo id= new PropertyInfo();
			id.setName("id");
			id.setValue(userinfo.getEncryptUserName());
			request.addProperty(id);
			
			PropertyInfo password = new PropertyInfo();
			password.setName("password");
			password.setValue(userinfo.getEncryptUserPwd());
			request.addProperty(password);
		
			PropertyInfo startDate = new PropertyInfo(); 
			startDate.setName("StartDate");
			startDate.setValue(StartDate);
			request.addProperty(startDate);	
					
			PropertyInfo endDate= new PropertyInfo();
			endDate.setName("EndDate");
			endDate.setValue(EndDate);
			request.addProperty(endDate);
						
			PropertyInfo strId= new PropertyInfo();
			strId.setName("strId");
			strId.setValue("");
			request.addProperty(strId);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			MarshalDate md = new MarshalDate();
			md.register(envelope);
			
			HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.example/WebService/BloodPreasure.asmx");
			ht.call(this.getApplicationContext(), "http://tempuri.org/GetBloodPressureByDate", envelope);
			SoapObject response = (SoapObject)envelope.bodyIn;
			// Any code other than "0" is returned as is and nothing is written.
			result = response.getProperty("GetBloodPressureByDate"+"Result").toString();
			Log.d(TAG, "result = "+result);
			
			if(result.equals("0")){
				String jsonDataStr = response.getProperty("jsonBP").toString();
				
				// An empty array string skips opening the DAO, and the code stays "0".
				if(!jsonDataStr.equals("[]")){
					
					final BloodPressureDao bpDao = DatabaseProvider.getInstance().getBloodPressureDao();
						
					JSONArray jsonArr = new JSONArray(jsonDataStr);
					String RecordTime, Systolic, Diastolic, Pulse, Memo, AutoMeasure, MacAddress, DeviceType;
					int BloodPressureId, irregularPulseDetectionFlag, AVI, API;
	
					
					for(int i=0; i<jsonArr.length(); i++){
						
						JSONObject json = jsonArr.getJSONObject(i);
						Log.d(TAG, json.toString());
						
						RecordTime = json.getString("RecordTime");
						// Every '-' in the server timestamp becomes '/', so a date part written
						// a-b-c is stored as a/b/c.
						RecordTime = RecordTime.replace("-", "/");
						Systolic = json.getString("Systolic");
						Diastolic = json.getString("Diastolic");
						Pulse = json.getString("Pulse");
						Memo = json.getString("Memo");
						// getString throws if a key is absent and parseInt throws on non-numeric
						// text; either lands in the outer catch and ends the import with "404".
						BloodPressureId = Integer.parseInt(json.getString("BloodPressureID"));
						// This is the one field checked with has(), so a missing key gives 0
						// instead of an exception.
						irregularPulseDetectionFlag = json.has("irregularPulseDetectionFlag") ? json.getInt("irregularPulseDetectionFlag") : 0;
						AutoMeasure = json.getString("autoMeasure");
						// An empty flag is stored as "N".
						AutoMeasure = AutoMeasure.equals("") ? "N" : AutoMeasure;
						MacAddress = jsonArr.getJSONObject(i).getString("MacAddress");
						DeviceType = jsonArr.getJSONObject(i).getString("DeviceType");
						// An empty AVI or API becomes 0; any other value must parse as an int or
						// the import stops.
						AVI = json.getString("AVI").equals("") ? 0 : Integer.parseInt(json.getString("AVI"));
						API = json.getString("API").equals("") ? 0 : Integer.parseInt(json.getString("API"));
						
						BloodPressureData bp = new BloodPressureData();
						bp.setUserId(userinfo.getUserId());
						bp.setDate(RecordTime);
						bp.setSBP(Systolic);
						bp.setDBP(Diastolic);
						bp.setPulse(Pulse);
						bp.setRemark(Memo);						
						bp.setServerId(BloodPressureId);
						bp.setUpdateFlag(0);
						bp.setIRPDFlag(irregularPulseDetectionFlag);
						bp.setStatus("A");
						bp.setAutoMeasure(AutoMeasure);
						bp.setMacAddress(MacAddress);
						bp.setDeviceType(DeviceType);
						bp.setLastUpdate("");
						bp.setAVI(AVI);
						bp.setAPI(API);
						
						Log.d(TAG, bp.toString());
						// Each record goes to the DAO as soon as it is built, so a later failure
						// does not undo earlier writes.
						bpDao.insertOrUpdateBloodPressureRecordByServerId(bp);
					}
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			result="404";
		}	
		return result;
	}
}
