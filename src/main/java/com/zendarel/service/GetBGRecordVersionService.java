/*
 * Fetches the current blood-glucose record version from the server and stores it locally, with no
 * broadcast and no return value. onHandleIntent only calls getResult, which sends the encrypted
 * credentials. On result "0" it passes the reply's Version to
 * dbHelper.addOrUpdateGLUServerVersion, the same method the sync service calls after each element.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetBGRecordVersionService extends MainService
{
    private static final String TAG = "GetBGRecordVerService";
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // No broadcast is sent, so callers learn nothing of success or failure; the only effect is
        // the stored version.
        getResult();
    }
    
    private void getResult()
    {
        try
        {
            // Unlike the count and sync calls, no version parameter is sent, only credentials.
            SoapObject soapObject =
                    new SoapObject("http://tempuri.org/", "GetBSRecordVersion");
            PropertyInfo propertyInfo1 = new PropertyInfo();
            propertyInfo1.setName("id");
            propertyInfo1.setValue(userinfo.getEncryptUserName());
            soapObject.addProperty(propertyInfo1);
            PropertyInfo propertyInfo2 = new PropertyInfo();
            propertyInfo2.setName("password");
            propertyInfo2.setValue(userinfo.getEncryptUserPwd());
            soapObject.addProperty(propertyInfo2);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.bodyOut = soapObject;
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(soapObject);
            new MarshalDate().register(soapEnvelope);
            HttpTransportGolden httpTransportGolden = new HttpTransportGolden("https://cloud1.service.example/WebService/BloodSugar.asmx");
            httpTransportGolden.call(getApplicationContext(), "http://tempuri.org/GetBSRecordVersion", soapEnvelope);
            SoapObject returnData = (SoapObject)soapEnvelope.bodyIn;
            StringBuilder sb = new StringBuilder();
            sb.append("GetBSRecordVersion").append("Result");
            String result = returnData.getProperty(sb.toString()).toString();
            Log.i(TAG, "result =" + result);
            
            // Only "0" stores a version; every other code leaves the stored version as it was.
            switch (result)
            {
                case "0":
                    String version = returnData.getProperty("Version").toString();
                    dbHelper.addOrUpdateGLUServerVersion(version);
                    break;
            }
            
        }
        catch (Exception ex)
        {
            // Failures are logged at debug level and otherwise ignored, so a failed call or a
            // missing Version leaves the stored version unchanged.
            Log.d(TAG, ex.toString());
        }
    }
    
}
