/*
 * Syncs index records with a SOAP service by version and reports the status and latest version to
 * the calling activity. onHandleIntent passes the version extra to uploadData. uploadData sends
 * the encrypted credentials held in userInfo, calls SyncIndexRecordV2 and walks the reply: every
 * outer element supplies a Maxversion and a nested jsonIndex array. Entries in that array are
 * upserted for "U" or "A" and deleted for "D" through the index data source. A "-2" handshake
 * failure shows the security-expired dialog and suppresses the broadcast; every other outcome is
 * broadcast with maxVersion.
 */
package com.meldarix.ecgbox.service;

import android.content.Intent;
import android.util.Log;

import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGIndexRecordDataEntity;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class SyncECGIndexRecordService extends ECGService {
    private final static String TAG = "SyncECGIndexRecordService";

    /**
     * result is always overwritten by the server's code or by an error code before return, so "1"
     * never escapes; maxVersion stays "" unless the reply has an outer element.
     */
    public static class Result {
        public String result = "1";
        public String maxVersion = "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromActivity = intent.getStringExtra("fromActivity");
        // Only fromActivity and version are read; the credentials come from the inherited
        // userInfo.
        String version = intent.getStringExtra("version");

        Result result = uploadData(version);
        if("-2".equals(result.result)) {
            showSecurityExpiredDialog();
            return;
        }

        Intent broadcastIntent = new Intent();
        // fromActivity picks the action; any other value leaves it unset, while the intent is
        // still sent, to this package only.
        if("HeartRhythmNewActivity".equals(fromActivity)) {
            broadcastIntent.setAction("WowGoHealth_SyncECGIndexRecordServiceFromNew");
        } else if("IndexHistoryActivity".equals(fromActivity)) {
            broadcastIntent.setAction("WowGoHealth_SyncECGIndexRecordServiceFromHistory");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        // maxVersion is the last Maxversion seen, or "" after any error or an empty reply.
        broadcastIntent.putExtra("maxVersion", result.maxVersion);
        broadcastIntent.putExtra("result", result.result);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns "0" with the reply's maxVersion on success, the server's code with nothing stored
     * when that code is not "0", "-2" on a TLS handshake failure and "-1" on any other exception.
     */
    private Result uploadData(String version) {
        Result result = new Result();
        try {
            String method = "SyncIndexRecordV2";
            SoapObject request = new SoapObject("http://tempuri.org/", method);

            PropertyInfo property;

            property = new PropertyInfo();
            property.setName("userAccount");
            // Both credential values are already encrypted by userInfo and are sent as they are.
            property.setValue(userInfo.getEncryptUserName());
            request.addProperty(property);

            property = new PropertyInfo();
            property.setName("password");
            property.setValue(userInfo.getEncryptUserPwd());
            request.addProperty(property);

            property = new PropertyInfo();
            property.setName("Version");
            property.setValue(version);
            request.addProperty(property);

            // The request carries the credentials, so only its name is logged
            Log.i(TAG, request.getName());

            // SOAP 1.1 envelope in dotNet mode, with Date marshalling registered before the call.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            MarshalDate md = new MarshalDate();
            md.register(envelope);

            HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://cloud1.service.example/WebService/HRV.asmx");
            androidHttpTransport.call("http://tempuri.org/" + method, envelope);

            SoapObject obj = (SoapObject) envelope.bodyIn;
            Log.i(TAG, obj.toString());

            String property_method = method + "Result";
            // The status arrives under "SyncIndexRecordV2Result"; only "0" leads to any database
            // change.
            result.result  = obj.getProperty(property_method).toString();

            // This is fetched before the status check, so a reply missing jsonSyncIndex becomes
            // "-1".
            String property_json = obj.getProperty("jsonSyncIndex").toString();

            if ("0".equals(result.result)) {
                JSONArray jsonArray = new JSONArray(property_json);

                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        // This is overwritten for each outer element, so the last element's
                        // Maxversion is the one reported.
                        result.maxVersion = jsonObject.getString("Maxversion");

                        String property_index = jsonObject.getString("jsonIndex");
                        // jsonIndex holds a JSON array encoded as a string, so it is parsed a
                        // second time.
                        JSONArray jsonArrayIndex = new JSONArray(property_index);

                        int countIndex = jsonArrayIndex.length();
                        for (int j = 0; j < countIndex; j++) {
                            JSONObject jsonObjectIndex = jsonArrayIndex.getJSONObject(j);
                            if (jsonObjectIndex != null) {
                                String status = jsonObjectIndex.getString("Status");
                                // "U" and "A" share one path: the exists check on the server id
                                // turns either into an update or an insert, so replaying a version
                                // does not duplicate rows; statuses other than these and "D" are
                                // ignored.
                                if ("U".equals(status) || "A".equals(status)) {
                                    Log.i(TAG, jsonObjectIndex.toString());
                                    ECGIndexRecordDataEntity entity = new ECGIndexRecordDataEntity();
                                    entity.setType(jsonObjectIndex.getString("Type"));
                                    entity.setR2r(jsonObjectIndex.getString("R2r"));
                                    entity.setMacAddress(jsonObjectIndex.getString("MacAddress"));
                                    entity.setMemo(jsonObjectIndex.getString("Memo"));
                                    entity.setStatus(jsonObjectIndex.getString("Status"));
                                    entity.setLastUpdate(jsonObjectIndex.getString("LastUpdate"));
                                    // IndexID is parsed from a string; a non-numeric value throws
                                    // and ends the sync with "-1", leaving earlier entries already
                                    // written.
                                    entity.setServerId(Integer.parseInt(jsonObjectIndex.getString("IndexID")));
                                    entity.setUpdate(0);
                                    // RecordTime is converted from the server format once and
                                    // reused for both the entity and the log lines.
                                    String recordTime = DateFormatHelper.convertDateFromServer(jsonObjectIndex.getString("RecordTime"));
                                    entity.setRecordTime(recordTime);

                                    //檢查DB 相同 Id 是否有資料 若有改成Update 沒有就新增
                                    int serverId = entity.getServerId();
                                    boolean exists = getIndexDBHelper().checkServerExists(serverId);
                                    if(exists) {
                                        Log.d(TAG, "updateECGIndexRecord serverId=" + serverId + " " + recordTime);
                                        getIndexDBHelper().updateECGIndexRecord(entity);
                                    } else {
                                        Log.d(TAG, "insertECGIndexRecord serverId=" + serverId + " " + recordTime);
                                        getIndexDBHelper().insertECGIndexRecord(entity);
                                    }
                                } else if ("D".equals(status)) {
                                    // Delete entries need only the server id; no other field is
                                    // read.
                                    int serverId = Integer.parseInt(jsonObjectIndex.getString("IndexId"));
                                    Log.d(TAG, "deleteECGIndexRecord serverId=" + serverId);
                                    getIndexDBHelper().deleteECGIndexRecordByServerId(serverId);
                                }
                            }
                        }
                    }
                }
            }
        } catch (SSLHandshakeException e) {
            // Both fields are reset, so a failed run reports no version even if an outer element
            // set one before the failure.
            result.result = "-2";
            result.maxVersion = "";
        } catch (Exception e) {
            Log.i(TAG, e.toString());
            result.result = "-1";
            result.maxVersion = "";
        }

        return result;
    }


}
