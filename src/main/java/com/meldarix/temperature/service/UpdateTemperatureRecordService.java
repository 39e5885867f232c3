/*
 * Uploads locally changed temperature records to the server, one SOAP call per record.
 * onHandleIntent takes the account, password and record list from the intent, raises the static
 * isUploading flag, calls uploadData and broadcasts its status to the caller's action before
 * lowering the flag. A record with server id -1 is added and any other is updated under its
 * existing id. After a "0" reply the local row is given the server id and a 0 flag.
 */
package com.meldarix.temperature.service;

import android.content.Intent;

import com.meldarix.temperature.database.TemperatureRecordDataEntity;
import com.meldarix.temperature.database.TemperatureRecordDataSource;
import com.meldarix.temperature.utility.TemperatureConstant;

import java.util.ArrayList;
import java.util.Locale;

import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class UpdateTemperatureRecordService extends TemperatureService {
	/**
	 * True only while onHandleIntent is between its first and last lines.
	 */
	public static boolean isUploading;
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		isUploading = true;
		String ACTIVITY = intent.getStringExtra(TemperatureConstant.FROM_ACTIVITY);
		String tr_id = intent.getStringExtra(TemperatureConstant.ID);
		String passwd = intent.getStringExtra(TemperatureConstant.PASSWORD);
		ArrayList<TemperatureRecordDataEntity> entityList = intent.getParcelableArrayListExtra(TemperatureConstant.TEMPERATURE_ENTITY_LIST);
		Intent mIntent = new Intent();
		mIntent.setAction(ACTIVITY);
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mIntent.putExtra("result", uploadData(tr_id, passwd, entityList));
		sendBroadcast(mIntent);
		isUploading = false;

	}
	public String uploadData(String id,String passd,ArrayList<TemperatureRecordDataEntity> entitylist) {
		String methodName="";
		// Returned as the last record's reply set it. An empty list returns "", and a failure on
		// any record, including a null list, stops the loop and returns "1", while earlier records
		// keep the server ids already stored.
		String status = "";
		SoapObject request = null;
		try {
			for(int i=0 ;i<entitylist.size();i++)
			{
				TemperatureRecordDataEntity entity=entitylist.get(i);
				// -1 selects the add method, which sends the device fields and the record's own
				// autoMeasure; updates send the server id and always "N".
				if(entity.getServerId()== - 1){

					methodName = pars.ADD_TEMPERATURE_RECORE_V2_METHOD;
					request = new SoapObject(pars.NAMESPACE,pars.ADD_TEMPERATURE_RECORE_V2_METHOD);

					PropertyInfo property = new PropertyInfo();
					property.setName("MacAddress");
					property.setValue(entity.getMacAddress());
					request.addProperty(property);

					property = new PropertyInfo();
					property.setName("DeviceType");
					property.setValue(entity.getDeviceType());
					request.addProperty(property);

					property = new PropertyInfo();
					property.setName("autoMeasure");
					property.setValue(entity.getAuto());
					request.addProperty(property);

				} else{
					methodName = pars.UPDATE_TEMPERATURE_RECORE_V2_METHOD;
					request = new SoapObject(pars.NAMESPACE,pars.UPDATE_TEMPERATURE_RECORE_V2_METHOD);

					PropertyInfo property = new PropertyInfo();
					property.setName("serverId");
					property.setValue(String.valueOf(entity.getServerId()));
					request.addProperty(property);
					
					property = new PropertyInfo();
					property.setName("autoMeasure");
					property.setValue("N");
					request.addProperty(property);
				}

				// The fields shared by add and update follow the method-specific ones.
				PropertyInfo property = new PropertyInfo();
				property.setName("id");
				property.setValue(id);
				request.addProperty(property);

				property = new PropertyInfo();
				property.setName("password");
				property.setValue(passd);
				request.addProperty(property);
				
				property = new PropertyInfo();
				property.setName("recordTime");
				// Slashes become hyphens and spaces become T, so a time stored as year/month/day
				// hour:minute:second is sent in the yyyy-MM-dd'T'HH:mm:ss shape.
				property.setValue(entity.getRecordTime().replace(" ", "T").replace("/", "-"));
				request.addProperty(property);

				property = new PropertyInfo();
				property.setName("Degrees");
				// Locale.US keeps a dot as the decimal separator, and two decimals are always
				// sent: 36.456 becomes "36.46" and 5 becomes "5.00".
				property.setValue(String.format(Locale.US,"%2.2f",entity.getValue()));
				request.addProperty(property);

				property = new PropertyInfo();
				property.setName("MeasureType");
				property.setValue(String.valueOf(entity.getLocation()));
				request.addProperty(property);

				property = new PropertyInfo();
				property.setName("MeasureUnit");
				property.setValue(String.valueOf(entity.getUnit()));
				request.addProperty(property);

				property = new PropertyInfo();
				property.setName("memo");
				property.setValue(entity.getMemo());
				request.addProperty(property);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);

				envelope.bodyOut = request;

				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				MarshalDate md = new MarshalDate();
				md.register(envelope);
				
				final HttpTransportGolden androidHttpTransport = new HttpTransportGolden(pars.TEMPERATURE_URL);

				// The SOAP action must match the method chosen above, so the same -1 test is
				// repeated.
				if(entity.getServerId()== - 1)
				{
					androidHttpTransport.call(getApplicationContext(), pars.ADD_TEMPERATURE_RECORE_V2,envelope);	
				}else
				{
					androidHttpTransport.call(getApplicationContext(), pars.UPDATE_TEMPERATURE_RECORE_V2,envelope);	
				}
				SoapObject result = (SoapObject) envelope.bodyIn;		
				
	
				status = result.getProperty(methodName+"Result").toString();
				int serverid;
				if(entity.getServerId()== - 1){
					// Only the add reply carries a serverId; updates keep the id they already
					// have.
					serverid = Integer.parseInt(result.getProperty("serverId").toString());
				}else{
					serverid=entity.getServerId();
				}
				if(status.equals("0"))
				{
					TemperatureRecordDataSource dataSource=new TemperatureRecordDataSource(getApplicationContext());
					// Ties the local row to its server id, so a later upload of it takes the
					// update path.
					dataSource.updateTemperatureRecorServerID(entity.getId(), serverid, 0);
					
				}
			}
	
		} catch (Exception e) {
			e.printStackTrace();
			status = "1";
		}

		return status;
	}

}
