/*
 * Fetches the service provider list from the SP web service and broadcasts it under
 * "WowGoHealth_GET_SP_SERVICE". getServiceProviders fills the outgoing intent directly. It sets
 * "result" to the server's code and, only for code 0, adds "infoxml" holding the SPList payload.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.lanleto.R;

public class GetSPService extends MainService
{
	public GetSPService()
	{
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent srcIntent)
	{
		Intent intent = new Intent();
		intent.setAction("WowGoHealth_GET_SP_SERVICE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Fills the extras on the outgoing intent; if that fails, the broadcast carries result "-1".
		getServiceProviders(intent);
		sendBroadcast(intent);
	}

	/**
	 * Sends the encrypted id and password plus a language value; values the code does not list are
	 * sent as "en-us", e.g. "ja-jp" sends "en-us".
	 */
	public void getServiceProviders(Intent intent)
	{
		try
		{
			String METHOD_NAME = "GetServiceProviders_v2";
			String NAMESPACE = "http://tempuri.org/";
			// creating request of soap
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			PropertyInfo userProp = new PropertyInfo();
			userProp.setName("id");
			userProp.setValue(userinfo.getEncryptUserName());
			request.addProperty(userProp);

			PropertyInfo pwProp = new PropertyInfo();
			pwProp.setName("password");
			pwProp.setValue(userinfo.getEncryptUserPwd());
			request.addProperty(pwProp);

			PropertyInfo language = new PropertyInfo();
			language.setName("language");

			String lang = getString(R.string.language);

			if ("zh-tw".equals(lang))
			{
				language.setValue("zh-tw");
			}
			else if ("zh-cn".equals(lang))
			{
				language.setValue("zh-cn");
			}
			else if ("en-us".equals(lang))
			{
				language.setValue("en-us");
			}
			else if ("th-th".equals(lang))
			{
				language.setValue("th-th");
			}
			else
			{
				language.setValue("en-us");
			}

			request.addProperty(language);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			MarshalDate md = new MarshalDate();
			md.register(envelope);

			HttpTransportGolden httpTransport = new HttpTransportGolden("https://cloud1.health-service.example/WebService/SP.asmx");
			httpTransport.call(getApplicationContext(), NAMESPACE + "GetServiceProviders_v2", envelope);

			SoapObject result = (SoapObject) envelope.bodyIn;
			// A non-numeric code throws here, so the broadcast then carries result "-1".
			int MemberResult = Integer.parseInt(result.getProperty(METHOD_NAME + "Result").toString());
			Log.d("devlog0627","GetServiceProviders_v2Result="+MemberResult);
			// Stores the code as the server's raw text, but only after the integer parse above has
			// succeeded.
			intent.putExtra("result", result.getProperty("GetServiceProviders_v2Result").toString());
			String infoxml="";
			// For any nonzero code no "infoxml" extra is added, so receivers get only "result".
			if (MemberResult == 0)
			{
				infoxml=result.getProperty("SPList").toString();
				intent.putExtra("infoxml", infoxml);
			}
		    Log.i("GetSPService", "result ="+MemberResult+":"+infoxml);

		}
		catch (Exception e)
		{
			Log.e("GetSPService", "GetServiceProviders Exception", e);
			// Also replaces a "result" already put above, so every failure, including network
			// errors, reaches receivers as "-1".
			intent.putExtra("result", "-1");
		}
	}
  
}
