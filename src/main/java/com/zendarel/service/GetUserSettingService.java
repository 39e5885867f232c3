/*
 * Fetches the user's measurement unit settings from a SOAP web service, saves them in the
 * MeasureUnit shared preferences and broadcasts the result code. getData builds the request from
 * the user's encrypted credentials. On code "0" it stores five unit values, each parsed from the
 * first JSON object, or 0 for all when the server has none.
 */
package com.zendarel.service;

import android.content.Intent;
import android.content.SharedPreferences;

import com.zendarel.utility.MainService;

import org.json.JSONArray;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetUserSettingService extends MainService {

	/**
	 * Action of the outgoing broadcast, which carries only "result".
	 */
	public static final String ServiceName = "WowGoHealth_GET_USER_SETTING_SERVICE";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent mIntent = new Intent();
		mIntent.setAction(ServiceName);
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		String result = getData();
		mIntent.putExtra("result", result);
		sendBroadcast(mIntent);
	}

	public String getData() {
		int bpUnit = 0;
		int gluUnit = 0;
		int weightUnit = 0;
		int heightUnit = 0;
		int temperatureUnit = 0;
		// Remains "404" when an exception is thrown before the server's code is read.
		String result = "404";

		try {

			SoapObject rpc = new SoapObject("http://tempuri.org/","GetUserSettingV3");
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
					SoapEnvelope.VER11);
			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);
			MarshalDate md = new MarshalDate();
			md.register(envelope);

            HttpTransportGolden mTransportGolden = new HttpTransportGolden("https://cloud1.health-service.example/WebService/Measurement.asmx");
            mTransportGolden.call(getApplicationContext(), "http://tempuri.org/GetUserSettingV3", envelope);

			SoapObject result1 = (SoapObject) envelope.bodyIn;
			result = result1.getProperty("GetUserSettingV3"
					+ "Result").toString();
			// Any code other than "0" leaves the stored units as they were.
			if (result.equals("0")) {
				String jsonUserSetData = result1.getProperty("jsonUserSetData").toString();
				/** SharePreference 存檔 */
				SharedPreferences preferences = getSharedPreferences(
						"MeasureUnit", 0);

				/**
				 * 未設定時會拿到 anyType{} 字串, 此時全部存預設值 0
				 */
                if (jsonUserSetData.equals("anyType{}")) {
                    preferences.edit().putInt("bpUnit", 0).apply();
                    preferences.edit().putInt("gluUnit", 0).apply();
                    preferences.edit().putInt("weightUnit", 0).apply();
                    preferences.edit().putInt("heightUnit", 0).apply();
                    preferences.edit().putInt("temperatureUnit", 0).apply();
                } else {
                    // Only the first array element is read. Each Set value is a string parsed to
                    // int, so a missing key or non-numeric value throws before any preference is
                    // written; the old units stay and "0" is still returned.
                    JSONArray json = new JSONArray(jsonUserSetData);
                    bpUnit = Integer.parseInt(json.getJSONObject(0).getString(
                            "SetBloodPressure"));
                    gluUnit = Integer.parseInt(json.getJSONObject(0).getString(
                            "SetGlucose"));
                    weightUnit = Integer.parseInt(json.getJSONObject(0).getString(
                            "SetWeight"));
                    heightUnit = Integer.parseInt(json.getJSONObject(0).getString(
                            "SetHeight"));
                    temperatureUnit = Integer.parseInt(json.getJSONObject(0).getString(
                            "SetTemperature"));

                    // Each key gets its own edit and apply, so the five writes are committed
                    // separately and asynchronously.
                    preferences.edit().putInt("bpUnit", bpUnit).apply();
                    preferences.edit().putInt("gluUnit", gluUnit).apply();
                    preferences.edit().putInt("weightUnit", weightUnit).apply();
                    preferences.edit().putInt("heightUnit", heightUnit).apply();
                    preferences.edit().putInt("temperatureUnit", temperatureUnit).apply();
                }
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
