/*
 * Deletes one blood glucose record on the server and, on success, marks the local copy as deleted.
 * onHandleIntent reads the BloodGlucoseData from the "bg" extra. getResult sends the account
 * credentials and the record's server id in a DeleteRecordV2 SOAP request, and the returned code
 * is broadcast under "result". A server code of "0" sets the record's status to "D" and writes it
 * back through the blood glucose DAO, and any exception yields "1".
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

import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.BloodGlucoseData;

public class DeleteBGRecordService  extends MainService {
    private static final String TAG = "DeleteBGRecordService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra leaves bgData null, which throws inside getResult and is reported as
        // "1".
        BloodGlucoseData bgData = intent.getParcelableExtra("bg");
        Intent localIntent = new Intent();
        localIntent.setAction("WowGoHealth_DELETE_BLOODGLUCOSE_RECORD_SERVICE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("result", getResult(bgData));
        sendBroadcast(localIntent);
    }

    private String getResult(BloodGlucoseData bgData) {
        String Result = "";
        try {
            SoapObject soapObject = new SoapObject("http://tempuri.org/", "DeleteRecordV2");
            // 設置呼叫的方法以及namespace
            PropertyInfo property = new PropertyInfo();
            property.setName("id");
            // userinfo, inherited from MainService, supplies the already encrypted account name
            // and password.
            property.setValue(userinfo.getEncryptUserName());
            soapObject.addProperty(property);

            property = new PropertyInfo();
            property.setName("password");
            property.setValue(userinfo.getEncryptUserPwd());
            soapObject.addProperty(property);

            property = new PropertyInfo();
            property.setName("bSServerId");
            // The server identifies the record only by this server id.
            property.setValue(bgData.getServerId());
            soapObject.addProperty(property);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.bodyOut = soapObject;
            soapEnvelope.dotNet = true;
            //要塞完參數值後再放入進去才可
            soapEnvelope.setOutputSoapObject(soapObject);
            //設定日期序列化的註冊
            MarshalDate marshalDate = new MarshalDate();
            marshalDate.register(soapEnvelope);

            HttpTransportGolden httpTransportSE = new HttpTransportGolden("https://cloud1.service.example/WebService/BloodSugar.asmx");

            httpTransportSE.call(getApplicationContext(), "http://tempuri.org/DeleteRecordV2", soapEnvelope);
            SoapObject soapObjectResponse = (SoapObject) soapEnvelope.bodyIn;
            // The code is kept as the raw string and not parsed, so whatever text the server
            // returns is broadcast unchanged.
            Result = soapObjectResponse.getProperty("DeleteRecordV2" + "Result").toString();
            Log.i(TAG, "result = " + Result);

            // The local row is marked "D" rather than removed, and only after the server confirms
            // with "0".
            if (Result.equals("0")) {
                bgData.setStatus("D");
                DatabaseProvider.getInstance().getBloodGlucoseDao()
                        .updateBloodGlucoseRecordByRecordId(bgData);
            }

        } catch (Exception ex) {
            Log.i(TAG, ex.toString());
            // Any exception, including one from the local update after the server returned "0", is
            // reported as "1", the same value a server code of 1 would give.
            Result = "1";
        }
        return Result;
    }
}
