/*
 * Registers a wristband's MAC address, creation date and firmware version with a SOAP web service,
 * then broadcasts the outcome. onHandleIntent reads the three values from the intent extras and
 * passes them to callService. It then broadcasts under the ServiceName action with the returned
 * result and the same three values, so a receiver can tell which device the answer belongs to.
 * callService signs the request with the encrypted account name and password from userinfo. It
 * returns the text of the method's Result property, or an empty string if building, sending or
 * reading the call throws.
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

public class AddHRMSmartWristbandService extends MainService {
	public static final String ServiceName = "WowGoHealth_ADD_HRM_SMART_WRISTBAND_SERVICE";
	
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
    	String macAddress = intent.getStringExtra("MacAddress");
    	String CreateDate = intent.getStringExtra("CreateDate");
    	String FirmwareVersion = intent.getStringExtra("FirmwareVersion");
    	
		String result = callService(macAddress, CreateDate, FirmwareVersion);
		
		Intent newintent = new Intent();
		newintent.setAction(ServiceName);
		newintent.addCategory(Intent.CATEGORY_DEFAULT);
		
		newintent.putExtra("result", result);
		// The inputs are echoed back because the broadcast is the only thing a receiver gets from
		// this service.
		newintent.putExtra("MacAddress", macAddress);
		newintent.putExtra("CreateDate", CreateDate);
		newintent.putExtra("FirmwareVersion", FirmwareVersion);
		
		sendBroadcast(newintent);
	}
    
    public String callService(String MacAddress, String CreateDate, String FirmwareVersion) {
    	// Stays empty whenever an exception is caught below, so an empty result means the call
    	// failed rather than any server answer.
    	String result = "";
    	
    	try{
    		//Wrist band
    		
    		String methodName = "AddWristbandInfoV2";
    		
    		par.getClass();
    		String nameSpace = "http://tempuri.org/";
    		SoapObject soapObject = new SoapObject(nameSpace, methodName);
    		
    		PropertyInfo pi = new PropertyInfo();
    		pi.setName("UserAccount");
    		pi.setValue(userinfo.getEncryptUserName());
    		soapObject.addProperty(pi);
    	
    		pi = new PropertyInfo();
    		pi.setName("Password");
    		pi.setValue(userinfo.getEncryptUserPwd());
    		soapObject.addProperty(pi);
    		
    		pi = new PropertyInfo();
    		pi.setName("CreateDate");
    		pi.setValue(CreateDate);
    		soapObject.addProperty(pi);
    		
    		pi = new PropertyInfo();
    		pi.setName("MacAddress");
    		pi.setValue(MacAddress);
    		soapObject.addProperty(pi);
    		
    		pi = new PropertyInfo();
    		pi.setName("DeviceID");
    		// The same MAC value is sent both as MacAddress and as DeviceID.
    		pi.setValue(MacAddress);
    		soapObject.addProperty(pi);
    		
    		pi = new PropertyInfo();
    		pi.setName("Type");
    		// Type is always sent as an empty string.
    		pi.setValue("");
    		soapObject.addProperty(pi);
    		
    		pi = new PropertyInfo();
    		pi.setName("FirmwareVersion");
    		pi.setValue(FirmwareVersion);
    		soapObject.addProperty(pi);
	    		
	    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    	envelope.bodyOut = soapObject;
	    	// dotNet makes ksoap2 write the request parameters in the form an ASMX service
	    	// expects.
	    	envelope.dotNet = true;
	    	envelope.setOutputSoapObject(soapObject);
	
	    	MarshalDate md = new MarshalDate();
	    	md.register(envelope);
	    	
	    	par.getClass();
	    	HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.health.example/WebService/SP.asmx");
	
	    	par.getClass();
	    	// The SOAPAction header is the namespace followed by the method name, which must match
	    	// what the service declares.
	    	ht.call(getApplicationContext(), nameSpace + methodName, envelope);
	    	SoapObject so = (SoapObject) envelope.bodyIn;
	    	
	    	par.getClass();
	    	// The server's answer is read from the property named after the method plus "Result",
	    	// here AddWristbandInfoV2Result.
	    	result = so.getProperty(methodName + "Result").toString();
	    		
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return result;
	}
    
	
}
