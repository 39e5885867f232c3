/*
 * Downloads the user's weekly comments from a SOAP web service, caches them in the suggestion
 * settings preferences, and broadcasts the reply code. getWeekComments returns the comment text
 * and leaves the service's code in the shared result field, which onHandleIntent reads afterwards.
 * A "-2" code opens the security-expired dialog instead of sending the broadcast.
 */
package com.zendarel.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.lanritro.SPNewMainPage;

public class GetWeekCommentsService extends MainService {

    /**
     * Reply code passed from getWeekComments to onHandleIntent. Every path through getWeekComments
     * sets it, to the service's code, "-2", or "-1", so a value left from an earlier intent is
     * never read.
     */
    private String result;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences settings = getSharedPreferences(SPNewMainPage.SPSuggestionFragment.SETTINGS_PREF, MODE_PRIVATE);
        // getWeekComments() runs first, so result is filled before the checks below. The cached
        // value is only replaced when the reply code is "0".
        String comments = getWeekComments();
        if ("0".equals(result)) {
            settings.edit().putString(SPNewMainPage.SPSuggestionFragment.WEEK_COMMENTS_INFO_XML, comments).apply();
        }
        if ("-2".equals(result)) {
            showSecurityExpiredDialog();
        } else {
            Intent it = new Intent();
            it.setAction("WowGoHealth_GET_WEEK_COMMENTS_SERVICE");
            it.addCategory(Intent.CATEGORY_DEFAULT);
            it.setPackage(getPackageName());
            it.putExtra("result", result);
            sendBroadcast(it);
        }
    }

    /**
     * Returns the comments text, which stays empty unless the reply code is "0". The code itself
     * goes into the result field, not into the return value.
     */
    private String getWeekComments() {
        String jsonText = "";
        try {
            final String CALL_Method = "GetWeekComments";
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
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            new MarshalDate().register(envelope);

            HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://service.example/WebService/SP.asmx");
            androidHttpTransport.call("http://tempuri.org/" + CALL_Method, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;

            final String CALL_Method_RESULT = CALL_Method + "Result";
            result = resultsRequestSOAP.getProperty(CALL_Method_RESULT).toString();
            if (result.equals("0")) {
                // Only a "0" reply carries usable comments, so the text is read only then.
                jsonText = resultsRequestSOAP.getProperty("comments").toString();
            }
            Log.v("GetWeekCommentsResult", "strResult.length = " + jsonText.length());
            // Long text is logged in slices of at most 4000 characters. chunkCount is the length
            // divided by 4000, and the loop runs up to it inclusive. For example, 9000 characters
            // gives chunkCount 2 and slices 0–4000, 4000–8000 and 8000–9000. The last slice uses
            // substring(4000 * i) because max has reached the length.
            if (jsonText.length() > 4000) {
                int chunkCount = jsonText.length() / 4000;     // integer division
                for (int i = 0; i <= chunkCount; i++) {
                    int max = 4000 * (i + 1);
                    if (max >= jsonText.length()) {
                        Log.v("GetWeekCommentsResult", "chunk " + i + " of " + chunkCount + ":" + jsonText.substring(4000 * i));
                    } else {
                        Log.v("GetWeekCommentsResult", "chunk " + i + " of " + chunkCount + ":" + jsonText.substring(4000 * i, max));
                    }
                }
            } else {
                Log.i("GetWeekCommentsResult", "result = " + result + ": " + jsonText);
            }
        } catch (SSLHandshakeException e) {
            result = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            result = "-1";
        }
        return jsonText;
    }
}
