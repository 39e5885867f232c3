/*
 * Sends heart-rate records flagged for upload to the ECG SOAP web service, deciding per record
 * whether to create a server record or update an existing one. onHandleIntent runs uploadData,
 * then either calls showSecurityExpiredDialog on "-2" or broadcasts the result within the app
 * package under an action chosen by the fromActivity extra. uploadData reads pending records from
 * getDBHelper. A server_id still equal to DEFAULT_SERVER_ID selects AddECGHRRecord, and any other
 * value selects UpdateECGHRRecord. The same test is repeated when adding parameters, picking the
 * SOAP action and reading the reply, so the method name, extra parameters and result property stay
 * consistent.
 */
package com.meldarix.ecgbox.service;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGHRRecordDataEntity;

import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class AddECGHRRecordService extends ECGService {
	private static final String TAG = "AddECGHRRecord";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent
		String fromActivity = workIntent.getStringExtra("fromActivity");

		String result = uploadData();

		// "-2": SSL handshake with the server failed
		if ("-2".equals(result)) {
			showSecurityExpiredDialog();
		} else {
			Intent intent = new Intent();
			// Three callers are recognised; any other value leaves the broadcast without an
			// action, but it is still sent.
			if ("HeartRhythmNewActivity".equals(fromActivity)) {
				intent.setAction("WowGoHealth_ADD_ECG_HR_RECORD_SERVICE_FROM_NEW");
			} else if ("HeartRhythmHistoryActivity".equals(fromActivity)) {
				intent.setAction("WowGoHealth_ADD_ECG_HR_RECORD_SERVICE_FROM_HISTORY");
			} else if ("HeartRhythmNotepadActivity".equals(fromActivity)) {
				intent.setAction("WowGoHealth_ADD_ECG_HR_RECORD_SERVICE_FROM_MEMO");
			}
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setPackage(getPackageName());
			intent.putExtra("result", result);
			sendBroadcast(intent);
		}
	}

	/**
	 * Returns the status of the last record sent, "" if none was sent, "-1" on any exception or
	 * "-2" on an SSL handshake failure; either exception abandons the records not yet sent.
	 */
	private String uploadData() {
		String result = "";

		try {
			ArrayList<ECGHRRecordDataEntity> rankListData;
			rankListData = getDBHelper().getNotUploadECGHRRecord();
			SoapObject request;

			for (int i = 0; i < rankListData.size(); i++) {
				ECGHRRecordDataEntity entity = rankListData.get(i);
				// A null parsed time skips the record; otherwise the server receives the time
				// reformatted through the inherited ISO 8601 format.
				Date date = DateFormatHelper.FORMAT.parse(entity.getRecordTime());
				if (date == null) {
					continue;
				}
				String recordTime = FORMAT_ISO8601.format(date);
				Log.d(TAG, "entity.getRecordTime()="+entity.getRecordTime()+
						" recordTime="+recordTime);

				// Only records with update flag 1 are sent.
				if (entity.getUpdate() == 1) {
					// A server id still at the default means the record has never been stored on
					// the server, so it is added; otherwise the existing server row is updated.
					if (entity.getServer_id() == ECGHRRecordDataEntity.DEFAULT_SERVER_ID) {
						///只有add需要MacAddress，update不需要MacAddress
						request = new SoapObject("http://tempuri.org/", "AddECGHRRecord");
					} else {
						///update
						request = new SoapObject("http://tempuri.org/", "UpdateECGHRRecord");
					}

					// The encrypted user name is sent under "id" here, while the breath service
					// sends the same value as "userName".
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
					info.setName("Heartbeat");
					info.setValue(String.valueOf(Integer.valueOf(entity.getHeartbeat())));
					request.addProperty(info);

						info = new PropertyInfo();
						info.setName("Pressure");
						info.setValue(String.valueOf(entity.getPressure()));
						request.addProperty(info);

						info = new PropertyInfo();
						info.setName("VitalityAge");
						info.setValue(String.valueOf(entity.getVitalityAge()));
						request.addProperty(info);

						info = new PropertyInfo();
						info.setName("EmoIndex");
						info.setValue(String.valueOf(entity.getEmoIndex()));
						request.addProperty(info);

					Log.d(TAG, "id: " + userInfo.getEncryptUserName() +
	                        "RecordTime: " + recordTime +
	                        "Heartbeat" + entity.getHeartbeat() +
	                        "Pressure" + entity.getPressure() +
	                        "VitalityAge" + entity.getVitalityAge() +
	                        "EmoIndex" + entity.getEmoIndex() +
	                        "Memo" + entity.getMemo());

					// MacAddress is added only for new records and ECGHRId only for updates, so
					// the two request kinds differ by these parameters and the method name.
					if (entity.getServer_id() == ECGHRRecordDataEntity.DEFAULT_SERVER_ID) { ///只有add需要MacAddress，update不需要MacAddress
						info = new PropertyInfo();
						info.setName("MacAddress");
						info.setValue(entity.getMacAddress());
						request.addProperty(info);
						Log.d(TAG, "MacAddress: " + entity.getMacAddress());
					}
					info = new PropertyInfo();
					info.setName("Memo");
					info.setValue(entity.getMemo());
					request.addProperty(info);

					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					// Formatted as package name, "v" and versionName, device model and SDK level,
					// separated by spaces.
					String appInfo = String.format("%s v%s %s %s", getPackageName(), packageInfo.versionName, Build.MODEL, Build.VERSION.SDK_INT);
					info = new PropertyInfo();
					info.setName("AppInfo");
					info.setValue(appInfo);
					request.addProperty(info);
					Log.d(TAG, "appInfo: " + appInfo);

					if (entity.getServer_id() != ECGHRRecordDataEntity.DEFAULT_SERVER_ID) {
						///update
						info = new PropertyInfo();
						info.setName("ECGHRId");
						// The server id is set as its raw value, not converted with String.valueOf
						// like the numeric fields above.
						info.setValue(entity.getServer_id());
						request.addProperty(info);
					}

					// Create envelope
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					envelope.bodyOut = request;
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
					new MarshalDate().register(envelope);

					// Call Webservice
					HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://service.vendor.example/WebService/ECG.asmx");
					// The SOAP action must name the same method as the request object built
					// earlier, so it is chosen by the same server id test.
					if (entity.getServer_id() == ECGHRRecordDataEntity.DEFAULT_SERVER_ID) {
						androidHttpTransport.call("http://tempuri.org/" + "AddECGHRRecord", envelope);
					} else {
						androidHttpTransport.call("http://tempuri.org/" + "UpdateECGHRRecord", envelope);
					}

					// After Webservice call get the String result
					SoapObject soapObject =(SoapObject) envelope.bodyIn;

					if (entity.getServer_id() == ECGHRRecordDataEntity.DEFAULT_SERVER_ID) {
						result = soapObject.getProperty("AddECGHRRecord" + "Result").toString();
						// For an add, ServerId is parsed from the reply before the status is
						// checked; a missing or non-numeric value throws and the method returns
						// "-1".
						int serverID= Integer.parseInt(soapObject.getProperty("ServerId").toString());
						if(result.equals("0")){
							// Once the new server id is stored, a later upload of the same row
							// fails the default-id test and goes through UpdateECGHRRecord.
							getDBHelper().updateECGHRRecordServerID(entity.getId(), serverID, 0);
							Log.i(TAG, "ECG_ADD_ECG_HR_RECORD_METHOD update id="+ entity.getId() + " with ServerID =" + serverID);
						}
					} else { ///update
						result = soapObject.getProperty("UpdateECGHRRecord" + "Result").toString();
						// An update keeps the server id already stored and passes it back
						// unchanged, with 0 as the third argument as in the add branch.
						if(result.equals("0")){
							//result=0 代表儲存HQ沒問題
							getDBHelper().updateECGHRRecordServerID(entity.getId(), entity.getServer_id(), 0);
							Log.i(TAG, "UPDATE_ECG_HR_RECORD_METHOD update id="+ entity.getId() + " with ServerID =" + entity.getServer_id());
						}
					}
				}
			}
		} catch (SSLHandshakeException e) {
			// An SSL handshake failure ends the loop and gives "-2", so onHandleIntent shows the
			// security dialog and sends no broadcast.
			result = "-2";
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure, including a missing "...Result" property, ends the loop with
			// "-1", replacing earlier records' statuses.
			result = "-1";
		}

		return result;
	}
}
