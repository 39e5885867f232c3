/*
 * Asks the remote history web service for calorie values newer than the locally stored meal
 * version and writes them into the local database, then broadcasts the outcome. onHandleIntent
 * calls getSyncResult, which builds a SOAP request from the encrypted credentials and the version
 * read from dbHelper, parses the JSON reply and calls updateCalorieRecord once per entry.
 * getSyncResult also fills the version field that onHandleIntent puts into the broadcast, so the
 * two must run in that order. Result codes are strings: "0" for a processed reply, "-2" for an SSL
 * handshake failure or a server "-2", and "-1" for any other exception.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetCalorieSyncRecordService extends MainService {

    private static final String TAG = "GetCalorieSyncService";
    /**
     * Holds the Maxversion of the last array element parsed by getSyncResult; it is only assigned
     * on a "0" reply with at least one element, otherwise it keeps its earlier value (null in a
     * fresh instance) and that is what gets broadcast.
     */
    private String version;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = getSyncResult();

        // 檢查認證失敗
        if ("-2".equals(result)) {
            // On "-2" nothing is broadcast, so receivers get no result for this request.
            showSecurityExpiredDialog();
            return;
        }

        // 通知收到伺服器回應
        final Intent broadcast = new Intent();
        broadcast.setAction("WowGoHealth_SYNC_CALORIE_RECORD_SERVICE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers inside this app's own package.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("result", result);
        broadcast.putExtra("version", version);
        sendBroadcast(broadcast);
    }

    /*得到跟server回應資料*/
    private String getSyncResult() {
        String result;

        try {
            SoapObject request = new SoapObject("http://tempuri.org/", "SyncCalorieRecord");

            PropertyInfo piUserAccount = new PropertyInfo();
            piUserAccount.setName("userAccount");
            piUserAccount.setValue(userinfo.getEncryptUserName());
            request.addProperty(piUserAccount);

            PropertyInfo piPassword = new PropertyInfo();
            piPassword.setName("password");
            piPassword.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(piPassword);

            PropertyInfo piStartVersion = new PropertyInfo();
            piStartVersion.setName("Version");
            piStartVersion.setValue(dbHelper.getMealLastServerVersion());
            request.addProperty(piStartVersion);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            // dotNet makes ksoap2 write the request in the form ASP.NET services expect, and
            // MarshalDate below lets date values be serialized in the envelope.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            MarshalDate marshalDate = new MarshalDate();
            marshalDate.register(envelope);

            HttpTransportGolden httpTransport = new HttpTransportGolden("https://cloud1.wellness.example/WebService/HistoryRecord.asmx");
            httpTransport.call("http://tempuri.org/SyncCalorieRecord", envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            // Any code other than "0" is returned unchanged without touching the database.
            result = response.getProperty("SyncCalorieRecordResult").toString();

            Log.d(TAG, "result: " + result);
            if (result.equals("0")) {

                String jsonResult = response.getProperty("jsonSyncCalorie").toString();

                JSONArray jsArr = new JSONArray(jsonResult);
                JSONObject jsObj;
                for (int i = 0; i < jsArr.length(); i++) {
                    jsObj = jsArr.getJSONObject(i);
                    // Overwritten on every element, so with two elements carrying Maxversion 10
                    // and then 12 the field ends as 12, the last one rather than necessarily the
                    // largest.
                    version = jsObj.getString("Maxversion");
                    String jsonCalorie = jsObj.getString("jsonCalorie");

                    // getString returns the array's JSON text, so comparing it with "[]" skips
                    // elements whose calorie list is empty before fetching it as an array.
                    if (!jsonCalorie.equals("[]")) {
                        JSONArray jArr = jsObj.getJSONArray("jsonCalorie");

                        for (int j = 0; j < jArr.length(); j++) {
                            JSONObject jsonObject = jArr.getJSONObject(j);
                            String dietID = jsonObject.getString("DietId");
                            String calorie = jsonObject.getString("Heat");

                            // Entries with an empty Heat are skipped instead of overwriting the
                            // stored value with nothing.
                            if (!calorie.equals(""))
                                dbHelper.updateCalorieRecord(dietID, calorie);
                        }
                    }
                }



                Log.d(TAG, "jsonResult: " + jsonResult);
            }

        } catch (SSLHandshakeException e) {
            result = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            // A JSON or database failure part way through leaves the earlier updateCalorieRecord
            // writes in place while the result becomes "-1".
            result = "-1";
        }

        return result;
    }
}
