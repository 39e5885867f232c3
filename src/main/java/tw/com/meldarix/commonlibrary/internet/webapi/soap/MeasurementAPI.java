/*
 * Sends weight measurement records and user unit settings to the "Measurement.asmx" SOAP service
 * through the SoapAPI base class. Each public method builds a parameter map, passing both
 * credentials through encryptIFNeed, and hands it to call with an operation name. The response
 * callback first checks isSecurityException; on that path it shows the expiry dialog and returns
 * without notifying the caller. Otherwise it reads the result string with getSoapResult and fills
 * a data map from the response only when that string is "0". It then delivers the operation name,
 * result and map to the caller's SoapRequestFinish through runOnUiThread.
 */
package tw.com.meldarix.commonlibrary.internet.webapi.soap;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

import tw.com.meldarix.wghserieslibrary.entity.WeightRecord;

public class MeasurementAPI extends SoapAPI {

    /**
     * Static, so it is shared by every instance. In this class it is only ever set to false, by
     * the security-failure branch of the four add and update calls; nothing here sets it to true.
     */
    public static boolean isRecordUploading;

    public MeasurementAPI(SSLContext sslContext) {
        super(sslContext);
    }

    @Override
    protected String getWebName() {
        // Every operation name passed to call in this class belongs to this one service page.
        return "Measurement.asmx";
    }

    /**
     * Uploads a new record. BMR and VisceralFat fall back to 0 when null, PhysicalAge is always 0,
     * DeviceType is always "NP", and the lowercase "place" key is sent empty. The listener gets a
     * "serverId" entry, which is the server's id on success and "-1" otherwise.
     */
    public void addRecordL10NV2(String id, String password, final WeightRecord record, final SoapRequestFinish listener) {
        // Turns a "yyyy/MM/dd HH:mm" style date into "yyyy-MM-ddTHH:mm". Splitting that on ":"
        // gives 2 parts, so the current second is appended; at second 7 the result ends in ":07".
        // A date that already has seconds splits into 3 parts and is left unchanged.
        String date = record.getDate().replace("/", "-").replace(" ", "T");
        // Append the current seconds when the date has no seconds part
        int originLength = date.split(":").length;
        if(originLength < 3) {
            // String.split drops trailing empty strings, so "HH:mm" gives fewer than three parts.
            date += String.format(Locale.US, ":%02d", Calendar.getInstance().get(Calendar.SECOND));
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("id", encryptIFNeed(id));
        hashMap.put("password", encryptIFNeed(password));
        hashMap.put("measureDate", date);
        hashMap.put("weight", record.getWeight());
        hashMap.put("bodyFat", record.getBodyFat());
        hashMap.put("waistline", record.getWaistLine());
        hashMap.put("buttocks", record.getButtock());
        hashMap.put("RateOfBone", record.getBone());
        hashMap.put("SoftLeanMass", record.getMuscle());
        hashMap.put("TotalBodyWater", record.getWater());
        hashMap.put("Impedance", record.getImpedance());
        // The getter returns a boxed value, and the service is sent 0 in its place when it is
        // null; VisceralFat below is handled the same way.
        hashMap.put("BMR", ((record.getBasalMetabolism() == null))?0:record.getBasalMetabolism());
        hashMap.put("VisceralFat", ((record.getVisceralFatLevel() == null))?0:record.getVisceralFatLevel());
        hashMap.put("PhysicalAge", 0);
        hashMap.put("MacAddress", record.getMacAddress());
        hashMap.put("DeviceType", "NP");
        hashMap.put("autoMeasure", record.getAutoMeasure());
        hashMap.put("place", "");
        hashMap.put("Protein", record.getProtein());
        call("AddRecord_L10NV2", hashMap, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String result, SoapObject object) {
                // The caller's listener is not called on this path, so a caller waiting for a
                // result gets no callback once the security check fails.
                if(isSecurityException(code)){
                    isRecordUploading = false;
                    showSecurityExpiredDialog();
                    return;
                }
                String soapResult = getSoapResult(object, "AddRecord_L10NV2");
                String serverId = "";
                // The "serverId" property is read only when the result is "0"; any other result
                // string maps to "-1", and callers can test for that value.
                serverId = soapResult.equals("0") ? object.getProperty("serverId").toString() : "-1";
                HashMap<String, Object> data = new HashMap<>();

                data.put("serverId", serverId);
                runOnUiThread(listener, "AddRecord_L10NV2", soapResult, data);
            }
        });
    }

    /**
     * Uploads a new record with extra body data. Unlike addRecordL10NV2, the date gets no seconds
     * padding, and BMR, VisceralFat, PhysicalAge and DeviceType are taken from the record as they
     * are, with no substitution for null. The key is capitalised "Place", and the extra fields are
     * sent as a JSON string under "JsonData".
     */
    public void addRecordV7(String id, String password, final WeightRecord record, final SoapRequestFinish listener) {

        String date = record.getDate().replace("/", "-").replace(" ", "T");

        JSONArray bodyInfoArray = new JSONArray();
        JSONObject bodyInfoObj = new JSONObject();
        // The object is added to the array only after all of its puts succeed. If any put throws,
        // the exception is only logged and the array stays empty, so "JsonData" is sent as "[]".
        try {
            bodyInfoObj.put("BodyFatWeight", record.getBodyFatWeight());
            bodyInfoObj.put("Metabolism", record.getMetabolismPower());
            bodyInfoObj.put("SoftLeanMassRate", record.getMuscleRate());
            // Both health score fields are always sent as empty strings; the record supplies no
            // value for them.
            bodyInfoObj.put("HealthScore", "");
            bodyInfoObj.put("HealthScoreVersion", "");
            bodyInfoArray.put(bodyInfoObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("id", encryptIFNeed(id));
        hashMap.put("password", encryptIFNeed(password));
        hashMap.put("measureDate", date);
        hashMap.put("weight", record.getWeight());
        hashMap.put("bodyFat", record.getBodyFat());
        hashMap.put("waistline", record.getWaistLine());
        hashMap.put("buttocks", record.getButtock());
        hashMap.put("RateOfBone", record.getBone());
        hashMap.put("SoftLeanMass", record.getMuscle());
        hashMap.put("TotalBodyWater", record.getWater());
        hashMap.put("Impedance", record.getImpedance());
        hashMap.put("BMR", record.getBasalMetabolism());
        hashMap.put("VisceralFat", record.getVisceralFatLevel());
        hashMap.put("PhysicalAge", record.getPhysicalAge());
        hashMap.put("MacAddress", record.getMacAddress());
        hashMap.put("DeviceType", record.getDeviceType());
        hashMap.put("autoMeasure", record.getAutoMeasure());
        hashMap.put("Place", "");
        hashMap.put("Protein", record.getProtein());
        hashMap.put("JsonData", bodyInfoArray.toString());

        // The response handling matches addRecordL10NV2: on a "0" result the new server id is
        // returned, otherwise "-1".
        call("AddRecordV7", hashMap, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String result, SoapObject object) {
                if(isSecurityException(code)){
                    isRecordUploading = false;
                    showSecurityExpiredDialog();
                    return;
                }
                String soapResult = getSoapResult(object, "AddRecordV7");
                String serverId = "";
                serverId = soapResult.equals("0") ? object.getProperty("serverId").toString() : "-1";
                HashMap<String, Object> data = new HashMap<>();

                data.put("serverId", serverId);
                runOnUiThread(listener, "AddRecordV7", soapResult, data);
            }
        });
    }

    /**
     * Updates an existing record, identified by "WeightId", which is the record's own server id.
     * It sends no impedance, MAC address, device type or place. The date is padded with the
     * current second exactly as in addRecordL10NV2, and null BMR or VisceralFat become 0.
     */
    public void updateRecordV4(String id, String password, final WeightRecord record, final SoapRequestFinish listener) {

        String date = record.getDate().replace("/", "-").replace(" ", "T");
        // Append the current seconds when the date has no seconds part
        int originLength = date.split(":").length;
        if(originLength < 3) {
            date += String.format(Locale.US, ":%02d", Calendar.getInstance().get(Calendar.SECOND));
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("id", encryptIFNeed(id));
        hashMap.put("password", encryptIFNeed(password));
        hashMap.put("WeightId", record.getServerID());
        hashMap.put("measureDate", date);
        hashMap.put("autoMeasure", record.getAutoMeasure());
        hashMap.put("weight", record.getWeight());
        hashMap.put("bodyFat", record.getBodyFat());
        hashMap.put("waistline", record.getWaistLine());
        hashMap.put("buttocks", record.getButtock());
        hashMap.put("RateOfBone", record.getBone());
        hashMap.put("SoftLeanMass", record.getMuscle());
        hashMap.put("TotalBodyWater", record.getWater());
        hashMap.put("BMR", ((record.getBasalMetabolism() == null))?0:record.getBasalMetabolism());
        hashMap.put("VisceralFat", ((record.getVisceralFatLevel() == null))?0:record.getVisceralFatLevel());
        hashMap.put("Protein", record.getProtein());
        hashMap.put("PhysicalAge", 0);
        call("UpdateRecordV4", hashMap, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String result, SoapObject object) {
                if(isSecurityException(code)){
                    isRecordUploading = false;
                    showSecurityExpiredDialog();
                    return;
                }
                // The result string is passed through as it is; any value other than "0" is left
                // for the listener to interpret.
                String soapResult = getSoapResult(object, "UpdateRecordV4");
                HashMap<String, Object> data = new HashMap<>();

                // The response carries no id for this call, so the record's existing server id is
                // echoed back whatever the result.
                data.put("serverId", record.getServerID());
                runOnUiThread(listener, "UpdateRecordV4", soapResult, data);
            }
        });
    }

    /**
     * Updates an existing record with the same JSON extras as addRecordV7. The date gets no
     * seconds padding, and the nullable values are sent as they are. The JSON object here omits
     * the two health score fields that addRecordV7 sends.
     */
    public void updateRecordV5(String id, String password, final WeightRecord record, final SoapRequestFinish listener) {

        String date = record.getDate().replace("/", "-").replace(" ", "T");

        JSONArray bodyInfoArray = new JSONArray();
        JSONObject bodyInfoObj = new JSONObject();
        // As in addRecordV7, a failing put leaves the array empty, so "JsonData" becomes "[]".
        try {
            bodyInfoObj.put("BodyFatWeight", record.getBodyFatWeight());
            bodyInfoObj.put("Metabolism", record.getMetabolismPower());
            bodyInfoObj.put("SoftLeanMassRate", record.getMuscleRate());
            bodyInfoArray.put(bodyInfoObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("id", encryptIFNeed(id));
        hashMap.put("password", encryptIFNeed(password));
        hashMap.put("WeightId", record.getServerID());
        hashMap.put("measureDate", date);
        hashMap.put("autoMeasure", record.getAutoMeasure());
        hashMap.put("weight", record.getWeight());
        hashMap.put("bodyFat", record.getBodyFat());
        hashMap.put("waistline", record.getWaistLine());
        hashMap.put("buttocks", record.getButtock());
        hashMap.put("RateOfBone", record.getBone());
        hashMap.put("SoftLeanMass", record.getMuscle());
        hashMap.put("TotalBodyWater", record.getWater());
        hashMap.put("BMR", record.getBasalMetabolism());
        hashMap.put("VisceralFat", record.getVisceralFatLevel());
        hashMap.put("Protein", record.getProtein());
        hashMap.put("PhysicalAge", record.getPhysicalAge());
        hashMap.put("JsonData", bodyInfoArray.toString());

        call("UpdateRecordV5", hashMap, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String result, SoapObject object) {
                if(isSecurityException(code)){
                    isRecordUploading = false;
                    showSecurityExpiredDialog();
                    return;
                }
                String soapResult = getSoapResult(object, "UpdateRecordV5");
                HashMap<String, Object> data = new HashMap<>();

                // The record's server id is echoed back, as in updateRecordV4.
                data.put("serverId", record.getServerID());
                runOnUiThread(listener, "UpdateRecordV5", soapResult, data);
            }
        });
    }

    /**
     * Fetches the server's record version. The listener gets "version", which is the "Version"
     * property on a "0" result and "-1" otherwise. The upload flag is left untouched on the
     * security-failure path.
     */
    public void getMRecordVersion(String id, String password, final SoapRequestFinish listener) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("id", encryptIFNeed(id));
        hashMap.put("password", encryptIFNeed(password));
        call("GetMRecordVersion", hashMap, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String result, SoapObject object) {
                if(isSecurityException(code)){
                    showSecurityExpiredDialog();
                    return;
                }
                String soapResult = getSoapResult(object, "GetMRecordVersion");
                String version = soapResult.equals("0") ? object.getProperty("Version").toString() : "-1";
                HashMap<String, Object> data = new HashMap<>();

                data.put("version", version);
                runOnUiThread(listener, "GetMRecordVersion", soapResult, data);
            }
        });
    }

    /**
     * Asks the server for the record count and cost for a version string, usually the one returned
     * by getMRecordVersion. Both values stay "0" unless the result is "0", so a failed call cannot
     * be told from an empty one by these fields alone.
     */
    public void getMRecordCountByVersion(String id, String password, String version, final SoapRequestFinish listener) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("id", encryptIFNeed(id));
        hashMap.put("password", encryptIFNeed(password));
        hashMap.put("version", version);
        call("GetMRecordCountByVersion", hashMap, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String result, SoapObject object) {
                if(isSecurityException(code)){
                    showSecurityExpiredDialog();
                    return;
                }
                String soapResult = getSoapResult(object, "GetMRecordCountByVersion");
                String count = "0";
                String cost = "0";

                if (soapResult.equals("0")) {
                    count = object.getProperty("jsonMCount").toString();
                    cost = object.getProperty("jsonMCost").toString();
                }

                HashMap<String, Object> data = new HashMap<>();
                data.put("count", count);
                data.put("cost", cost);
                runOnUiThread(listener, "GetMRecordCountByVersion", soapResult, data);
            }
        });
    }

    /**
     * Deletes the record with the given server id. The listener always receives an empty data map,
     * so the result string is the only outcome it gets.
     */
    public void deleteRecordV2(String id, String password, String mServerId, final SoapRequestFinish listener) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("id", encryptIFNeed(id));
        hashMap.put("password", encryptIFNeed(password));
        hashMap.put("MServerId", mServerId);

        call("DeleteRecordV2", hashMap, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String result, SoapObject object) {
                if(isSecurityException(code)){
                    showSecurityExpiredDialog();
                    return;
                }
                String soapResult = getSoapResult(object, "DeleteRecordV2");

                runOnUiThread(listener, "DeleteRecordV2", soapResult, new HashMap<String, Object>());
            }
        });
    }

    /**
     * Reads the user's starting weight, body fat, waistline and buttocks values. On a non-"0"
     * result the listener gets an empty map, so callers must check the result before reading keys.
     */
    public void getBeginingData(String id, String password, final SoapRequestFinish listener) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("id", encryptIFNeed(id));
        hashMap.put("password", encryptIFNeed(password));
        call("GetBeginingData", hashMap, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String result, SoapObject object) {
                if(isSecurityException(code)){
                    showSecurityExpiredDialog();
                    return;
                }
                HashMap<String, Object> data = new HashMap<>();
                String soapResult = getSoapResult(object, "GetBeginingData");

                if (soapResult.equals("0")) {
                    String weight = object.getProperty("weight").toString();
                    // When the property is empty, its string form is "anyType{}", which is mapped
                    // to "0". Only that exact text is handled; any other value is passed through,
                    // and in the body-fat case it must parse as a float.
                    weight = weight.equals("anyType{}") ? "0" : weight;
                    data.put("weight", weight);

                    String bodyFatStr = object.getProperty("bodyFat").toString();
                    bodyFatStr = bodyFatStr.equals("anyType{}") ? "0" : bodyFatStr;
                    // The server value is a fraction and is turned into a percentage. For example,
                    // "0.235" becomes 23.5 and is sent as "23.5", while "anyType{}" becomes 0 and
                    // is sent as plain "0" rather than "0.0".
                    float bodyFatFloat = Float.parseFloat(bodyFatStr) * 100;
                    data.put("bodyFat", (bodyFatFloat == 0) ? "0" : String.format(Locale.US, "%.1f", bodyFatFloat));

                    String waistLine = object.getProperty("waistline").toString();
                    waistLine = waistLine.equals("anyType{}") ? "0" : waistLine;
                    // The map key is camel-cased "waistLine" even though the response property is
                    // "waistline"; callers read the map key.
                    data.put("waistLine", waistLine);

                    String buttocks = object.getProperty("buttocks").toString();
                    buttocks = buttocks.equals("anyType{}") ? "0" : buttocks;
                    data.put("buttocks", buttocks);
                }
                runOnUiThread(listener, "GetBeginingData", soapResult, data);
            }
        });
    }

    /**
     * Reads the user's target values. The parsing and output keys are the same as in
     * getBeginingData, including the fraction-to-percent body fat conversion.
     */
    public void getTargetData(String id, String password, final SoapRequestFinish listener) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("id", encryptIFNeed(id));
        hashMap.put("password", encryptIFNeed(password));
        call("GetTargetData", hashMap, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String result, SoapObject object) {
                if(isSecurityException(code)){
                    showSecurityExpiredDialog();
                    return;
                }
                HashMap<String, Object> data = new HashMap<>();
                String soapResult = getSoapResult(object, "GetTargetData");

                if (soapResult.equals("0")) {
                    String weight = object.getProperty("weight").toString();
                    weight = weight.equals("anyType{}") ? "0" : weight;
                    data.put("weight", weight);

                    String bodyFatStr = object.getProperty("bodyFat").toString();
                    bodyFatStr = bodyFatStr.equals("anyType{}") ? "0" : bodyFatStr;
                    float bodyFatFloat = Float.parseFloat(bodyFatStr) * 100;
                    data.put("bodyFat", (bodyFatFloat == 0) ? "0" : String.format(Locale.US, "%.1f", bodyFatFloat));

                    String waistLine = object.getProperty("waistline").toString();
                    waistLine = waistLine.equals("anyType{}") ? "0" : waistLine;
                    data.put("waistLine", waistLine);

                    String buttocks = object.getProperty("buttocks").toString();
                    buttocks = buttocks.equals("anyType{}") ? "0" : buttocks;
                    data.put("buttocks", buttocks);
                }
                runOnUiThread(listener, "GetTargetData", soapResult, data);
            }
        });
    }

    /**
     * Reads the user's unit settings. On a "0" result the map always holds all five unit keys as
     * Integers, and each stays -1 unless it was parsed from the server's JSON.
     */
    public void getUserSettingV3(String id, String password, final SoapRequestFinish listener) {

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("id", encryptIFNeed(id));
        hashMap.put("password", encryptIFNeed(password));

        call("GetUserSettingV3", hashMap, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String result, SoapObject object) {
                if(isSecurityException(code)){
                    showSecurityExpiredDialog();
                    return;
                }
                HashMap<String, Object> data = new HashMap<>();
                String soapResult = getSoapResult(object, "GetUserSettingV3");

                if (soapResult.equals("0")) {
                    int bpUnit = -1, gluUnit = -1, weightUnit = -1, heightUnit = -1, temperatureUnit = -1;
                    // "anyType{}" means the server sent no settings, and all five units then stay
                    // -1.
                    String jsonUserSetData = object.getProperty("jsonUserSetData").toString();

                    if (!jsonUserSetData.equals("anyType{}")) {
                        try {
                            JSONArray userSetDataArray = new JSONArray(jsonUserSetData);
                            // Only the first element of the array is used; an empty array throws
                            // JSONException, which is caught and leaves every unit at -1.
                            JSONObject userSetDataObj = userSetDataArray.getJSONObject(0);
                            // The units are parsed in order, so a missing key stops the sequence:
                            // units already read keep their values and the rest stay -1. Only
                            // JSONException is caught, so a non-numeric string would propagate out
                            // of the callback as NumberFormatException.
                            bpUnit = Integer.parseInt(userSetDataObj.getString("SetBloodPressure"));
                            gluUnit = Integer.parseInt(userSetDataObj.getString("SetGlucose"));
                            weightUnit = Integer.parseInt(userSetDataObj.getString("SetWeight"));
                            heightUnit = Integer.parseInt(userSetDataObj.getString("SetHeight"));
                            temperatureUnit = Integer.parseInt(userSetDataObj.getString("SetTemperature"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    data.put("bpUnit", bpUnit);
                    data.put("gluUnit", gluUnit);
                    data.put("weightUnit", weightUnit);
                    data.put("heightUnit", heightUnit);
                    data.put("temperatureUnit", temperatureUnit);
                }
                runOnUiThread(listener, "GetUserSettingV3", soapResult, data);
            }
        });
    }

    /**
     * Saves the user's unit choices. unitArray must hold at least five entries, in the order blood
     * pressure, glucose, weight, height and temperature, the same order getUserSettingV3 reads
     * them. A shorter array throws ArrayIndexOutOfBoundsException before any request is made.
     */
    public void setUserSettingV4(String id, String password, int[] unitArray, final SoapRequestFinish listener) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("id", encryptIFNeed(id));
        hashMap.put("password", encryptIFNeed(password));
        hashMap.put("SetBloodPressure", unitArray[0]);
        hashMap.put("SetGlucose", unitArray[1]);
        hashMap.put("SetWeight", unitArray[2]);
        hashMap.put("SetHeight", unitArray[3]);
        hashMap.put("SetTemperature", unitArray[4]);
        // Every setting other than the five units is always sent as 0, whatever the server held
        // before.
        hashMap.put("SetPower", 0);
        hashMap.put("SetRemind", 0);
        hashMap.put("SetTarget", 0);
        hashMap.put("SetPublish", 0);
        hashMap.put("SetPW", 0);
        hashMap.put("SetBS", 0);
        hashMap.put("SetBP", 0);
        hashMap.put("SetBT", 0);
        hashMap.put("SetBG", 0);
        call("SetUserSettingV4", hashMap, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String result, SoapObject object) {
                if(isSecurityException(code)){
                    showSecurityExpiredDialog();
                    return;
                }
                String soapResult = getSoapResult(object, "SetUserSettingV4");
                // As with delete, the listener receives only the result string and an empty map.
                runOnUiThread(listener, "SetUserSettingV4", soapResult, new HashMap<String, Object>());
            }
        });
    }
}
