/*
 * Fetches a member's point totals and point history from the loyalty SOAP service, stores the
 * returned records through dbHelper, and broadcasts the outcome to the point detail screen.
 * onHandleIntent reads the date range, row version and list type from the intent, seeds the reward
 * and redeem cursor dates, then calls getPointInfo. getPointInfo fills the instance fields total,
 * earned, used, rewardMore and redeemMore, and may move the cursor dates forward, so it must
 * finish before the reply intent is built from those fields. A "-2" result shows the security
 * dialog and sends no broadcast.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import java.util.ArrayList;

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
import tw.com.meldarix.wghserieslibrary.entity.PointInfo;

public class GetPointInfoService extends MainService {
    private final static String TAG = "GetPointInfoService";
    /**
     * Cursor dates returned to the caller: taken from the intent, replaced by startDate for the
     * requested type, then possibly replaced again by the date part of the last record the server
     * returned.
     */
    private String currentRewardDate = "";
    private String currentRedeemDate = "";
    /**
     * These five response fields are assigned only when the server answers "0"; on any other
     * outcome they keep whatever value they last held (0 or null at first) and are broadcast
     * unchanged.
     */
    private int rewardMore;
    private int redeemMore;
    private String total;
    private String earned;
    private String used;
    /**
     * Selects which cursor dates are reset to startDate and later advanced from the response; a
     * value matching none of the three constants leaves both dates as the intent gave them.
     */
    private int type;

    public GetPointInfoService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getStringExtra returns null for a missing extra, and a null is passed on to the SOAP
        // request as it is.
        String startDate = intent.getStringExtra("startDate");
        String endDate = intent.getStringExtra("endDate");
        String rowVersion = intent.getStringExtra("version");
        type = intent.getIntExtra("type", 0);

        currentRewardDate = intent.getStringExtra("currentRewardDate");
        currentRedeemDate = intent.getStringExtra("currentRedeemDate");
        // REWARD_TYPE resets only the reward date, REDEEM_TYPE only the redeem date, and ALL
        // resets both.
        if (type == PointDetailActivity.REWARD_TYPE) {
            currentRewardDate = startDate;
        }

        if (type == PointDetailActivity.REDEEM_TYPE) {
            currentRedeemDate = startDate;
        }

        if (type == PointDetailActivity.ALL) {
            currentRewardDate = startDate;
            currentRedeemDate = startDate;
        }

        String result = getPointInfo(startDate, endDate, rowVersion);

        /*string result: -2:憑證過期, -1:系統異常, 0:OK
        */
        if("-2".equals(result)) {
            showSecurityExpiredDialog();
            return;
        }

        // setPackage limits delivery to receivers inside this app; receivers must filter on this
        // action and the default category.
        Intent rIntent = new Intent();
        rIntent.setAction(PointDetailActivity.GetPointInfoService);
        rIntent.addCategory(Intent.CATEGORY_DEFAULT);

        rIntent.setPackage(this.getPackageName());
        rIntent.putExtra("result", result);
        rIntent.putExtra("total", total);
        rIntent.putExtra( "earned", earned);
        rIntent.putExtra("used", used);
        rIntent.putExtra("rewardMore", rewardMore);
        rIntent.putExtra("redeemMore", redeemMore);
        rIntent.putExtra("currentRewardDate", currentRewardDate);
        rIntent.putExtra("currentRedeemDate", currentRedeemDate);
        Log.d(TAG, "currentRewardDate = " + currentRewardDate + "currentRedeemDate = " + currentRedeemDate);
        sendBroadcast(rIntent);
    }

    /**
     * Builds a GetPointInfo request from the encrypted credentials, the date range and rowVersion,
     * and returns the server's result code. Returns "-2" on an SSL handshake failure and "-1" on
     * any other exception, including parse errors in the response.
     */
    private String getPointInfo(String startDate, String endDate, String rowVersion){
        String result = "";
        String response;
        try {
            final String namespace = "http://tempuri.org/";
            final String SOAP_ACTION = namespace + "GetPointInfo";
            final String METHOD_NAME = "GetPointInfo";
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
            pi.setName("startDate");
            pi.setValue(startDate);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("endDate");
            pi.setValue(endDate);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("rowVersion");
            pi.setValue(rowVersion);
            request.addProperty(pi);
            Log.d(TAG, "startDate = " + startDate + " endDate = " + endDate + " rowVersion = " + rowVersion);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            envelope.bodyOut = request;
            // dotNet makes ksoap2 encode the request in the form .NET ASMX services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            new MarshalDate().register(envelope);

            HttpTransportGolden transportSE = new HttpTransportGolden("https://cloud1.service-host.example/WebService/Loyalty.asmx");
            transportSE.call(SOAP_ACTION, envelope);
            // Any failure from here on, such as a cast that does not fit or a missing property,
            // goes to the generic catch and gives "-1"; records already written to the database
            // stay written.
            SoapObject sObj = (SoapObject) envelope.bodyIn;
            response = sObj.getProperty(METHOD_NAME + "Result").toString();
            result = response;
            Log.d(TAG, "result = " + response);
            // Only "0" fills the fields and reads the record lists; any other code is returned as
            // it is.
            if (response.equals("0")){
                total = sObj.getProperty("pointTotal").toString();
                earned = sObj.getProperty("rewardTotal").toString();
                used = sObj.getProperty("redeemTotal").toString();
                Log.d(TAG, "總共 = " + total + "獲得：" + earned + "使用：" + used);
                // parseInt throws on text that is not a number, which ends the method with "-1"
                // before any record is stored.
                rewardMore = Integer.parseInt(sObj.getProperty("rewardMore").toString());
                redeemMore = Integer.parseInt(sObj.getProperty("redeemMore").toString());
                Log.d(TAG, "rewardMore = " + rewardMore + "redeemMore = " + redeemMore);

                String jsonReward  = sObj.getProperty("jsonRewards").toString();
                Log.d(TAG, "jsonRewards = " + jsonReward);
                // Holds the RecordTime of the last record parsed, so after the loop it is the time
                // of the last array entry, not necessarily the latest time.
                String recordTime = null;
                // The text "anyType{}" is treated as "no reward records", and the whole list step
                // is skipped.
                if(!(jsonReward).equals("anyType{}")) {
                    JSONArray array = new JSONArray(jsonReward);

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject pointObj = array.getJSONObject(i);

                        if (pointObj != null) {
                            int seq = pointObj.getInt("Seq");
                            String typeId = pointObj.getString("TypeID");
                            String ruleId = pointObj.getString("RuleID");
                            recordTime = pointObj.getString("RecordTime");
                            String point = pointObj.getString("Point");
                            String eXPdate = pointObj.getString("EXPDate");
                            String purchaseOrderNumber = pointObj.getString("PurchaseOrderNumber");
                            String rowVersion1 = pointObj.getString("VersionCol");

                            // Each record is passed to insertOrUpdatePointInfo, so repeated
                            // fetches of the same records go through that method again rather than
                            // being skipped here.
                            PointInfo pointInfo = new PointInfo(typeId, ruleId, recordTime, point, eXPdate, purchaseOrderNumber, rowVersion1, seq);
                            dbHelper.insertOrUpdatePointInfo(pointInfo);
                        }
                    }

                    // substring(0, 10) keeps the date part, e.g. "yyyy-MM-ddTHH:mm:ss" gives
                    // "yyyy-MM-dd"; a RecordTime shorter than 10 characters throws and the method
                    // returns "-1".
                    if (recordTime != null && (type == PointDetailActivity.REWARD_TYPE || type == PointDetailActivity.ALL)) {
                        currentRewardDate = recordTime.substring(0, 10);
                    }

                    Log.d(TAG, "recordTime = " + recordTime);
                    Log.d(TAG, "currentRewardDate" + currentRewardDate);
                }

                String jsonRedeem  = sObj.getProperty("jsonRedeems").toString();
                Log.d(TAG, "jsonRedeems = " + jsonRedeem);
                // Same handling as the reward list, but it can move only the redeem cursor.
                if(!(jsonRedeem).equals("anyType{}")) {
                    JSONArray array1 = new JSONArray(jsonRedeem);

                    for (int i = 0; i < array1.length(); i++) {
                        JSONObject pointObj = array1.getJSONObject(i);

                        if (pointObj != null) {
                            int seq = pointObj.getInt("Seq");
                            String typeId = pointObj.getString("TypeID");
                            String ruleId = pointObj.getString("RuleID");
                            recordTime = pointObj.getString("RecordTime");
                            String point = pointObj.getString("Point");
                            String eXPdate = pointObj.getString("EXPDate");
                            String purchaseOrderNumber = pointObj.getString("PurchaseOrderNumber");
                            String rowVersion1 = pointObj.getString("VersionCol");

                            PointInfo pointInfo = new PointInfo(typeId, ruleId, recordTime, point, eXPdate, purchaseOrderNumber, rowVersion1, seq);
                            dbHelper.insertOrUpdatePointInfo(pointInfo);
                        }
                    }

                    if (recordTime != null && (type == PointDetailActivity.REDEEM_TYPE || type == PointDetailActivity.ALL)) {
                        currentRedeemDate = recordTime.substring(0, 10);
                    }

                    Log.d(TAG, "currentRedeemDate" + currentRedeemDate);
                }

                // Expiry data is split into two parallel lists in array order, so index i of dates
                // and index i of pointss describe the same entry when passed to addPointEXPInfo.
                String jsonEXPResult = sObj.getProperty("jsonEXPPoints").toString();
                Log.d(TAG, "jsonEXPResult = " + jsonEXPResult);
                if(!jsonEXPResult.equals("anyType{}")) {
                    JSONArray jsonArray = new JSONArray(jsonEXPResult);
                    ArrayList<String> dates = new ArrayList<>();
                    ArrayList<String> pointss = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        dates.add(object.getString("EXPDate"));
                        pointss.add(object.getString("Points"));
                    }

                    dbHelper.addPointEXPInfo(dates, pointss);
                }
            }

        } catch (SSLHandshakeException e) {
            result = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            result = "-1";
        }

        return result;
    }
}
