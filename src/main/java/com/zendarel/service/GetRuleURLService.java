/*
 * Fetches the web address of the points rules page from the loyalty SOAP service for the app's
 * language setting, and broadcasts it with the result code. uploadData clears the url field, calls
 * GetRuleURL, and sets url only on a "0" answer. onHandleIntent then sends both in one
 * package-scoped broadcast, or shows the security dialog on "-2".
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

import tw.com.lanleto.R;

public class GetRuleURLService extends MainService {
    private String url;

    public GetRuleURLService() {
        super();
        // Starts empty so the first broadcast never carries null.
        url = "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = uploadData();

        /*string result: -2:憑證過期, -1:系統異常, 0:OK
        */
        if("-2".equals(result)) {
            showSecurityExpiredDialog();
            return;
        }

        Intent rIntent = new Intent();
        // Literal action; receivers must register this string with the default category.
        rIntent.setAction("WowGoHealth_get_rule_url_service");
        rIntent.addCategory(Intent.CATEGORY_DEFAULT);

        rIntent.setPackage(this.getPackageName());
        rIntent.putExtra("result", result);
        rIntent.putExtra("PointURL", url);
        sendBroadcast(rIntent);
    }

    private String uploadData(){
        String response = "";
        // Cleared on every call, so a failed call broadcasts an empty URL rather than the one from
        // the previous intent.
        url = "";
        try {
            // The language string is read from app resources, so it follows the device's
            // configured locale; the read sits inside the try, so a failure here returns "-1".
            String language = getResources().getString(R.string.language);
            final String namespace = "http://tempuri.org/";
            final String SOAP_ACTION = namespace + "GetRuleURL";
            final String METHOD_NAME = "GetRuleURL";
            SoapObject request = new SoapObject(namespace, METHOD_NAME);
            //Use this to add parameters
            PropertyInfo pi = new PropertyInfo();
            pi.setName("id");
            pi.setValue(userinfo.getEncryptUserName());
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("password");
            pi.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("language");
            pi.setValue(language);
            request.addProperty(pi);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            new MarshalDate().register(envelope);

            HttpTransportGolden transportSE = new HttpTransportGolden("https://cloud1.service-host.example/WebService/Loyalty.asmx");

            transportSE.call(SOAP_ACTION, envelope);
            SoapObject sObj = (SoapObject) envelope.bodyIn;
            response = sObj.getProperty(METHOD_NAME + "Result").toString();

            // Codes other than "0" are returned with url left empty.
            if (response.equals("0")){
                url = sObj.getProperty("url").toString();
            }

        } catch (SSLHandshakeException e) {
            // "-2" means the TLS handshake failed; any other exception yields "-1".
            response = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            response = "-1";
        }

        return response;
    }
}
