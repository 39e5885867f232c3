/*
 * Wraps the operations of a SOAP endpoint for temperature records: add, update and delete a
 * record, get a version number, count or list records between two dates, and sync from a version.
 * Each public method builds a parameter map that holds the account and password passed through
 * encryptIFNeed. It then hands the map to call with the operation name. Its listener either shows
 * the security-expired dialog, or reads the result code with getSoapResult and reads extra
 * properties only when that code is "0". The code and a data map then go to runOnUiThread under
 * the operation name, and setTemperatureRecord turns record JSON from the server into
 * TemperatureRecord objects.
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

import tw.com.meldarix.wghserieslibrary.entity.TemperatureRecord;

public class TemperatureAPI extends SoapAPI {

    public TemperatureAPI(SSLContext sslContext) {
        super(sslContext);
    }

    @Override
    protected String getWebName() {
        return "Temperature.asmx";
    }

    /**
     * true：正在上傳紀錄
     */
    public static boolean isRecordUploading = false;

    public void addRecordV2(final String userAccount, final String password, final TemperatureRecord temperatureRecord, final SoapRequestFinish requestFinish) {
        // Every slash becomes a dash and every space a "T", so a time in the form "yyyy/MM/dd
        // HH:mm:ss" is sent as "yyyy-MM-ddTHH:mm:ss".
        String recordTime = temperatureRecord.getRecordTime().replace("/", "-").replace(" ", "T");

        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(userAccount));
        map.put("password", encryptIFNeed(password));
        map.put("recordTime", recordTime);
        // Locale.US keeps a dot as the decimal separator whatever the device locale, and the value
        // is rounded to two places, so 36.456 is sent as "36.46"; the width of 2 never pads, since
        // the text is always at least four characters.
        map.put("Degrees", String.format(Locale.US, "%2.2f", temperatureRecord.getValue()));
        map.put("MeasureType", String.valueOf(temperatureRecord.getLocation()));
        map.put("MeasureUnit", temperatureRecord.getUnit());
        map.put("MacAddress", temperatureRecord.getMacAddress());
        map.put("DeviceType", temperatureRecord.getDeviceType());
        map.put("autoMeasure", temperatureRecord.getAuto());
        map.put("memo", temperatureRecord.getMemo());
        call("AddRecordV2", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String message, SoapObject soap) {
                // On a security failure the shared upload flag is cleared and requestFinish is not
                // called on this path.
                if (isSecurityException(code)) {
                    isRecordUploading = false;
                    showSecurityExpiredDialog();
                } else {
                    String xRet = getSoapResult(soap, "AddRecordV2");
                    String serverId = "-1";

                    // The new server id is read from the response only on result "0"; any other
                    // code reports "-1".
                    if (xRet.equals("0")) {
                        serverId = soap.getProperty("serverId").toString();
                    }
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("serverId", serverId);
                    runOnUiThread(requestFinish, "AddRecordV2", xRet, data);
                }
            }
        });
    }

    public void updateRecordV2(final String userAccount, final String password, final TemperatureRecord temperatureRecord, final SoapRequestFinish requestFinish) {
        String recordTime = temperatureRecord.getRecordTime().replace("/", "-").replace(" ", "T");

        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(userAccount));
        map.put("password", encryptIFNeed(password));
        map.put("recordTime", recordTime);
        map.put("Degrees", String.format(Locale.US, "%2.2f", temperatureRecord.getValue()));
        map.put("MeasureType", String.valueOf(temperatureRecord.getLocation()));
        map.put("MeasureUnit", temperatureRecord.getUnit());
        map.put("autoMeasure", temperatureRecord.getAuto());
        map.put("memo", temperatureRecord.getMemo());
        // The server id picks which stored record is changed and is sent as text.
        map.put("serverId", String.valueOf(temperatureRecord.getServerId()));
        call("UpdateRecordV2", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String message, SoapObject soap) {
                if (isSecurityException(code)) {
                    isRecordUploading = false;
                    showSecurityExpiredDialog();
                } else {
                    String xRet = getSoapResult(soap, "UpdateRecordV2");
                    String serverId = "-1";

                    // On success the id handed back is the record's own server id, not a value
                    // read from the response, so the data map has the same "serverId" key as in
                    // addRecordV2.
                    if (xRet.equals("0")) {
                        serverId = String.valueOf(temperatureRecord.getServerId());
                    }
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("serverId", serverId);
                    runOnUiThread(requestFinish, "UpdateRecordV2", xRet, data);
                }
            }
        });
    }

    public void deleteRecordV2(String userAccount, String password, String temperatureId, final SoapRequestFinish requestFinish) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(userAccount));
        map.put("password", encryptIFNeed(password));
        // The server id of the record to delete; the callback always gets an empty data map,
        // whatever the result code.
        map.put("TServerId", temperatureId);
        call("DeleteRecordV2", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String message, SoapObject soap) {
                // Unlike add and update, this path leaves isRecordUploading untouched.
                if (isSecurityException(code)) {
                    showSecurityExpiredDialog();
                } else {
                    String xRet = getSoapResult(soap, "DeleteRecordV2");
                    runOnUiThread(requestFinish, "DeleteRecordV2", xRet, new HashMap<String, Object>());
                }
            }
        });
    }

    public void getTRecordVersion(String userAccount, String password, final SoapRequestFinish requestFinish) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(userAccount));
        map.put("password", encryptIFNeed(password));
        call("GetTRecordVersion", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String message, SoapObject soap) {
                if (isSecurityException(code)) {
                    showSecurityExpiredDialog();
                } else {
                    String xRet = getSoapResult(soap, "GetTRecordVersion");
                    // The version stays "-1" unless the result code is "0".
                    String version = "-1";
                    if (xRet.equals("0")) {
                        version = soap.getProperty("Version").toString();
                    }
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("version", version);
                    runOnUiThread(requestFinish, "GetTRecordVersion", xRet, data);
                }
            }
        });
    }

    public void getTRecordCountByDate(String userAccount, String password, String strDate, String endDate, String type, final SoapRequestFinish requestFinish) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(userAccount));
        map.put("password", encryptIFNeed(password));
        map.put("StartDate", strDate);
        map.put("EndDate", endDate);
        // The type argument goes out under the key strId.
        map.put("strId", type);
        call("GetTRecordCountByDate", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String message, SoapObject soap) {
                if (isSecurityException(code)) {
                    showSecurityExpiredDialog();
                } else {
                    int count = 0;
                    double cost = 0;
                    String xRet = getSoapResult(soap, "GetTRecordCountByDate");
                    if (xRet.equals("0")) {
                        // Both values are parsed only on success; cost is parsed as a float and
                        // widened to double, so it carries float precision, and on other codes
                        // count and cost stay 0.
                        count = Integer.parseInt(soap.getProperty("jsonTCount").toString());
                        cost = Float.parseFloat(soap.getProperty("jsonTCost").toString());
                    }

                    HashMap<String, Object> data = new HashMap<>();
                    data.put("count", count);
                    data.put("cost", cost);
                    runOnUiThread(requestFinish, "GetTRecordCountByDate", xRet, data);
                }
            }
        });
    }

    public void getTRecordByDate(String userAccount, String password, String strDate, String endDate, String type, final SoapRequestFinish requestFinish) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(userAccount));
        map.put("password", encryptIFNeed(password));
        map.put("StartDate", strDate);
        map.put("EndDate", endDate);
        map.put("strId", type);
        // The operation name sent differs from this method's name, and the same name is the key
        // passed to runOnUiThread.
        call("GetTRRecordByDate", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String message, SoapObject soap) {
                if (isSecurityException(code)) {
                    showSecurityExpiredDialog();
                } else {
                    List<TemperatureRecord> TRecords = new ArrayList<>();

                    String xRet = getSoapResult(soap, "GetTRRecordByDate");
                    // On a non-zero code the list stays empty, the same shape as a successful
                    // result with no records.
                    if (xRet.equals("0")) {
                        String json = soap.getProperty("jsonTR").toString();
                        setTemperatureRecord(TRecords, json);
                    }

                    HashMap<String, Object> data = new HashMap<>();
                    data.put("records", TRecords);
                    runOnUiThread(requestFinish, "GetTRRecordByDate", xRet, data);
                }
            }
        });
    }

    public void syncTRecord(String userAccount, String password, String version, final SoapRequestFinish requestFinish) {
        HashMap<String, Object> map = new HashMap<>();
        // This operation takes the account under the key userAccount rather than id.
        map.put("userAccount", encryptIFNeed(userAccount));
        map.put("password", encryptIFNeed(password));
        map.put("Version", version);
        call("SyncTRRecord", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int code, String message, SoapObject soap) {
                if (isSecurityException(code)) {
                    showSecurityExpiredDialog();
                } else {
                    List<TemperatureRecord> TRecords = new ArrayList<>();
                    String xRet = getSoapResult(soap, "SyncTRRecord");
                    String maxVersion = "-1";
                    if (xRet.equals("0")) {
                        String json = soap.getProperty("jsonSyncTR").toString();
                        try {
                            JSONArray jSonObject = new JSONArray(json);
                            // Each element carries a Maxversion and its own jsonTR array, and
                            // records from all elements go into one list. The reported version is
                            // the one in the last element read, so for two elements with
                            // Maxversion "5" and "7" it is "7".
                            for (int i = 0; i < jSonObject.length(); i++) {
                                JSONObject jb = jSonObject.getJSONObject(i);
                                maxVersion = jb.getString("Maxversion");
                                String jsonTR = jb.getString("jsonTR");
                                // Empty arrays are skipped here; setTemperatureRecord would add
                                // nothing for them either.
                                if (!"[]".equals(jsonTR)) {
                                    setTemperatureRecord(TRecords, jsonTR);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    HashMap<String, Object> data = new HashMap<>();
                    data.put("version", maxVersion);
                    data.put("records", TRecords);
                    runOnUiThread(requestFinish, "SyncTRRecord", xRet, data);
                }
            }
        });
    }

    /**
     * Appends parsed records to TRecords. A bad element is skipped, and the elements after it are
     * still parsed.
     */
    private void setTemperatureRecord(List<TemperatureRecord> TRecords, String json) {
        // If json is not a valid array, the outer catch is reached and no records are added.
        try {
            JSONArray jsonArray = new JSONArray(json);

            for (int i = 0, count = jsonArray.length(); i < count; i++) {
                // Each element has its own try, so a missing key or an unparseable number drops
                // only that element.
                try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                TemperatureRecord record = new TemperatureRecord();
                // Id, update flag, device type and MAC address get fixed values rather than values
                // read from the JSON.
                record.setId(0);
                // Dashes in the server time become slashes.
                record.setRecordTime(jsonObject.getString("RecordTime").replace("-", "/"));
                record.setMemo(jsonObject.getString("Memo"));
                record.setAuto(jsonObject.getString("autoMeasure"));
                record.setDeviceType("");
                record.setMacAddress("");
                // TRId, MeasureUnit, MeasureType and Degrees arrive as strings and are parsed, so
                // a non-numeric value throws and the element is skipped.
                record.setServerId(Integer.parseInt(jsonObject.getString("TRId")));
                record.setUpdate(0);
                record.setUnit(Integer.parseInt(jsonObject.getString("MeasureUnit")));
                record.setLocation(Integer.parseInt(jsonObject.getString("MeasureType")));
                record.setValue(Float.parseFloat(jsonObject.getString("Degrees")));

                record.setStatus(jsonObject.getString("Status"));
                record.setLastUpdate(jsonObject.getString("LastUpdate"));
                TRecords.add(record);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
