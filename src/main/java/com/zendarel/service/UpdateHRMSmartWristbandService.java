/*
 * Reports a wristband's MAC address, last-updated time and firmware version to the
 * UpdateWristbandInfoV2 SOAP operation on behalf of the signed-in user, then broadcasts the reply.
 * onHandleIntent reads the three values from intent extras and calls callService. It then
 * broadcasts the result code, the server message held in strMessage, and the three inputs.
 * strMessage is instance state written by callService, so it has to be read after that call
 * returns.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class UpdateHRMSmartWristbandService extends MainService {

    /**
     * Action of the result broadcast; a receiver must filter on this exact string.
     */
    public static final String ServiceName = "WowGoHealth_UPDATE_HRM_SMART_WRISTBAND_SERVICE";

    /**
     * Reset to null at the start of each call and written when a response is read.
     */
    public String strMessage;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // getStringExtra gives null for a missing key, and that null is passed on and echoed back
        // in the broadcast.
        String macAddress = intent.getStringExtra("MacAddress");

        String createDate = intent.getStringExtra("CreateDate");

        String firmwareVersion = intent.getStringExtra("FirmwareVersion");

        String strResult = callService(macAddress, createDate, firmwareVersion);

        Intent updateIntent = new Intent();
        updateIntent.setAction(ServiceName);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra("result", strResult);
        updateIntent.putExtra("Message", strMessage);
        // The inputs are echoed so a receiver can tell which device and firmware version the reply
        // belongs to.
        updateIntent.putExtra("MacAddress", macAddress);
        updateIntent.putExtra("CreateDate", createDate);
        updateIntent.putExtra("FirmwareVersion", firmwareVersion);

        sendBroadcast(updateIntent);

    }

    public String callService(String i_macAddress, String i_createdate, String i_firmwareVersion) {
        String strResult = "";
        strMessage = null;

        try {

            SoapObject request = new SoapObject("http://tempuri.org/", "UpdateWristbandInfoV2");

            PropertyInfo UserAccount = new PropertyInfo();
            UserAccount.setName("UserAccount");
            UserAccount.setValue(userinfo.getEncryptUserName());
            request.addProperty(UserAccount);

            PropertyInfo Password = new PropertyInfo();
            Password.setName("Password");
            Password.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(Password);

            PropertyInfo LastUpdated = new PropertyInfo();
            LastUpdated.setName("LastUpdated");
            // The create date from the intent is sent as LastUpdated.
            LastUpdated.setValue(i_createdate);
            request.addProperty(LastUpdated);

            PropertyInfo MacAddress = new PropertyInfo();
            MacAddress.setName("MacAddress");
            MacAddress.setValue(i_macAddress);
            request.addProperty(MacAddress);

            PropertyInfo DeviceId = new PropertyInfo();
            DeviceId.setName("DeviceID");
            // DeviceID carries the MAC address as well.
            DeviceId.setValue(i_macAddress);
            request.addProperty(DeviceId);

            PropertyInfo Type = new PropertyInfo();
            Type.setName("Type");
            Type.setValue("");
            request.addProperty(Type);

            PropertyInfo FirmwareVersion = new PropertyInfo();
            FirmwareVersion.setName("FirmwareVersion");
            FirmwareVersion.setValue(i_firmwareVersion);
            request.addProperty(FirmwareVersion);

            // SOAP 1.1
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                    110);
            soapEnvelope.bodyOut = request;
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            MarshalDate md = new MarshalDate();
            md.register(soapEnvelope);

            HttpTransportGolden transportSE = new HttpTransportGolden(
                    "https://cloud1.records.example/WebService/SP.asmx");

            transportSE.call(getApplicationContext(), "http://tempuri.org/UpdateWristbandInfoV2",
                    soapEnvelope);

            SoapObject response = (SoapObject) soapEnvelope.bodyIn;

            // getProperty throws when the result element is missing, which lands in the catch and
            // leaves the result empty.
            strResult = response.getProperty("UpdateWristbandInfoV2Result").toString();
            // getPropertySafelyAsString does not throw when Message is absent, so a reply without
            // a message still returns its result.
            strMessage = response.getPropertySafelyAsString("Message");

        } catch (Exception ex) {
            // If a failure happens before the reply is read, the result stays empty and strMessage
            // stays null, and both are broadcast as they are.
            ex.printStackTrace();
        }

        return strResult;
    }
}
