/*
 * Pulls temperature records changed on the server since a given version and mirrors them into the
 * local database. onHandleIntent reads the account, password and version from the intent, calls
 * uploadData, then broadcasts the returned status and the newest version seen to the action the
 * caller named. uploadData sends one SOAP request and, on a "0" status, walks the returned JSON:
 * each item carries a version and a list of records, which are upserted or deleted by server id
 * before that version is stored.
 */
package com.meldarix.temperature.service;

import android.content.Intent;
import android.util.Log;

import com.meldarix.temperature.database.TemperatureRecordDataEntity;
import com.meldarix.temperature.database.TemperatureRecordDataSource;
import com.meldarix.temperature.database.TemperatureVersionDataSource;
import com.meldarix.temperature.utility.TemperatureConstant;

import org.json.JSONArray;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class SyncTemperatureRecordService extends TemperatureService {
	private static final String TAG = SyncTemperatureRecordService.class.getSimpleName();
	/**
	 * Set by uploadData for each item it reads and otherwise keeps its last value, so it stays
	 * empty only until this instance has read some item.
	 */
	private String maxVersion = "";
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		String ACTIVITY = intent.getStringExtra(TemperatureConstant.FROM_ACTIVITY);
		String id = intent.getStringExtra(TemperatureConstant.ID);
		String passwd = intent.getStringExtra(TemperatureConstant.PASSWORD);
		String version = intent.getStringExtra(TemperatureConstant.VERSION);
		Intent mIntent = new Intent();
		mIntent.setAction(ACTIVITY);
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// uploadData runs while this argument is evaluated, so maxVersion is already filled in
		// when the next line reads it; swapping the two lines would broadcast the previous value.
		mIntent.putExtra("result", uploadData(id, passwd, version));
		mIntent.putExtra(TemperatureConstant.VERSION, maxVersion);
		sendBroadcast(mIntent);
	}
	
	public String uploadData(String id,String passd,String version) {	

		// Starts as failure, and any exception (a missing property or malformed JSON) resets it to
		// "1", so the caller sees "0" only when the reply said "0" and every record was then
		// applied.
		String status = "1";
		try {
			SoapObject request = new SoapObject(pars.NAMESPACE, pars.SYNC_TR_RECORD_METHOD);
			PropertyInfo property = new PropertyInfo();
			property.setName("userAccount");
			property.setValue(id);
	
			request.addProperty(property);

			property = new PropertyInfo();
			property.setName("password");
			property.setValue(passd);
		
			request.addProperty(property);
		
			property = new PropertyInfo();
			property.setName("Version");
			property.setValue(version);
			request.addProperty(property);
			// the request carries the password, so only its method name is logged
			Log.i(TAG, request.getName());

			// A SOAP 1.1 envelope in .NET style, with MarshalDate registered so that date values
			// can be serialized.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			  MarshalDate md = new MarshalDate();
              md.register(envelope);
			final HttpTransportGolden androidHttpTransport = new HttpTransportGolden(pars.TEMPERATURE_URL);

			androidHttpTransport.call(getApplicationContext(), pars.SYNC_TR_RECORD,envelope);	
			SoapObject result = (SoapObject) envelope.bodyIn;		
			Log.i(TAG,result.toString());
			// The reply holds a property named after the method plus "Result", and only "0" there
			// leads to records being applied; jsonSyncTR carries the changes as a JSON string.
			status = result.getProperty(pars.SYNC_TR_RECORD_METHOD + "Result").toString();
			String resultJson=result.getProperty("jsonSyncTR").toString();
			if(status.equals("0"))
			{
				JSONArray jsons = new JSONArray(resultJson);
				for (int i = 0; i < jsons.length(); i++) {
					if (jsons.getJSONObject(i) != null) {
						// Each item overwrites maxVersion, so after the loop it holds the version
						// of the last item.
						maxVersion = jsons.getJSONObject(i).getString("Maxversion");
						TemperatureVersionDataSource dataSourceVersion=new TemperatureVersionDataSource(getApplicationContext());
						String dbVersion=dataSourceVersion.getLastVersions();
		
						JSONArray Recordjsons = new JSONArray(jsons.getJSONObject(i).getString("jsonTR"));
						TemperatureRecordDataSource dataSourceRecord=new TemperatureRecordDataSource(getApplicationContext());
		
						for (int j = 0; j < Recordjsons.length(); j++) {
							if (Recordjsons.getJSONObject(j) != null) {
								String staus=Recordjsons.getJSONObject(j).getString("Status");
								// "U" and "A" both update an existing row or insert a new one,
								// keyed on the server id; "D" deletes by that id, and any other
								// status is ignored.
								if (staus.equals("U")||staus.equals("A") ) {				
									TemperatureRecordDataEntity entity = new TemperatureRecordDataEntity();
									entity.setLocation(Integer.parseInt(Recordjsons.getJSONObject(j).getString("MeasureType")));
									entity.setMemo(Recordjsons.getJSONObject(j).getString("Memo"));
									entity.setRecordTime(TemperatureRecordDataEntity.convertDateFromServer(Recordjsons.getJSONObject(j).getString("RecordTime")));
									entity.setServerId(Integer.parseInt(Recordjsons.getJSONObject(j).getString("TRId")));
									entity.setUnit(Integer.parseInt(Recordjsons.getJSONObject(j).getString("MeasureUnit")));
									// 0 is the same flag value that UpdateTemperatureRecordService
									// writes after a successful upload; device type and MAC
									// address are not read from the JSON and are set empty.
									entity.setUpdate(0);
									entity.setValue(Float.parseFloat(Recordjsons.getJSONObject(j).getString("Degrees")));
									entity.setAuto(Recordjsons.getJSONObject(j).getString("autoMeasure"));
									entity.setDeviceType("");
									entity.setMacAddress("");
									entity.setStatus(Recordjsons.getJSONObject(j).getString("Status"));
									entity.setLastUpdate(Recordjsons.getJSONObject(j).getString("LastUpdate"));
	
									if (dataSourceRecord.checkServerExists(entity.getServerId())) {
										dataSourceRecord.updateTemperatureRecordByServerId(entity);
									} else {
										dataSourceRecord.insertTemperatureRecord(entity);
									}
								}else if(staus.equals("D"))
								{
									dataSourceRecord.deleteTemperatureRecordByServerId(Integer.parseInt(Recordjsons.getJSONObject(j).getString("TRId")));
								}
							}
						}
						// Stored only once the item's records are applied, so an item that fails
						// partway is requested again. An empty string from getLastVersions means no
						// version has been stored yet, so insert one; otherwise update the stored one.
						if (dbVersion.equals("")) {
							Log.d(TAG,"insert rowVersion"+maxVersion);
							dataSourceVersion.insert(maxVersion);
						} else {
							Log.d(TAG,"update rowVersion"+maxVersion);
							dataSourceVersion.update(maxVersion);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.i(TAG,e.toString());
			status = "1";
		}

		return status;
	}
	
	


}
