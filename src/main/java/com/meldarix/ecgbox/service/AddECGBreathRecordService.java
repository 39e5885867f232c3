/*
 * Uploads breathing-training records that are flagged for upload to the ECG SOAP web service, one
 * request per record, and reports the outcome. onHandleIntent runs uploadData to completion. If
 * the result is "-2" it calls the inherited showSecurityExpiredDialog; otherwise it broadcasts the
 * result string inside the app package, under an action picked from the caller's fromActivity
 * extra. uploadData reads the pending list from getBreathDBHelper and builds an
 * AddECGBreathRecordV2 request from the inherited userInfo credentials and the record fields. On a
 * "0" status it writes the server id, score and decoded image back through the same helper.
 */
package com.meldarix.ecgbox.service;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGBreathRecordDataEntity;

import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class AddECGBreathRecordService extends ECGService {

	private static final String TAG = AddECGBreathRecordService.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent
		String fromActivity = workIntent.getStringExtra("fromActivity");

		// The value reported is whatever uploadData ended with: "" when nothing was sent, the
		// status of the last record sent, "-1" or "-2".
		String result = uploadData();

		// "-2": SSL handshake with the server failed
		if ("-2".equals(result)) {
			showSecurityExpiredDialog();
		} else {
			Intent intent = new Intent();
			// Two callers are recognised; for a null or other fromActivity the action stays unset,
			// but the broadcast is still sent with the result.
			if ("BreathingTrainingNewActivity".equals(fromActivity)) {
				intent.setAction("WowGoHealth_AddECGBreathRecordServiceFromBreathNew");
			} else if ("HeartRhythmNewActivity".equals(fromActivity)) {
				intent.setAction("WowGoHealth_AddECGBreathRecordServiceFromHeartNew");
			}
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Limiting the broadcast to this package means only receivers in the app get it; they
			// match on the action plus the default category.
			intent.setPackage(getPackageName());
			intent.putExtra("result", result);
			sendBroadcast(intent);
		}
	}

	/**
	 * Returns only the last record's status, so with two pending records answered "0" and then
	 * "3", the caller sees "3". Records are sent in the order the helper returns them.
	 */
	private String uploadData() {
		String result = "";

		try {
			ArrayList<ECGBreathRecordDataEntity> rankListData;
			rankListData = getBreathDBHelper().getNotUploadECGBreathRecord();
			SoapObject request;

			for (int i = 0; i < rankListData.size(); i++) {
				ECGBreathRecordDataEntity entity = rankListData.get(i);
				// A record whose stored time parses to null is skipped without changing result;
				// otherwise the time is re-sent in the inherited ISO 8601 format.
				Date date = DateFormatHelper.FORMAT.parse(entity.getRecordTime());
				if (date == null) {
					continue;
				}
				String recordTime = FORMAT_ISO8601.format(date);
				Log.d(TAG, "entity.getRecordTime()="+entity.getRecordTime()+
						" recordTime="+recordTime);

				// Only records with update flag 1 are sent; any other record is passed over
				// silently.
				if (entity.getUpdate() == 1) {
					request = new SoapObject("http://tempuri.org/", "AddECGBreathRecordV2");

					PropertyInfo info = new PropertyInfo();
					info.setName("userName");
					info.setValue(userInfo.getEncryptUserName());
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("password");
					info.setValue(userInfo.getEncryptUserPwd());
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("recordTime");
					info.setValue(recordTime);
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("recordLevel");
					info.setValue(String.valueOf(entity.getLevel()));
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("trainingTime");
					info.setValue(String.valueOf(entity.getTrainingTime()));
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("trainingPlan");
					info.setValue(entity.getTrainingPlan());
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("avgHR");
					info.setValue(String.valueOf(entity.getAvgHr()));
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("maxHR");
					info.setValue(String.valueOf(entity.getMaxHr()));
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("minHR");
					info.setValue(String.valueOf(entity.getMinHr()));
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("fullR2r");
					info.setValue(entity.getFullR2R());
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("macAddress");
					info.setValue(entity.getMacAddress());
					request.addProperty(info);

					info = new PropertyInfo();
					info.setName("memo");
					info.setValue(entity.getMemo());
					request.addProperty(info);

					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					// Client description is the package name, "v" plus versionName, device model
					// and SDK level, separated by spaces.
					String appInfo = String.format("%s v%s %s %s", getPackageName(), packageInfo.versionName, Build.MODEL, Build.VERSION.SDK_INT);
					info = new PropertyInfo();
					info.setName("appInfo");
					info.setValue(appInfo);
					request.addProperty(info);

					// Create envelope
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					envelope.bodyOut = request;
					// dotNet sets the envelope up for an ASMX service, and MarshalDate registers
					// Date serialization on it before the call.
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
					new MarshalDate().register(envelope);

					// Call Webservice
					HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://service.vendor.example/WebService/ECG.asmx");
					androidHttpTransport.call("http://tempuri.org/" + "AddECGBreathRecordV2", envelope);

					// After Webservice call get the String result
					SoapObject soapObject =(SoapObject) envelope.bodyIn;

					// The reply carries an "AddECGBreathRecordV2Result" status and, for "0", a
					// reJson string holding ServerId, RSAScore and a Base64 FigureImg.
					result = soapObject.getProperty("AddECGBreathRecordV2" + "Result").toString();
					if(result.equals("0")){
						String reJson=soapObject.getProperty("reJson").toString();
						JSONObject jObject = new JSONObject(reJson);

						int ServerID=jObject.getInt("ServerId");
						String RSAScore=jObject.getString("RSAScore");
						byte[] data = Base64.decode(jObject.getString("FigureImg"), Base64.DEFAULT);
						// Stores the server id, RSA score and decoded image bytes, with 0 as the
						// third argument; any status other than "0" leaves the local row
						// untouched.
						getBreathDBHelper().updateECGBreathRecord(entity.getId(), ServerID, 0,RSAScore,data);
						Log.i(TAG, "AddECGBreathRecord update id="+ entity.getId() + " with ServerID =" + ServerID);
					}
				}
			}
		} catch (SSLHandshakeException e) {
			// An SSL handshake failure stops the remaining uploads and gives "-2", which
			// onHandleIntent turns into the security dialog instead of a broadcast.
			result = "-2";
		} catch (Exception e) {
			e.printStackTrace();
			// Any other exception, such as a missing reply property or bad reJson, also ends the
			// loop, and "-1" replaces the status of records already sent.
			result = "-1";
		}

		return result;
	}
}
