/*
 * Sends one sport configuration, passed in the start intent, to the sport SOAP service. It then
 * broadcasts the server's answer code. A TLS handshake failure shows the security-expired dialog
 * instead of broadcasting.
 */
package com.zendarel.service;

import android.content.Intent;
import android.os.Parcelable;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.SportConfig;

public class SportConfigUploadService extends MainService
{

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Read as a plain Parcelable; it is cast to SportConfig inside uploadData.
		Parcelable sportConfigRecord = intent.getParcelableExtra("sportConfigData");
		String responseString = uploadData(sportConfigRecord);
		if ("-2".equals(responseString))
		{
			showSecurityExpiredDialog();
		}
		else
		{
			Intent intentBroadcast = new Intent();
			// Limits delivery of the broadcast to receivers in this app's package.
			intentBroadcast.setPackage(getPackageName());
			intentBroadcast.setAction("WowGoHealth_UPLOAD_CONFIG_RECORD_SERVICE");
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			intentBroadcast.putExtra("result", responseString);
			sendBroadcast(intentBroadcast);
		}
	}

	private String uploadData(Parcelable uploaddata)
	{
		// Starts at "-1", so any failure before the server answers reports "-1".
		String responseString = "-1";
		try
		{
			// A missing extra or one of another type throws here or on the next line, and the
			// generic catch turns that into "-1".
			SportConfig config = (SportConfig) uploaddata;

			int autoTargetFootSteps = config.getTargetFootSteps();
			int autoRemindInterval = config.getRemindInterval();
			String autoRemindStartTime = config.getRemindStartTime();
			String autoRemindEndTime = config.getRemindEndTime();
			String remindLED = config.getRemindLED();
			String remindShock = config.getRemindShock();
			// All seven settings are sent exactly as the config returns them, with no conversion.
			String successiveMeasure = config.getSuccessiveMeasure();

			SoapObject so = new SoapObject("http://tempuri.org/", "UploadAutoSportConfigRecord");

			PropertyInfo pi = new PropertyInfo();
			pi.setName("id");
			pi.setValue(userinfo.getEncryptUserName());
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("password");
			pi.setValue(userinfo.getEncryptUserPwd());
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("targetFootSteps");
			pi.setValue(autoTargetFootSteps);
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("remindInterval");
			pi.setValue(autoRemindInterval);
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("remindStartTime");
			pi.setValue(autoRemindStartTime);
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("remindEndTime");
			pi.setValue(autoRemindEndTime);
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("remindLED");
			pi.setValue(remindLED);
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("remindShock");
			pi.setValue(remindShock);
			so.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("successiveMeasure");
			pi.setValue(successiveMeasure);
			so.addProperty(pi);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = so;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(so);
			new MarshalDate().register(envelope);

			HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.webservice.example/WebService/Sport.asmx");
			ht.call("http://tempuri.org/UploadAutoSportConfigRecord", envelope);
			SoapObject resultSO = (SoapObject) envelope.bodyIn;
			// The server's code is returned unchanged and becomes the broadcast result.
			responseString = resultSO.getProperty("UploadAutoSportConfigRecordResult").toString();
		}
		catch (SSLHandshakeException e)
		{
			responseString = "-2";
		}
		catch (Exception e)
		{
			// Any other failure gives "-1" without printing a stack trace.
			responseString = "-1";
		}
		return responseString;
	}
}
