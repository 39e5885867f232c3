/*
 * Uploads new ECG index records, each with a JSON RawData payload, to the HRV SOAP web service and
 * reports the result. onHandleIntent runs uploadData, then shows the security dialog on "-2" or
 * otherwise broadcasts the result within the app package. uploadData lists pending records through
 * a new ECGIndexRecordDataSource, but writes results back through the inherited getIndexDBHelper.
 * A record is sent only if it is flagged for upload and has no server id yet, and always as
 * AddIndexRecordV4. getRawData packs the record's times, time zone, smoothed lead data and R-R
 * intervals together with the server user id and a colon-separated MAC address.
 */
package com.meldarix.ecgbox.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGIndexRecordDataEntity;
import com.meldarix.ecgbox.database.ECGIndexRecordDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;

public class AddECGIndexRecordService extends ECGService {

	private static final String TAG = "AddECGIndexRecord";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent
		String fromActivity = workIntent.getStringExtra("fromActivity");

		String result = uploadData();
		///security expired
		if ("-2".equals(result)) {
			showSecurityExpiredDialog();
		} else {
			Intent intent = new Intent();
			// Only HeartRhythmNewActivity maps to an action; for any other caller the broadcast is
			// still sent with no action set.
			if ("HeartRhythmNewActivity".equals(fromActivity)) {
				intent.setAction("WowGoHealth_AddECGIndexRecordServiceFromNew");
			}
			intent.setPackage(getPackageName());
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("result", result);
			sendBroadcast(intent);
		}
	}

	/**
	 * Returns the last record's status, "" if none was sent, "-1" on any exception and "-2" on an
	 * SSL handshake failure; an exception ends the loop, so later records are not sent in this
	 * run.
	 */
	@SuppressWarnings("deprecation")
	private String uploadData() {
		String result = "";

		try {
			Context appContext = getApplicationContext();
			ArrayList<ECGIndexRecordDataEntity> indexRecordList;
			indexRecordList = new ECGIndexRecordDataSource(appContext).getNotUploadECGIndexRecord();
			SoapObject request;

			for (int i = 0; i < indexRecordList.size(); i++) {
				ECGIndexRecordDataEntity entity = indexRecordList.get(i);
				// A null parsed time skips the record before its payload is built.
				Date date = DateFormatHelper.FORMAT.parse(entity.getRecordTime());
				if (date == null) {
					continue;
				}
				String recordTime = FORMAT_ISO8601.format(date);
				Log.d(TAG, "entity.getRecordTime()="+entity.getRecordTime()+", recordTime="+recordTime);

				// The payload is built for every record with a parsable time, before the test
				// below decides whether the record is sent.
				String rawData = getRawData(entity);

				// Records that already have a server id are not sent by this service, even with
				// update flag 1, since it has no update call.
				if (entity.getUpdate() == 1 && entity.getServerId() == ECGIndexRecordDataEntity.DEFAULT_SERVER_ID) {
					request = new SoapObject("http://tempuri.org/", "AddIndexRecordV4");

					PropertyInfo info = new PropertyInfo();
					info.setName("id");
					info.setValue(userInfo.getEncryptUserName());
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("password");
					info.setValue(userInfo.getEncryptUserPwd());
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("RecordTime");
					info.setValue(recordTime);
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("Type");
					info.setValue(entity.getType());
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("R2r");
					info.setValue(entity.getR2r());
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("MacAddress");
					info.setValue(entity.getMacAddress());
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("Memo");
					info.setValue(entity.getMemo());
					request.addProperty(info);

					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					String appInfo = String.format("%s v%s %s %s", getPackageName(), packageInfo.versionName, Build.MODEL, Build.VERSION.SDK_INT);
					info = new PropertyInfo();
					info.setName("AppInfo");
					info.setValue(appInfo);
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("RawData");
					info.setValue(rawData);
					request.addProperty(info);

					Log.d(TAG, "appInfo: " + appInfo);

					// Create envelope
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					envelope.bodyOut = request;
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
					new MarshalDate().register(envelope);

					// Call Webservice
					HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://service.vendor.example/WebService/HRV.asmx");
					// This request goes to the HRV endpoint, unlike the breath and heart-rate
					// services, which use the ECG endpoint.
					androidHttpTransport.call("http://tempuri.org/" + "AddIndexRecordV4", envelope);

					// After Webservice call get the String result
					SoapObject soapObject =(SoapObject) envelope.bodyIn;
					Log.d(TAG, soapObject.toString());

					result = soapObject.getProperty("AddIndexRecordV4" + "Result").toString();
					// ServerId is parsed with Integer.parseInt before the status check; a missing
					// or non-numeric value throws, and the method returns "-1".
					int serverID= Integer.parseInt(soapObject.getPropertyAsString("ServerId"));
					if(result.equals("0")){
						getIndexDBHelper().updateECGIndexRecordServerId(entity.getId(), serverID, 0);
						Log.i(TAG, "ECG_ADD_INDEX_RECORD_METHOD update id = "+ entity.getId() + " with ServerId = " + serverID);
						// The smooth-data update is keyed by the new server id, not the local row
						// id, and runs only after that id has been stored.
						getIndexDBHelper().updateECGIndexRecordSmooth(serverID);
					}
				}
			}
		} catch (SSLHandshakeException e) {
			result = "-2";
		} catch (Exception e) {
			e.printStackTrace();
			result = "-1";
		}

		return result;
	}

	/**
	 * Builds the RawData JSON for one record; a JSONException is only logged, and the partly
	 * filled object is still returned.
	 */
	private String getRawData(ECGIndexRecordDataEntity entity){
		long currentTime = System.currentTimeMillis();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM", Locale.US);
		// The stamp is the upload month, not the record's: with server user id 42 the PtnKey is
		// "42" followed by the six-digit yyyyMM of the current clock.
		String date = dateFormat.format(new Date(currentTime));

		StringBuilder result = new StringBuilder();
		String MacAddress = entity.getMacAddress();
		// The server-side user id is looked up from the local user id through the shared
		// DatabaseProvider.
		String UserID = String.valueOf(DatabaseProvider.getInstance().getDatabaseHelper().getServerUserID(userInfo.getUserId()));
		// Insert ':' between each pair of hex digits of the MAC address
		for(int i = 0;i<MacAddress.length();i = i + 2){
			// Worked example: "A1B2C3D4E5F6" gives "A1:" at i=0, appends "B2:" through "E5:" for
			// i=2 to 8, then "F6" with no colon at i=10, giving "A1:B2:C3:D4:E5:F6".
			if(i == 0)
				result = new StringBuilder(MacAddress.substring(0,i + 2) + ":");
			else if(i == MacAddress.length() - 2)
				result.append(MacAddress.substring(i,i + 2));
			else {
				result.append(MacAddress.substring(i, i + 2));
				result.append(":");
			}
		}
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("PtnKey", UserID + date);
			jObject.put("UserID", UserID);
			jObject.put("TZ", entity.getTimeZone());
			// ProdName, ScaleValue, SampleBase and LeadName are the same for every record; only
			// the ids, times, time zone, MAC address and data arrays vary.
			jObject.put("ProdName", "GSH_ECG");
			jObject.put("ProdMACAddr", result.toString());
			jObject.put("SDT", entity.getSDT());
			jObject.put("EDT", entity.getEDT());
			jObject.put("ScaleValue", "10000");
			jObject.put("SampleBase", "512");
			jObject.put("LeadName", "I");
			jObject.put("LeadData", entity.getSmooth());
			// The R-R data is sent twice: inside RawData here and as the separate R2r SOAP
			// parameter.
			jObject.put("RRData", entity.getR2r());
		} catch (JSONException e) {
			Log.d(TAG, Log.getStackTraceString(e));
		}
		return jObject.toString();
	}
}
