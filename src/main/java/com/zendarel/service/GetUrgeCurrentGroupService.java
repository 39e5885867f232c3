/*
 * Asks a SOAP web service for the user's current group and broadcasts the answer only to receivers
 * in this app's package. onHandleIntent creates the broadcast intent, and setServiceInfo fills its
 * extras from the response. The broadcast is then sent whether or not that step succeeded.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;

/*
 * URGE - 取得目前群組資訊
 */
public class GetUrgeCurrentGroupService extends MainService {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent mIntent = new Intent();
		mIntent.setAction("WowGoHealth_GET_URGECURRENTGROUP_SERVICE");
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Restricts delivery to receivers inside this package.
		mIntent.setPackage(getPackageName());
		setServiceInfo(mIntent);

		sendBroadcast(mIntent);
	}
	
	
	/**
	 * Adds result, groupIdF, groupName and the decrypted group password as extras, in that order.
	 * If a step throws, the extras already added remain, the rest are absent, and the caller still
	 * broadcasts.
	 */
	public void setServiceInfo(Intent mIntent) {
		try {

            SoapObject rpc = new SoapObject("http://tempuri.org/", "GetCurrentGroup");
            PropertyInfo pi = new PropertyInfo();

            /**-------------User info---------------*/
            pi.setName("id");
            pi.setValue(userinfo.getEncryptUserName());
            rpc.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("password");
            pi.setValue(userinfo.getEncryptUserPwd());
            rpc.addProperty(pi);
            /**---------------------------*/




			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER10);
			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);
			MarshalDate md = new MarshalDate();
			md.register(envelope);

			HttpTransportGolden mTransportGolden = new HttpTransportGolden("https://cloud1.health-service.example/WebService/Cheering.asmx");
			mTransportGolden.call(getApplicationContext(), "http://tempuri.org/GetCurrentGroup", envelope);
			
			SoapObject result = (SoapObject) envelope.bodyIn;
			String result_value = result.getProperty("GetCurrentGroupResult").toString();
			mIntent.putExtra("result", result_value);

			String groupIdF = result.getProperty("groupIdF").toString();
			mIntent.putExtra("groupIdF", groupIdF);
			
			String groupName = result.getProperty("groupName").toString();
			mIntent.putExtra("groupName", groupName);
			
			String pwd = result.getProperty("Pwd").toString();
			// The group password arrives encrypted and is decrypted before it goes into the
			// broadcast.
			pwd = CryptoUtil.getInstance().decrypt(pwd);
			mIntent.putExtra("pwd", pwd);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
