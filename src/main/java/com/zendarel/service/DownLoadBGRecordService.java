/*
 * Downloads the last 90 days of blood glucose records for the signed-in account and stores them
 * locally. onHandleIntent broadcasts the return value of downloadData under "result". downloadData
 * sends a GetSugarRecordV2 SOAP request with the encrypted credentials and a date window, checks
 * the numeric result code, then parses the jsonSugar array. Each element is mapped to a
 * BloodGlucoseData and saved through the BloodGlucoseDao by its server id. The method returns "0"
 * on success, "1" or "3" for those server codes, and "" for any other code or exception.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.GetDateTimeUtil;
import com.zendarel.utility.MainService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.database.BloodGlucoseDao;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.BloodGlucoseData;

public class DownLoadBGRecordService extends MainService {
    private static final String TAG = "DownloadGlucoseService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("WowGoHealth_DOWN_LOAD_BLOODGLUCOSE_SERVICE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("result", downloadData());
        sendBroadcast(localIntent);
    }

    public String downloadData() {
        // If the inner loop fails part-way, "" is returned. Records stored before the failure
        // stay saved.
        String result = "0"; //default success
        // The US locale keeps the formatted digits ASCII whatever the device locale is.
        Locale lc = Locale.US;
        SimpleDateFormat simpleDateFormat_ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", lc);
        Calendar calendar = Calendar.getInstance();
        // The window ends at the current device time, formatted without a time zone. It starts 90
        // days earlier, and adding -90 to DAY_OF_MONTH rolls correctly across month and year
        // boundaries.
        String endDate = simpleDateFormat_.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, -90);
        String startDate = simpleDateFormat_.format(calendar.getTime());
        String jsonBG = "";
        try {
            SoapObject soapObject = new SoapObject("http://tempuri.org/", "GetSugarRecordV2");
            // 設置呼叫的方法以及namespace
            PropertyInfo property = new PropertyInfo();
            property.setName("userAccount");
            property.setValue(userinfo.getEncryptUserName());
            soapObject.addProperty(property);

            property = new PropertyInfo();
            property.setName("password");
            property.setValue(userinfo.getEncryptUserPwd());
            soapObject.addProperty(property);

            property = new PropertyInfo();
            property.setName("StartDate");
            property.setValue(startDate);
            soapObject.addProperty(property);

            property = new PropertyInfo();
            property.setName("EndDate");
            property.setValue(endDate);
            soapObject.addProperty(property);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.bodyOut = soapObject;
            soapEnvelope.dotNet = true;
            //要塞完參數值後再放入進去才可
            soapEnvelope.setOutputSoapObject(soapObject);
            //設定日期序列化的註冊
            MarshalDate marshalDate = new MarshalDate();
            marshalDate.register(soapEnvelope);

            HttpTransportGolden httpTransportSE = new HttpTransportGolden("https://cloud1.service.example/WebService/HistoryRecord.asmx");

            httpTransportSE.call(getApplicationContext(), "http://tempuri.org/GetSugarRecordV2", soapEnvelope);
            SoapObject soapObjectResponse = (SoapObject) soapEnvelope.bodyIn;
            // A non-numeric result code throws NumberFormatException, which the outer catch turns
            // into "".
            int heightResult = Integer.parseInt(soapObjectResponse.getProperty("GetSugarRecordV2" + "Result").toString());
            // Backslashes are stripped from the JSON text before it is parsed. If the jsonSugar
            // property is missing, ksoap2 throws and the outer catch returns "".
            jsonBG = soapObjectResponse.getProperty("jsonSugar").toString().replace("\\", "");
            Log.i(TAG, "result = " + heightResult);
            Log.i(TAG, "jsonBG = " + jsonBG);
            // Only code 0 goes on to parsing. Codes 1 and 3 return their own value early, and any
            // other code returns "" without touching the database.
            if (heightResult == 0) {
                // Success
            } else if (heightResult == 1) {
                result = "1";//使用者認證失敗
                Log.i(TAG, "\u4f7f\u7528\u8005\u8a8d\u8b49\u5931\u6557");
                return result;
            } else if (heightResult == 3) {
                result = "3";//伺服器發生例外
                Log.i(TAG, "\u4f3a\u670d\u5668\u767c\u751f\u4f8b\u5916");
                return result;
            } else {
                return "";
            }
            try {
                GetDateTimeUtil un = new GetDateTimeUtil();
                result = "0";//default success
                BloodGlucoseDao dao = DatabaseProvider.getInstance().getBloodGlucoseDao();
                // An empty array stores nothing and still returns "0".
                JSONArray jsAry = new JSONArray(jsonBG);
                for (int i = 0; i < jsAry.length(); i++) {
                    JSONObject obj = jsAry.getJSONObject(i);
                    String strTime = obj.getString("RecordTime");
                    // Hyphens become slashes. When the text has fewer than three colon-separated
                    // parts, for example one ending in "10:30" gives two, the current second and
                    // millisecond from GetDateTimeUtil are appended as ":s.ms".
                    strTime = strTime.replace("-", "/");
                    String DateTime[] = strTime.split(":");
                    if (DateTime.length < 3) {
                        strTime = strTime + ":" + un.getSecond() + "." + un.getMilliSecond();
                    }
                    String mp = obj.getString("BSType#");
                    //大於16的值設定為0
                    if (Integer.parseInt(mp) > 16) {
                        mp = "0";
                    }
                    String gluc = obj.getString("Consistency");

                    String remk = obj.getString("Memo");
                    // BloodSugarID becomes the server id used for saving, and getInt throws if it
                    // is absent or not numeric.
                    int blsrc = obj.getInt("BloodSugarID");
                    //空值設定為A
                    String status = obj.getString("Status");
                    if (status.equals(""))
                        status = "A";
                    //空值設定為N
                    String aMeasure = obj.getString("autoMeasure");
                    if (aMeasure.equals("")) {
                        aMeasure = "N";
                    }
                    String lastUpdate = obj.getString("LastUpdate");

                    BloodGlucoseData bloodGlucoseData = new BloodGlucoseData();
                    bloodGlucoseData.setUserId(userinfo.getUserId());
                    bloodGlucoseData.setDate(strTime);
                    bloodGlucoseData.setMeasurePeriod(mp);
                    bloodGlucoseData.setGLU(gluc);
                    bloodGlucoseData.setRemark(remk);
                    bloodGlucoseData.setServerId(blsrc);
                    // Every downloaded record is stored with update flag 0 and with an empty MAC
                    // address and device type.
                    bloodGlucoseData.setUpdateFlag(0);
                    bloodGlucoseData.setStatus(status);
                    bloodGlucoseData.setAutoMeasure(aMeasure);
                    bloodGlucoseData.setMacAddress("");
                    bloodGlucoseData.setDeviceType("");
                    bloodGlucoseData.setLastUpdate(lastUpdate);

                    Log.d(TAG, bloodGlucoseData.toString());
                    // One DAO call is made per array element, inside the loop.
                    dao.insertOrUpdateBloodGlucoseRecordByServerId(bloodGlucoseData);
                }
            } catch (Exception ex) {
                Log.i(TAG, ex.toString());
                // Any parse or database failure during the loop overrides the "0" set before it.
                result = "";
            }
        } catch (Exception ex) {
            // Network, SOAP or result-code parsing failures before the loop also end in "".
            result = "";
            Log.i(TAG, ex.toString());
        }
        return result;
    }

}
