/*
 * Fetches calorie values for the ids in the strId extra from a SOAP history service and writes
 * them into the local meal table. An empty strId skips the request and reports "0". Otherwise
 * callService posts the ids with the encrypted credentials, and on result "0" applies each
 * DietId/Heat pair from the returned JSON array through dbHelper.updateMealCalorie. The result
 * code is broadcast to this package, except "-2", which is set on a TLS handshake failure and
 * shows the security-expired dialog instead.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetCalorieService extends MainService {

	@Override
	public void onCreate() {
        super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String strId = intent.getStringExtra("strId");
		String result;
		// equals is called on the literal, so a missing extra (null) does not throw here and goes
		// on to callService.
		if ("".equals(strId))
		{
			result = "0";
		}
		else
		{
			result = callService(strId);
		}
		if ("-2".equals(result))
		{
			showSecurityExpiredDialog();
			return;
		}
		
        Intent localIntent = new Intent();
        localIntent.setAction("WowGoHealth_GET_CALORIE_SERVICE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.setPackage(getPackageName());
        localIntent.putExtra("result", result);
        sendBroadcast(localIntent);
	}

	private String callService(String strId)
	{
		String result;
		try
		{
            final String SOAP_ACTION = "http://tempuri.org/GetCalorie";
            final String METHOD_NAME = "GetCalorie";
            final String NAMESPACE = "http://tempuri.org/";
            final String URL = "https://cloud1.healthcloud.example/HealthWebService/HistoryRecord.asmx";
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            
            PropertyInfo pi1 = new PropertyInfo();
            pi1.setName("userAccount");
            pi1.setValue(userinfo.getEncryptUserName());
            request.addProperty(pi1);
            
            PropertyInfo pi2 = new PropertyInfo();
            pi2.setName("password");
            pi2.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(pi2);
            
            PropertyInfo pi15 = new PropertyInfo();
            pi15.setName("strId");
            pi15.setValue(strId);
            request.addProperty(pi15);
            
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            new MarshalDate().register(envelope); // 序列化 时间 类型变量 
            
            HttpTransportGolden aht = new HttpTransportGolden(URL);
            aht.call(SOAP_ACTION, envelope);
            SoapObject response = (SoapObject) envelope.bodyIn;
            result = response.getProperty("GetCalorieResult").toString();
            String jsonCalorie = response.getProperty("jsonCalorie").toString();
            if (result.equals("0"))
            {
            	// Meals are updated only when the code is "0" and the reply is not the text
            	// anyType{}; in every other case the code is returned with nothing written.
            	if (!"anyType{}".equals(jsonCalorie))
            	{
	            	// Malformed JSON is caught here and not by the outer handler, so the method
	            	// still returns "0". Entries processed before the bad one keep their new
	            	// values.
	            	try
	            	{
	            		JSONArray jObj = new JSONArray(jsonCalorie);
	            		for (int i=0; i<jObj.length(); i++)
	            		{
	            			String dietId = jObj.getJSONObject(i).getString("DietId");
	            			String heat = jObj.getJSONObject(i).getString("Heat");
	            			// Each pair is written as soon as it is read, one database call per
	            			// array element.
	            			dbHelper.updateMealCalorie(dietId, heat);
	            		}
	            	}
	            	catch (JSONException e)
	            	{
	            		e.printStackTrace();
	            	}
            	}
            }
        } catch (SSLHandshakeException sslex) {
        	// A handshake failure maps to "-2", which onHandleIntent handles with the
        	// security-expired dialog instead of a broadcast.
        	result = "-2";
        } catch (Exception ex) {
        	ex.printStackTrace();
        	result = "-1";
        }
		return result;
	}
}
