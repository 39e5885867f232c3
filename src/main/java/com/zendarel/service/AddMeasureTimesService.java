/*
 * Uploads the user's blood-pressure and blood-glucose measurement counts to a SOAP service and, on
 * success, saves them as local reminder settings. onHandleIntent copies the two counts from the
 * intent into fields before calling callServices, which reads those fields; that order is
 * required. The broadcast carries only a result code: "0" when the server returned 0, "1" for any
 * other number, and "" when anything threw.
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

public class AddMeasureTimesService extends MainService {
	public static final String ServiceName = "WowGoHealth_ADD_MEASURE_TIMES_SERVICE";

	/**
	 * Set only by onHandleIntent; callServices reads these rather than taking parameters.
	 */
	private String bpMeasureTimes;
	private String bgMeasureTimes;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		bpMeasureTimes = intent.getStringExtra("bpMeasureTimes");
		bgMeasureTimes = intent.getStringExtra("bgMeasureTimes");

		Intent bi = new Intent();
		bi.setAction(ServiceName);
		// 要加入這行才有辦法執行自訂的Action
		bi.addCategory(Intent.CATEGORY_DEFAULT);

		bi.putExtra("result", callServices());
		sendBroadcast(bi);
	}

	public String callServices() {
		String result = "";
		String resultp = "";
		int rep;
		try {
			String methodName = "UPMeasureTimesSET";
			par.getClass();
			String NameSpace = "http://tempuri.org/";

			SoapObject soapObject = new SoapObject(NameSpace, methodName);

			// 2:使用方法2的方式添加屬性(執行呼叫webMethod時所需參數)：
			PropertyInfo pi = new PropertyInfo();
			pi.setName("id");
			pi.setValue(userinfo.getEncryptUserName());
			soapObject.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("password");
			pi.setValue(userinfo.getEncryptUserPwd());
			soapObject.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("bpMeasureTimes");
			pi.setValue(bpMeasureTimes);
			soapObject.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("bgMeasureTimes");
			pi.setValue(bgMeasureTimes);
			soapObject.addProperty(pi);

			// soapObject物件表示要呼叫的method如果有屬性，就由此傳遞出去
			// 以下為呼叫webservice的語法
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = soapObject;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(soapObject);

			MarshalDate md = new MarshalDate();
			md.register(envelope);
			par.getClass();
			HttpTransportGolden httpTransport = new HttpTransportGolden("https://cloud1.health.example/WebService/MemberRegister.asmx");

			par.getClass();
			httpTransport.call(getApplicationContext(), NameSpace + methodName, envelope);

			// 從envelope中取得呼叫的方法傳回來的屬性值
			SoapObject resultObject = (SoapObject) envelope.bodyIn;

			// 注意這邊。(有方法名要自已組出來))。方法名稱加上Result，專用來取出method執行完所傳回的結果。
			par.getClass();
			resultp = resultObject.getProperty(methodName + "Result").toString();

			// A non-numeric server reply makes parseInt throw, which lands in the catch and yields
			// "".
			rep = Integer.parseInt(resultp);

			Log.i("AddMeasureTimesService", "result =" + rep);

			// Local settings are written only after the server accepted the counts, so the device
			// never records values the server rejected.
			if (rep == 0) {
				// Both counts must be integer strings; if the glucose count fails to parse, the
				// blood-pressure row is already written but the method still returns "".
				dbHelper.addOrUpdateReminderSetting("0", Integer.parseInt(bpMeasureTimes), 0);
				dbHelper.addOrUpdateReminderSetting("1", Integer.parseInt(bgMeasureTimes), 0);
				result = "0";
			} else {
				// Any nonzero server code is collapsed to "1"; the original value is only logged.
				result = "1";
			}

		} catch (Exception e) {
			Log.i("GetMeasureTimesService", "exception =" + e.toString());
			result = "";
		}

		return result;
	}

}
