/*
 * Asks the SOAP service how many records fall in a date range for the given server ids, and at
 * what cost, and returns both to the caller by broadcast. uploadData resets the count and cost
 * fields and then fills them from the reply. onHandleIntent reads them right after uploadData
 * returns and adds them next to the result code, so the reply always carries the values from the
 * current call.
 */
package com.meldarix.temperature.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meldarix.temperature.database.TemperatureRecordDataEntity;
import com.meldarix.temperature.utility.TemperatureConstant;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetTemperatureRecordCountByDateService extends TemperatureService {
	
	private static final String TAG = GetTemperatureRecordCountByDateService.class.getSimpleName();
	
	/**
	 * These are reset to 0 at the start of each call and only set on a "0" reply, so a failed call
	 * broadcasts 0.
	 */
	private int count = 0;
	private double cost = 0;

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
		String serverId = intent.getStringExtra(TemperatureConstant.SERVER_ID);
		String start_date = intent.getStringExtra(TemperatureConstant.START_DATE);
		String end_date = intent.getStringExtra(TemperatureConstant.END_DATE);

		Intent reply_intent = new Intent();
		reply_intent.setAction(from_activity);
		reply_intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Java evaluates this line before the next two, so uploadData has already written cost and
		// count when they are added as extras.
		reply_intent.putExtra("result", uploadData(id, password, serverId, start_date, end_date));
		reply_intent.putExtra(TemperatureConstant.COST, cost);
		reply_intent.putExtra(TemperatureConstant.COUNT, count);
		
		sendBroadcast(reply_intent);
	}
	
	public String uploadData(String id, String password, String serverId, String startDate, String endDate){
		String result = "1";
		count = 0;
		cost = 0;
		
		try
		{
			SoapObject request = new SoapObject("http://tempuri.org/", "GetTRecordCountByDate");

            PropertyInfo pi1 = new PropertyInfo();
            pi1.setName("id");
            pi1.setValue(id);
            request.addProperty(pi1); 
            
            PropertyInfo pi2 = new PropertyInfo();
            pi2.setName("password");
            pi2.setValue(password);
            request.addProperty(pi2); 
    	    
            PropertyInfo pi3 = new PropertyInfo();
            pi3.setName("StartDate");
            // Uses the same date conversion as the by-date download. A parse failure returns "1"
            // with count and cost still 0.
            pi3.setValue(FORMAT_ISO8601.format(TemperatureRecordDataEntity.FORMAT.parse(startDate)));  
            request.addProperty(pi3);
            
            PropertyInfo pi4 = new PropertyInfo();
            pi4.setName("EndDate");
            pi4.setValue(FORMAT_ISO8601.format(TemperatureRecordDataEntity.FORMAT.parse(endDate)));
            request.addProperty(pi4);
            
            PropertyInfo pi5 = new PropertyInfo();
            pi5.setName("strId");
            pi5.setValue(serverId);
            request.addProperty(pi5);
            
            Log.i(TAG, request.getName());
            
    	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    	    envelope.bodyOut = request;
    	    envelope.dotNet = true;
    	    envelope.setOutputSoapObject(request);
    	    
    	    new MarshalDate().register(envelope);
    	    
    	    HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.temperature.example/WebService/Temperature.asmx");
    	    
    	    Context context2 = getApplicationContext();
    	    
    	    ht.call(context2, "http://tempuri.org/GetTRecordCountByDate", envelope);   	    	
    	    SoapObject response = (SoapObject) envelope.bodyIn;
    	    
    	    Log.i(TAG, response.toString());
    	    
    	    // Example: a reply with result "0", jsonTCount "12" and jsonTCost "3.5" gives a count
    	    // of 12 and a cost of 3.5. Any other code is passed back as-is with both still 0.
    	    result = response.getProperty("GetTRecordCountByDate" + "Result").toString();
    	    
    	    if (result.equals("0")) {
    	    	
    	    	// If jsonTCount parses but jsonTCost does not, count keeps its new value while the
    	    	// result becomes "1".
    	    	count = Integer.parseInt(response.getProperty("jsonTCount").toString());
    	    	cost = Double.parseDouble(response.getProperty("jsonTCost").toString());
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
