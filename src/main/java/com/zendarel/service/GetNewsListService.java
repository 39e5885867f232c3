/*
 * Fetches a news list from the Home SOAP service and broadcasts it under the action
 * "WowGoHealth_GET_NEWS_LIST_SERVICE". onHandleIntent creates the outgoing intent first and passes
 * it to callService. callService returns the result code and also puts the "jsonNews" payload
 * straight onto that same intent, so both arrive in one broadcast.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.lanleto.R;

public class GetNewsListService extends MainService
{
    public GetNewsListService()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Intent gl = new Intent();
        gl.setAction("WowGoHealth_GET_NEWS_LIST_SERVICE");
        gl.addCategory(Intent.CATEGORY_DEFAULT);
        // The intent must be created before this call, because callService writes the "jsonNews"
        // extra into it.
        gl.putExtra("result", callService(gl));
        sendBroadcast(gl);
    }

    /**
     * Returns "" when the call fails before the code is read. If reading jsonNews fails
     * afterwards, the code is still returned but the intent carries no jsonNews extra.
     */
    public String callService(Intent ref_intent)
    {
        String strResult = "";
        try
        {
            String METHOD_NAME = "GetNewsList";
            String NAMESPACE = "http://tempuri.org/";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            PropertyInfo userProp = new PropertyInfo();
            userProp.setName("id");
            userProp.setValue(userinfo.getEncryptUserName());
            request.addProperty(userProp);
            PropertyInfo pwProp = new PropertyInfo();
            pwProp.setName("password");
            pwProp.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(pwProp);

            PropertyInfo language = new PropertyInfo();
            language.setName("language");

            // The language comes from the app's string resource, and any value outside the four
            // listed ones is sent as "en-us", e.g. "ja-jp" sends "en-us".
            String lang = getString(R.string.language);

            if ("zh-tw".equals(lang))
            {
                language.setValue("zh-tw");
            }
            else if ("zh-cn".equals(lang))
            {
                language.setValue("zh-cn");
            }
            else if ("en-us".equals(lang))
            {
                language.setValue("en-us");
            }
            else if ("th-th".equals(lang))
            {
                language.setValue("th-th");
            }
            else
            {
                language.setValue("en-us");
            }

            request.addProperty(language);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            MarshalDate md = new MarshalDate();
            md.register(envelope);

            HttpTransportGolden httpTransport = new HttpTransportGolden("https://cloud1.health-service.example/WebService/Home.asmx");
            httpTransport.call(getApplicationContext(), NAMESPACE + "GetNewsList", envelope);

            SoapObject result = (SoapObject) envelope.bodyIn;
            strResult = result.getProperty(METHOD_NAME + "Result").toString();

            // Added whatever the result code is, not only when it is "0".
            ref_intent.putExtra("jsonNews", result.getProperty("jsonNews").toString());

            return strResult;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return strResult;
    }
}
