/*
 * Registers the device's Firebase messaging token with a SOAP token service. onHandleIntent calls
 * UpdateC2DM, which asks Firebase for the instance ID. The completion listener starts a thread
 * that calls saveToken. saveToken sends the token, the user's encrypted credentials and a language
 * code derived from a string resource, and stores the token locally in dbHelper only when the
 * server returns "0". No result is broadcast; only "-2" has a visible effect, the security dialog.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.entity.SoHappyParameter;
import com.zendarel.utility.MainService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.lanleto.R;

public class C2DMUploadService extends MainService {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        UpdateC2DM();
    }

    /**
     * getInstanceId is asynchronous, so onHandleIntent returns before the token arrives. The listener
     * runs on the main thread, so the network call is moved to its own thread.
     */
    private void UpdateC2DM() {
        // On a device FirebaseInitProvider has already started FirebaseApp (then this returns it);
        // a host that installs no content providers starts it here, from the app's resources.
        FirebaseApp.initializeApp(this);
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(task -> {
                // A failed or null task result ends here silently, so no token is sent and none is
                // stored.
                if (!task.isSuccessful())
                    return;

                // Get new FCM registration token
                if(task.getResult() != null){
                    String token = task.getResult().getToken();
                    Thread thread = new Thread(() -> {
                        String ret = saveToken(token);
                        if (ret.equals("-2")) {
                            showSecurityExpiredDialog();
                        }
                    });
                    thread.start();
                }});
    }

    private String saveToken(String token) {
        String ret;
         try {
            new SoHappyParameter();
            SoapObject so = new SoapObject("http://tempuri.org/", "UpdateToken_V2");
            String lang = "";
            // The language resource is mapped to the server's code, for example "zh-tw" to "tw"
            // and "th-th" to "th"; "ja-jp" is sent unchanged, and any unlisted value falls back to
            // "en".
            switch (getResources().getString(R.string.language)) {
                case "en-us":  // 英文
                    lang = "en"; break;
                case "th-th":   // 泰文
                    lang = "th"; break;
                case "zh-cn":   // 中文(簡體)
                    lang = "cn"; break;
                case "zh-tw":   // 中文(繁體)
                    lang = "tw"; break;
                case "ja-jp":   // 日文
                    lang = "ja-jp"; break;
                default:
                    lang = "en"; break;
            }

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
             pi.setValue(token);
             so.addProperty(pi);

             pi = new PropertyInfo();
             pi.setName("language");
            pi.setValue(lang);
            so.addProperty(pi);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.bodyOut = so;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(so);
            MarshalDate md = new MarshalDate();
            md.register(envelope);
            HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.service.example/Api/AndroidDeviceToken.asmx");
            ht.call("http://tempuri.org/UpdateToken_V2", envelope);
            SoapObject responseBody = (SoapObject) envelope.bodyIn;
            ret = responseBody.getProperty("UpdateToken_V2Result").toString();
            Log.d("token", "result =" + ret);

            // The token is recorded locally only after the server accepts it; DeleteTokenService
            // later reads it back through GetC2DMRegId.
            if(ret.equals("0")){
               dbHelper.InsertC2DMRegId(token);
            }
        } catch (SSLHandshakeException e) {
            ret = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            ret = "-1";
        }

         return ret;
    }
}
