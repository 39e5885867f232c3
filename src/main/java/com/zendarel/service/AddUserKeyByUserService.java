/*
 * Registers a device by serial number through a SOAP call and returns the MAC address and firmware
 * version the server reports for it. onHandleIntent calls callService, which stores those two
 * values in the strMac and strFW fields. onHandleIntent then copies the fields into a broadcast
 * along with the result and the serial number and date it was given. The fields are never reset,
 * so a call that fails, returns a nonzero code or returns an empty list leaves whatever an earlier
 * call on this instance stored, or null on first use.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import org.json.JSONArray;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class AddUserKeyByUserService extends MainService {
	public static final String ServiceName = "WowGoHealth_ADD_USER_KEY_BY_USER_SERVICE";
	/**
	 * Written by callService and read by onHandleIntent just after it returns, so the two must run
	 * in that order.
	 */
	public String strMac;
	public String strFW;
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    protected void onHandleIntent(Intent intent)  {
    	String DeviceSN = intent.getStringExtra("DeviceSN");
    	String LastUpdated = intent.getStringExtra("LastUpdated");
    	
		String result = callService(DeviceSN, LastUpdated);
		Intent newintent = new Intent();
		newintent.setAction(ServiceName);
		newintent.addCategory(Intent.CATEGORY_DEFAULT);
		newintent.putExtra("result", result);
		
		newintent.putExtra("Mac", strMac);
		newintent.putExtra("FW", strFW);
		
		newintent.putExtra("SN", DeviceSN);
		newintent.putExtra("date", LastUpdated);
		
		sendBroadcast(newintent);
	}
    
    public String callService(String DeviceSN, String LastUpdated) {
		String result = "";
    	
	    	try{
		    	String methodName = "AddUserKeyByUser";
		    	
		    	par.getClass();
		    	String nameSpace = "http://tempuri.org/";
	    		SoapObject soapObject = new SoapObject(nameSpace, methodName);
		    	
		    	PropertyInfo pi = new PropertyInfo();
	    		pi.setName("userAccount");
	    		pi.setValue(userinfo.getEncryptUserName());
	    		soapObject.addProperty(pi);
	    	
	    		pi = new PropertyInfo();
	    		pi.setName("password");
	    		pi.setValue(userinfo.getEncryptUserPwd());
	    		soapObject.addProperty(pi);
	    		
	    		// This variant sends fixed placeholders: an empty DeviceId and "0" for UserKey and
	    		// PasswordForApp, both as strings.
	    		pi = new PropertyInfo();
	    		pi.setName("DeviceId");
	    		pi.setValue("");
	    		soapObject.addProperty(pi);
	    		
	    		pi = new PropertyInfo();
	    		pi.setName("DeviceSN");
	    		pi.setValue(DeviceSN);
	    		soapObject.addProperty(pi);
	    		
	    		pi = new PropertyInfo();
	    		pi.setName("UserKey");
	    		pi.setValue("0");
	    		soapObject.addProperty(pi);
	    		
	    		pi = new PropertyInfo();
	    		pi.setName("PasswordForApp");
	    		pi.setValue("0");
	    		soapObject.addProperty(pi);
	    		
	    		pi = new PropertyInfo();
	    		pi.setName("LastUpdated");
	    		pi.setValue(LastUpdated);
	    		soapObject.addProperty(pi);
	    	
		    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    	envelope.bodyOut = soapObject;
		    	envelope.dotNet = true;
		    	envelope.setOutputSoapObject(soapObject);
		    	
			    MarshalDate md = new MarshalDate();
			    md.register(envelope);
			    
			    par.getClass();
			    HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.health.example/WebService/SP.asmx");
		    	    	
			    par.getClass();
			    ht.call(getApplicationContext(), nameSpace + methodName, envelope);
			    SoapObject so = (SoapObject) envelope.bodyIn;
			    	
			    // result is assigned before the JSON is read, so a failure in the steps below
			    // still returns the server's code.
			    result = so.getProperty(methodName + "Result").toString();
			    
			    JSONArray json_array;
			    String jsonString = so.getProperty("jsonString").toString();
			    // The device list is parsed only when the server reports "0".
			    if(result.equals("0")) {
			    	// 回傳成功
			    	json_array = new JSONArray(jsonString);
			    	
		    		if(json_array.length() > 0) {
		    			// Each pass overwrites the fields, so with several rows only the last
		    			// row's mac and fw survive; for two rows the second one wins.
		    			for(int i=0 ;i<json_array.length() ;i++) {
		    				strMac = json_array.getJSONObject(i).getString("mac");
		    				strFW = json_array.getJSONObject(i).getString("fw");
		    			}
		    		}
			    } 
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
	    	return result;
			
	}
}
