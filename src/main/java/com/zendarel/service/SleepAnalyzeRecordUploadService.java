/*
 * Uploads the current user's not-yet-uploaded sleep records to the sleep SOAP service, one record
 * at a time, then reports the outcome by broadcast. Records without a server id go through
 * addRecordToService first: its answer either stores the id locally or hands it back so
 * updateRecordToService can send the record again with that id. Records that already have an id
 * only go through the update call. The shared result field gathers the outcome across both calls.
 * A TLS handshake failure stops the loop and shows the security-expired dialog instead of
 * broadcasting.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.MainService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;

public class SleepAnalyzeRecordUploadService extends MainService
{
	/**
	 * Outcome sent in the broadcast. Only code "1" from the server or a failed update call ("1"),
	 * or a handshake failure ("-2") changes it, and onHandleIntent sets it back to "0" at the start
	 * of each run.
	 */
	private String result = "0";
	private static final String TAG = SleepAnalyzeRecordUploadService.class.getSimpleName();
	/**
	 * True from the start of onHandleIntent until after the broadcast or dialog at its end.
	 */
	public static boolean isUploading = false;
	/**
	 * Used as the action of the result broadcast, so receivers register for this string.
	 */
	public static final String ServiceName = "WowGoHealth_SLEEP_ANALYZE_RECORD_UPLOAD_SERVICE";

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		isUploading = true;
		this.result = "0";
		// Records are handled in the order the database returns them, and a "-2" from either call
		// stops the loop, so later records are not sent this run.
		for (SleepRecord item : dbHelper.getNotUploadSleepRecordByUserId(userinfo.getUserId()))
		{
			// Records without a server id are added first and then updated with the returned id
			if (item.getServerId() == 0)
			{
				String responseString = addRecordToService(item);
				Log.d(TAG, "AddSleepRecords serverId = " + responseString);
				if ("-2".equals(responseString))
				{
					this.result = "-2";
					break;
				}
				else if (!"".equals(responseString))
				{
					// Only server code "3" reaches this point; for example an answer of "42" sets
					// the server id to 42, and UpdateSleepRecords is then sent with serverId 42.
					item.setServerId(Integer.parseInt(responseString));
					String result = updateRecordToService(item);
					if ("-2".equals(result))
					{
						this.result = "-2";
						break;
					}
					else if ("-1".equals(result))
					{
						this.result = "1";
					}
				}
			}
			else
			{
				String result = updateRecordToService(item);
				if ("-2".equals(result))
				{
					this.result = "-2";
					break;
				}
				else if ("-1".equals(result))
				{
					this.result = "1";
				}
			}
			try
			{
				// Pauses 50 ms between records, so requests go out one after another with a short
				// gap.
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		// Here result is the field, because the local variables of that name only live inside the
		// branches above.
		if ("-2".equals(result))
		{
			showSecurityExpiredDialog();
		}
		else
		{
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction(ServiceName);
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Limits delivery of the broadcast to receivers in this app's package.
			intentBroadcast.setPackage(getPackageName());
			intentBroadcast.putExtra("result", this.result);
			sendBroadcast(intentBroadcast);
		}
		isUploading = false;
	}

	/**
	 * Returns "" in most cases, the server id only for server code "3", and "-2" on a handshake
	 * failure; a caller can therefore only parse the answer as a number in the code "3" case.
	 */
	private String addRecordToService(SleepRecord record)
	{
		String resultValue = "";
		try
		{
			SoapObject so = new SoapObject("http://tempuri.org/", "AddSleepRecordsV4");

			PropertyInfo pi = new PropertyInfo();
			pi.setName("id");
			pi.setValue(userinfo.getEncryptUserName());
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("password");
			pi.setValue(userinfo.getEncryptUserPwd());
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("startTime");
			// Turns a stored time such as "yyyy/MM/dd HH:mm:ss" into "yyyy-MM-ddTHH:mm:ss" before
			// sending.
			pi.setValue(record.getSleepStartTime().replace("/", "-").replace(" ", "T"));
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("endTime");
			pi.setValue(record.getSleepEndTime().replace("/", "-").replace(" ", "T"));
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("deepMinutes");
			pi.setValue(record.getDeepMinutes());
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("lightMinutes");
			pi.setValue(record.getLightMinutes());
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("awakeMinutes");
			pi.setValue(record.getAwakeMinutes());
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("sleepRawData");
			// Slashes in the raw data become dashes and backslashes are dropped.
			pi.setValue(record.getSleepRawData().replace("/", "-").replace("\\", ""));
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("MacAddress");
			// MacAddress and DeviceType are always sent empty.
			pi.setValue("");
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("DeviceType");
			pi.setValue("");
			so.addProperty(pi);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = so;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(so);
			new MarshalDate().register(envelope);

			HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.webservice.example/WebService/Sleep.asmx");
			ht.debug = false;
			ht.call("http://tempuri.org/AddSleepRecordsV4", envelope);
			SoapObject resultSO = (SoapObject) envelope.bodyIn;
			String responseString = resultSO.getProperty("AddSleepRecordsV4Result").toString();
			switch (responseString)
			{
				case "0":
					// On code "0" the id is written locally here and resultValue stays "", so
					// onHandleIntent skips the follow-up update.
					String serverId = resultSO.getProperty("serverId").toString();
					// Store the returned server id on the local record
					dbHelper.updateJsonSleepRecord(String.valueOf(record.getSleepRecordId()), serverId, "0");
					break;
				case "3":
					resultValue = resultSO.getProperty("serverId").toString();
					break;
				// Code "1" marks the run as failed and saves the request for the error log, while
				// the loop goes on.
				case "1":
					this.result = "1";
					uploadExceptionMessage(so, "AddSleepRecordsV4 return 1(Exception)");
					break;
			}
		}
		catch (SSLHandshakeException e)
		{
			resultValue = "-2";
		}
		catch (Exception e)
		{
			// Other failures are only printed; the empty return makes the caller move on to the
			// next record.
			e.printStackTrace();
		}
		return resultValue;
	}

	/**
	 * Sends the same fields as the add request plus serverId, and returns the server's code
	 * unchanged, or "-2" on a handshake failure and "-1" on any other exception.
	 */
	private String updateRecordToService(SleepRecord record)
	{
		String responseString;
		try
		{
			SoapObject so = new SoapObject("http://tempuri.org/", "UpdateSleepRecords");

			PropertyInfo pi = new PropertyInfo();
			pi.setName("id");
			pi.setValue(userinfo.getEncryptUserName());
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("password");
			pi.setValue(userinfo.getEncryptUserPwd());
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("startTime");
			pi.setValue(record.getSleepStartTime().replace("/", "-").replace(" ", "T"));
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("endTime");
			pi.setValue(record.getSleepEndTime().replace("/", "-").replace(" ", "T"));
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("deepMinutes");
			pi.setValue(record.getDeepMinutes());
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("lightMinutes");
			pi.setValue(record.getLightMinutes());
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("awakeMinutes");
			pi.setValue(record.getAwakeMinutes());
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("sleepRawData");
			pi.setValue(record.getSleepRawData().replace("/", "-").replace("\\", ""));
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("MacAddress");
			pi.setValue("");
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("DeviceType");
			pi.setValue("");
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("serverId");
			pi.setValue(record.getServerId());
			so.addProperty(pi);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = so;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(so);
			new MarshalDate().register(envelope);

			HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.webservice.example/WebService/Sleep.asmx");
			ht.debug = false;
			ht.call("http://tempuri.org/UpdateSleepRecords", envelope);
			SoapObject resultSO = (SoapObject) envelope.bodyIn;
			responseString = resultSO.getProperty("UpdateSleepRecordsResult").toString();
			Log.d(TAG, "UpdateSleepRecords result = " + responseString);
			if ("0".equals(responseString))
			{
				// Only code "0" records the upload locally, passing the record's current server
				// id.
				dbHelper.updateJsonSleepRecord(String.valueOf(record.getSleepRecordId()), String.valueOf(record.getServerId()), "0");
			}
			else if ("1".equals(responseString))
			{
				this.result = "1";
				uploadExceptionMessage(so, "UpdateSleepRecords return 1(Exception)");
			}
		}
		catch (SSLHandshakeException e)
		{
			responseString = "-2";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			responseString = "-1";
		}
		return responseString;
	}

	private void uploadExceptionMessage(SoapObject so, String title)
	{
		// The name carries a timestamp down to milliseconds, so calls made in different
		// milliseconds write different files.
		String txtFileName = "Log_" + new SimpleDateFormat("yyyy_MMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".txt";
		// The log body is the phone info followed by the text form of the request that failed.
		String content = CommonFunction.getPhoneInfo(this) + "\n" + so + "\n";
		commfunc.saveFileToInternalStorage(this, "errorLog", txtFileName, content);
		// Sends the file just saved under "errorLog" to the app log service, with the given title.
		commfunc.callAddAppLogService(this, title, "errorLog", "Android/WowGoHealth", txtFileName, false);
	}
}
