/*
 * Fetches and syncs history data from the HistoryRecord.asmx SOAP service: weight, blood glucose,
 * pre-measure device keys and sport settings or counts. Each public method puts the account and
 * password through encryptIFNeed, calls the named operation, and in the callback turns the
 * returned JSON strings into WeightRecord, BloodGlucoseData, DeviceInfo or SportConfig objects.
 * Parsing happens only when getSoapResult yields "0". Any other status is still forwarded, with an
 * empty list, an empty map or a null object. A security status ends the callback after
 * showSecurityExpiredDialog, so the handler gets no reply for that request. Results reach the
 * handler through runOnUiThread as a map with keys such as "records", "version" or "deviceInfo".
 */
package tw.com.meldarix.commonlibrary.internet.webapi.soap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.meldarix.wghserieslibrary.entity.BloodGlucoseData;
import tw.com.meldarix.wghserieslibrary.entity.DeviceInfo;
import tw.com.meldarix.wghserieslibrary.entity.SportConfig;
import tw.com.meldarix.wghserieslibrary.entity.WeightRecord;

/**
 * 歷史記錄微服務API
 */
public class HistoryRecordAPI extends SoapAPI {
    /**
     * The SSLContext goes straight to SoapAPI; this class keeps no fields of its own.
     */
    public HistoryRecordAPI(SSLContext sslContext) { super(sslContext); }

    @Override
    protected String getWebName() {
        // Every operation name passed to call in this class belongs to this service page, which
        // SoapAPI receives through the getWebName override.
        return "HistoryRecord.asmx";
    }

    //region 體重

    /**
     * 取得體重記錄資料
     * @param userId 用戶ID
     * @param userAccount 帳號
     * @param password 密碼
     * @param startDate 起始時間
     * @param endDate 結束時間
     */
    public void getWeightRecordV6(final int userId, final String userAccount, final String password,
                                  String startDate, String endDate, final SoapRequestFinish handler) {
        //參數
        HashMap<String, Object> params = new HashMap<>();
        // Only the credentials pass through encryptIFNeed; the date bounds are sent exactly as the
        // caller gives them, under keys spelled StartDate and EndDate.
        params.put("userAccount", encryptIFNeed(userAccount));
        params.put("password", encryptIFNeed(password));
        params.put("StartDate", startDate);
        params.put("EndDate", endDate);
        //呼叫方法，並對取得結果進行處理
        call("GetWeightRecordV6", params, (statusCode, response, webResult) -> {
            //判斷加密例外
            if (isSecurityException(statusCode)) {
                // The callback returns here without calling runOnUiThread, so the handler is not
                // invoked for this request.
                showSecurityExpiredDialog();
                return;
            }
            //呼叫方法
            List<WeightRecord> weightRecordList = new ArrayList<>();
            // Any status other than "0" skips parsing and leaves weightRecordList empty, but that
            // status is still passed to the handler below.
            String status = getSoapResult(webResult, "GetWeightRecordV6");
            if (status.equals("0"))  //狀態為成功
                setWeightRecordData(weightRecordList, userId, userAccount, webResult.getProperty("jsonWeight").toString());

            //封裝結果，在UI執行緒呼叫該任務
            HashMap<String, Object> webResponse = new HashMap<>();
            // The list is put into the map even when it is empty, so "records" is always present
            // and non-null for the handler.
            webResponse.put("records", weightRecordList);
            // The operation name and the raw status go with the map, so one handler can tell these
            // results apart from those of other operations.
            runOnUiThread(handler, "GetWeightRecordV6", status, webResponse);
        });
    }

    /**
     * 同步體重記錄資料
     * @param userId 用戶ID
     * @param userAccount 帳號
     * @param password 密碼
     * @param lastVersion 最後版本
     */
    public void syncMRecord(final int userId, final String userAccount, final String password,
                            final String lastVersion, final SoapRequestFinish handler) {
        //參數
        HashMap<String, Object> params = new HashMap<>();
        params.put("userAccount", encryptIFNeed(userAccount));
        params.put("password", encryptIFNeed(password));
        // lastVersion is sent as given under the key "version"; the reply carries the new version
        // back in "Maxversion".
        params.put("version", lastVersion);
        //呼叫方法，並對取得結果進行處理
        call("SyncMRecord", params, (statusCode, response, webResult) -> {
            //判斷加密例外
            if (isSecurityException(statusCode)) {
                showSecurityExpiredDialog();
                return;
            }
            //呼叫方法
            List<WeightRecord> weightRecordList = new ArrayList<>();
            String status = getSoapResult(webResult, "SyncMRecord");
            // "-1" survives when the status is not "0", when jsonSyncM is not a JSON array, or
            // when the array is empty.
            String version = "-1";
            if (status.equals("0")) { //狀態為成功
                // jsonSyncM holds an array of objects, each with a Maxversion string and a nested
                // jsonWeight string, which is itself a JSON array.
                String json = webResult.getProperty("jsonSyncM").toString();
                //解析資料
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonSyncObj = jsonArray.getJSONObject(i);
                        // Each element overwrites version, so the last element wins; for elements
                        // with Maxversion "12" then "15", the handler gets "15".
                        version = jsonSyncObj.getString("Maxversion");
                        String jsonWeight = jsonSyncObj.getString("jsonWeight");
                        // Only the exact text "[]" is skipped. Any other empty form is still
                        // parsed by setWeightRecordData, which then adds nothing.
                        if (!"[]".equals(jsonWeight))
                            setWeightRecordData(weightRecordList, userId, userAccount, jsonWeight);
                    }
                } catch (Exception e) {
                    // A failure here ends the loop, but the version and records from earlier
                    // elements are kept and still sent to the handler.
                    e.printStackTrace();
                }
            }
            //封裝結果，在UI執行緒呼叫該任務
            HashMap<String, Object> webResponse = new HashMap<>();
            webResponse.put("version", version);
            // Both keys are always present, so a caller can store "version" and use it as
            // lastVersion on the next sync.
            webResponse.put("records", weightRecordList);
            runOnUiThread(handler, "SyncMRecord", status, webResponse);
        });
    }

    //填入體重記錄資料
    private void setWeightRecordData(List<WeightRecord> recordsList, int userId, String userName, String jsonWeight) {
        //解析資料
        try {
            // If the whole string is not a JSON array, the outer catch leaves recordsList
            // unchanged.
            JSONArray jsonArray = new JSONArray(jsonWeight);
            int size = jsonArray.length();
            //逐步解析
            for (int i = 0; i < size; i++) {
                // Each element has its own try, so a missing key or a bad number drops only that
                // record; the others are still added.
                try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                WeightRecord weightRecord = new WeightRecord();
                weightRecord.setUserId(userId);
                weightRecord.setUserName(userName);
                // Dashes in CreateDate become slashes, so yyyy-MM-dd comes out as yyyy/MM/dd.
                weightRecord.setDate(jsonObject.getString("CreateDate").replace("-", "/"));
                // Weight is the only measured value stored raw, with no "0" default for an empty
                // string.
                weightRecord.setWeight(jsonObject.getString("Weight"));
                String bodyFat = jsonObject.getString("BodyFat");
                // BodyFat arrives as a fraction and is stored as a percentage: "0.25" becomes
                // "25.0". An empty value becomes "0", and a non-numeric value throws, which skips
                // the record.
                weightRecord.setBodyFat(bodyFat.isEmpty() ? "0" : String.valueOf(Float.parseFloat(bodyFat) * 100));
                String bmi = jsonObject.getString("BMI");
                // Each optional field below maps an empty string to a default ("0" for numbers). A
                // key that is absent makes getString throw, which drops the record.
                weightRecord.setBMI(bmi.isEmpty() ? "0" : bmi);
                String waistLine = jsonObject.getString("Waistline");
                weightRecord.setWaistLine(waistLine.isEmpty() ? "0" : waistLine);
                String buttock = jsonObject.getString("Buttocks");
                weightRecord.setButtock(buttock.isEmpty() ? "0" : buttock);
                String bone = jsonObject.getString("RateOfBone");
                weightRecord.setBone(bone.isEmpty() ? "0" : bone);
                String muscle = jsonObject.getString("SoftLeanMass");
                weightRecord.setMuscle(muscle.isEmpty() ? "0" : muscle);
                String water = jsonObject.getString("TotalBodyWater");
                // TotalBodyWater is scaled by 100 like BodyFat, so "0.5" becomes "50.0".
                weightRecord.setWater(water.isEmpty() ? "0" : String.valueOf(Float.parseFloat(water) * 100));
                String measureId = jsonObject.getString("MeasurementId");
                weightRecord.setServerID(measureId.isEmpty() ? "" : measureId);
                String bmr = jsonObject.getString("BMR");
                weightRecord.setBasalMetabolism(bmr.isEmpty() ? "0" : bmr);
                String status = jsonObject.getString("Status");
                // An empty Status defaults to "A", and an empty autoMeasure (next) defaults to
                // "N".
                weightRecord.setStatus(status.isEmpty() ? "A" : status);
                String autoMeasure = jsonObject.getString("autoMeasure");
                weightRecord.setAutoMeasure(autoMeasure.isEmpty() ? "N" : autoMeasure);
                String lastUpdate = jsonObject.getString("LastUpdate");
                weightRecord.setLastUpdate(lastUpdate.isEmpty() ? "" : lastUpdate);
                String physicalAge = jsonObject.getString("PhysicalAge");
                weightRecord.setPhysicalAge(physicalAge.isEmpty() ? "0" : physicalAge);
                String visceralFatLevel = jsonObject.getString("VisceralFat");
                weightRecord.setVisceralFatLevel(visceralFatLevel.isEmpty() ? "0" : visceralFatLevel);
                String protein = jsonObject.getString("Protein");
                weightRecord.setProtein(protein.isEmpty() ? "0" : protein);
                // Impedance, MAC address and device type are not read from the JSON; every
                // downloaded record gets these fixed values.
                weightRecord.setImpedance("0");
                weightRecord.setMacAddress("");
                weightRecord.setDeviceType("");
                String bodyFatWeight = jsonObject.getString("BodyFatWeight");
                weightRecord.setBodyFatWeight(bodyFatWeight.isEmpty() ? "0" : bodyFatWeight);
                String metabolism = jsonObject.getString("Metabolism");
                weightRecord.setMetabolismPower(metabolism.isEmpty() ? "0" : metabolism);
                String muscleRate = jsonObject.getString("SoftLeanMassRate");
                weightRecord.setMuscleRate(muscleRate.isEmpty() ? "0" : muscleRate);
                // Every record built from server data gets an update flag of 0.
                weightRecord.setUpdateFlag(0);
                //加入List
                recordsList.add(weightRecord);
                } catch (Exception e) {
                    // A bad element is only logged. The loop continues with the next index.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region 血糖

    /**
     * 取得血糖數據資料
     * @param userId 用戶ID
     * @param userAccount 帳號
     * @param password 密碼
     * @param startDate 開始時間
     * @param endDate 結束時間
     */
    public void getSugarRecordV2(final int userId, final String userAccount, final String password,
                                 final String startDate, final String endDate, final SoapRequestFinish handler) {
        //參數
        HashMap<String, Object> params = new HashMap<>();
        // Same parameter layout as getWeightRecordV6; only the operation name and the result
        // property differ.
        params.put("userAccount", encryptIFNeed(userAccount));
        params.put("password", encryptIFNeed(password));
        params.put("StartDate", startDate);
        params.put("EndDate", endDate);
        //呼叫方法，並對取得結果進行處理
        call("GetSugarRecordV2", params, (statusCode, response, webResult) -> {
            //判斷加密例外
            if(isSecurityException(statusCode)){
                showSecurityExpiredDialog();
                return;
            }
            //呼叫方法
            List<BloodGlucoseData> bloodGlucoseDataList = new ArrayList<>();
            String status = getSoapResult(webResult, "GetSugarRecordV2");
            // Backslashes are stripped from jsonSugar before parsing here. The nested jsonSugar in
            // syncBSRecord is passed on without this step.
            if (status.equals("0")) //狀態為成功
                setBloodSugarData(bloodGlucoseDataList, userId, userAccount, webResult.getProperty("jsonSugar").toString().replace("\\", ""));
            //封裝結果，在UI執行緒呼叫該任務
            HashMap<String, Object> webResponse = new HashMap<>();
            // "records" is always a non-null list, even when the status is not "0" or nothing
            // parsed.
            webResponse.put("records", bloodGlucoseDataList);
            runOnUiThread(handler, "GetSugarRecordV2", status, webResponse);
        });
    }

    /**
     * 同步血糖資料
     * @param userId 用戶ID
     * @param userAccount 帳號
     * @param password 密碼
     * @param lastVersion 最後一次版本
     */
    public void syncBSRecord(final int userId, final String userAccount, final String password,
                             final String lastVersion, final SoapRequestFinish handler) {
        //參數
        HashMap<String, Object> params = new HashMap<>();
        params.put("userAccount", encryptIFNeed(userAccount));
        params.put("password", encryptIFNeed(password));
        // The previous sync's version is sent so the service can return changes after it. The
        // reply's last Maxversion becomes the new value.
        params.put("version", lastVersion);
        //呼叫方法，並對取得結果進行處理
        call("SyncBSRecord", params, (statusCode, response, webResult) -> {
            //判斷加密例外
            if(isSecurityException(statusCode)){
                showSecurityExpiredDialog();
                return;
            }
            //呼叫方法
            List<BloodGlucoseData> bloodGlucoseDataList = new ArrayList<>();
            String status = getSoapResult(webResult, "SyncBSRecord");
            // This stays "-1" unless at least one jsonSyncBS element is read.
            String version = "-1";
            if (status.equals("0")) { //狀態為成功
                // jsonSyncBS mirrors jsonSyncM: an array of objects, each with Maxversion and a
                // nested jsonSugar array string.
                String json = webResult.getProperty("jsonSyncBS").toString();
                //解析資料
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonSyncObj    = jsonArray.getJSONObject(i);
                        // The last element's Maxversion is the one returned.
                        version = jsonSyncObj.getString("Maxversion");
                        String jsonSugar = jsonSyncObj.getString("jsonSugar");
                        // An exact "[]" skips parsing for that element, but its Maxversion has
                        // already been taken.
                        if (!"[]".equals(jsonSugar))
                            setBloodSugarData(bloodGlucoseDataList, userId, userAccount, jsonSugar);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //封裝結果，在UI執行緒呼叫該任務
            HashMap<String, Object> webResponse = new HashMap<>();
            webResponse.put("version", version);
            webResponse.put("records", bloodGlucoseDataList);
            runOnUiThread(handler, "SyncBSRecord", status, webResponse);
        });
    }

    //填入血糖記錄資料
    private void setBloodSugarData(List<BloodGlucoseData> dataList, int userId, String userAccount, String jsonSugar) {
        //解析資料
        try {
            // A top-level parse failure leaves dataList untouched; per-element failures are caught
            // inside the loop.
            JSONArray jsonArray = new JSONArray(jsonSugar);
            int size = jsonArray.length();
            //逐步解析
            for (int i = 0; i < size; i++) {
                try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                BloodGlucoseData bloodGlucoseData = new BloodGlucoseData();
                bloodGlucoseData.setUserId(userId);
                bloodGlucoseData.setUserName(userAccount);
                // The server's dashes become the app's slashes, as in the blood-pressure download,
                // so the date-range queries (chart, week count) find the record.
                String recordTime = jsonObject.getString("RecordTime").replace("-", "/");
                // Seconds are added when the time has fewer than three colon-separated parts:
                // "yyyy/MM/dd HH:mm" splits into 2 and gains ":00", while "HH:mm:ss" splits into 3
                // and is kept.
                if (recordTime.split(":").length < 3)
                    recordTime += ":00";
                bloodGlucoseData.setDate(recordTime);
                // The key is the literal "BSType#", hash sign included.
                String measurePeriod = jsonObject.getString("BSType#");
                // BSType# values above 16 are stored as "0". A non-numeric value throws, which
                // skips this element only.
                if (Integer.parseInt(measurePeriod) > 16)
                    measurePeriod = "0";
                bloodGlucoseData.setMeasurePeriod(measurePeriod);
                // Consistency and Memo are stored as received, with no default for empty strings.
                bloodGlucoseData.setGLU(jsonObject.getString("Consistency"));
                bloodGlucoseData.setRemark(jsonObject.getString("Memo"));
                // BloodSugarID must parse as an int. Otherwise this element is skipped, while the
                // other records still go into the list.
                bloodGlucoseData.setServerId(Integer.parseInt(jsonObject.getString("BloodSugarID")));
                String status = jsonObject.getString("Status");
                // As in the weight records, an empty Status becomes "A" and an empty autoMeasure
                // becomes "N".
                bloodGlucoseData.setStatus("".equals(status) ? "A" : status);
                String autoMeasure = jsonObject.getString("autoMeasure");
                bloodGlucoseData.setAutoMeasure("".equals(autoMeasure) ? "N" : autoMeasure);
                bloodGlucoseData.setLastUpdate(jsonObject.getString("LastUpdate"));
                // Downloaded glucose records get the fixed MAC text "NULL" and device type "NP"
                // instead of values from the JSON.
                bloodGlucoseData.setMacAddress("NULL");
                bloodGlucoseData.setDeviceType("NP");
                //加入List
                dataList.add(bloodGlucoseData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region 先量法同步

    /**
     * 取得用戶(先量法)設備資訊
     * @param userAccount 帳號
     * @param password 密碼
     */
    public void getNewUserKeyByUserV2(String userAccount, String password, final SoapRequestFinish handler) {
        //參數
        HashMap<String, Object> params = new HashMap<>();
        params.put("userAccount", encryptIFNeed(userAccount));
        // This operation sends only the credentials; there is no date range or version.
        params.put("password", encryptIFNeed(password));
        //呼叫方法，並對取得結果進行處理
        call("GetNewUserKeyByUserV2", params, (statusCode, response, webResult) -> {
            //判斷加密例外
            if (isSecurityException(statusCode)) {
                showSecurityExpiredDialog();
                return;
            }
            //呼叫方法
            String status = getSoapResult(webResult, "GetNewUserKeyByUserV2");
            // deviceInfo stays null if the status is not "0", the array is empty, neither branch
            // below applies, or parsing throws. The handler then receives null under "deviceInfo".
            DeviceInfo deviceInfo = null;
            if (status.equals("0")) { //狀態為成功
                String json = webResult.getProperty("jsonCloudKeyData").toString();
                //解析資料
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    int itemCount = jsonArray.length();
                    if (itemCount > 0) {
                        // Only the last element of the array is used; earlier entries are ignored.
                        JSONObject jsonObject = jsonArray.getJSONObject(itemCount - 1);
                        String deviceId = jsonObject.getString("DeviceId").toUpperCase();
                        String serialNumber = jsonObject.getString("DeviceSN");
                        String macAddress = jsonObject.getString("MacAddress").toUpperCase();
                        String key = jsonObject.getString("PasswordForApp");
                        // 'T' becomes a space and '/' becomes '-', so yyyy/MM/ddTHH:mm becomes
                        // yyyy-MM-dd HH:mm.
                        String lastUpdated = jsonObject.getString("newLastUpdated").replace("T", " ").replace("/", "-");
                        // A non-empty PasswordForApp other than "0" selects the key branch.
                        // Otherwise a non-empty MacAddress selects the MAC branch, and if both
                        // fail no DeviceInfo is built.
                        if (key.length() > 0 && !key.equals("0")) { //存在key值，以key值為主
                            deviceInfo = new DeviceInfo();
                            deviceInfo.setDeviceId(deviceId);
                            deviceInfo.setSerialNumber(serialNumber);
                            // In this branch the MAC comes from deviceId through
                            // deviceIdToMacAddress; the MacAddress field is not used.
                            deviceInfo.setMacAddress(deviceIdToMacAddress(deviceId));
                            // PasswordForApp is read as a long, masked to 32 bits, written in hex
                            // and byte-reversed: 0x12345678 gives "12345678" and then "78563412".
                            // A value with a leading zero nibble gives 7 hex digits, and
                            // passwordLittleEndian returns "".
                            deviceInfo.setPassword(passwordLittleEndian(Long.toHexString(jsonObject.getLong("PasswordForApp") & 0XFFFFFFFFL)));
                            // For a deviceId longer than 4 characters this replaces the password
                            // from the line above with everything after the first four characters:
                            // "ABCD1234" gives "1234".
                            if (deviceId.length() > 4)
                                deviceInfo.setPassword(deviceId.substring(4, deviceInfo.getDeviceId().length()));
                            // Type, hardware and firmware versions and manufacturer name are fixed
                            // constants in this branch, not values read from the JSON.
                            deviceInfo.setType("04");
                            // In this branch the broadcast id comes from UserKey, upper-cased.
                            deviceInfo.setBroadcastId(jsonObject.getString("UserKey").toUpperCase());
                            deviceInfo.setHardwareVersion("A3");
                            deviceInfo.setFirmwareVersion("A2");
                            deviceInfo.setManufactureName("GSH".getBytes());
                            deviceInfo.setLastUpdated(lastUpdated);
                        }
                        else if (macAddress.length() > 0) { //使用mac address
                            // In the MAC branch the hardware version comes from the "Type" field.
                            // The upper-cased MAC serves as MAC, password and broadcast id alike.
                            String firmwareVersion = jsonObject.getString("FirmwareVersion");
                            String hardwareVersion = jsonObject.getString("Type");
                            deviceInfo = new DeviceInfo();
                            deviceInfo.setDeviceId(deviceId);
                            deviceInfo.setSerialNumber(serialNumber);
                            deviceInfo.setMacAddress(macAddress);
                            deviceInfo.setPassword(macAddress);
                            deviceInfo.setType("04");
                            deviceInfo.setBroadcastId(macAddress);
                            deviceInfo.setHardwareVersion(hardwareVersion);
                            deviceInfo.setFirmwareVersion(firmwareVersion);
                            deviceInfo.setManufactureName("GSH".getBytes());
                            deviceInfo.setLastUpdated(lastUpdated);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //封裝結果，在UI執行緒呼叫該任務
            HashMap<String, Object> webResponse = new HashMap<>();
            // The key is always present, but its value can be null, so callers must check it.
            webResponse.put("deviceInfo", deviceInfo);
            runOnUiThread(handler, "GetNewUserKeyByUserV2", status, webResponse);
        });
    }

    //deviceId轉換為反序、以冒號分隔的MAC位址
    private String deviceIdToMacAddress(String deviceId) {
        // The id is read in two-character pairs from its end, and the pairs are joined with
        // colons: "A1B2C3" gives "C3:B2:A1". With an odd length the first character is dropped:
        // "ABCDE" gives "DE:BC". An empty id gives "".
        StringBuilder addressString = new StringBuilder();
        if (deviceId.length() > 0) {
            for (int i = deviceId.length() - 2; i >= 0; i -= 2) {
                // The first pair starts the builder, and every later pair is preceded by a colon,
                // so the result has no leading separator.
                if (addressString.length() == 0)
                    addressString = new StringBuilder(deviceId.substring(i, i + 2));
                else {
                    addressString.append(":");
                    addressString.append(deviceId.substring(i, i + 2));
                }
            }
        }
        return addressString.toString();
    }

    //8碼十六進位字串按位元組反序，其他長度回傳空字串
    private String passwordLittleEndian(String data) {
        // Four byte pairs are read from index 6 down to 0, so "12345678" becomes "78563412".
        StringBuilder result = new StringBuilder();
        if (data.length() == 8) {
            for (int i = 6; i >= 0; i -= 2)
                result.append(data.substring(i, i + 2));
        }
        return result.toString();
    }

    //endregion

    //region 運動記錄

    /**
     * 取得運動設備設定
     * @param userId 用戶ID
     * @param userAccount 用戶帳號
     * @param password 密碼
     */
    public void getSportConfigRecord(final int userId, String userAccount, String password, final SoapRequestFinish handler) {
        //參數
        HashMap<String, Object> params = new HashMap<>();
        params.put("userAccount", encryptIFNeed(userAccount));
        // Only the credentials are sent. userId is not sent; it is only stored in the resulting
        // SportConfig.
        params.put("password", encryptIFNeed(password));
        //呼叫方法，並對取得結果進行處理
        call("GetSportConfigRecord", params, (statusCode, response, webResult) -> {
            //判斷加密例外
            if(isSecurityException(statusCode)){
                showSecurityExpiredDialog();
                return;
            }
            //呼叫方法
            SportConfig sportConfig = null;
            String status = getSoapResult(webResult, "GetSportConfigRecord");
            if (status.equals("0")) { //狀態為成功
                String json = webResult.getProperty("jsonSportConfig").toString();
                //解析資料
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    int itemCount = jsonArray.length();
                    if (itemCount > 0) {
                        // As with the device keys, only the last element of the array is read.
                        JSONObject jsonObject = jsonArray.getJSONObject(itemCount - 1);
                        // getInt throws if a value cannot be read as an int, which skips the whole
                        // config and leaves it null.
                        int goal = jsonObject.getInt("TargetFootSteps");
                        int chkFrequency = jsonObject.getInt("RemindInterval");
                        String startTime = jsonObject.getString("RemindStartTime");
                        String endTime = jsonObject.getString("RemindEndTime");
                        String led = jsonObject.getString("RemindLED");
                        String shock = jsonObject.getString("RemindShock");
                        String bpEnable = jsonObject.getString("SuccessiveMeasure");
                        // The timestamp stored in SportConfig is the local time of parsing,
                        // formatted yyyy/MM/dd HH:mm with Locale.US so the digits do not depend on
                        // the device locale. It is not a server value.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
                        sportConfig = new SportConfig(userId, goal, chkFrequency, startTime, endTime, led, shock, bpEnable, df.format(new Date()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //封裝結果，在UI執行緒呼叫該任務
            HashMap<String, Object> webResponse = new HashMap<>();
            webResponse.put("sportConfig", sportConfig);
            runOnUiThread(handler, "GetSportConfigRecord", status, webResponse);
        });
    }

    /**
     * 取得運動設備量測次數
     * @param userAccount 帳號
     * @param password 密碼
     * @param strId strId
     */
    public void getSportRecordCount(String userAccount, String password, String strId, final SoapRequestFinish handler) {
        //參數
        HashMap<String, Object> params = new HashMap<>();
        params.put("userAccount", encryptIFNeed(userAccount));
        params.put("password", encryptIFNeed(password));
        // strId is sent as given and is not encrypted.
        params.put("strId", strId);
        //呼叫方法，並對取得結果進行處理
        call("GetSportRecordCount", params, (statusCode, response, webResult) -> {
            //判斷加密例外
            if(isSecurityException(statusCode)){
                showSecurityExpiredDialog();
                return;
            }
            //呼叫方法
            HashMap<String, Object> sportData = new HashMap<>();
            String status = getSoapResult(webResult, "GetSportRecordCount");
            // On success, "sportCount" holds an Integer and "sportCost" a Double, parsed from the
            // two result properties.
            if (status.equals("0")) { //狀態為成功
                //解析資料
                sportData.put("sportCount", Integer.parseInt(webResult.getProperty("jsonSportCount").toString()));
                sportData.put("sportCost", Double.parseDouble(webResult.getProperty("jsonSportCost").toString()));
            }
            //封裝結果，在UI執行緒呼叫該任務
            runOnUiThread(handler,"GetSportRecordCount", status, sportData);
        });
    }

    //endregion
}
