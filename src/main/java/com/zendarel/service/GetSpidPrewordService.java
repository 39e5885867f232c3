/*
 * Looks up a service provider's ID, serial number, prefix word and short name from a
 * short-name/serial string and broadcasts them. onHandleIntent calls getInfo first, and getInfo
 * clears the four fields, sends the encrypted "shNameSN" extra and, on code "0", decrypts the JSON
 * reply. It fills the fields from the first array element, and the putExtra calls that follow read
 * those fields.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;

public class GetSpidPrewordService extends MainService
{
    private static final String TAG = "GetSpidPrewordService";
    /**
     * Reset at the start of each request; a failed lookup broadcasts null.
     */
    private String spid;
    private String serialNO;
    private String prefixWord;
    private String shortName;

    public GetSpidPrewordService()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent srcIntent)
    {
        Intent intent = new Intent();
        intent.setAction("WowGoHealth_GetSpidPrewordService");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Must run before the four puts below, because getInfo is what sets the fields they read.
        intent.putExtra("result", getInfo(srcIntent));
        intent.putExtra("spid", spid);
        intent.putExtra("serialNO", serialNO);
        intent.putExtra("prefixWord", prefixWord);
        intent.putExtra("shortName", shortName);
        sendBroadcast(intent);
    }

    public String getInfo(Intent intent)
    {
        String SPShortNameSN = intent.getStringExtra("shNameSN");
        String strResult = "";
        // All four fields are cleared, not only spid; if a later key is missing from the JSON, the
        // ones read before it stay set and the rest stay null.
        spid = serialNO = prefixWord = shortName = null;

        String NAMESPACE = "http://tempuri.org/";
        String METHOD_NAME = "GetSpidPreword";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        PropertyInfo shNameSNInfo = new PropertyInfo();
        shNameSNInfo.setName("shNameSN");
        shNameSNInfo.setValue(CryptoUtil.getInstance().encrypt(SPShortNameSN));
        request.addProperty(shNameSNInfo);
        Log.d("devlog", "序號 = " + SPShortNameSN);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = request;
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        MarshalDate md = new MarshalDate();
        md.register(envelope);

        HttpTransportGolden httpTransport = new HttpTransportGolden("https://cloud1.health-service.example/WebService/SpidPrefixWord.asmx");
        // This call and the cast below sit outside any try, so an exception from them ends getInfo
        // and onHandleIntent without sending a broadcast.
        httpTransport.call(getApplicationContext(), NAMESPACE + METHOD_NAME, envelope);

        SoapObject result = (SoapObject) envelope.bodyIn;
        try
        {
            strResult = result.getProperty(METHOD_NAME + "Result").toString();
        }
        catch (Exception e)
        {
            // "404" marks a reply whose result property could not be read, so receivers can tell
            // it apart from codes sent by the server.
            strResult = "404";
            e.printStackTrace();
        }

        if(strResult.equals("0"))
        {
            // Decrypting happens outside the inner try, so it runs before any JSON parsing.
            String jsonSpPrewordObj= CryptoUtil.getInstance().decrypt(result.getProperty("jsonSpidPreword").toString());

            Log.d(TAG,"jsonSpIdPreWord = "+jsonSpPrewordObj);
            try
            {
                JSONArray spIpPrewordObj = new JSONArray(jsonSpPrewordObj);
                // Only the first element is used; an empty array throws JSONException, the fields
                // stay null, and the result is still "0".
                spid = spIpPrewordObj.getJSONObject(0).getString("SPID");
                serialNO = spIpPrewordObj.getJSONObject(0).getString("SerialNo");
                prefixWord = spIpPrewordObj.getJSONObject(0).getString("PrefixWord");
                shortName = spIpPrewordObj.getJSONObject(0).getString("SPShortName");

                Log.d(TAG, "Result = " + strResult + " spId = " + spid + " serialNo = " + serialNO + " prefixWord = " + prefixWord);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return strResult;
    }
}
