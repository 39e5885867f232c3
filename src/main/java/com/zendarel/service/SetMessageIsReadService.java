/*
 * Pushes message read-marks recorded on the device to a SOAP messaging service. getMsgIsReadInfo
 * reads the pending ids from dbHelper as one string and skips the call when that string is "[]".
 * Otherwise it sends the ids with the encrypted credentials and a fixed platform tag, and on a "0"
 * reply marks the local records with upload status "A". onHandleIntent then shows the
 * security-expired dialog for "-2", or otherwise broadcasts the result string inside the app.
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

public class SetMessageIsReadService extends MainService{
    private static final String TAG = "SetMessageIsReadService";

    @Override
    protected void onHandleIntent(Intent intent) {
        // No extras are read; the work list comes entirely from the local database.
        String result = getMsgIsReadInfo();
        // "-2" comes only from a TLS handshake failure, and in that case no broadcast is sent.
        if ("-2".equals(result)) {
            showSecurityExpiredDialog();
            return;
        }

        Intent intentTmp = new Intent();
        intentTmp.setAction("WowGoHealth_SET_MESSAGE_READ_SERVICE");
        intentTmp.addCategory(Intent.CATEGORY_DEFAULT);
        intentTmp.setPackage(getPackageName());
        intentTmp.putExtra("result", result);

        sendBroadcast(intentTmp);
    }

    private String getMsgIsReadInfo(){
        String result;

        try {
            String serverIdList = dbHelper.getMsgReadServerId();

            // An empty list returns "0", the same code as server success, so receivers cannot tell
            // a skipped call from a completed one; local statuses are not touched.
            if (serverIdList.equals("[]")) {
                /** 空的，不用執行。 */
                return "0";
            }

            SoapObject rpc = new SoapObject("http://tempuri.org/",
                    "SetMessageRead");
            PropertyInfo propertyInfo = new PropertyInfo();
            propertyInfo.setName("id");
            propertyInfo.setValue(userinfo.getEncryptUserName());
            rpc.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("password");
            propertyInfo.setValue(userinfo.getEncryptUserPwd());
            rpc.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("platform");
            propertyInfo.setValue("Android");
            rpc.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("serverIdList");
            propertyInfo.setValue(serverIdList);
            rpc.addProperty(propertyInfo);
            Log.d(TAG, "rpc: " + rpc);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = rpc;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(rpc);

            (new MarshalDate()).register(envelope);

            HttpTransportGolden localHttpTransportSE = new HttpTransportGolden("https://cloud1.health.example/WebService/Message.asmx");
            localHttpTransportSE.call("http://tempuri.org/SetMessageRead", envelope);

            result = (((SoapObject) envelope.bodyIn).getProperty("SetMessageReadResult")).toString();
            // Local records are marked only on the success code; any other reply or an exception
            // leaves their upload status unchanged.
            if (result.equals("0")) {
                dbHelper.updateUploadStatus("A");
            }
            Log.d(TAG, "result: " + result);
        } catch (SSLHandshakeException e){
            /** 過期了！ **/
            result = "-2";
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure other than the TLS handshake, including a SOAP fault or a missing result
            // property, is reported as "-1".
            result = "-1";
        }
        return result;
    }
}
