/*
 * Wraps the blood-sugar SOAP service in the same pattern as the blood-pressure client. Each method
 * builds a parameter map, passes it with an operation name to the inherited call, and turns the
 * reply into a result map. That map goes to the caller's SoapRequestFinish through runOnUiThread.
 * Credentials go through encryptIFNeed. A security failure shows the expiry dialog and returns
 * without notifying the listener, and the add and update callbacks also clear this class's own
 * static isRecordUploading flag. Record times in add and update are converted without padding
 * seconds; only the e-mail method appends ":00".
 */
package tw.com.meldarix.commonlibrary.internet.webapi.soap;

import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.ksoap2.serialization.SoapObject;

import tw.com.meldarix.wghserieslibrary.entity.BloodGlucoseData;

public class BloodSugarAPI extends SoapAPI {

    /**
     * Static and separate from the blood-pressure flag of the same name. The add and update
     * callbacks reset it to false on a security failure.
     */
    public static boolean isRecordUploading = false;

    @Override
    protected String getWebName() {
       // Service file name that the inherited SoapAPI is given for every operation this class
       // calls.
       return "BloodSugar.asmx";
    }

    /**
     * The SSL context is handed unchanged to the SoapAPI constructor.
     */
    public BloodSugarAPI(SSLContext sslContext) {
        super(sslContext);
    }

    /**
     * 上傳一筆血糖紀錄
     *
     * @param account
     * @param password
     * @param record
     * @param listener
     */
    public void addRecordV2(String account, String password, BloodGlucoseData record, SoapRequestFinish listener) {

        //-------------------
        // 將時間格式由西元年/月/日 時:分 轉換為西元年-月-日T時:分
        //-------------------
        String date = record.getDate().replace("/", "-").replace(" ", "T");

        //-------------------
        //Invoke Soap
        //-------------------
        HashMap<String, Object> map = new HashMap<>();
        // Account and password are both passed through encryptIFNeed before being placed in the
        // request.
        map.put("id", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));
        // No seconds are appended here, so "YYYY/MM/DD hh:mm" is sent as "YYYY-MM-DDThh:mm".
        map.put("recordTime", date);
        map.put("autoMeasure", record.getAutoMeasure());
        map.put("consistency", record.getGLU());
        // The type comes from the record's measure-period index rather than a fixed value.
        map.put("typeId", record.getMeasurePeriodIndex());
        map.put("memo", record.getRemark());
        map.put("MacAddress", record.getMacAddress());
        map.put("DeviceType", record.getDeviceType());
        // The map keys are sent verbatim as SOAP parameter names, so renaming a key changes the
        // request.
        call("AddRecordV2", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int statusCode, String rawData, SoapObject object) {
                //-------------------
                //Security Exception
                //-------------------
                if(isSecurityException(statusCode)) {
                    // The flag is cleared before the dialog is shown. The return that follows
                    // means the listener gets no callback on this path.
                    isRecordUploading = false;
                    showSecurityExpiredDialog();
                    return;
                }

                //-------------------
                //Get SoapResult
                //-------------------
                String soapResult = getSoapResult(object, "AddRecordV2");

                //-------------------
                //Get ServerId
                //-------------------
                String serverId = "-1";
                // serverId is read from the reply only when the code is "0"; otherwise the "-1"
                // sentinel is returned.
                if(soapResult.equals("0"))
                    serverId = object.getProperty("serverId").toString();

                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put("serverId", serverId);
                runOnUiThread(listener, "AddRecordV2", soapResult, resultMap);
            }
        });
    }

    /**
     * 更新一筆血糖資料
     *
     * @param account
     * @param password
     * @param record
     * @param listener
     */
    public void updateRecordV2(String account, String password, final BloodGlucoseData record, SoapRequestFinish listener) {

        //-------------------
        // 將時間格式由西元年/月/日 時:分 轉換為西元年-月-日T時:分
        //-------------------
        String date = record.getDate().replace("/", "-").replace(" ", "T");

        //-------------------
        //Invoke Soap
        //-------------------

        // 先加密id與password
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));
        // Same conversion as addRecordV2, with no seconds padding.
        map.put("recordTime", date);
        map.put("autoMeasure", record.getAutoMeasure());
        map.put("consistency", record.getGLU());
        map.put("typeId", record.getMeasurePeriodIndex());
        map.put("memo", record.getRemark());
        // The record's existing server id tells the service which stored record to replace.
        map.put("serverId", record.getServerId());
        call("UpdateRecordV2", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int statusCode, String rawData, SoapObject object) {

                //-------------------
                //Security Exception
                //-------------------
                if(isSecurityException(statusCode)) {
                    isRecordUploading = false;
                    showSecurityExpiredDialog();
                    return;
                }

                //-------------------
                //Get SoapResult
                //-------------------
                String soapResult = getSoapResult(object, "UpdateRecordV2");
                HashMap<String, Object> resultMap = new HashMap<>();
                // The id is echoed from the passed record as a String, not read from the reply.
                resultMap.put("serverId", String.valueOf(record.getServerId()));
                runOnUiThread(listener, "UpdateRecordV2", soapResult, resultMap);
            }
        });
    }

    /**
     *  與Server同步,取得血糖記錄版號
     * @param account
     * @param password
     * @param listener
     */
    public void getBSRecordVersion(String account, String password, SoapRequestFinish listener) {

        //-------------------
        // Invoke Soap
        //-------------------
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));
        call("GetBSRecordVersion", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int statusCode, String rawData, SoapObject object) {

                //-------------------
                //Security Exception
                //-------------------
                if(isSecurityException(statusCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                //--------------
                // Get SoapResult
                //--------------
                String soapResult = getSoapResult(object, "GetBSRecordVersion");
                // "-1" stays as the version whenever the result code is not "0".
                String version = "-1";

                if(soapResult.equals("0"))
                    version = object.getProperty("Version").toString();

                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put("version", version);
                runOnUiThread(listener, "GetBSRecordVersion", soapResult, resultMap);
            }
        });
    }

    /**
     * 根據版本號取得筆數與cost
     * @param account
     * @param password
     * @param version
     * @param listener
     */
    public void getBSRecordCountByVersion(String account, String password, final String version, SoapRequestFinish listener) {
        //-------------------
        // Invoke Soap
        //-------------------
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));
        map.put("version", version);
        call("GetBSRecordCountByVersion", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int statusCode, String rawData, SoapObject object) {

                //-------------------
                //Security Exception
                //-------------------
                if(isSecurityException(statusCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                //-------------------
                // Get cost and count
                //-------------------
                String soapResult = getSoapResult(object, "GetBSRecordCountByVersion");

                // Both values default to the string "0" and are replaced only when the result code
                // is "0".
                String count = "0";
                String cost = "0";

                if(soapResult.equals("0")) {
                    count = object.getProperty("jsonBSCount").toString();
                    cost = object.getProperty("jsonBSCost").toString();
                }

                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put("count", count);
                resultMap.put("cost", cost);
                runOnUiThread(listener, "GetBSRecordCountByVersion", soapResult, resultMap);
            }
        });
    }

    /**
     * 根據serverId刪除血糖資料
     * @param account
     * @param password
     * @param BSServerId
     * @param listener
     */
    public void deleteRecordV2(String account, String password, String BSServerId, SoapRequestFinish listener) {

        //-------------------
        // Invoke Soap
        //-------------------
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));
        // The key is spelled bSServerId, and the id is sent as the String the caller passed.
        map.put("bSServerId", BSServerId);
        call("DeleteRecordV2", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int statusCode, String rawData, SoapObject object) {

                //-------------------
                //Security Exception
                //-------------------
                if(isSecurityException(statusCode)) {
                    // This path leaves isRecordUploading untouched and returns without notifying
                    // the listener.
                    showSecurityExpiredDialog();
                    return;
                }

                String soapResult = getSoapResult(object, "DeleteRecordV2");

                // The listener gets only the result code, with an empty result map.
                runOnUiThread(listener, "DeleteRecordV2", soapResult, new HashMap<>());
            }
        });
    }

    /**
     * 傳送mail給緊急聯絡人
     * @param account
     * @param itemType
     * @param measurePeriodIndex
     * @param bloodGlucose
     * @param listener
     */
    public void sendEmailToEmergentContactPersonByBS(String account, final String itemType, final String measurePeriodIndex, final BloodGlucoseData bloodGlucose, SoapRequestFinish listener) {

        //-------------------
        // 將時間格式由西元年/月/日 時:分 轉換為西元年-月-日T時:分:秒 (補00)
        //-------------------
        String date = bloodGlucose.getDate().replace("/", "-").replace(" ", "T");
        // Unlike add and update, this method pads seconds: "YYYY-MM-DDThh:mm" splits into 2 pieces
        // and gains ":00". A time with seconds already is left as is.
        String[] secondsFormat = date.split(":");
        if(secondsFormat.length == 2)
            date += ":00";

        //-------------------
        // Get language
        //-------------------
        Locale lang = Locale.getDefault();
        // Only zh_TW and zh_CN locales change the default; for example, zh_HK and en_US both send
        // "en-us".
        String language = "en-us";
        if("zh".equals(lang.getLanguage()) && "TW".equals(lang.getCountry())) {
            language = "zh-tw";
        } else if("zh".equals(lang.getLanguage()) && "CN".equals(lang.getCountry())) {
            language = "zh-cn";
        }

        //-------------------
        //Invoke Soap
        //-------------------
        HashMap<String, Object> map = new HashMap<>();
        // Only the account is sent, with no password.
        map.put("Username", encryptIFNeed(account));
        map.put("RecordTime", date);
        map.put("language", language);
        map.put("itemType", itemType);
        // Type comes from the measurePeriodIndex argument, not from bloodGlucose, so the caller
        // must pass a matching value.
        map.put("Type", measurePeriodIndex);
        map.put("Consistency", bloodGlucose.getGLU());
        call("SendEmailToEmergentContactPersonByBS", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int statusCode, String rawData, SoapObject object) {

                //-------------------
                //Security Exception
                //-------------------
                if(isSecurityException(statusCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                //-------------------
                // Get soapResult
                //-------------------
                String soapResult = getSoapResult(object, "SendEmailToEmergentContactPersonByBS");

                // The listener gets only the result code, with an empty result map.
                runOnUiThread(listener, "SendEmailToEmergentContactPersonByBS", soapResult, new HashMap<>());
            }
        });
    }
}
