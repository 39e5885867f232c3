/*
 * Asks the server to delete a wristband entry for the signed-in account and broadcasts the reply.
 * onHandleIntent reads the "MacAddress" and "LastUpdated" string extras and hands them to
 * callService. callService sends them with the encrypted credentials in a DeleteWristbandInfo SOAP
 * request and returns the result element as text. The broadcast action is the public ServiceName
 * constant, so receivers can filter on it.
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

public class DeleteHRMSmartWristbandService extends MainService {
    /**
     * Used as the broadcast action, so receivers must register for this exact string.
     */
    public static final String ServiceName = "WowGoHealth_DELETE_HRM_SMART_WRISTBAND_SERVICE";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Missing extras arrive as null and are still added to the request as null-valued
        // properties.
        String macAddr = intent.getStringExtra("MacAddress");
        String lastUpdate = intent.getStringExtra("LastUpdated");
        Intent localIntent = new Intent();
        localIntent.setAction(ServiceName);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("result", callService(macAddr, lastUpdate));
        sendBroadcast(localIntent);
    }

    /**
     * Returns the server's DeleteWristbandInfoResult text unchanged, or "" when anything in the
     * call throws.
     */
    public String callService(String macAddr, String lastUpdate) {
        String result = "";
        try {
            SoapObject soapObjectRequest = new SoapObject("http://tempuri.org/", "DeleteWristbandInfo");
            		/*將需要傳遞的參數都塞進soapObjectRequest，並且要給定參數名稱，參數的型態是什麼*/
            PropertyInfo property = new PropertyInfo();
            property.setName("UserAccount");
            // The inherited userinfo provides the account name and password already encrypted.
            property.setValue(userinfo.getEncryptUserName());
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("Password");
            property.setValue(userinfo.getEncryptUserPwd());
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("LastUpdated");
            property.setValue(lastUpdate);
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("MacAddress");
            property.setValue(macAddr);
            soapObjectRequest.addProperty(property);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.bodyOut = soapObjectRequest;
            soapEnvelope.dotNet = true;
            // Both bodyOut and setOutputSoapObject point at the same request object.
            soapEnvelope.setOutputSoapObject(soapObjectRequest);
            MarshalDate marshalDate = new MarshalDate();
            marshalDate.register(soapEnvelope);
            HttpTransportGolden httpTransportSE = new HttpTransportGolden("https://cloud1.service.example/WebService/SP.asmx");
            httpTransportSE.call(getApplicationContext(), "http://tempuri.org/DeleteWristbandInfo", soapEnvelope);

            SoapObject soapObjectResponse = (SoapObject) soapEnvelope.bodyIn;
            // The response element is named after the method plus "Result". A missing element or a
            // non-SoapObject body throws, and the catch turns it into "".
            result = soapObjectResponse.getProperty("DeleteWristbandInfo" + "Result").toString();
        } catch (Exception e) {
            e.printStackTrace();
            // An empty string is the only failure signal the broadcast receiver gets.
            result = "";
        }
        return result;
    }
}
