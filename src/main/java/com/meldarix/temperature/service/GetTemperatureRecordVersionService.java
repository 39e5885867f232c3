/*
 * Fetches the current record version from the SOAP service and stores it locally through
 * TemperatureVersionDataSource. onHandleIntent calls uploadData, then adds the version field to
 * the reply broadcast beside the result code. On a "0" reply, the version is inserted if
 * getLastVersions returns an empty string and updated otherwise.
 */
package com.meldarix.temperature.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meldarix.temperature.database.TemperatureVersionDataSource;
import com.meldarix.temperature.utility.TemperatureConstant;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetTemperatureRecordVersionService extends TemperatureService {
	
	private static final String TAG = GetTemperatureRecordVersionService.class.getSimpleName();
	
	/**
	 * This field is not reset at the start of each call. After a failed call, the reply carries
	 * the version from the last successful call on this instance, or an empty string if there was
	 * none.
	 */
	private String version = "";

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		String from_activity = intent.getStringExtra(TemperatureConstant.FROM_ACTIVITY);
		String id = intent.getStringExtra(TemperatureConstant.ID);
		String password = intent.getStringExtra(TemperatureConstant.PASSWORD);

		Intent reply_intent = new Intent();
		reply_intent.setAction(from_activity);
		reply_intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// uploadData runs first and sets version, so the next line reports the value from this
		// call when the call succeeds.
		reply_intent.putExtra("result", uploadData(id, password));
		reply_intent.putExtra(TemperatureConstant.VERSION, version);
		
		sendBroadcast(reply_intent);
	}
	
	public String uploadData(String id, String password){
		String result = "1";
		
		try
		{
			SoapObject request = new SoapObject("http://tempuri.org/", "GetTRecordVersion");

            PropertyInfo pi1 = new PropertyInfo();
            pi1.setName("id");
            pi1.setValue(id);
            request.addProperty(pi1); 
            
            PropertyInfo pi2 = new PropertyInfo();
            pi2.setName("password");
            pi2.setValue(password);
            request.addProperty(pi2); 
            
            Log.i(TAG, request.getName());
            
    	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    	    envelope.bodyOut = request;
    	    envelope.dotNet = true;
    	    envelope.setOutputSoapObject(request);
    	    
    	    new MarshalDate().register(envelope);
    	    
    	    HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.temperature.example/WebService/Temperature.asmx");
    	    
    	    Context context2 = getApplicationContext();
    	    
    	    ht.call(context2, "http://tempuri.org/GetTRecordVersion", envelope);   	    	
    	    SoapObject response = (SoapObject) envelope.bodyIn;
    	    
    	    Log.i(TAG, response.toString());
    	    
    	    result = response.getProperty("GetTRecordVersion" + "Result").toString();
    	    
    	    if (result.equals("0")) {
    	    	
    	    	version = response.getProperty("Version").toString();
    	    	
    	    	final Context context3 = getApplicationContext();
    			
    			TemperatureVersionDataSource temperatureVersionDataSource = new TemperatureVersionDataSource(context3);
    			
				// getLastVersions returns "" both when no row exists and when the read fails, and
				// in either case a new row is inserted.
				if (temperatureVersionDataSource.getLastVersions().equals("")){
					
					Log.d(TAG,"DB version is empty");
					
					temperatureVersionDataSource.insert(version);
				}
				else{
					
					Log.d(TAG,"update rowversion");
					
					// update rewrites every row whose Version is non-empty, so those rows take the
					// server's latest value.
					temperatureVersionDataSource.update(version);
				}
				
    	    }
		}
		catch(Exception e)
		{
			Log.i(TAG, e.toString());
			result = "1";
		}
		
		return result;
	}
}
