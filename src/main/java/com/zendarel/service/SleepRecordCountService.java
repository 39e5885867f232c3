/*
 * Asks the sleep SOAP service for a count and a cost covering the sleep records this device
 * uploaded in roughly the last 100 days. It then broadcasts the server's code along with both
 * values. The request names those records by a comma-separated list of their server ids, read from
 * the local database. A TLS handshake failure shows the security-expired dialog instead of
 * broadcasting.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;

public class SleepRecordCountService extends MainService
{
	/**
	 * Action of the result broadcast.
	 */
	public static final String ServerName = "WowGoHealth_SLEEP_RECORD_COUNT_SERVICE";
	/**
	 * Set only when the result is "0". Otherwise the broadcast carries null.
	 */
	private String cost;
	/**
	 * Follows the same rule as cost: null unless the server answered "0".
	 */
	private String count;

	@Override
	public void onHandleIntent(Intent intent)
	{
		String responseString = getRecordCountService();
		// "-2" comes only from a handshake failure; in that case no broadcast is sent.
		if ("-2".equals(responseString))
		{
			showSecurityExpiredDialog();
		}
		else
		{
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction(ServerName);
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			intentBroadcast.setPackage(getPackageName());
			intentBroadcast.putExtra("result", responseString);
			intentBroadcast.putExtra("count", count);
			intentBroadcast.putExtra("cost", cost);
			sendBroadcast(intentBroadcast);
		}
	}

	private String getRecordCountService()
	{
		String responseString;
		// Cleared on each call, so values from an earlier call never reach a later broadcast.
		count = null;
		cost = null;

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		Calendar startCal = Calendar.getInstance();
		// The window starts 100 days before now, and only the date part is kept by the
		// "yyyy/MM/dd" format.
		startCal.add(Calendar.DATE, -100);
		String startTime = formatter.format(startCal.getTime());

		SleepRecord[] records = dbHelper.getSleepDataUploadedInTimeIntervalByUserId(userinfo.getUserId(), startTime);
		StringBuilder id = new StringBuilder();
		if (records.length != 0)
		{
			for (int i = 0; i < records.length; i++)
			{
				// Joins the server ids with commas and no trailing comma; for example ids 5, 8 and
				// 12 give "5,8,12".
				id.append("").append(records[i].getServerId());
				if (i != records.length - 1)
					id.append(",");
			}
		}

		try
		{
			SoapObject so = new SoapObject("http://tempuri.org/", "GetSleepRecordCount");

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
			// Sent as an empty string when no records fall in the window.
			pi.setValue(id.toString());
			so.addProperty(pi);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = so;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(so);
			new MarshalDate().register(envelope);

			HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.webservice.example/WebService/Sleep.asmx");
			ht.debug = false;
			ht.call("http://tempuri.org/GetSleepRecordCount", envelope);
			SoapObject resultSO = (SoapObject) envelope.bodyIn;
			responseString = resultSO.getProperty("GetSleepRecordCountResult").toString();
			if ("0".equals(responseString))
			{
				count = resultSO.getProperty("sleepCount").toString();
				cost = resultSO.getProperty("sleepCost").toString();
			}
		}
		catch (SSLHandshakeException e)
		{
			responseString = "-2";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure other than a handshake failure is broadcast as "-1".
			responseString = "-1";
		}
		return responseString;
	}
}
