/*
 * Downloads the computed ECG index results for a date range from the HRV web service: named, typed
 * values with units. It upserts them into the local index-result table and broadcasts the status
 * to the screen named by fromActivity. onHandleIntent passes the dates and strId to uploadData,
 * which re-formats the dates, adds the encrypted credentials from the inherited userInfo, and
 * reads the JSON array in jsonIndexResult. Rows are matched on the server's IndexResultID, and
 * this sync never deletes any. The status is "0" or the server's code, "-1" on other exceptions,
 * "-2" on an SSL handshake failure, or empty when a date parses to null. Status "-2" shows a
 * dialog instead of a broadcast.
 */
package com.meldarix.ecgbox.service;

import android.content.Intent;
import android.util.Log;

import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGIndexResultDataEntity;
import com.meldarix.ecgbox.database.ECGIndexResultDataSource;

import java.util.Date;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetECGIndexResultByDateService extends ECGService {
	
	private static final String TAG = "GetECGIndexResultByDateService";
	
	@Override
	public void onCreate() {
        super.onCreate();
	}	

	@Override
	protected void onHandleIntent(Intent intent) {

		String fromActivity = intent.getStringExtra("fromActivity");
		String startDate = intent.getStringExtra("startDate");
		String endDate = intent.getStringExtra("endDate");
		String strId = intent.getStringExtra("strId");
		// Only the status goes into the broadcast; the downloaded rows are reached through the
		// local table.
		String result = uploadData(startDate, endDate, strId);
    			
		if("-2".equals(result)) {
			showSecurityExpiredDialog();
		}
		else {
			Intent resultIntent = new Intent();
			// If fromActivity matches neither screen name, the broadcast goes out with no action;
			// setPackage still limits it to this app.
			if("HeartRhythmNewActivity".equals(fromActivity)) {
				resultIntent.setAction("WowGoHealth_GetECGIndexResultByDateServiceFromNew");
			} 
			else if("IndexHistoryActivity".equals(fromActivity)) {
				resultIntent.setAction("WowGoHealth_GetECGIndexResultByDateServiceFromHistory");
			}
			
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			resultIntent.setPackage(getPackageName());
			resultIntent.putExtra("result", result);
			sendBroadcast(resultIntent);
		}
	}
	
	private String uploadData(String sDate, String eDate, String strId) {
		
		String result;
		
		try {
			
			// Dates must arrive in the DateFormatHelper pattern and are re-sent in FORMAT_ISO8601;
			// any exception from parsing ends as status "-1".
			Date startDate = DateFormatHelper.FORMAT.parse(sDate);
			Date endDate = DateFormatHelper.FORMAT.parse(eDate);
			// Returning here skips the request and gives an empty status, which is still
			// broadcast.
			if(startDate == null || endDate == null) {
				return "";
			}
	
			SoapObject rpc = new SoapObject("http://tempuri.org/", "GetIndexResultByDateV2");
			
			PropertyInfo ipId = new PropertyInfo();
			ipId.setName("id");
			ipId.setValue(userInfo.getEncryptUserName());
			rpc.addProperty(ipId);
			
			PropertyInfo ipPassword = new PropertyInfo();
			ipPassword.setName("password");
			ipPassword.setValue(userInfo.getEncryptUserPwd());
			rpc.addProperty(ipPassword);
			
			PropertyInfo ipStartDate = new PropertyInfo();
			ipStartDate.setName("StartDate");
			ipStartDate.setValue(FORMAT_ISO8601.format(startDate));
			rpc.addProperty(ipStartDate);
			
			PropertyInfo ipEndDate = new PropertyInfo();
			ipEndDate.setName("EndDate");
			ipEndDate.setValue(FORMAT_ISO8601.format(endDate));
			rpc.addProperty(ipEndDate);
			
			PropertyInfo ipStrId = new PropertyInfo();
			ipStrId.setName("strId");
			ipStrId.setValue(strId);
			rpc.addProperty(ipStrId);
			
			Log.i(TAG, rpc.getName());
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        envelope.bodyOut = rpc;
	        envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);
			new MarshalDate().register(envelope);
			HttpTransportGolden transport = new HttpTransportGolden("https://service.ecg-cloud.example/WebService/HRV.asmx");
			transport.call("http://tempuri.org/GetIndexResultByDateV2", envelope);
			
			SoapObject response = (SoapObject)envelope.bodyIn;

			Log.i(TAG, response.toString());
			
			String response_result = response.getProperty("GetIndexResultByDateV2Result").toString();
			String response_resultList = response.getProperty("jsonIndexResult").toString();
			
			if(response_result.equals("0")) {
				JSONArray jsonArray = new JSONArray(response_resultList);
				
				// The data source is fetched once and reused for every row of the array.
				ECGIndexResultDataSource indexResultDB = getIndexResultDBHelper();
				
				for(int i = 0; i < jsonArray.length(); i++){
					JSONObject json_data = jsonArray.getJSONObject(i);
					if(json_data != null) {
						ECGIndexResultDataEntity data = new ECGIndexResultDataEntity();
						// The three ids must be integer strings and IndexValue a float string, so
						// "72.5" is stored as 72.5f. A malformed value throws, ending the loop
						// with status "-1" after earlier rows have already been stored.
						data.setIndexResultId(Integer.parseInt(json_data.getString("IndexResultID")));
						data.setIndexId(Integer.parseInt(json_data.getString("IndexID")));
						data.setIndexParamTypeId(Integer.parseInt(json_data.getString("IndexParamTypeID")));
						data.setIndexTypeName(json_data.getString("IndexTypeName"));
						data.setIndexName(json_data.getString("IndexName"));
						data.setIndexValue(Float.parseFloat(json_data.getString("IndexValue")));
						data.setIndexUnit(json_data.getString("IndexUnit"));
						data.setRecordTime(DateFormatHelper.convertDateFromServer(json_data.getString("RecordTime")));
						
						// A row whose IndexResultID is already stored is updated; otherwise it is
						// inserted. Running the same range twice therefore leaves one row for each
						// result.
						boolean isUpdate = indexResultDB.checkServerExists(data.getIndexResultId());
						
						if(isUpdate) {
							Log.d(TAG, "updateECGIndexResult indexResultId = " + data.getIndexResultId());
							indexResultDB.updateECGIndexResult(data);
						}
						else {
							Log.d(TAG, "insertECGIndexResult indexResultId = " + data.getIndexResultId());
							indexResultDB.insertECGIndexResult(data);
						}
					}
				}
			}
			// A server status other than "0" is passed through unchanged and nothing is written
			// locally.
			result = response_result;
        }
		catch(SSLHandshakeException e) {
			result = "-2";
		}
		catch ( Exception e ) {
			
			// Any other failure, including one part-way through the loop, reports "-1".
			e.printStackTrace();
			result = "-1";
		}
		
		return result;
	}
}
