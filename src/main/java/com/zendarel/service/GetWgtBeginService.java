/*
 * Fetches the user's starting and target body measurements from the measurement SOAP service,
 * stores each one in the local database, and then broadcasts that the work is done. onHandleIntent
 * runs the two fetches in order. Each fetch sends the encrypted credentials taken from the
 * inherited userinfo, parses weight, body fat, waistline and buttocks, and writes a record tagged
 * "B" or "T" through dbHelper. Each fetch catches its own exceptions and shows them as a toast
 * through mHandler, so the broadcast goes out even when one or both fetches fail.
 */
package com.zendarel.service;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.zendarel.utility.MainService;

import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetWgtBeginService extends MainService {

	/**
	 * Created in onCreate, which runs on the main thread, so toasts posted here from the fetch
	 * methods run where UI calls are allowed.
	 */
	public Handler mHandler;
	@Override
	 public void onCreate() {
		  super.onCreate();
		  
		  mHandler = new Handler();
		 }
		 
		 @Override
		 protected void onHandleIntent(Intent intent) {
						
			// The starting data is fetched before the target data, and a failure here does not
			// skip the target fetch or the broadcast.
			addBasicWeightData();
			
			addTargetWeightData();
			
			Intent itt = new Intent();
			itt.setAction("WowGoHealth_GET_WEIGHT_SERVICE");
			itt.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(itt);
		 }

	 public void addBasicWeightData(){
		 try {
				SoapObject request;
				request = new SoapObject( "http://tempuri.org/", "GetBeginingData" );
				
				PropertyInfo id = new PropertyInfo();
				id.setName("id");
				id.setValue(userinfo.getEncryptUserName());				
				request.addProperty(id);
				
				PropertyInfo password = new PropertyInfo();
				password.setName("password");
				password.setValue(userinfo.getEncryptUserPwd());
				request.addProperty(password);
				
				// 110 is the ksoap2 version value for SOAP 1.1, and dotNet switches the envelope
				// to the encoding that .NET ASMX services expect.
				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);	
				soapEnvelope.bodyOut = request;
				soapEnvelope.dotNet=true;
				soapEnvelope.setOutputSoapObject(request);
				
				// Registers date marshalling on this envelope so that date values can be
				// serialized in the exchange.
				MarshalDate md = new MarshalDate();
				md.register(soapEnvelope);
							
				HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://cloud.example/WebService/Measurement.asmx");
				androidHttpTransport.call(getApplicationContext(),"http://tempuri.org/GetBeginingData",soapEnvelope);								
						
				// The cast expects a normal response, so a fault or a missing property throws and
				// ends in the toast below.
				SoapObject soapObj = (SoapObject) soapEnvelope.bodyIn;	
				
				String weight = GetString(soapObj.getProperty("weight").toString());
				// Body fat is scaled by 100 before storage. For example, "0.25" gives 25.0 and
				// then "25.0". An empty value becomes "0", then 0.0, then "0.0", and the check
				// below turns it back into "0".
				String bodyfat = String.valueOf(Float.parseFloat(GetString(soapObj.getProperty("bodyFat").toString())) * 100);
				if(bodyfat.equals("0.0")) {
					bodyfat = "0";
				}
				String waistline = GetString(soapObj.getProperty("waistline").toString());
				String buttocks = GetString(soapObj.getProperty("buttocks").toString());
				
				// Tagged "B". addTargetWeightData stores its data through this same method and
				// tells the records apart only by the tag.
				dbHelper.addBasicWeightRecord(userinfo.getUserId(), weight, bodyfat, waistline, buttocks, "B");
			} catch (Exception e) {
				mHandler.post(new DisplayToast(e.toString()));
			}
	 }
		 
	 public void addTargetWeightData(){
		 try {
				SoapObject request;
				request = new SoapObject( "http://tempuri.org/", "GetTargetData" );
				
				PropertyInfo id = new PropertyInfo();
				id.setName("id");
				id.setValue(userinfo.getEncryptUserName());
				request.addProperty(id);
				
				PropertyInfo password = new PropertyInfo();
				password.setName("password");
				password.setValue(userinfo.getEncryptUserPwd());
				request.addProperty(password);
				
				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);	
				soapEnvelope.bodyOut = request;
				soapEnvelope.dotNet=true;
				soapEnvelope.setOutputSoapObject(request);
				
				MarshalDate md = new MarshalDate();
				md.register(soapEnvelope);
							
				HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://cloud.example/WebService/Measurement.asmx");
				androidHttpTransport.call(getApplicationContext(),"http://tempuri.org/GetTargetData",soapEnvelope);								
						
				SoapObject soapObj = (SoapObject) soapEnvelope.bodyIn;	
				
				String weight = GetString(soapObj.getProperty("weight").toString());
				String bodyfat = String.valueOf(Float.parseFloat(GetString(soapObj.getProperty("bodyFat").toString())) * 100);
				if(bodyfat.equals("0.0")) {
					bodyfat = "0";
				}
				String waistline = GetString(soapObj.getProperty("waistline").toString());
				String buttocks = GetString(soapObj.getProperty("buttocks").toString());
				
				// The same record method as the starting data, with only the tag "T" marking this
				// as the target.
				dbHelper.addBasicWeightRecord(userinfo.getUserId(), weight, bodyfat, waistline, buttocks, "T");
			} catch (Exception e) {
				mHandler.post(new DisplayToast(e.toString()));
		 		}
		 }
	 
	 /**
	  * A Runnable, so the exception text can be posted to mHandler and shown on the main thread.
	  */
	 private class DisplayToast implements Runnable {
			  String mText;

			  public DisplayToast(String text) {
			   mText = text;
			  }

			  public void run() {
			   Toast.makeText(GetWgtBeginService.this, mText, Toast.LENGTH_SHORT).show();
			  }
	 } 
		 
	 // The web service returns "anyType{}" for empty values
	 public String GetString(String value){
			// Maps the empty marker to "0" so that Float.parseFloat and the stored fields get a
			// number, and passes any other value through unchanged. The value must not be null.
			if(value.equals("anyType{}"))
				return "0";
			else
				return value;		
		}
}
