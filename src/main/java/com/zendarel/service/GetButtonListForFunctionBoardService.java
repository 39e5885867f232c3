/*
 * Asks a SOAP function-board service for the user's button settings and broadcasts the outcome to
 * this app as a HashMap. getButtonList sends the encrypted account name and password and stores
 * the service result code under "result". When that code is "0" and a message came back, it also
 * copies the value of key "13" from the message JSON into the map. A TLS handshake failure sets
 * "-2", which makes onHandleIntent show the security-expired dialog instead of broadcasting, and
 * any other exception sets "-1".
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetButtonListForFunctionBoardService extends MainService {
	
	private final static String TAG = "FunctionBoardService";

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		HashMap<String, String> result = getButtonList();
		if ("-2".equals(result.get("result")))
		{
			showSecurityExpiredDialog();
			return;
		}
		
        Intent localIntent = new Intent();
        localIntent.setAction("WowGoHealth_GetButtonListService");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // HashMap is Serializable, so the whole map travels as one extra under "ButtonListResult".
        localIntent.putExtra("ButtonListResult", result);
        localIntent.setPackage(getPackageName());
        sendBroadcast(localIntent);
	}

	private HashMap<String, String> getButtonList()
	{
		// Every return path leaves a "result" entry, set either from the reply or by one of the
		// catch blocks.
		HashMap<String, String> result = new HashMap<>();
		try
		{
            final String SOAP_ACTION = "http://tempuri.org/GetButtonListForFunctionBoard";
            final String METHOD_NAME = "GetButtonListForFunctionBoard";
            final String NAMESPACE = "http://tempuri.org/";
            final String URL = "https://cloud1.healthcloud.example/HealthWebService/FunctionBoard.asmx";
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            
            PropertyInfo pi1 = new PropertyInfo();
            pi1.setName("id");
            pi1.setValue(userinfo.getEncryptUserName());
            request.addProperty(pi1);
            
            PropertyInfo pi2 = new PropertyInfo();
            pi2.setName("password");
            pi2.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(pi2);
            
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            new MarshalDate().register(envelope); // 序列化 时间 类型变量 
            
            HttpTransportGolden aht = new HttpTransportGolden(URL);
            aht.call(SOAP_ACTION, envelope);
            SoapObject response = (SoapObject) envelope.bodyIn;
            String r = response.getProperty ("GetButtonListForFunctionBoardResult").toString();
            result.put("result", r);
            if (r.equals("0"))
            {
            	String message = response.getProperty("message").toString();
            	// The text anyType{} is not JSON, so that case skips parsing and leaves the map
            	// without a "13" entry.
            	if (!message.equals("anyType{}"))
                {
                    JSONObject jObj = new JSONObject(message);
                    // If the message has no "13" key, getString throws and the catch overwrites
                    // "result" with "-1", so "result" and "13" never disagree.
                    result.put("13", jObj.getString("13"));
                    String r13 = jObj.getString("13");
                    Log.d(TAG, "dnaResult = " + r13);
                }
            }
        } catch (SSLHandshakeException sslex) {
        	result.put("result", "-2");
        } catch (Exception ex) {
        	ex.printStackTrace();
        	result.put("result", "-1");
        }
		return result;
	}
	
}
