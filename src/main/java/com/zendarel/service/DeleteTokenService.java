/*
 * Removes the device's stored push token from the SOAP token service and broadcasts the result.
 * callService reads the token saved by C2DMUploadService from dbHelper. If there is none, it
 * reports "0" without any network call. Otherwise it sends the token with the encrypted
 * credentials to an endpoint chosen by the default locale. "-2" shows the security dialog, and any
 * other result is broadcast under ServiceName.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class DeleteTokenService extends MainService {
    public static final String ServiceName = "WowGoHealth_DELETE_TOKEN_SERVICE";


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = callService();
        if("-2".equals(result)){
            showSecurityExpiredDialog();
        }else{
            Intent mIntent = new Intent();
            mIntent.setAction(ServiceName);
            mIntent.addCategory(Intent.CATEGORY_DEFAULT);
            mIntent.setPackage(this.getPackageName());
            mIntent.putExtra("result", result);
            this.sendBroadcast(mIntent);
        }
    }

    private String callService(){
        String result;
        try{
            // A missing or empty token counts as already deleted, so callers see "0", the same
            // code as a server-side success.
            if(dbHelper.GetC2DMRegId() == null || dbHelper.GetC2DMRegId().length() <= 0){
                result = "0";
            }else{
                SoapObject so = new SoapObject("http://tempuri.org/", "DeleteToken");
                PropertyInfo pi = new PropertyInfo();
                pi.setName("id");
                pi.setValue(userinfo.getEncryptUserName());
                so.addProperty(pi);
                pi = new PropertyInfo();
                pi.setName("password");
                pi.setValue(userinfo.getEncryptUserPwd());
                so.addProperty(pi);
                pi = new PropertyInfo();
                pi.setName("token");
                pi.setValue(dbHelper.GetC2DMRegId());
                so.addProperty(pi);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                envelope.bodyOut = so;
                envelope.dotNet = true;
                envelope.setOutputSoapObject(so);
                MarshalDate md = new MarshalDate();
                md.register(envelope);

                HttpTransportGolden ht;
                // A different endpoint path is used only when the default locale has language "zh"
                // and country "CN"; every other locale, including zh-TW, uses the
                // AndroidDeviceToken path.
                if(Locale.getDefault().getLanguage().equals("zh") && Locale.getDefault().getCountry().equals("CN"))
                    ht = new HttpTransportGolden("https://cloud1.service.example/Api/aNDROIDpndEVICEtOKEN.asmx");
                else
                    ht = new HttpTransportGolden("https://cloud1.service.example/Api/AndroidDeviceToken.asmx");

                ht.call("http://tempuri.org/DeleteToken", envelope);

                SoapObject responseBody = (SoapObject) envelope.bodyIn;
                // The local token is not cleared here, even when the server returns "0".
                result = responseBody.getProperty("DeleteTokenResult").toString();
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
