/*
 * Links a customer to an SP through the AddSPCustomer SOAP call and broadcasts the outcome.
 * onHandleIntent takes the customer and SP ids from the intent, applySPService sends them together
 * with the user's encrypted credentials, and the server's result string comes back. "-2" shows the
 * security dialog, and any other result is broadcast under a fixed action name.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class ApplySPService extends MainService {


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra keys are lowercase "customerid" and "spid", so callers must use exactly these
        // keys or the values arrive as null.
        String customerId = intent.getStringExtra("customerid");
        String spId = intent.getStringExtra("spid");

        String result = applySPService(customerId, spId);

        // Unlike the other outcomes, "-2" is not broadcast, so a receiver waiting on this action
        // gets nothing after a TLS handshake failure.
        if("-2".equals(result)){
            showSecurityExpiredDialog();
        }else{
            Intent mIntent = new Intent();
            mIntent.setAction("WowGoHealth_Apply_SP_SERVICE");
            mIntent.addCategory(Intent.CATEGORY_DEFAULT);
            mIntent.setPackage(this.getPackageName());
            mIntent.putExtra("result", result);
            this.sendBroadcast(mIntent);
        }
    }

    /**
     * Returns the server's AddSPCustomerResult text, "-2" on SSLHandshakeException, or "-1" on any
     * other exception, including a response that lacks the result property.
     */
    private String applySPService(String customerId, String spId){
        String result = "-2";
        try {
            SoapObject request = new SoapObject("http://tempuri.org/", "AddSPCustomer");
            PropertyInfo pi = new PropertyInfo();
            pi.setName("id");
            pi.setValue(userinfo.getEncryptUserName());
            request.addProperty(pi);
            pi = new PropertyInfo();
            pi.setName("password");
            pi.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(pi);
            pi = new PropertyInfo();
            pi.setName("CustomerID");
            pi.setValue(customerId);
            request.addProperty(pi);
            pi = new PropertyInfo();
            pi.setName("SPID");
            pi.setValue(spId);
            request.addProperty(pi);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            MarshalDate md = new MarshalDate();
            md.register(envelope);
            HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.service.example/Api/SP.asmx");
            ht.call("http://tempuri.org/AddSPCustomer", envelope);

            SoapObject responseBody = (SoapObject) envelope.bodyIn;
            result = responseBody.getProperty("AddSPCustomerResult").toString();
        }catch (SSLHandshakeException e) {
            result = "-2";
        }catch (Exception e) {
            e.printStackTrace();
            result = "-1";
        }

        return result;
    }

}
