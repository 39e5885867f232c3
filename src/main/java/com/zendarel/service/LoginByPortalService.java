/*
 * Logs in to a portal web service over SOAP with the user's encrypted credentials and broadcasts
 * the outcome back inside the app. onHandleIntent builds the reply intent first and hands it to
 * callService. callService returns the service's result text. When that result is "0", it also
 * copies two session cookies from the HTTP response headers into the same intent as extras, so the
 * broadcast carries the result and the cookies together.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.entity.SoHappyParameter;
import com.zendarel.utility.MainService;

import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * 登入portal
 */
public class LoginByPortalService extends MainService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent sendIntent = new Intent();
        String shopUrl = intent.getStringExtra("shopUrl").trim();
        sendIntent.setAction("WowGoHealth_LoginByPortalService");
        sendIntent.setPackage(getPackageName());
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // callService runs before putExtra and before the broadcast, so any cookie extras it adds
        // to sendIntent are already there when the intent is sent.
        sendIntent.putExtra("result", callService(sendIntent, shopUrl));
        this.sendBroadcast(sendIntent);
    }

    private String callService(Intent sendIntent, String shopUrl) {
        new SoHappyParameter();
        String NAMESPACE = "http://www.portal-vendor.example/";
        String METHOD_NAME = "LoginEncrypted";
        String SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // Stays empty if the call fails before a result is read. Exceptions are only printed, so
        // the receiver then gets "" rather than an error code.
        String _result = "";
        try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            PropertyInfo UserName = new PropertyInfo();
            UserName.setName("UserName");
            UserName.setValue(userinfo.getEncryptUserName());
            request.addProperty(UserName);

            PropertyInfo Password = new PropertyInfo();
            Password.setName("Password");
            Password.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(Password);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            new MarshalDate().register(envelope);

            HttpTransportSE ht = new HttpTransportSE(shopUrl + "ws/auth.asmx");

            // Passing null request headers still returns the response headers, and they are the
            // only source of the cookies read below.
            List headerPropertyList = ht.call(SOAP_ACTION, envelope, null);

            SoapObject result = (SoapObject) envelope.bodyIn;
            _result = result.getProperty(METHOD_NAME + "Result").toString();

            // Cookies are copied only for the "0" result; any other result is broadcast with no
            // cookie extras.
            if (_result.equals("0")) {
                for (int i = 0; i < headerPropertyList.size(); i++) {
                    HeaderProperty headerPropertyItem = (HeaderProperty) headerPropertyList.get(i);
                    String key = headerPropertyItem.getKey();
                    String value = headerPropertyItem.getValue();
                    System.out.println(key);

                    if (value.contains("ASPXANONYMOUS")) {
                        // Keeps only the text before the first semicolon, which is the name=value
                        // pair without its attributes: "A=x; path=/" gives "A=x". A header value
                        // that contains both names is stored under both extras.
                        String Cookie_ASPXANONYMOUS = value.split(";")[0];
                        sendIntent.putExtra("Cookie_ASPXANONYMOUS", Cookie_ASPXANONYMOUS);
                    }

                    if (value.contains("DOTNETNUKE")) {
                        String Cookie_DOTNETNUKE = value.split(";")[0];
                        sendIntent.putExtra("Cookie_DOTNETNUKE", Cookie_DOTNETNUKE);
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return _result;
    }
}
