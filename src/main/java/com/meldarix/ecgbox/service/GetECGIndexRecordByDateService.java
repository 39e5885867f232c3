/*
 * Fetches the ECG index records for a date range from the HRV web service, mirrors them into the
 * local index-record table, and tells the requesting screen the outcome by broadcast.
 * onHandleIntent reads fromActivity, the two date strings and strId. uploadData parses the dates,
 * sends them re-formatted together with the encrypted credentials from the inherited userInfo, and
 * walks the JSON array in jsonIndex, inserting, updating or deleting rows keyed by server id. The
 * status returned is "0" on success, the server's own code otherwise, "-1" on any other exception,
 * "-2" on an SSL handshake failure, or empty when a date parses to null. Status "-2" shows the
 * security-expired dialog instead of a broadcast.
 */
package com.meldarix.ecgbox.service;

import android.content.Intent;
import android.util.Log;

import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGIndexRecordDataEntity;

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

public class GetECGIndexRecordByDateService extends ECGService {
	
	private static final String TAG = "GetECGIndexRecordByDateService";
	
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
		String result = uploadData(startDate, endDate, strId);
		if("-2".equals(result)) {
			showSecurityExpiredDialog();
		}
		else {
			Intent indexIntent = new Intent();
			// The action depends on which screen asked; if fromActivity matches neither name, the
			// intent is sent with no action set.
			if("HeartRhythmNewActivity".equals(fromActivity)) {
				indexIntent.setAction("WowGoHealth_GetECGIndexRecordByDateServiceFromNew");
			} 
			else if("IndexHistoryActivity".equals(fromActivity)) {
				indexIntent.setAction("WowGoHealth_GetECGIndexRecordByDateServiceFromHistory");
			}
			
			// setPackage limits delivery of this broadcast to receivers in this app's own package.
			indexIntent.setPackage(getPackageName());
			
			indexIntent.addCategory(Intent.CATEGORY_DEFAULT);
			indexIntent.putExtra("result", result);
			sendBroadcast(indexIntent);
		}
	}
	
	private String uploadData(String sDate, String eDate, String strId) {
		
		String result;
		
		try {
			
			// Callers must pass dates in the DateFormatHelper pattern; they are re-sent in the
			// inherited FORMAT_ISO8601 pattern, and any exception from parsing ends as status
			// "-1".
			Date startDate = DateFormatHelper.FORMAT.parse(sDate);
			Date endDate = DateFormatHelper.FORMAT.parse(eDate);
			// Returning here skips the request and gives an empty status, which onHandleIntent
			// broadcasts like any other code.
			if(startDate == null || endDate == null) {
				return "";
			}
	
			SoapObject rpc = new SoapObject("http://tempuri.org/", "GetIndexRecordByDateV2");
			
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
			transport.call("http://tempuri.org/GetIndexRecordByDateV2", envelope);
			
			SoapObject response = (SoapObject)envelope.bodyIn;

			Log.i(TAG, response.toString());
			
			String response_result = response.getProperty("GetIndexRecordByDateV2Result").toString();
			String response_indexList = response.getProperty("jsonIndex").toString();
			
			// Records are applied one by one as they are read. A missing key or a non-numeric id
			// part-way through throws, leaving earlier rows already written while the status
			// becomes "-1".
			if(response_result.equals("0")) {
				JSONArray jsonArray = new JSONArray(response_indexList);
				
				for(int i = 0; i < jsonArray.length(); i++){
					JSONObject json_data = jsonArray.getJSONObject(i);
					if(json_data != null) {
						String status = json_data.getString("Status");
						// "U" and "A" records are stored locally, "D" records are removed
						if("U".equals(status) || "A".equals(status))
						{
							ECGIndexRecordDataEntity data = new ECGIndexRecordDataEntity();
							data.setType(json_data.getString("Type"));
							data.setR2r(json_data.getString("R2r"));
							data.setMacAddress(json_data.getString("MacAddress"));
							data.setMemo(json_data.getString("Memo"));
							data.setStatus(json_data.getString("Status"));
							data.setLastUpdate(json_data.getString("LastUpdate"));
							// IndexID becomes the server id that checkServerExists matches below,
							// so a record seen again is updated rather than stored twice.
							data.setServerId(Integer.parseInt(json_data.getString("IndexID")));
							data.setUpdate(0);
							
							String recordTime = DateFormatHelper.convertDateFromServer(json_data.getString("RecordTime"));
							data.setRecordTime(recordTime);
							
							// A local row with this server id is updated in place; otherwise a new
							// row is inserted. For example, a second sync that returns IndexID 42
							// with status "U" rewrites the row the first sync stored for 42.
							boolean isUpdate = getIndexDBHelper().checkServerExists(data.getServerId());
							
							if(isUpdate) {
								Log.d(TAG, "updateECGIndexRecord serverId=" + data.getServerId() + " " + recordTime);
								getIndexDBHelper().updateECGIndexRecord(data);
							}
							else {
								Log.d(TAG, "insertECGIndexRecord serverId=" + data.getServerId() + " " + recordTime);
								getIndexDBHelper().insertECGIndexRecord(data);
							}
						}
						else if("D".equals(status)) {
							
							// Deleted records are removed by server id alone; none of their other
							// fields are read.
							int serverId = Integer.parseInt(json_data.getString("IndexId"));
	        				Log.d(TAG, "deleteECGIndexRecord serverId=" + serverId);
							getIndexDBHelper().deleteECGIndexRecordByServerId(serverId);
						}
					}
				}
			}
			// A server status other than "0" passes through unchanged and leaves the local table
			// untouched.
			result = response_result;
        }
		catch(SSLHandshakeException e) {
			// An SSL handshake failure is singled out as "-2" so that onHandleIntent shows the
			// security-expired dialog instead of broadcasting.
			result = "-2";
		}
		catch ( Exception e ) {
			e.printStackTrace();
			result = "-1";
		}
		
		return result;
	}
}
