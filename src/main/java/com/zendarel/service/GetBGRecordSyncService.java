/*
 * Downloads blood-glucose records changed since the locally stored server version and writes them
 * to the local database. It then broadcasts the result code and the newest version applied.
 * getResult sends the encrypted credentials and dbHelper's last glucose version to SyncBSRecord.
 * On "0" it walks the reply's JSON array, where each element holds a Maxversion and a nested
 * jsonSugar array of records. Each record is normalised and saved through BloodGlucoseDao by
 * server id, then the element's version is stored; any exception turns the result into "3" and the
 * version into an empty string.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.GetDateTimeUtil;
import com.zendarel.utility.MainService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.database.BloodGlucoseDao;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.BloodGlucoseData;

public class GetBGRecordSyncService extends MainService
{
	/**
	 * Set inside getResult and read by onHandleIntent afterwards, so the broadcast can carry both
	 * values from one call.
	 */
	private String jsonVersion;
	private static final String TAG = "GetBGRecordSyncService";
	
    public GetBGRecordSyncService() 
    {
       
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
		broadcastIntent.setAction("WowGoHealth_GET_BLOODGLUCOSE_RECORD_SYNC_SERVICE");  
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extras are evaluated in order, so getResult has run before the next line reads
		// jsonVersion.
		broadcastIntent.putExtra("result", getResult());
		broadcastIntent.putExtra("version", jsonVersion);		
		sendBroadcast(broadcastIntent); 
    }
    
    /*
     * ReturnResult:
		0 : 成功
		1 : 使用者認證失敗
		3 : 伺服器發生例外 
     */
	private String getResult() 
	{
		String result = "";
		try
		{
			SoapObject soapObject = new SoapObject("http://tempuri.org/", 
					"SyncBSRecord");
			PropertyInfo propertyInfo1 = new PropertyInfo();
			propertyInfo1.setName("userAccount");
			propertyInfo1.setValue(userinfo.getEncryptUserName());
			soapObject.addProperty(propertyInfo1);
			PropertyInfo propertyInfo2 = new PropertyInfo();
			propertyInfo2.setName("password");
			propertyInfo2.setValue(userinfo.getEncryptUserPwd());
			soapObject.addProperty(propertyInfo2);
			PropertyInfo propertyInfo3 = new PropertyInfo();
			propertyInfo3.setName("version");
			propertyInfo3.setValue(dbHelper.getGLULastServerVersion());
			soapObject.addProperty(propertyInfo3);
			
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);  
	        soapEnvelope.bodyOut = soapObject;  
	        soapEnvelope.dotNet = true;  
	        soapEnvelope.setOutputSoapObject(soapObject);
	        new MarshalDate().register(soapEnvelope);	
	        
	        HttpTransportGolden httpTransportGolden = new HttpTransportGolden("https://cloud1.service.example/WebService/HistoryRecord.asmx"); 
	        httpTransportGolden.call(getApplicationContext(), "http://tempuri.org/SyncBSRecord", soapEnvelope);
			
	        SoapObject returnData = (SoapObject)soapEnvelope.bodyIn;
	        StringBuilder sb = new StringBuilder();
	        sb.append("SyncBSRecord").append("Result");
	        result = returnData.getProperty(sb.toString()).toString();	        
	        // Read for every result code, though the JSON is parsed only in the "0" branch.
	        String jsonSyncBg = returnData.getProperty("jsonSyncBS").toString();
            
            Log.i(TAG, "result = " + result);
            Log.i(TAG, "jsonSyncBG = " + jsonSyncBg);

            switch (result) 
            {
			case "0":
            	// Records are saved through this DAO from DatabaseProvider, while versions go
            	// through dbHelper.
            	BloodGlucoseDao bloodGlucoseDao = DatabaseProvider.getInstance().getBloodGlucoseDao();
		        //資料庫存取程序
		        
            	GetDateTimeUtil getDateTimeUtil = new GetDateTimeUtil();
                JSONArray jsonArray = new JSONArray(jsonSyncBg);

                for (int i = 0; i < jsonArray.length(); i++) 
                {
                    // Each element's Maxversion is stored once its records are written; the
                    // broadcast carries the last element's version.
                    jsonVersion = jsonArray.getJSONObject(i).getString("Maxversion");
                    Log.d(TAG, "jsonVersion: " + jsonVersion);

                    // An empty record list skips parsing, but the element's version is still
                    // stored below.
                    if (!jsonArray.getJSONObject(i).getString("jsonSugar").equals("[]")) 
                    {
                        JSONArray jsonBGArray = new JSONArray(jsonArray.getJSONObject(i).getString("jsonSugar"));
                        Log.i(TAG, "jsonBGArray length: " + jsonBGArray.length());

                        for (int j = 0; j < jsonBGArray.length(); j++) 
                        {                        	
                            JSONObject jsonBG = jsonBGArray.getJSONObject(j);
                            Log.i(TAG, "jsonBG: " + jsonBG.toString());

                            // Dashes become slashes, so a server time in yyyy-MM-dd HH:mm form is
                            // kept as yyyy/MM/dd HH:mm.
                            String localDateTime = jsonBG.getString("RecordTime").replace("-", "/");                           
                    		String[] DateTimeSplitArray = localDateTime.split(":");    
                    		
                    		// A time without seconds, such as HH:mm, splits into two parts, so ":"
                    		// plus GetDateTimeUtil's second and "." plus its millisecond are
                    		// appended. A time that already has seconds splits into three parts
                    		// and is left unchanged.
                    		if (DateTimeSplitArray.length < 3) 
                    		{                    			
                    			localDateTime = localDateTime + ":" + getDateTimeUtil.getSecond() + "." + getDateTimeUtil.getMilliSecond();
							}
                    		
                            String measurePeriod = jsonBG.getString("BSType#");

                            // Period codes above 16 are mapped to "0": "17" becomes "0", while
                            // "16" stays. A non-numeric value makes parseInt throw, which ends the
                            // sync with "3".
                            if (Integer.parseInt(measurePeriod) > 16) 
                            {
                                measurePeriod = "0";
                            }

                            String GLU = jsonBG.getString("Consistency");
                            String remark = jsonBG.getString("Memo"); 
                            int serverId = jsonBG.getInt("BloodSugarID");
                            String status = jsonBG.getString("Status");

                            // An empty status defaults to "A", and an empty autoMeasure below
                            // defaults to "N"; other values are kept as received.
                            if (status.equals("")) 
                            {
                                status = "A";
                            }

                            String autoMeasure = jsonBG.getString("autoMeasure");

                            if (autoMeasure.equals("")) 
                            {
                                autoMeasure = "N";
                            }                            
                            String lastUpdate = jsonBG.getString("LastUpdate");
                            
                            BloodGlucoseData bloodGlucoseData = new BloodGlucoseData();
                            bloodGlucoseData.setUserId(userinfo.getUserId());
                            bloodGlucoseData.setDate(localDateTime);
                            bloodGlucoseData.setMeasurePeriod(measurePeriod);
                            bloodGlucoseData.setGLU(GLU);
                            bloodGlucoseData.setRemark(remark); 
                            bloodGlucoseData.setServerId(serverId);
                            // Update flag 0 and an empty MAC address and device type are written
                            // for every downloaded record.
                            bloodGlucoseData.setUpdateFlag(0);
                            bloodGlucoseData.setStatus(status); 
                            bloodGlucoseData.setAutoMeasure(autoMeasure);
                            bloodGlucoseData.setMacAddress("");
                            bloodGlucoseData.setDeviceType("");
                            bloodGlucoseData.setLastUpdate(lastUpdate);
                            Log.d(TAG, bloodGlucoseData.toString());
                            
                            // A failed save aborts the whole sync through the catch. The remaining
                            // records are skipped and this element's version is not stored, while
                            // records and versions already written stay in place.
                            if (!bloodGlucoseDao.insertOrUpdateBloodGlucoseRecordByServerId(bloodGlucoseData))
                            {
                                throw new Exception("glucose record not saved");
                            }
                            
                        }
                    }
                    // Stored only after every record of the element is saved, so a failure inside
                    // the element keeps the previously stored version.
                    dbHelper.addOrUpdateGLUServerVersion(jsonVersion);
                }
                break;
			case "1":
				Log.i(TAG, "使用者認證失敗");
				break;
			case "3":
				Log.i(TAG, "伺服器發生例外");
				break;
			}
	        
		} 
		catch (Exception ex) 
		{
			Log.i(TAG, ex.toString());
			// An empty version is broadcast on failure, even when earlier elements' versions were
			// already stored.
			jsonVersion = "";
			// Network, parse and save failures all report "3", the same code the server uses for
			// its own exception.
			result = "3";
		}
		return result;
	}
	
}
