/*
 * Downloads the current user's sleep records from the sleep SOAP service and writes each one into
 * the local database. It then broadcasts the server's code. The request lists the server ids of
 * records uploaded in about the last 100 days, built the same way as in the count service. The
 * JSON answer is stored only when the code is "0". A TLS handshake failure shows the
 * security-expired dialog instead of broadcasting.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;

public class SleepRecordDownloadService extends MainService
{
	private static final String TAG = SleepRecordDownloadService.class.getSimpleName();

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String responseString = downloadData();
		if ("-2".equals(responseString))
		{
			showSecurityExpiredDialog();
		}
		else
		{
			Intent intentBroadcast = new Intent();
			// Receivers match on this literal action; no package is set on this broadcast.
			intentBroadcast.setAction("WowGoHealth_DOWNLOAD_JSON_SLEEP_RECORD_SERVICE");
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			intentBroadcast.putExtra("result", responseString);
			sendBroadcast(intentBroadcast);
		}
	}

	private String downloadData()
	{
		String responseString;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		Calendar startCal = Calendar.getInstance();
		startCal.add(Calendar.DATE, -100);
		// Start of the 100-day window, kept at day precision by the "yyyy/MM/dd" format.
		String startTime = formatter.format(startCal.getTime());

		SleepRecord[] records = dbHelper.getSleepDataUploadedInTimeIntervalByUserId(userinfo.getUserId(), startTime);
		StringBuilder id = new StringBuilder();
		if (records.length != 0)
		{
			for (int i = 0; i < records.length; i++)
			{
				// Builds the comma-separated list of server ids; for example 3 and 9 give "3,9",
				// and no records give "".
				id.append("").append(records[i].getServerId());
				if (i != records.length - 1)
					id.append(",");
			}
		}
		Log.i(TAG, "length=" + records.length + " id=" + id);
		try
		{
			SoapObject so = new SoapObject("http://tempuri.org/", "GetSleepRecordsV2");

			PropertyInfo pi = new PropertyInfo();
			pi.setName("id");
			pi.setValue(userinfo.getEncryptUserName());
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("password");
			pi.setValue(userinfo.getEncryptUserPwd());
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("strId");
			pi.setValue(id.toString());
			so.addProperty(pi);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = so;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(so);
			new MarshalDate().register(envelope);

			HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.webservice.example/WebService/Sleep.asmx");
			ht.call("http://tempuri.org/GetSleepRecordsV2", envelope);
			SoapObject resultSO = (SoapObject) envelope.bodyIn;
			// The code is broadcast as received, whatever its value; only "0" leads to writes in
			// the database.
			responseString = resultSO.getProperty("GetSleepRecordsV2" + "Result").toString();
			String jsonSleep = resultSO.getProperty("jsonSleep").toString();
			Log.i(TAG, "result = " + responseString + " " + jsonSleep);
			if ("0".equals(responseString))
			{
				JSONArray jsonArray = new JSONArray(jsonSleep);
				int userId = userinfo.getUserId();
				int lightMinutes, deepMinutes, awakeMinutes;

				// Reset for each entry, so an entry with an empty minutes field is stored as 0.
				deepMinutes = lightMinutes = awakeMinutes = 0;
				// Walk the array from the last entry to the first
				for (int i = jsonArray.length() - 1; i >= 0; i--)
				{
					deepMinutes = lightMinutes = awakeMinutes = 0;
					JSONObject json = jsonArray.getJSONObject(i);
					if (json != null)
					{
						// The id key is lowercase "serverid" in the JSON, unlike the camel-case
						// keys that follow.
						int serverId = json.getInt("serverid");
						// Dashes become slashes, undoing the "/" to "-" change made on upload; a
						// "T" between date and time is left as received.
						String startTimeString = json.getString("startTime").replace("-", "/");

						String endTimeString = json.getString("endTime").replace("-", "/");

						// A minutes field is read as a number only if its text is not empty; for
						// example "" keeps 0, while "95" gives 95.
						if (!json.getString("deepMinutes").equals(""))
							deepMinutes = json.getInt("deepMinutes");

						if (!json.getString("lightMinutes").equals(""))
							lightMinutes = json.getInt("lightMinutes");

						if (!json.getString("awakeMinutes").equals(""))
							awakeMinutes = json.getInt("awakeMinutes");

						String sleepRawData = json.getString("sleepRawData").replace("-", "/");

						// The constructor takes light minutes before deep minutes, with local id 0
						// and the server id in the next-to-last position.
						SleepRecord sleepRecord = new SleepRecord(0, userId, startTimeString, endTimeString, lightMinutes, deepMinutes, awakeMinutes, sleepRawData, serverId, 0);
						dbHelper.addOrUpdateSleepRecord(sleepRecord);
					}
				}
			}
		}
		catch (SSLHandshakeException e)
		{
			responseString = "-2";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// JSON parse errors and any other failure end up here, after earlier entries may
			// already have been stored.
			responseString = "-1";
		}
		return responseString;
	}
}
