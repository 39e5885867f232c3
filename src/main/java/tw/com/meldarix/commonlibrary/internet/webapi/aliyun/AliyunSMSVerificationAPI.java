/*
 * Sends an SMS verification code through the Aliyun SendSms API and records the attempt and its
 * outcome through SMSDao. getSMSVerification picks per-country settings, builds the request
 * parameters, sorts and encodes them into a query, signs it with HMAC-SHA1, stores an SMSEntity,
 * and then hands a GET to HttpUtil with this object as the listener. onResponseResult later runs
 * on HttpUtil's worker thread. It turns the JSON reply into an SMSResultEntity tied to
 * smsVerificationID, stores it, and passes the message and code on to the
 * SMSVerificationInterface.
 */
package tw.com.meldarix.commonlibrary.internet.webapi.aliyun;

import android.util.Base64;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.meldarix.commonlibrary.internet.HttpResponseListener;
import tw.com.meldarix.commonlibrary.internet.HttpUtil;
import tw.com.meldarix.commonlibrary.internet.SMSVerificationAPI;
import tw.com.meldarix.commonlibrary.sms.SMSVerificationInterface;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.database.SMSDao;
import tw.com.meldarix.wghserieslibrary.entity.SMSEntity;
import tw.com.meldarix.wghserieslibrary.entity.SMSResultEntity;

public class AliyunSMSVerificationAPI extends SMSVerificationAPI implements HttpResponseListener {

    private static final String TAG = "AliyunSMSVerificationAPI";

    /**
     * Formats the record and result times as UTC wall-clock text; this is separate from the ISO
     * Timestamp format that each request builds.
     */
    private final SimpleDateFormat sdFormat;
    private final SMSDao smsDao;
    private final SMSVerificationInterface mListener;

    /**
     * Row id returned by addRecord for the latest send; onResponseResult reads it to link the
     * result, so it always holds whichever send ran most recently.
     */
    public long smsVerificationID;

    public AliyunSMSVerificationAPI(final SMSVerificationInterface listener) {
        this.smsDao = DatabaseProvider.getInstance().getSmsDao();
        this.mListener = listener;
        this.sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        this.sdFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void getSMSVerification(final String countryCallingCode, final String mobilePhoneNumber) {
        // The signed Timestamp parameter uses ISO 8601 with a literal Z, formatted in a
        // zero-offset zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(new SimpleTimeZone(0, "GMT"));

        JSONObject jsonObject = new JSONObject();
        HashMap<String, String> paramMap = new HashMap<>();
        // The code comes from the superclass; it is both sent in TemplateParam and stored in the
        // SMSEntity.
        String code = getVeriCode();
        JSONObject buildConfig = getBuildConfig(countryCallingCode);

        // Every parameter here is covered by the signature, so adding or renaming one changes the
        // string to sign. Insertion order does not matter, because getRequestParamString sorts the
        // keys.
        try {
            paramMap.put("SignatureMethod", "HMAC-SHA1");
            paramMap.put("SignatureNonce", getUUID());
            paramMap.put("AccessKeyId", buildConfig.getString("acc6ssK6yID"));
            paramMap.put("SignatureVersion", "1.0");
            paramMap.put("Timestamp", format.format(new Date()));
            paramMap.put("Format", "JSON");
            paramMap.put("Action", "SendSms");
            paramMap.put("Version", "2017-05-25");
            paramMap.put("PhoneNumbers", mobilePhoneNumber);
            paramMap.put("SignName", buildConfig.getString("signName"));
            // TemplateParam is a JSON object whose key comes from the config, for example
            // {"code":"123456"} when templateParam is code.
            jsonObject.put(buildConfig.getString("templateParam"), code);
            paramMap.put("TemplateParam", jsonObject.toString());
            paramMap.put("TemplateCode", buildConfig.getString("templateCode"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String canonicalizedQuery = getRequestParamString(paramMap);
        String stringToSign = getSignature(canonicalizedQuery);

        String baseURL = "";
        try {
            // The HMAC key is the access secret followed by &. The signature covers the same
            // canonicalizedQuery that is placed in the URL, so both must come from that one
            // string.
            String signature = getSignatureEncrypted(buildConfig.getString("acc6ssK6yS6cr6t") + "&", stringToSign);
            baseURL = getRequestURL(buildConfig.getString("endPoint"), signature, canonicalizedQuery);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json charset=utf-8");
        // The send time is stored twice: as UTC text through sdFormat and as Unix seconds.
        Date sentDate = new Date();
        String sentUTCDateTimeString = sdFormat.format(sentDate);
        long sentUnixTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        SMSEntity smsEntity = new SMSEntity();
        smsEntity.setUTCDateTime(sentUTCDateTimeString);
        smsEntity.setTime(sentUnixTime);
        smsEntity.setCountryCallingCode(countryCallingCode);
        smsEntity.setMobilePhoneNumber(mobilePhoneNumber);
        smsEntity.setCode(code);

        // The record is stored before send starts the worker thread, so smsVerificationID is
        // already set when onResponseResult runs.
        smsVerificationID = smsDao.addRecord(smsEntity);

        send(baseURL, "GET", headerMap);
    }

    /**
     * Selects settings by calling code: +86 and +886 each have their own entry, and every other
     * value, including null, gets the third. Each call parses the constant text into a fresh
     * JSONObject, and null is returned only if parsing fails.
     */
    private JSONObject getBuildConfig(final String iso) {
        try {
            if ("+86".equals(iso)) {
                return new JSONObject("{\"endPoint\":\"dysmsapi.aliyuncs.com\",\"signName\":\"SampleBrandCn\",\"templateCode\":\"SMS_220250009\",\"templateParam\":\"code\",\"acc6ssK6yID\":\"YOUR_ACCESS_KEY_ID\",\"acc6ssK6yS6cr6t\":\"YOUR_ACCESS_KEY_SECRET\",\"companyName\":\"SampleCompany\"}");
            } else if ("+886".equals(iso)) {
                return new JSONObject("{\"endPoint\":\"dysmsapi.aliyuncs.com\",\"signName\":\"SampleBrand\",\"templateCode\":\"SMS_224357216\",\"templateParam\":\"code\",\"acc6ssK6yID\":\"YOUR_ACCESS_KEY_ID\",\"acc6ssK6yS6cr6t\":\"YOUR_ACCESS_KEY_SECRET\",\"companyName\":\"SampleCompany\"}");
            } else {
                return new JSONObject("{\"endPoint\":\"dysmsapi.aliyuncs.com\",\"signName\":\"SampleBrand\",\"templateCode\":\"SMS_219754886\",\"templateParam\":\"code\",\"acc6ssK6yID\":\"YOUR_ACCESS_KEY_ID\",\"acc6ssK6yS6cr6t\":\"YOUR_ACCESS_KEY_SECRET\",\"companyName\":\"SampleCompany\"}");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private String getUUID() {
        //这个是java生成的UUID，用作签名随机数
        return UUID.randomUUID().toString();
    }

    /**
     * Copying into a TreeMap orders the parameters by key. Each key and value is then passed
     * through specialUrlEncode and joined with = and &, with no trailing &: {b=2, a=1} gives
     * a=1&b=2.
     */
    private String getRequestParamString(final Map<String, String> paramMap) {
        StringBuilder canonicalizedQueryString = new StringBuilder();
        TreeMap<String, String> sortParamMap = new TreeMap<String, String>(paramMap);
        //构造请求字符串
        Iterator<Map.Entry<String, String>> iterator = sortParamMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            canonicalizedQueryString.append(specialUrlEncode(entry.getKey())).append("=").append(specialUrlEncode(entry.getValue()));
            if (iterator.hasNext()) {
                canonicalizedQueryString.append("&");
            }
        }
        return canonicalizedQueryString.toString();
    }

    /**
     * The string to sign is the method, the encoded path / and the encoded query joined by &, so
     * the already-encoded query is encoded a second time here.
     */
    private String getSignature(final String canonicalizedQuery) {
        String stringToSign;
        //构造待签名字符串
        stringToSign = "GET&" + specialUrlEncode("/") + "&" + specialUrlEncode(canonicalizedQuery);
        return stringToSign;
    }

    /**
     * Returns the HMAC-SHA1 of stringToSign under the given key, Base64-encoded and then passed
     * through specialUrlEncode so it can go straight into the URL. Any exception yields null.
     */
    private String getSignatureEncrypted(final String accessKeySecret, final String stringToSign) {
        String result = null;

        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec secretKeySpec = new SecretKeySpec(accessKeySecret.getBytes("UTF-8"), "HmacSHA1");
            mac.init(secretKeySpec);
            byte[] rawHmac = mac.doFinal(stringToSign.getBytes("UTF-8"));
            String requestBuffer = Base64.encodeToString(rawHmac, android.util.Base64.DEFAULT);
            // Base64.DEFAULT ends its output with a line break, which trim removes before
            // encoding.
            requestBuffer = requestBuffer.trim();
            result = specialUrlEncode(requestBuffer);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String getRequestURL(final String endPoint, final String signature, final String canonicalizedQueryString) {
        // The signature comes first, followed by the same canonical query that was signed.
        String url = "https://" + endPoint + "/?Signature=" + signature + "&" + canonicalizedQueryString;
        // the query carries the verification code, so only the host is logged
        Log.d(TAG, "url: https://" + endPoint + "/");

        return url;
    }

    public void send(final String urlString, final String httpMethod, final HashMap<String,String> headerMap) {
        // Sends no body and uses the default timeout; the reply arrives at onResponseResult on
        // HttpUtil's thread.
        HttpUtil.getInstance().request(urlString, httpMethod, headerMap, null, this);
    }

    /**
     * Supplier and time are always set. The message, the code and the detail JSON of HostId,
     * BizId, Recommend and RequestId are set only from fields present in the reply. Null or
     * non-JSON data, such as the null that HttpUtil delivers for non-200 replies and failures,
     * throws inside the try, so only the id, supplier and time get set.
     */
    private SMSResultEntity getSMSResult(final long smsVerificationId, final String utcDateTime, final String aliyunResult) {
        SMSResultEntity smsResultEntity = new SMSResultEntity();

        smsResultEntity.setSMSVerificationID(smsVerificationId);
        smsResultEntity.setSupplier("Aliyun");
        smsResultEntity.setUTCDateTime(utcDateTime);

        try {
            JSONObject jsonObject = new JSONObject(aliyunResult);
            if (jsonObject.has("Message")) {
                smsResultEntity.setMessage(jsonObject.getString("Message"));
            }
            if (jsonObject.has("Code")) {
                smsResultEntity.setCode(jsonObject.getString("Code"));
            }

            JSONObject detail = new JSONObject();
            if (jsonObject.has("HostId")) {
                detail.put("HostId", jsonObject.getString("HostId"));
            }
            if (jsonObject.has("BizId")) {
                detail.put("BizId", jsonObject.getString("BizId"));
            }
            if (jsonObject.has("Recommend")) {
                detail.put("Recommend", jsonObject.getString("Recommend"));
            }
            if (jsonObject.has("RequestId")) {
                detail.put("RequestId", jsonObject.getString("RequestId"));
            }
            smsResultEntity.setDetail(detail.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return smsResultEntity;
    }

    @Override
    public void onResponseResult(final int code, final String message, final String data) {
        Log.d(TAG, "HttpResponseListener code:" + code + ", message:" + message + ", data:" + data);

        Date receivedDate = new Date();
        String receivedUTCDateTimeString = sdFormat.format(receivedDate);
        SMSResultEntity smsResultEntity = getSMSResult(smsVerificationID, receivedUTCDateTimeString, data);

        smsDao.addResult(smsResultEntity);

        // The listener receives a map with the keys message and code, taken from the stored result
        // whether the send succeeded or failed.
        HashMap<String, String> resultMap = new HashMap<>();
        resultMap.put("message", smsResultEntity.getMessage());
        resultMap.put("code", smsResultEntity.getCode());
        if (mListener != null) {
            mListener.SMSVerificationFinish(resultMap);
        }
    }
}
