/*
 * Updates the locally stored point rules from the loyalty SOAP service, asking only for rules
 * changed since the newest modification date already stored. getRuleInfo reads that date from
 * dbHelper, sends it as lastUpdated, and passes each returned rule to addOrUpdatePointRule.
 * onHandleIntent broadcasts only the result code; receivers read the rules from the database. A
 * "-2" result shows the security dialog instead.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.lanritro.PointDetailActivity;

public class GetRuleInfoService extends MainService {
    private final static String TAG = "GetRuleInfoService";

    public GetRuleInfoService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String result = getRuleInfo();

        /*string result: -2:憑證過期, -1:系統異常, 0:OK
        */
        if("-2".equals(result)) {
            showSecurityExpiredDialog();
            return;
        }

        Intent rIntent = new Intent();
        rIntent.setAction(PointDetailActivity.GetRuleInfoService);
        rIntent.addCategory(Intent.CATEGORY_DEFAULT);

        rIntent.setPackage(this.getPackageName());
        rIntent.putExtra("result", result);
        sendBroadcast(rIntent);
    }

    private String getRuleInfo(){
        String result = "";
        // This read and the replace below sit outside the try, so dbHelper must return a non-null
        // string; an exception here is not mapped to "-1" and leaves onHandleIntent.
        String date = dbHelper.selectLastDateByPointRule();
        // Turns a stored "yyyy-MM-dd HH:mm:ss" style value into the "yyyy-MM-ddTHH:mm:ss" form
        // sent to the server; an empty string stays empty.
        date = date.replace(" ", "T");
        boolean isFirst = date.equals("");

        try {
            if(isFirst){
                // With no stored rules, the epoch date asks the server for every rule.
                date = "1970-01-01T00:00:00.000";
            }

            final String namespace = "http://tempuri.org/";
            final String SOAP_ACTION = namespace + "GetRuleInfo";
            final String METHOD_NAME = "GetRuleInfo";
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
            pi.setName("lastUpdated");
            pi.setValue(date);
            Log.d(TAG, "date = " + date);
            request.addProperty(pi);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            new MarshalDate().register(envelope);

            HttpTransportGolden transportSE = new HttpTransportGolden("https://cloud1.service-host.example/WebService/Loyalty.asmx");
            transportSE.call(SOAP_ACTION, envelope);
            SoapObject sObj = (SoapObject) envelope.bodyIn;
            result = sObj.getProperty(METHOD_NAME + "Result").toString();
            Log.d(TAG, "result = " + result);
            if (result.equals("0")){
                String jsonResult = sObj.getProperty("jsonRecords").toString();

                // The text "anyType{}" is treated as "no changed rules"; the call still returns
                // "0".
                if(!jsonResult.equals("anyType{}")) {
                    Log.d(TAG, "jsonResult = " + jsonResult);
                    JSONArray array = new JSONArray(jsonResult);

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject pointObj = array.getJSONObject(i);

                        if (pointObj != null) {
                            String ruleID = pointObj.getString("RuleID");
                            String ruleDesc = pointObj.getString("RuleDesc");
                            String mdt = pointObj.getString("MDt");
                            String code = pointObj.getString("Code");
                            // Rules are stored in array order; if the server sends the same RuleID
                            // twice, the later entry is passed to addOrUpdatePointRule last.
                            dbHelper.addOrUpdatePointRule(ruleID, ruleDesc, mdt, code);
                        }
                    }
                }
            }

        } catch (SSLHandshakeException e) {
            // Rules stored before a failure stay in the database, and the next sync starts from
            // the newest date among them.
            result = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            result = "-1";
        }

        return result;
    }
}
