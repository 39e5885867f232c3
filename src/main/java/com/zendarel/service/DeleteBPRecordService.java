/*
 * Deletes one blood pressure record on the server and, on success, flags the local row as deleted.
 * onHandleIntent takes the BloodPressureData from the "bp" extra. getResult sends the encrypted
 * credentials and the record's server id in a DeleteRecordV2 SOAP request to the blood pressure
 * endpoint, and the code it returns is broadcast under "result". A reply of "0" sets the status to
 * "D" and updates the row through the blood pressure DAO, while an exception gives "1".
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
import tw.com.meldarix.wghserieslibrary.entity.BloodPressureData;

public class DeleteBPRecordService extends MainService {
    private static final String TAG = "DeleteBPRecordService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without the extra, bpData is null, and the resulting exception inside getResult is
        // broadcast as "1".
        BloodPressureData bpData = intent.getParcelableExtra("bp");
        Intent localIntent = new Intent();
        localIntent.setAction("WowGoHealth_DELETE_BLOOD_PRESSURE_RECORD_SERVICE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("result", getResult(bpData));
        sendBroadcast(localIntent);
    }

    private String getResult(BloodPressureData bpData) {
        String Result = "";
        try {
            SoapObject soapObject = new SoapObject("http://tempuri.org/", "DeleteRecordV2");
            // 設置呼叫的方法以及namespace
            PropertyInfo property = new PropertyInfo();
            property.setName("id");
            // The encrypted account name and password come from the inherited userinfo.
            property.setValue(userinfo.getEncryptUserName());
            soapObject.addProperty(property);

            property = new PropertyInfo();
            property.setName("password");
            property.setValue(userinfo.getEncryptUserPwd());
            soapObject.addProperty(property);

            property = new PropertyInfo();
            property.setName("bPServerId");
            // The record is addressed on the server only by its server id, under the parameter
            // name "bPServerId".
            property.setValue(bpData.getServerId());
            soapObject.addProperty(property);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.bodyOut = soapObject;
            soapEnvelope.dotNet = true;
            //要塞完參數值後再放入進去才可
            soapEnvelope.setOutputSoapObject(soapObject);
            //設定日期序列化的註冊
            MarshalDate marshalDate = new MarshalDate();
            marshalDate.register(soapEnvelope);

            HttpTransportGolden httpTransportSE = new HttpTransportGolden("https://cloud1.service.example/WebService/BloodPreasure.asmx");

            httpTransportSE.call(getApplicationContext(), "http://tempuri.org/DeleteRecordV2", soapEnvelope);
            SoapObject soapObjectResponse = (SoapObject) soapEnvelope.bodyIn;
            // The response text is passed through unparsed, so receivers get exactly what the
            // server sent.
            Result = soapObjectResponse.getProperty("DeleteRecordV2" + "Result").toString();
            Log.i(TAG, "result = " + Result);

            // The row stays in the local database with status "D", and this happens only after the
            // server confirms with "0".
            if (Result.equals("0")) {
                bpData.setStatus("D");
                DatabaseProvider.getInstance().getBloodPressureDao()
                        .updateBloodPressureRecordByRecordId(bpData);
            }

        } catch (Exception ex) {
            Log.i(TAG, ex.toString());
            // Every exception, including a failed local update after a "0" reply, collapses into
            // "1", which matches a server code of 1.
            Result = "1";
        }
        return Result;
    }

}
