/*
 * Asks the loyalty SOAP service for the points for one rule and type, saves the answer as a local
 * point record, and broadcasts the result code and points. getPoints returns a two-slot array:
 * slot 0 holds the server result code, or "-1" or "-2" on failure, and slot 1 holds the points as
 * text. onHandleIntent turns slot 1 into an int before broadcasting. On a "0" answer with
 * non-empty points, deletePointRecord runs first and then one new PointRecord is inserted with the
 * current time.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.PointRecord;

public class GetPointsService extends MainService {
    private final static String TAG = "GetPointsService";

    public GetPointsService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Missing extras default to 0 and are sent to the server as 0.
        int ruleID = intent.getIntExtra("ruleID", 0);
        int typeID = intent.getIntExtra("typeID", 0);

        String reault[] = getPoints(ruleID, typeID);

        /*string result: -2:憑證過期, -1:系統異常, 0:OK
        */
        if("-2".equals(reault[0])) {
            showSecurityExpiredDialog();
            return;
        }

        Intent rIntent = new Intent();
        // The action is a literal string; receivers must match it and the default category.
        rIntent.setAction("WowGoHealthGET_POINTS_SERVICE");
        rIntent.addCategory(Intent.CATEGORY_DEFAULT);

        rIntent.setPackage(this.getPackageName());
        rIntent.putExtra("result", reault[0]);
        // reault[1] stays "0" unless the server answered "0"; text that does not parse is sent as
        // 0 points here.
        int points = 0;
        try {
            points = Integer.parseInt(reault[1]);
        } catch (NumberFormatException e) {
            Log.d(TAG, "points not numeric: " + reault[1]);
        }
        rIntent.putExtra("points", points);
        sendBroadcast(rIntent);
    }

    private String[]  getPoints(int ruleID, int typeID){
        // Slot 1 starts as "0", so a failure before the response is read still leaves text that
        // parses.
        String result[] = {"", "0"};
        try {
            final String namespace = "http://tempuri.org/";
            final String SOAP_ACTION = namespace + "GetPoints";
            final String METHOD_NAME = "GetPoints";
            SoapObject request = new SoapObject(namespace, METHOD_NAME);
            //Use this to add parameters
            PropertyInfo pi = new PropertyInfo();
            pi.setName("id");
            pi.setValue(userinfo.getEncryptUserName());
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("password");
            pi.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("RuleId");
            // Rule and type go into the request as int values, not strings.
            pi.setValue(ruleID);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("TypeId");
            pi.setValue(typeID);
            request.addProperty(pi);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            new MarshalDate().register(envelope);

            HttpTransportGolden transportSE = new HttpTransportGolden("https://cloud1.service-host.example/WebService/Loyalty.asmx");
            transportSE.call(SOAP_ACTION, envelope);
            SoapObject sObj = (SoapObject) envelope.bodyIn;
            result[0] = sObj.getProperty(METHOD_NAME + "Result").toString();
            Log.d(TAG, "result = " + result[0]);
            if (result[0].equals("0")){
                result[1] = sObj.getProperty("Points").toString();
                Log.d(TAG, "points = " + result[1]);

                // An empty Points value skips the database write but is still returned, and the
                // parse in onHandleIntent then sends 0.
                if (!result[1].equals("")) {
                    // Non-numeric points throw here, so slot 0 becomes "-1" while slot 1 keeps the
                    // raw text.
                    int points = Integer.parseInt(result[1]);
                    String dt = CommonFunction.getDateTime();
                    // The delete runs before the insert, so the new record is written after the
                    // clear and is not removed by it.
                    dbHelper.deletePointRecord();
                    int userID = userinfo.getUserId();
                    PointRecord pointRecord = new PointRecord(userID, ruleID, typeID, points, dt);
                    dbHelper.insertPoints(pointRecord);
                }
            }

        } catch (SSLHandshakeException e) {
            // Slot 1 keeps its earlier value on either failure, e.g. "0" if no response was read.
            result[0] = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            result[0] = "-1";
        }

        return result;
    }
}
