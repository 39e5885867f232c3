/*
 * Sends an SMS verification code through an HTTP GET to an SMS gateway and records both the
 * request and the gateway's reply in the local SMS database. getSMSVerification builds the message
 * text and query string from a fixed JSON config, saves an SMSEntity whose returned row id is kept
 * in smsVerificationID, then calls send. HttpUtil reports the reply to onResponseResult on this
 * same object, which sorts the comma-separated reply into a message, stores an SMSResultEntity
 * linked by smsVerificationID and passes a code/message map to the listener. Because
 * smsVerificationID holds only the latest id, each reply is linked to the most recent request.
 */
package tw.com.meldarix.commonlibrary.internet.webapi.every8d;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.meldarix.commonlibrary.R;
import tw.com.meldarix.commonlibrary.internet.HttpResponseListener;
import tw.com.meldarix.commonlibrary.internet.HttpUtil;
import tw.com.meldarix.commonlibrary.internet.SMSVerificationAPI;
import tw.com.meldarix.commonlibrary.sms.SMSVerificationInterface;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.database.SMSDao;
import tw.com.meldarix.wghserieslibrary.entity.SMSEntity;
import tw.com.meldarix.wghserieslibrary.entity.SMSResultEntity;

public class Every8DSMSVerificationAPI extends SMSVerificationAPI implements HttpResponseListener {

    private static final String TAG = "Every8DSMSVerificationAPI";
    private final SMSVerificationInterface mListener;
    private final Context context;
    private final String AppName;

    /**
     * Row id returned by smsDao.addRecord for the latest request; onResponseResult copies it into
     * the result row so request and result can be matched.
     */
    public long smsVerificationID;

    private final SimpleDateFormat sdFormat;
    /**
     * Taken from the DatabaseProvider singleton when the object is built, and used both when
     * sending and in the callback.
     */
    private final SMSDao smsDao = DatabaseProvider.getInstance().getSmsDao();

    public Every8DSMSVerificationAPI(Context context, String programName, SMSVerificationInterface listener) {

        mListener = listener;
        this.context = context;
        this.AppName = programName;
        // Locale.US keeps the digits ASCII, and the UTC zone makes stored request and reply times
        // independent of the device's time zone.
        sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void getSMSVerification(String countryCallingCode, String mobilePhoneNumber) {

        // getVeriCode is inherited from SMSVerificationAPI; the same code goes into the SMS text
        // and into the saved SMSEntity.
        String veriCode = getVeriCode();

        JSONObject config = getBuildConfig();

        Map<String, String> paramMap = new HashMap<>();
        try {

            // Text is "[" + AppName + the verification resource + "]" + the "your code is"
            // resource + " " + code + ", " + the minutes resource, with 300 substituted into that
            // last resource by String.format.
            String message = "[" + this.AppName +
                    this.context.getResources().getString(R.string.common_app_sms_verification) + "]" +
                    this.context.getResources().getString(R.string.common_your_verification_code_is) + " " +
                    veriCode + ", " + String.format(Locale.US,
                    this.context.getResources().getString(R.string.common_verify_within_minutes), 300);

            // If anything in this block throws, the map may lack some keys, and
            // getRequestParamString then reads null for them.
            paramMap.put("SB", config.getString("signName"));
            paramMap.put("MSG", message);
            paramMap.put("DEST", mobilePhoneNumber);
            paramMap.put("ST", "");
            paramMap.put("RETRYTIME", "1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String paramString = getRequestParamString(paramMap);

        // Stays empty if a config key is missing, and send is still called with it.
        String urlString = "";

        try {
            urlString = getRequestURL(
                    config.getString("endPoint"),
                    config.getString("path"),
                    config.getString("acc6ssK6yID"),
                    config.getString("acc6ssK6yS6cr6t"),
                    paramString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Date date = new Date();
        String UTCDateTime = sdFormat.format(date);
        // Whole seconds since the epoch, truncated: 12345 ms gives 12.
        long unixTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json charset=utf-8");

        SMSEntity smsEntity = new SMSEntity();
        smsEntity.setUTCDateTime(UTCDateTime);
        smsEntity.setTime(unixTime);
        smsEntity.setCountryCallingCode(countryCallingCode);
        smsEntity.setMobilePhoneNumber(mobilePhoneNumber);
        smsEntity.setCode(veriCode);
        // The record is written before sending so its id already exists when the reply arrives.
        this.smsVerificationID = smsDao.addRecord(smsEntity);

        send(urlString, "GET", header);
    }

    /**
     * Parses a fixed JSON string on every call; a parse failure is only printed and null is
     * returned.
     */
    private JSONObject getBuildConfig() {
        JSONObject config = null;

        String configJson = "{\"endPoint\":\"api.e8d.tw\",\"path\":\"API21/HTTP/sendSMS.ashx\"," +
                "\"signName\":\"Sample Service\",\"acc6ssK6yID\":\"YOUR_ACCESS_KEY_ID\",\"acc6ssK6yS6cr6t\":\"YOUR_ACCESS_KEY_SECRET\"," +
                "\"companyName\":\"ExampleCompany\"}";

        try {
            config = new JSONObject(configJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    private String getRequestParamString(Map<String, String> paramMap) {

        // The sorted copy does not set the output order; the string below is always built SB, MSG,
        // DEST, ST, RETRYTIME.
        TreeMap<String, String> treeMap = new TreeMap<>(paramMap);

        String sb = treeMap.get("SB");
        String msg = treeMap.get("MSG");
        String dest = treeMap.get("DEST");
        String st = treeMap.get("ST");
        String retryTime = treeMap.get("RETRYTIME");

        // Starts with "&" because getRequestURL appends it straight after the PWD value. SB, MSG
        // and DEST go through the inherited specialUrlEncode, while ST and RETRYTIME are appended
        // as they are.
        return  "&SB=" + specialUrlEncode(sb) +
                "&MSG=" + specialUrlEncode(msg) +
                "&DEST=" + specialUrlEncode(dest) +
                "&ST=" + st +
                "&RETRYTIME=" + retryTime;
    }

    private String getRequestURL(String endPoint, String path,
                                 String accessKeyId, String accessKeySecret, String paramString) {

        String url = "https://" + endPoint + "/" + path +
                "?UID=" + accessKeyId + "&PWD=" + accessKeySecret + paramString;

        // The full URL carries the account password, so only the endpoint is logged
        Log.d(TAG, "url: https://" + endPoint + "/" + path);
        return url;
    }

    public void send(String url, String method, HashMap<String, String> header) {
        // No request body is sent, and this object is the listener, so the reply comes back
        // through onResponseResult.
        HttpUtil.getInstance().request(url, method, header, null, this);
    }

    /**
     * Builds the database row for a reply; msg is the already adjusted message from
     * onResponseResult, and resultCode is stored as text.
     */
    private SMSResultEntity getSMSResultEvery8D(long smsVerificationID, String smsRequestTime,
                                                String data, int resultCode, String msg) {

        SMSResultEntity entity = new SMSResultEntity();
        entity.setSMSVerificationID(smsVerificationID);
        entity.setSupplier("Every8D");
        entity.setUTCDateTime(smsRequestTime);
        entity.setMessage(msg);
        entity.setCode(String.valueOf(resultCode));

        try {
            JSONObject detail = new JSONObject();

            // A reply starting with "-" gets an empty detail object. Otherwise "12.5,1,1,0,abc"
            // gives CREDIT "12.5", UNSEND "0" and BATCH_ID "abc". If the reply has fewer than five
            // fields, the index throws, the catch swallows it, and setDetail is not reached.
            if (data != null && !data.startsWith("-")) {
                String[] split = data.split(",");
                detail.put("BATCH_ID", split[4]);
                detail.put("CREDIT", split[0]);
                detail.put("UNSEND", split[3]);
            }

            entity.setDetail(detail.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entity;
    }

    @Override
    public void onResponseResult(int resultCode, String msg, String data) {

        Log.d(TAG, "HttpResponseListener code:" + resultCode + ", message:" + msg + ", data:" + data);

        HashMap<String, String> result = new HashMap<>();

        if (data != null) {

            // A reply starting with "-" replaces msg, so the database row and the listener both
            // report "point is minus".
            if (data.startsWith("-")) {
                msg = "point is minus";
                result.put("message", "point is minus, every8D response data = " + data);
            } else {

                // Response is comma separated: credit at index 0, unsent count at index 3
                String[] splitTemp = data.split(",");

                float credit = 0;
                int unsend = 0;
                try {
                    // Example: "0,1,1,2,x" gives credit 0 and unsend 2, so the reply is reported
                    // as "unSend". "1,1,1,2,x" gives credit 100 and keeps the original msg. If
                    // parsing fails, the values already set are kept, and the defaults of 0 lead
                    // to the else branch.
                    credit = Float.parseFloat(splitTemp[0]) * 100;
                    unsend = Integer.parseInt(splitTemp[3]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (unsend > 0 && credit == 0) {
                    msg = "unSend";
                    result.put("message", "unSend, every8D response data = " + data);
                } else {
                    result.put("message", msg);
                }
            }

            // Every non-null reply carries the HTTP result code, whatever message was chosen.
            result.put("code", String.valueOf(resultCode));
        } else {

            msg = "response data is null";

            result.put("message", "response data is null");
            result.put("code", String.valueOf(resultCode));
        }

        Date date = new Date();
        // Reply time in the same UTC format as the request; it becomes the result row's
        // UTCDateTime.
        String smsRequestTime = sdFormat.format(date);

        SMSResultEntity dbResult = getSMSResultEvery8D(smsVerificationID, smsRequestTime, data, resultCode, msg);
        smsDao.addResult(dbResult);

        // The listener gets the longer map message, which includes the raw reply data, while the
        // database stores the short msg.
        if (mListener != null) {
            mListener.SMSVerificationFinish(result);
        }
    }
}
