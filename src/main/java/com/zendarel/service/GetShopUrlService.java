/*
 * Requests a shop URL from a SOAP web service using the signed-in user's encrypted name and
 * password, and reports the outcome in a broadcast. onHandleIntent builds the reply intent first
 * and passes it to callService, which adds a "ShopUrl" extra only when the service answers "0".
 * The returned code then goes into the intent as "result". A "-2" code, produced by a failed SSL
 * handshake, shows the security-expired dialog instead of broadcasting.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetShopUrlService extends MainService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Intent resultIntent = new Intent();
        resultIntent.setAction("WowGoHealth_GetShopUrlService");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limiting the broadcast to this app's package keeps receivers in other apps from getting
        // it.
        resultIntent.setPackage(getPackageName());
        // callService writes into resultIntent, so this call must run before the intent is sent.
        String result = callService(resultIntent);

        if ("-2".equals(result)) {
            showSecurityExpiredDialog();
        } else {
            resultIntent.putExtra("result", result);
            sendBroadcast(resultIntent);
        }
    }

    /**
     * Returns the service's own result code, "-2" for an SSL handshake failure, or "-1" for any
     * other exception. Only a "0" reply also puts the returned url on resultIntent.
     */
    private String callService(Intent resultIntent) {
        String result;
        try {
            final String CALL_Method = "GetShopUrl";
            SoapObject request = new SoapObject("http://tempuri.org/", CALL_Method);
            PropertyInfo idPI = new PropertyInfo();
            idPI.setName("id");
            idPI.setValue(userinfo.getEncryptUserName());
            request.addProperty(idPI);

            PropertyInfo pwdPI = new PropertyInfo();
            pwdPI.setName("password");
            pwdPI.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(pwdPI);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            // dotNet makes ksoap2 encode parameters the way an ASP.NET service expects them.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            new MarshalDate().register(envelope);

            HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://service.example/WebService/Shop.asmx");
            androidHttpTransport.call("http://tempuri.org/" + CALL_Method, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            // The reply code sits in an element named after the method plus "Result", here
            // GetShopUrlResult.
            final String CALL_Method_RESULT = CALL_Method + "Result";
            result = resultsRequestSOAP.getProperty(CALL_Method_RESULT).toString();

            if (result.equals("0")) {
                String url = resultsRequestSOAP.getPrimitivePropertySafelyAsString("url");
                resultIntent.putExtra("ShopUrl", url);
            }
        } catch (SSLHandshakeException e) {
            result = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            result = "-1";
        }
        return result;
    }
}
