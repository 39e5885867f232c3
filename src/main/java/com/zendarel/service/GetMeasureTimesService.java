/*
 * Downloads the blood pressure and blood glucose measurement frequencies from a SOAP web service
 * and saves them as reminder settings in the local database. onHandleIntent calls callServices and
 * broadcasts the status string it returns under the "result" extra.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

/**<br>取得測量頻率<br>
 * 呼叫GetMeasureTimesSET WebService取得測量頻率<br>
 * 將血壓和血糖的測量頻率寫入資料庫
 */
public class GetMeasureTimesService extends MainService{
	public static final String ServiceName = "WowGoHealth_GET_MEASURE_TIMES_SERVICE";
	
	@Override
	public void onCreate() {
		super.onCreate();		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		Intent Result = new Intent();				
		Result.setAction(ServiceName);
		Result.addCategory(Intent.CATEGORY_DEFAULT);
		String msg = callServices();		
		Result.putExtra("result", msg);
		sendBroadcast(Result);
    } 
	
	/**
	 * Call WebService
	 * @return 0 成功、1 失敗、發生例外時為空字串
	 */
	public String callServices(){
		// Starts as success; only the two failure branches below change it.
		String resultCode = "0";
		try{
			HttpTransportGolden httpTransportSE;

			String soap_url	= "https://cloud1.healthservice.example/WebService/MemberRegister.asmx";
			String name = "GetMeasureTimesSET";
			String soap_action 	= "http://tempuri.org/" + name;
			
			SoapObject request 					= new SoapObject("http://tempuri.org/", name);				
			SoapSerializationEnvelope envelope 	= new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			new MarshalDate().register(envelope);
			PropertyInfo pi	= new PropertyInfo ();
			pi.setName("id");
			pi.setValue(userinfo.getEncryptUserName()); //getEncryptUserName
			request.addProperty(pi);		
			pi	= new PropertyInfo ();
			pi.setName("password"); 
			pi.setValue(userinfo.getEncryptUserPwd()); //getEncryptUserPwd
			request.addProperty(pi);
			httpTransportSE = new HttpTransportGolden(soap_url);
			httpTransportSE.call(getApplicationContext(),soap_action, envelope);
			SoapObject rsRequest		= (SoapObject) envelope.bodyIn;
			Object getRtn		= rsRequest.getProperty(name+"Result");
			// A non-numeric result code throws here and ends in the outer catch, so the caller
			// gets "" rather than "1".
			int rst	 = Integer.parseInt(getRtn.toString());
		    Log.i("GetMeasureTimesService", "result ="+rst);
			if(rst == 0){
				Object bpTimes 		= rsRequest.getProperty("bpMeasureTimes");
				Object bgTimes 		= rsRequest.getProperty("bgMeasureTimes");
				String Blood_Pressure_Times	= bpTimes.toString();
				String Blood_Glucose_Times	= bgTimes.toString();
				
				try {
					// Both counts are parsed before either is written, so one bad value leaves
					// both settings untouched; for example bpMeasureTimes "3" with bgMeasureTimes
					// "x" writes nothing and returns "1".
					int bp	= Integer.parseInt(Blood_Pressure_Times);
					int bg 	= Integer.parseInt(Blood_Glucose_Times);
					// "0"：血壓、"1"：血糖
					dbHelper.addOrUpdateReminderSetting("0",
							bp, 0);
					dbHelper.addOrUpdateReminderSetting("1",
							bg, 0);
					resultCode = "0";
				} catch (NumberFormatException e) {
					resultCode = "1";
				}
			}else{
				resultCode = "1";
			}
		}
		catch(Exception e){
	        // Any other exception, such as a network failure, a missing property or a database
	        // error, returns the empty string.
	        Log.i("GetMeasureTimesService","exception ="+e.toString());
	        return "";
	    }
		return resultCode;
	}

}
