/*
 * Removes a user key for a device on the server and broadcasts the reply. onHandleIntent reads the
 * "DeviceId" and "LastUpdated" string extras and passes them to callService. callService sends
 * them with the encrypted credentials in a DeleteUserKeyByUser SOAP request, logs the transport's
 * responseDump, and returns the result element as text. The result is broadcast under "result"
 * with the public ServiceName constant as the action.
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

public class DeleteUserKeyByUserService extends MainService {

    /**
     * Broadcast action for this service's result, which receivers register for.
     */
    public static final String ServiceName = "WowGoHealth_DELETE_USER_KEY_BY_USER_SERVICE";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Absent extras come through as null and are sent as null-valued properties.
        String DeviceId = intent.getStringExtra("DeviceId");
        String LastUpdated = intent.getStringExtra("LastUpdated");
        Intent localIntent = new Intent();
        localIntent.setAction(ServiceName);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("result", callService(DeviceId, LastUpdated));
        sendBroadcast(localIntent);
    }

    /**
     * Returns the DeleteUserKeyByUserResult text exactly as received, or "" if any step throws.
     */
    public String callService(String DeviceId, String LastUpdated) {
        String result = "";
        try {
            SoapObject soapObjectRequest = new SoapObject("http://tempuri.org/", "DeleteUserKeyByUser");

            PropertyInfo property = new PropertyInfo();

            property.setName("userAccount");
            // Credentials come already encrypted from the inherited userinfo.
            property.setValue(userinfo.getEncryptUserName());
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("password");
            property.setValue(userinfo.getEncryptUserPwd());
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("DeviceId");
            property.setValue(DeviceId);
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("LastUpdated");
            property.setValue(LastUpdated);
            soapObjectRequest.addProperty(property);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.bodyOut = soapObjectRequest;
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(soapObjectRequest);
            MarshalDate marshalDate = new MarshalDate();
            marshalDate.register(soapEnvelope);

            HttpTransportGolden httpTransportSE = new HttpTransportGolden("https://cloud1.service.example/WebService/SP.asmx");
            httpTransportSE.call(getApplicationContext(), "http://tempuri.org/DeleteUserKeyByUser", soapEnvelope);

            // Logs the transport's responseDump under the tag "test" on every call, before the
            // body is read.
            Log.i("test", "ResponseDump: " + httpTransportSE.responseDump);

            SoapObject soapObjectResponse = (SoapObject) soapEnvelope.bodyIn;
            // The element name is written out in full here instead of being built from the method
            // name, and the value is returned without parsing.
            result = soapObjectResponse.getProperty("DeleteUserKeyByUserResult").toString();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the broadcast carries "", so receivers cannot tell a network error from a
            // parse error.
            result = "";
        }
        return result;

    }

}
