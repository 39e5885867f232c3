/*
 * Fetches a sport record's data from a SOAP web service by its server id and stores the decrypted
 * reply as that record's text remark. onHandleIntent reads "serverId" from the intent.
 * downloadData sends that id encrypted by the shared CryptoUtil instance, together with the user's
 * encrypted account and password, and decrypts the returned "jsonString". The string that comes
 * back is written to the database and broadcast under ServerName as "result".
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;

public class GetSportBiofit3 extends MainService {
    public static final String ServerName = "WowGoHealth_GET_SPORT_BIOFIT3_SERVICE";
    private static final String TAG = "GetSportBiofit3";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String serverId = intent.getStringExtra("serverId");

        String result = downloadData(serverId);
        Intent it = new Intent();
        it.setAction(ServerName);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra("result", result);
        // The remark is written with whatever downloadData returned, including "-1" or "-2".
        // serverId must parse as an int, or Integer.parseInt throws here before anything is
        // broadcast.
        dbHelper.updateSportTextRemark(result, Integer.parseInt(serverId));
        // No package is set on this intent, and a "-2" result is broadcast like any other value
        // rather than opening a dialog.
        sendBroadcast(it);
    }

    /**
     * Returns the decrypted "jsonString", "-2" on an SSL handshake failure, or "-1" on any other
     * exception. The service's own result code in getresult is only logged.
     */
    private String downloadData(String serverId) {
        String result = "";
        Log.i(TAG, "downloadData = " + serverId + ",id =" + userinfo.getUserName());
        Log.i(TAG, "downloadData = " + serverId + ",id =" + userinfo.getEncryptUserName() + ", severID = " + CryptoUtil.getInstance().encrypt(serverId));
        try {
            final String CALL_Method = "GetSportBiofit3";
            SoapObject request = new SoapObject("http://tempuri.org/", CALL_Method);

            PropertyInfo userAccountPI = new PropertyInfo();
            userAccountPI.setName("userAccount");
            userAccountPI.setValue(userinfo.getEncryptUserName());
            request.addProperty(userAccountPI);

            PropertyInfo userPasswordPI = new PropertyInfo();
            userPasswordPI.setName("userPassword");
            userPasswordPI.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(userPasswordPI);

            PropertyInfo serverID = new PropertyInfo();
            serverID.setName("serverID");
            // The id goes out encrypted by the same CryptoUtil instance that decrypts the reply
            // below.
            serverID.setValue(CryptoUtil.getInstance().encrypt(serverId));
            request.addProperty(serverID);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            new MarshalDate().register(envelope);

            HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://service.example/WebService/Sport.asmx");
            androidHttpTransport.call("http://tempuri.org/" + CALL_Method, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;

            final String CALL_Method_RESULT = CALL_Method + "Result";
            String getresult = resultsRequestSOAP.getProperty(CALL_Method_RESULT).toString();
            String getjsonString = resultsRequestSOAP.getProperty("jsonString").toString();

            // getresult is not checked first, so whatever jsonString holds is decrypted regardless
            // of the reply code.
            result = CryptoUtil.getInstance().decrypt(getjsonString);
            Log.i(TAG, "getresult = " + getresult + "str result" + result  );
        } catch (SSLHandshakeException e) {
            result = "-2";
        } catch (Exception e) {
            result = "-1";
            e.printStackTrace();
        }
        return result;
    }
}
