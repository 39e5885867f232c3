/*
 * Sends the device's brand, model and OS release, the caller-supplied app version and the stored
 * encrypted credentials to a SOAP endpoint. When that call succeeds, it records the same values in
 * the default shared preferences. onHandleIntent reads the appVersion extra, runs getResult, and
 * reacts only to the "-2" code by showing the security-expired dialog. Every other outcome is
 * dropped without a broadcast.
 */
package com.zendarel.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class StorePhoneInfoService extends MainService {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // May be null if the starting intent lacks the extra. The value is passed on unchanged to
        // the request and, on success, stored as CURRENT_APP_VERSION.
        String appVersion = intent.getStringExtra("appVersion");

        String result = this.getResult(appVersion);
        // Only the SSL handshake failure code is handled here; "0", "-1" and any other server code
        // end the call silently.
        if ("-2".equals(result)) {
            this.showSecurityExpiredDialog();
            return;
        }
    }

    /**
     * 更新手機資訊
     * @param appVersion App版本號
     * @return 執行結果字串
     */
    private String getResult(String appVersion) {
        String result = "";
        try {
            String servletUrl = "https://api.healthcloud.example/WebService/Device.asmx";
            SoapObject request = new SoapObject("http://tempuri.org/", "StorePhoneInfo");

            PropertyInfo pi = new PropertyInfo();
            pi.setName("userAccount");
            pi.setValue(this.userinfo.getEncryptUserName());
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("password");
            pi.setValue(this.userinfo.getEncryptUserPwd());
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("phoneBrand");
            pi.setValue(Build.BRAND);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("phoneModel");
            pi.setValue(Build.MODEL);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("osVersion");
            pi.setValue(Build.VERSION.RELEASE);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("appVersion");
            pi.setValue(appVersion);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("appName");
            pi.setValue("WowGoHealth");
            request.addProperty(pi);

            // Builds a SOAP 1.1 envelope in .NET mode with date marshalling registered, the same
            // setup the other sync services in this package use.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            MarshalDate md = new MarshalDate();
            md.register(envelope);

            HttpTransportGolden transportSE = new HttpTransportGolden(servletUrl);
            transportSE.call("http://tempuri.org/StorePhoneInfo", envelope);

            SoapObject resSoapObj = (SoapObject) envelope.bodyIn;
            // The server answers with a result code string. Only "0" updates the local preference
            // values, so a failed call leaves the previous IS_PHONE_INFO_UPDATE flag and stored
            // versions untouched.
            result = resSoapObj.getProperty("StorePhoneInfoResult").toString();
            if (result.equals("0")) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                sp.edit()
                  .putBoolean("IS_PHONE_INFO_UPDATE", true)
                  .putString("CURRENT_APP_VERSION", appVersion)
                  .putString("PHONE_OS_VERSION", Build.VERSION.RELEASE)
                  .putString("PHONE_BRAND", Build.BRAND)
                  .putString("PHONE_MODEL", Build.MODEL)
                  .apply();
            }
        } catch (SSLHandshakeException she) {
            // Handshake failures map to "-2", which onHandleIntent turns into the security-expired
            // dialog; any other exception maps to "-1".
            result = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            result = "-1";
        }

        return result;
    }
}
