/*
 * Deletes one temperature record on the SOAP web service and, once the server confirms, keeps the
 * local row but marks it with status D. onHandleIntent reads credentials and a local record id
 * from the intent, runs deleteData, and broadcasts the returned string code back to the caller.
 * The local row is read before the request is built, because the server identifies the record by
 * the row's server id, not by its local RecordId.
 */
package com.meldarix.temperature.service;

import android.content.Context;
import android.content.Intent;

import com.meldarix.temperature.database.TemperatureRecordDataEntity;
import com.meldarix.temperature.database.TemperatureRecordDataSource;
import com.meldarix.temperature.utility.TemperatureConstant;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class DeleteTemperatureRecordService extends TemperatureService {
	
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
		// A missing RECORD_ID extra becomes 0, which is then looked up locally like any other id.
		int RecordId = intent.getIntExtra(TemperatureConstant.RECORD_ID, 0);
		
		Intent reply_intent = new Intent();
		// The reply is addressed by action name: the caller sends its own action in FROM_ACTIVITY
		// and needs a receiver for that action with the default category to get the result.
		reply_intent.setAction(from_activity);
		reply_intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		reply_intent.putExtra("result", deleteData(id, password, RecordId));
		
		sendBroadcast(reply_intent);
	}
	
	private String deleteData(String id, String password, int recordId){
		// "0" means the server accepted the delete. "1" is returned on any exception, including a
		// null local record (from getServerId), a network failure or a missing result property.
		String result = "1";
		
		try
		{		
			Context context = getApplicationContext();
			
			TemperatureRecordDataSource temperatureRecordDataSource = new TemperatureRecordDataSource(context);
			TemperatureRecordDataEntity data = temperatureRecordDataSource.getTemperatureRecordByRecordId(recordId);
			
			SoapObject request = new SoapObject("http://tempuri.org/", "DeleteRecordV2");
			
			PropertyInfo pi1 = new PropertyInfo();
			pi1.setName("id");
			pi1.setValue(id);
			request.addProperty(pi1); 
			
			PropertyInfo pi2 = new PropertyInfo();
			pi2.setName("password");
			pi2.setValue(password);
			request.addProperty(pi2); 
			
			PropertyInfo pi3 = new PropertyInfo();
			pi3.setName("TServerId");
			// The request carries the server id from the local row, so a row that was never given
			// a server id sends whatever getServerId returns for it.
			pi3.setValue(data.getServerId());
			request.addProperty(pi3); 
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			new MarshalDate().register(envelope);
			
			HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.temperature.example/WebService/Temperature.asmx");
			
			Context context2 = getApplicationContext();
			
			ht.call(context2, "http://tempuri.org/DeleteRecordV2", envelope);   	    	
			SoapObject response = (SoapObject) envelope.bodyIn;
			result = response.getPropertyAsString("DeleteRecordV2" + "Result");
			
			// Only a "0" reply changes local data. The row is written back by its local id with
			// status "D" rather than removed, and any other server code is passed through to the
			// broadcast unchanged.
			if (result.equals("0")) {
				Context context3 = getApplicationContext();	
				TemperatureRecordDataSource temperatureRecordDataSource2 = new TemperatureRecordDataSource(context3);	
				data.setStatus("D");
				temperatureRecordDataSource2.updateTemperatureRecordById(data);	
			}
		}

		catch(Exception e)
		{
			result = "1";
		}
		
		return result;
	}
	
}
