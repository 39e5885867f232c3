/*
 * Asks a remote SOAP service to reject a service-provider link for a customer, then reports the
 * outcome to the rest of the app by broadcast. onHandleIntent reads the two ids from the incoming
 * intent and passes them to rejectSPService. That method sends them with the encrypted credentials
 * from the inherited userinfo and returns the server's result string. A TLS handshake failure
 * comes back as "-2", which shows the security-expired dialog instead of broadcasting; any other
 * failure comes back as "-1".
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

public class RejectSPService extends MainService{
    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        String spID = intent.getStringExtra("spid"); //要得到的
        String customerID = intent.getStringExtra("customerid");//要得到的
        // The feedback text is fixed here; the intent has no extra that could change it.
        String feedback = "no comment."; //要送

        String result = rejectSPService(customerID, spID, feedback);
        // "-2" is produced only by the SSLHandshakeException branch; returning here means
        // receivers of the broadcast get no reply for this request.
        if ("-2".equals(result)) {
            showSecurityExpiredDialog();
            return;
        }

        Intent intentTmp = new Intent();
        intentTmp.setAction("WowGoHealth_CANCEL_SP_SERVICE");
        intentTmp.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting the package limits delivery to receivers inside this app.
        intentTmp.setPackage(getPackageName());
        intentTmp.putExtra("result", result);

        sendBroadcast(intentTmp);
    }

    private String rejectSPService(String customerID, String spID, String feedback){
        // This initial value never reaches the caller unchanged, because the try and both catch
        // branches each assign result before the return.
        String result = "-2";
        try {
            SoapObject rpc = new SoapObject("http://tempuri.org/",
                    "RejectSP");
            PropertyInfo propertyInfo = new PropertyInfo();
            propertyInfo.setName("id");
            propertyInfo.setValue(userinfo.getEncryptUserName());
            rpc.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("password");
            propertyInfo.setValue(userinfo.getEncryptUserPwd());
            rpc.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("CustomerID");
            propertyInfo.setValue(customerID);
            rpc.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("SPID");
            propertyInfo.setValue(spID);
            rpc.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("feedback");
            propertyInfo.setValue(feedback);
            rpc.addProperty(propertyInfo);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = rpc;
            // Switches ksoap2 to the element namespacing that .NET web services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(rpc);

            (new MarshalDate()).register(envelope);

            HttpTransportGolden localHttpTransportSE = new HttpTransportGolden("https://cloud1.health.example/WebService/SP.asmx");
            localHttpTransportSE.call("http://tempuri.org/RejectSP", envelope);

            // Any exception from the call or from reading the reply, such as a SOAP fault or a
            // missing property, falls to the generic catch and becomes "-1".
            result = (((SoapObject) envelope.bodyIn).getProperty("RejectSPResult")).toString();
        } catch (SSLHandshakeException e){
            /** 過期了！ **/
            result = "-2";
        } catch (Exception ex) {
            ex.printStackTrace();
            result = "-1";
        }
        return result;
    }
}
