/*
 * Fetches heart-rate record changes for a given version from a SOAP service, applies them to the
 * local record database and broadcasts the outcome. onHandleIntent takes the account, password and
 * version from the intent. uploadData calls SyncECGHRRecord and walks a two-level JSON reply: each
 * outer element carries a Maxversion and a nested jsonECGHR array of records tagged with a Status.
 * Records marked "U" or "A" are upserted by server id and "D" records are deleted by server id.
 * The last Maxversion seen is broadcast together with the status code.
 */
package com.meldarix.ecgbox.service;

import android.content.Intent;
import android.util.Log;

import com.meldarix.ecgbox.database.ECGHRRecordDataEntity;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class SyncECGHRRecordService extends ECGService {
    private final static String TAG = "SyncECGHRRecordService";

    /**
     * result is always overwritten, either by the server's code or by "-1" or "-2", so its initial
     * "1" is never returned; maxVersion stays "" unless an outer element supplies one.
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
        // Unlike the index services, this one takes the account and password from intent extras
        // rather than from userInfo and sends them as given.
        String fromActivity = intent.getStringExtra("fromActivity");
        String id = intent.getStringExtra("id");
        String password = intent.getStringExtra("password");
        String version = intent.getStringExtra("version");
        Result result = uploadData(id, password, version);

        // A TLS handshake failure shows the security-expired dialog instead of broadcasting, so no
        // maxVersion reaches the caller.
        if("-2".equals(result.result)) {
            showSecurityExpiredDialog();
            return;
        }

        Intent broadcastIntent = new Intent();
        // Any other fromActivity leaves the action unset, but the package-restricted intent is
        // still sent.
        if("HeartRhythmNewActivity".equals(fromActivity)) {
            broadcastIntent.setAction("WowGoHealth_SYNC_ECG_HR_RECORD_SERVICE_FROM_NEW");
        } else if("HeartRhythmHistoryActivity".equals(fromActivity)) {
            broadcastIntent.setAction("WowGoHealth_SYNC_ECG_HR_RECORD_SERVICE_FROM_HISTORY");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        // maxVersion is "" after any error or when no outer element was returned.
        broadcastIntent.putExtra("maxVersion", result.maxVersion);
        broadcastIntent.putExtra("result", result.result);
        sendBroadcast(broadcastIntent);
    }


    /**
     * Status codes: "0" for success, "-2" for a handshake failure, "-1" for any other exception,
     * and otherwise the server's own code with the local database untouched.
     */
    private Result uploadData(String id, String password, String version) {
        Result result = new Result();
        try {
            String method = "SyncECGHRRecord";
            SoapObject request = new SoapObject("http://tempuri.org/", method);

            PropertyInfo property;

            property = new PropertyInfo();
            property.setName("id");
            property.setValue(id);
            request.addProperty(property);

            property = new PropertyInfo();
            property.setName("userAccount");
            // The same id is sent both as id and as userAccount.
            property.setValue(id);
            request.addProperty(property);

            property = new PropertyInfo();
            property.setName("password");
            property.setValue(password);
            request.addProperty(property);

            property = new PropertyInfo();
            property.setName("Version");
            property.setValue(version);
            request.addProperty(property);

            // The request carries the credentials, so only its name is logged
            Log.i(TAG, request.getName());

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            MarshalDate md = new MarshalDate();
            md.register(envelope);

            HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://cloud1.service.example/WebService/ECG.asmx");
            androidHttpTransport.call("http://tempuri.org/" + method, envelope);

            SoapObject obj = (SoapObject) envelope.bodyIn;
            Log.i(TAG, obj.toString());

            String property_method = method + "Result";
            // The status field is named as the method plus "Result", i.e. "SyncECGHRRecordResult".
            result.result = obj.getProperty(property_method).toString();

            // This is read before the status check, so a reply without jsonSyncECGHR ends in the
            // generic catch as "-1".
            String property_json = obj.getProperty("jsonSyncECGHR").toString();

            if ("0".equals(result.result)) {
                JSONArray jsonArray = new JSONArray(property_json);

                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        // Each outer element overwrites maxVersion, so if the elements carry "5"
                        // and then "7", the broadcast carries "7".
                        result.maxVersion = jsonObject.getString("Maxversion");

                        String property_hr = jsonObject.getString("jsonECGHR");
                        // jsonECGHR is itself a JSON string inside the object, so it is parsed
                        // again into its own array.
                        JSONArray jsonArrayHR = new JSONArray(property_hr);

                        int countHR = jsonArrayHR.length();
                        for (int j = 0; j < countHR; j++) {
                            JSONObject jsonObjectHR = jsonArrayHR.getJSONObject(j);
                            if (jsonObjectHR != null) {
                                // "U" and "A" both take the same exists-check upsert, so an add
                                // that is already stored locally becomes an update instead of a
                                // duplicate; statuses other than these and "D" are skipped.
                                if (jsonArrayHR.getJSONObject(j).getString("Status").equals("U") || jsonArrayHR.getJSONObject(j).getString("Status").equals("A")) {
                                    ECGHRRecordDataEntity e = new ECGHRRecordDataEntity();
                                    // Numeric fields arrive as strings; a non-numeric one throws,
                                    // the sync stops with "-1" and maxVersion is cleared, while
                                    // records already applied stay handed to the database.
                                    e.setHeartbeat(Integer.parseInt(jsonArrayHR.getJSONObject(j).getString("Heartbeat")));
                                    e.setPressure(Integer.parseInt(jsonArrayHR.getJSONObject(j).getString("Pressure")));
                                    e.setVitalityAge(Integer.parseInt(jsonArrayHR.getJSONObject(j).getString("VitalityAge")));
                                    e.setEmoIndex(Integer.parseInt(jsonArrayHR.getJSONObject(j).getString("EmoIndex")));
                                    e.setMacAddress(jsonArrayHR.getJSONObject(j).getString("MacAddress"));
                                    e.setMemo(jsonArrayHR.getJSONObject(j).getString("Memo"));
                                    e.setServer_id(Integer.parseInt(jsonArrayHR.getJSONObject(j).getString("ECGHRId")));
                                    e.setRecordTime(ECGHRRecordDataEntity.convertDateFromServer(jsonArrayHR.getJSONObject(j).getString("RecordTime")));
                                    e.setUpdate(0);
                                    boolean exists = getDBHelper().checkServerExists(e.getServer_id());
                                    if (exists) {
                                        Log.d(TAG, "updateECGHRRecord serverId=" + e.getServer_id());
                                        getDBHelper().updateECGHRRecord(e);
                                    } else {
                                        Log.d(TAG, "insertECGHRRecord serverId=" + e.getServer_id());
                                        getDBHelper().insertECGHRRecord(e);
                                    }
                                } else if (jsonArrayHR.getJSONObject(j).getString("Status").equals("D")) {
                                    // Deletes need only ECGHRId; no other field of a "D" entry is
                                    // read.
                                    int serverId = Integer.parseInt(jsonArrayHR.getJSONObject(j).getString("ECGHRId"));
                                    Log.d(TAG, "deleteECGHRRecord serverId=" + serverId);
                                    getDBHelper().deleteECGHRRecordByServerId(serverId);
                                }
                            }
                        }
                    }
                }
            }
        } catch (SSLHandshakeException e) {
            // Clearing maxVersion here discards any version set by elements processed before the
            // failure, so a failed run never reports a version.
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
