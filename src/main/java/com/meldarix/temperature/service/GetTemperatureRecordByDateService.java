/*
 * Downloads temperature records for a date range and a set of server ids from the SOAP service and
 * merges them into the local database. onHandleIntent gathers credentials, dates and ids from the
 * intent, calls uploadData, and broadcasts its string result to the caller's action. uploadData
 * converts both dates from the entity format to ISO 8601 and sends the request. On a "0" reply it
 * walks the jsonTR array: records with status U or A are inserted or updated by server id, and
 * records with status D are deleted by server id.
 */
package com.meldarix.temperature.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meldarix.temperature.database.TemperatureRecordDataEntity;
import com.meldarix.temperature.database.TemperatureRecordDataSource;
import com.meldarix.temperature.utility.TemperatureConstant;

import org.json.JSONArray;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetTemperatureRecordByDateService extends TemperatureService {
	
	private static final String TAG = GetTemperatureRecordByDateService.class.getSimpleName();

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
		String start_date = intent.getStringExtra(TemperatureConstant.START_DATE);
		String end_date = intent.getStringExtra(TemperatureConstant.END_DATE);
		// Sent unchanged as the strId parameter; this service neither parses nor splits it.
		String serverIds = intent.getStringExtra(TemperatureConstant.SERVER_ID);
		
		Intent reply_intent = new Intent();
		reply_intent.setAction(from_activity);
		reply_intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		reply_intent.putExtra("result", uploadData(id, password, start_date, end_date, serverIds));
		
		sendBroadcast(reply_intent);
	}
	
	public String uploadData(String id, String password, String startDate, String endDate, String serverIds){
		String result = "1";
		
		try
		{
			SoapObject request = new SoapObject("http://tempuri.org/", "GetTRRecordByDate");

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
            // Dates arrive as text in TemperatureRecordDataEntity.FORMAT and are sent as
            // FORMAT_ISO8601 text. A string that fails to parse throws before any network call,
            // and the catch below turns that into "1".
            pi3.setValue(FORMAT_ISO8601.format(TemperatureRecordDataEntity.FORMAT.parse(startDate)));  
            request.addProperty(pi3);
            
            PropertyInfo pi4 = new PropertyInfo();
            pi4.setName("EndDate");
            pi4.setValue(FORMAT_ISO8601.format(TemperatureRecordDataEntity.FORMAT.parse(endDate)));
            request.addProperty(pi4);
            
            PropertyInfo pi5 = new PropertyInfo();
            pi5.setName("strId");
            pi5.setValue(serverIds);
            request.addProperty(pi5);
            
            Log.i(TAG, request.getName());
            
    	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    	    envelope.bodyOut = request;
    	    envelope.dotNet = true;
    	    envelope.setOutputSoapObject(request);
    	    
    	    new MarshalDate().register(envelope);
    	    
    	    HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.temperature.example/WebService/Temperature.asmx");
    	    
    	    Context context2 = getApplicationContext();
    	    
    	    ht.call(context2, "http://tempuri.org/GetTRRecordByDate", envelope);   	    	
    	    SoapObject response = (SoapObject) envelope.bodyIn;
    	    
    	    Log.i(TAG, response.toString());
    	    
    	    result = response.getProperty("GetTRRecordByDate" + "Result").toString();
    	    // jsonTR holds the records as JSON array text and is parsed only when the result is
    	    // "0".
    	    String jsonTR = response.getProperty("jsonTR").toString();
    	    
    	    if (result.equals("0")) {
    	    	  	    	
    	    	Context context3 = getApplicationContext();
    	    	
    	    	TemperatureRecordDataSource tds = new TemperatureRecordDataSource(context3);
    	    			    	
    	    	JSONArray jsonArray = new JSONArray(jsonTR);
    	    	
    	    	// An exception on any element ends the loop and makes the method return "1".
    	    	// Elements before it have already been passed to tds by then.
    	    	for(int i = 0; i < jsonArray.length(); i += 1)
    	    	{
    	    		if (jsonArray.getJSONObject(i) != null)
    	    		{
	    	    		// U and A take the same path, insert or update. D deletes by TRId. Any
	    	    		// other status, or a null element, is skipped.
	    	    		if (jsonArray.getJSONObject(i).getString("Status").equals("U") || jsonArray.getJSONObject(i).getString("Status").equals("A"))
	    	    		{
	    	    			TemperatureRecordDataEntity data = new TemperatureRecordDataEntity();
	    	    			// The server's MeasureType is stored as the location. Numeric fields
	    	    			// arrive as strings and are parsed here, so a non-numeric MeasureType,
	    	    			// TRId, MeasureUnit or Degrees throws.
	    	    			data.setLocation(Integer.parseInt(jsonArray.getJSONObject(i).getString("MeasureType")));
	    	    			data.setMemo(jsonArray.getJSONObject(i).getString("Memo"));
	    	    			data.setRecordTime(TemperatureRecordDataEntity.convertDateFromServer(jsonArray.getJSONObject(i).getString("RecordTime")));
	    	    			data.setServerId(Integer.parseInt(jsonArray.getJSONObject(i).getString("TRId")));
	    	    			data.setUnit(Integer.parseInt(jsonArray.getJSONObject(i).getString("MeasureUnit")));
	    	    			// Update is set to 0 for server records. DeviceType and MacAddress are
	    	    			// not read from the payload and are set to empty strings.
	    	    			data.setUpdate(0);
	    	    			data.setValue(Float.parseFloat(jsonArray.getJSONObject(i).getString("Degrees")));
	    	    			data.setAuto(jsonArray.getJSONObject(i).getString("autoMeasure"));
	    	    			data.setDeviceType("");
	    	    			data.setMacAddress("");
	    	    			data.setStatus(jsonArray.getJSONObject(i).getString("Status"));
	    	    			data.setLastUpdate(jsonArray.getJSONObject(i).getString("LastUpdate"));
	    					// checkServerExists chooses the path by server id. For example, an
	    					// element with Status "U" and TRId "42" updates the local row holding
	    					// server id 42 if one exists, and otherwise inserts a new row.
	    					if (tds.checkServerExists(data.getServerId()))
	    					{
	    						tds.updateTemperatureRecordByServerId(data);
	    					}
	    					else
	    					{
	    						tds.insertTemperatureRecord(data);
	    					}
	    	    		}
	    	    		else if (jsonArray.getJSONObject(i).getString("Status").equals("D"))
	    	    		{
	    	    			tds.deleteTemperatureRecordByServerId(Integer.parseInt(jsonArray.getJSONObject(i).getString("TRId")));
	    	    		}
    	    		}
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
