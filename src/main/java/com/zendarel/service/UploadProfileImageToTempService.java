/*
 * Uploads a profile image to the MemberRegister service's temporary storage and broadcasts the
 * server's reply. onHandleIntent takes the image bytes and a file name from the intent extras.
 * uploadProfileImageToTemp Base64-encodes and encrypts the bytes and posts them with the name. The
 * returned text is broadcast under the "result" extra.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;

public class UploadProfileImageToTempService extends MainService {

    public static final String ServiceName = "WowGoHealth_UPLOAD_PROFILEIMAGE_TO_TEMP_SERVICE";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // getExtras must not be null here, so the intent has to carry the profileimg and filename
        // extras.
        byte[] profileimgbyte = intent.getExtras().getByteArray("profileimg");
        String strFileName = intent.getExtras().getString("filename");

        String strResult = uploadProfileImageToTemp(profileimgbyte, strFileName);

        Intent updateIntent = new Intent();
        updateIntent.setAction(ServiceName);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra("result", strResult);

        sendBroadcast(updateIntent);

    }

    public String uploadProfileImageToTemp(byte[] profileimgbyte, String fileName) {
        String strResult = "";

        try {
            SoapObject request = new SoapObject("http://tempuri.org/", "UploadProfileImageToTempEncrypted");

            CryptoUtil util = CryptoUtil.getInstance();
            // The bytes are Base64-encoded first so the CryptoUtil singleton receives text, and
            // its encrypted output is what goes in the pic element.
            String encryptString = util.encrypt(Base64.encode(profileimgbyte));

            request.addProperty("pic", encryptString);
            request.addProperty("fileName", fileName);

            // SOAP 1.1
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                    110);
            soapEnvelope.bodyOut = request;
            soapEnvelope.dotNet = true;
            // dotNet makes ksoap2 encode the body the way the .asmx endpoint expects, and
            // MarshalDate registers Date serialization.
            soapEnvelope.setOutputSoapObject(request);
            MarshalDate md = new MarshalDate();
            md.register(soapEnvelope);

            HttpTransportGolden transportSE = new HttpTransportGolden(
                    "https://cloud1.records.example/WebService/MemberRegister.asmx");

            transportSE.call(getApplicationContext(), "http://tempuri.org/UploadProfileImageToTempEncrypted",
                    soapEnvelope);

            SoapObject response = (SoapObject) soapEnvelope.bodyIn;

            // The reply element is returned as text; an exception anywhere above leaves the empty
            // string.
            strResult = response.getProperty("UploadProfileImageToTempEncryptedResult").toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return strResult;

    }
}
