/*
 * Wraps the blood-pressure SOAP service. Each public method builds a parameter map from its
 * arguments and passes it, with an operation name, to the inherited call. Its response listener
 * turns the reply into a result map and hands that map to runOnUiThread for the caller's
 * SoapRequestFinish. Credentials, or the username for e-mail, go through encryptIFNeed first, and
 * record times are rewritten from slash-and-space form into hyphen-and-T form. A security failure
 * in any reply shows the expiry dialog and returns before the listener is notified; the add and
 * update replies also clear the static isRecordUploading flag. Replies that carry record lists,
 * from the by-date and sync operations, are parsed by setBloodPressureData into BloodPressureData
 * objects.
 */
package tw.com.meldarix.commonlibrary.internet.webapi.soap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

import tw.com.meldarix.wghserieslibrary.entity.BloodPressureData;

public class BloodPressureAPI extends SoapAPI {

    /**
     * Static, so one value is shared by every instance. The add and update callbacks below set it
     * to false when the reply is a security failure; no other line in this class writes it.
     */
    public static boolean isRecordUploading = false;

    /**
     * Service file name that the inherited SoapAPI is given for every operation this class calls.
     */
    @Override
    protected String getWebName() {
       return "BloodPreasure.asmx";
    }

    /**
     * The SSL context is handed unchanged to the SoapAPI constructor.
     */
    public BloodPressureAPI(SSLContext sslContext) {
        super(sslContext);
    }

    /**
     * 上傳一筆血壓紀錄
     * @param account
     * @param password
     * @param record
     * @param listener
     */
    public void addRecordV4(String account, String password, BloodPressureData record, SoapRequestFinish listener) {

        //-------------------
        // 將時間格式由西元年/月/日 時:分 轉換為西元年-月-日T時:分:秒 (補00)
        //-------------------
        String date = record.getDate().replace("/", "-").replace(" ", "T");
        // Counts the colon-separated pieces to detect a missing seconds field. "YYYY/MM/DD hh:mm"
        // becomes "YYYY-MM-DDThh:mm", which splits into 2 pieces, so ":00" is appended. A time
        // that already has seconds splits into 3 pieces and is left alone.
        String[] secondsFormat = date.split(":");
        // Only exactly two pieces trigger padding. A date with no time part splits into one piece
        // and is sent unchanged.
        if(secondsFormat.length == 2)
            date += ":00";

        //-------------------
        //Invoke Soap
        //-------------------
        HashMap<String, Object> map = new HashMap<>();
        // Account and password are both passed through encryptIFNeed before being placed in the
        // request.
        map.put("id", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));
        map.put("recordTime", date);
        map.put("systolic", record.getSBP());
        map.put("diastolic", record.getDBP());
        map.put("pulse", record.getPulse());
        // The type is always sent as 0 from this method; update sends the same fixed value.
        map.put("typeID", 0);
        map.put("memo", record.getRemark());
        map.put("irregularPulseDetectionFlag", record.getIRPDFlag());
        map.put("MacAddress", record.getMacAddress());
        map.put("DeviceType", record.getDeviceType());
        map.put("autoMeasure", record.getAutoMeasure());
        // The map keys are sent verbatim as SOAP parameter names, so renaming a key changes the
        // request.
        call("AddRecordV4", map, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int statusCode, String rawData, SoapObject object) {
                //-------------------
                //Security Exception
                //-------------------
                if(isSecurityException(statusCode)) {
                    // The flag is cleared before the dialog is shown. The return that follows
                    // means the caller's listener gets no callback on this path.
                    isRecordUploading = false;
                    showSecurityExpiredDialog();
                    return;
                }

                //-------------------
                //SoapAPI Result
                //-------------------
                String soapResponse = getSoapResult(object, "AddRecordV4");

                //-------------------
                //Get ServerId
                //-------------------
                String serverId = "-1";
                // serverId is read from the reply only when the result code is "0". Any other code
                // leaves the "-1" sentinel, which callers can test for.
                if(soapResponse.equals("0"))
                    serverId = object.getProperty("serverId").toString();

                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put("serverId", serverId);
                // The result map always holds serverId as a String, either the server's value or
                // "-1".
                runOnUiThread(listener, "AddRecordV4", soapResponse, resultMap);
            }
        });
    }

    /**
     * 更新一筆血壓紀錄
     * @param account
     * @param password
     * @param record
     * @param listener
     */
    public void updateRecordV3(String account, String password, final BloodPressureData record, SoapRequestFinish listener) {

        //-------------------
        // 將時間格式由西元年/月/日 時:分 轉換為西元年-月-日T時:分:秒 (補00)
        //-------------------
        String date = record.getDate().replace("/", "-").replace(" ", "T");
        // Same seconds padding as in addRecordV4: "YYYY-MM-DDThh:mm" gains ":00".
        String[] secondsFormat = date.split(":");
        if(secondsFormat.length == 2)
            date += ":00";

        //-------------------
        //Invoke Soap
        //-------------------

        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));
        // The record's existing server id tells the service which stored record to replace.
        map.put("serverId", record.getServerId());
        map.put("recordTime", date);
        map.put("systolic", record.getSBP());
        map.put("diastolic", record.getDBP());
        map.put("pulse", record.getPulse());
        map.put("typeID", 0);
        map.put("memo", record.getRemark());
        map.put("autoMeasure", record.getAutoMeasure());
        call("UpdateRecordV3", map, new SoapResponseListener() {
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
                String soapResult = getSoapResult(object, "UpdateRecordV3");

                HashMap<String, Object> resultMap = new HashMap<>();
                // The id is echoed from the record that was passed in, not read from the reply. It
                // is converted to a String so the map matches the type that addRecordV4 returns.
                resultMap.put("serverId", String.valueOf(record.getServerId()));

                runOnUiThread(listener, "UpdateRecordV3", soapResult, resultMap);
            }
        });
    }

    /**
     * 傳送mail給緊急聯絡人
     * @param account
     * @param itemType
     * @param record
     * @param listener
     */
    public void sendEmailToEmergentContactPersonByBP(final String account, final String itemType, final BloodPressureData record, SoapRequestFinish listener) {

        //-------------------
        // 將時間格式由西元年/月/日 時:分 轉換為西元年-月-日T時:分:秒 (補00)
        //-------------------
        String date = record.getDate().replace("/", "-").replace(" ", "T");
        // Same seconds padding as the upload methods.
        String[] secondsFormat = date.split(":");
        if(secondsFormat.length == 2)
            date += ":00";

        //-------------------
        // Get language
        //-------------------
        Locale lang = Locale.getDefault();
        // Falls back to "en-us" for every locale except the two Chinese ones checked below.
        String language = "en-us";

        // Only the exact pairs are matched. A zh_TW locale gives "zh-tw" and zh_CN gives "zh-cn",
        // while zh_HK or en_US keep "en-us".
        if("zh".equals(lang.getLanguage()) && "TW".equals(lang.getCountry())) {
            language = "zh-tw";
        } else if("zh".equals(lang.getLanguage()) && "CN".equals(lang.getCountry())) {
            language = "zh-cn";
        }

        //-------------------
        //Invoke Soap
        //-------------------

        HashMap<String, Object> map = new HashMap<>();
        // Only the account is sent, with no password, and these keys are capitalised differently
        // from the other operations.
        map.put("Username", encryptIFNeed(account));
        map.put("RecordTime", date);
        map.put("language", language);
        map.put("itemType", itemType);
        map.put("Systolic", record.getSBP());
        map.put("Diastolic", record.getDBP());
        // Keys such as "Pluse" and "Systolic" are sent as written, so they must stay in the form
        // the service accepts.
        map.put("Pluse", record.getPulse());
        call("SendEmailToEmergentContactPersonByBP", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int statusCode, String rawData, SoapObject object) {

                //-------------------
                //Security Exception
                //-------------------
                if(isSecurityException(statusCode)) {
                    // Unlike add and update, this path leaves isRecordUploading untouched.
                    showSecurityExpiredDialog();
                    return;
                }

                //-------------------
                //SoapAPI Result
                //-------------------
                String soapResult = getSoapResult(object, "SendEmailToEmergentContactPersonByBP");

                // The listener gets only the result code, with an empty result map.
                runOnUiThread(listener, "SendEmailToEmergentContactPersonByBP", soapResult, new HashMap<>());
            }
        });
    }

    /**
     * 取得指定 期間 內某使用者血壓紀錄
     *
     * @param userId
     * @param account
     * @param password
     * @param startDate
     * @param endDate
     * @param strId
     * @param listener
     */
    public void getBloodPressureByDate(final int userId, final String account, String password, String startDate, String endDate, String strId, SoapRequestFinish listener) {

        //-------------------
        //Invoke Soap
        //-------------------

        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));
        // Start and end dates are sent as given, without the slash-to-hyphen conversion applied to
        // record times.
        map.put("StartDate", startDate);
        map.put("EndDate", endDate);
        map.put("strId", strId);
        call("GetBloodPressureByDate", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int statusCode, String rawData, SoapObject object) {

                //-------------------
                //Security Exception
                //-------------------
                if(isSecurityException(statusCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                // The list is created before the result check, so the listener always receives a
                // non-null list, which is empty when the code is not "0".
                List<BloodPressureData> records = new ArrayList<>();
                String soapResult = getSoapResult(object, "GetBloodPressureByDate");
                if(soapResult.equals("0")) {
                    String json = object.getProperty("jsonBP").toString();
                    // Parsed records are appended to records, and each one is stamped with the
                    // userId and account passed in here.
                    setBloodPressureData(records, userId, account, json);
                }

                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put("records", records);

                runOnUiThread(listener, "GetBloodPressureByDate", soapResult, resultMap);
            }
        });
    }


    /**
     * 取得血壓資料的版本編號
     *
     * @param account
     * @param password
     * @param listener
     */
    public void getBPRecordVersion(String account, String password, SoapRequestFinish listener) {
        //-------------------
        // Invoke Soap
        //-------------------

        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));
        call("GetBPRecordVersion", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int statusCode, String rawData, SoapObject object) {

                //-------------------
                //Security Exception
                //-------------------
                if(isSecurityException(statusCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                //get version
                String soapResult = getSoapResult(object, "GetBPRecordVersion");
                // "-1" stays as the version whenever the result code is not "0".
                String version = "-1";
                if(soapResult.equals("0"))
                    version = object.getProperty("Version").toString();

                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put("version", version);
                runOnUiThread(listener, "GetBPRecordVersion", soapResult, resultMap);
            }
        });
    }

    /**
     * 根據版本編號取得血壓資料的筆數與cost
     *
     * @param account
     * @param password
     * @param version
     * @param listener
     */
    public void getBPRecordCountByVersion(String account, String password, final String version, SoapRequestFinish listener) {
        //-------------------
        // Invoke Soap
        //-------------------
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));
        map.put("version", version);
        call("GetBPRecordCountByVersion", map, new SoapResponseListener() {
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
                // Get count and cost
                //--------------
                String soapResult = getSoapResult(object, "GetBPRecordCountByVersion");

                // Both values default to the string "0" and are replaced only when the result code
                // is "0".
                String count = "0";
                String cost = "0";

                if(soapResult.equals("0")) {
                    count = object.getProperty("jsonBPCount").toString();
                    cost = object.getProperty("jsonBPCost").toString();
                }

                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put("count", count);
                resultMap.put("cost", cost);
                runOnUiThread(listener, "GetBPRecordCountByVersion", soapResult, resultMap);
            }
        });
    }

    /**
     * 與 Server 同步血壓資料
     *
     * @param userId
     * @param account
     * @param password
     * @param version
     * @param listener
     */
    public void syncBloodPressure(final int userId, final String account, String password, String version, SoapRequestFinish listener) {
        //-------------------
        // Invoke Soap
        //-------------------
        HashMap<String, Object> map = new HashMap<>();
        // This operation names the account parameter userAccount instead of id.
        map.put("userAccount", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));
        map.put("Version", version);
        call("SyncBloodPressure", map, new SoapResponseListener() {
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
                // Get BP datas
                //-------------------
                List<BloodPressureData> records = new ArrayList<>();
                // Remains "-1" if the reply fails, the array is empty, or parsing fails before the
                // first item.
                String maxVersion = "-1";
                String soapResult = getSoapResult(object, "SyncBloodPressure");
                if(soapResult.equals("0")) {
                    String json = object.getProperty("jsonSyncBP").toString();

                    try {
                        //------------
                        // json to JSONArray
                        //------------
                        JSONArray array = new JSONArray(json);
                        for(int i=0; i<array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            // Overwritten on every item, so the last item's Maxversion is
                            // reported. For items with versions a, b, c, the result is c.
                            maxVersion = item.getString("Maxversion");

                            //------------
                            // json to BP datas
                            //------------
                            String BPJson = item.getString("jsonBP");
                            // An empty inner array is skipped; all other arrays are parsed and
                            // appended to the shared records list.
                            if(!"[]".equals(BPJson)) {
                                //------------
                                // Add items
                                //------------
                                setBloodPressureData(records, userId, account, BPJson);
                            }
                        }
                    } catch (Exception e) {
                        // Any parse error ends the loop early. Records and maxVersion gathered up
                        // to that point are kept and still reported with the original result code.
                        e.printStackTrace();
                    }
                }

                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put("version", maxVersion);
                resultMap.put("records", records);

                // The listener gets both the version and the records, even after a partial parse.
                runOnUiThread(listener, "SyncBloodPressure", soapResult, resultMap);
            }
        });
    }

    /**
     * 根據serverId刪除血壓資料
     *
     * @param account
     * @param password
     * @param bpServerId
     * @param listener
     */
    public void deleteRecordV2(String account, String password, String bpServerId, SoapRequestFinish listener) {

        //-------------------
        // Invoke Soap
        //-------------------
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));
        // The key is spelled bPServerId, and the id is sent as the String the caller passed.
        map.put("bPServerId", bpServerId);
        call("DeleteRecordV2", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int statusCode, String rawData, SoapObject object) {

                //-------------------
                //Security Exception
                //-------------------
                if(isSecurityException(statusCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String soapResult = getSoapResult(object, "DeleteRecordV2");

                runOnUiThread(listener, "DeleteRecordV2", soapResult, new HashMap<>());
            }
        });
    }

    //========================
    // Set JSON data to List<BloodPressureData>
    //========================
    private void setBloodPressureData(List<BloodPressureData> records, int userId, String account, String json) {
        try {
            // Throws if json is not a JSON array. The catch below then leaves records unchanged.
            JSONArray array = new JSONArray(json);
            int longSize = array.length();
            for (int i = 0; i < longSize; i++) {
                JSONObject item = array.getJSONObject(i);
                BloodPressureData record = new BloodPressureData();
                // Record id and update flag are set to 0 for every parsed record; status "A" and
                // an empty lastUpdate follow below.
                record.setRecordId(0);
                record.setUserId(userId);
                record.setUserName(account);
                // Only hyphens become slashes, so "YYYY-MM-DDThh:mm:ss" turns into
                // "YYYY/MM/DDThh:mm:ss" and the T separator stays.
                record.setDate(item.getString("RecordTime").replace("-", "/"));
                record.setSBP(item.getString("Systolic"));
                record.setDBP(item.getString("Diastolic"));
                record.setPulse(item.getString("Pulse"));
                record.setRemark(item.getString("Memo"));
                // A missing or non-numeric BloodPressureID throws here and ends parsing through
                // the catch below.
                record.setServerId(Integer.parseInt(item.getString("BloodPressureID")));
                record.setUpdateFlag(0);

                //----------
                //不整脈
                //----------
                String irpd = item.getString("irregularPulseDetectionFlag");
                // An empty flag becomes "0" because Integer.parseInt would throw on an empty
                // string.
                if("".equals(irpd))
                    irpd = "0";

                record.setIRPDFlag(Integer.parseInt(irpd));
                record.setStatus("A");

                //----------
                //自動量測
                //----------
                String autoMeasure = item.getString("autoMeasure");
                // An empty autoMeasure value defaults to "N".
                if("".equals(autoMeasure))
                    autoMeasure = "N";

                record.setAutoMeasure(autoMeasure);
                record.setMacAddress(item.getString("MacAddress"));
                record.setDeviceType(item.getString("DeviceType"));
                record.setLastUpdate("");
                String AVI = item.getString("AVI");
                // AVI and API get the same empty-to-"0" default before parseInt.
                if("".equals(AVI))
                    AVI = "0";
                record.setAVI(Integer.parseInt(AVI));

                String API = item.getString("API");
                if("".equals(API))
                    API = "0";
                record.setAPI(Integer.parseInt(API));

                records.add(record);
            }
        } catch (Exception e) {
            // Records added before the failing item stay in the list and the rest are dropped. The
            // caller receives no sign that parsing stopped.
            e.printStackTrace();
        }
    }
}
