/*
 * Fetches ECG index results newer than a given version from a SOAP web service, stores them in the
 * local database and reports the outcome by broadcast. onHandleIntent reads the caller's name and
 * the version from the intent and passes the version to uploadData. uploadData returns a Result
 * holding the server's status code and the highest version seen. A "-2" code makes onHandleIntent
 * show the security-expired dialog. Any other code is broadcast back to the caller inside this
 * package. Rows are parsed and written only when the server answers "0".
 */
package com.meldarix.ecgbox.service;

import android.content.Intent;
import android.util.Log;

import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGIndexResultDataEntity;
import com.meldarix.ecgbox.database.ECGIndexResultDataSource;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class SyncECGIndexResultService extends ECGService
{
    /**
     * Carries the outcome from uploadData to onHandleIntent. result holds the server's status
     * code, "-2" after a TLS handshake failure, or "1" after any other exception. maxVersion stays
     * empty unless a "0" answer held at least one non-null batch.
     */
    public static class Result {
        public String maxVersion = "";
        public String result = "1";
    }

    private static final String TAG = "SyncECGIndexResultService";

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Either extra may be absent and come back null; the constant-first equals calls below
        // keep a null caller name from throwing, and it simply matches neither branch.
        String fromActivity = intent.getStringExtra("fromActivity");
        String version = intent.getStringExtra("version");
        Result result = uploadData(version);
        // On a handshake failure no broadcast is sent at all, so the calling screen gets no result
        // for this run.
        if("-2".equals(result.result))
        {
            showSecurityExpiredDialog();
        }
        else
        {
            Intent new_Intent = new Intent();

            // The action tells the caller's receiver which screen asked. A caller named neither
            // gets an intent with no action set.
            if("HeartRhythmNewActivity".equals(fromActivity))
            {
                new_Intent.setAction("WowGoHealth_SyncECGIndexResultServiceFromNew");
            }
            else if("IndexHistoryActivity".equals(fromActivity))
            {
                new_Intent.setAction("WowGoHealth_SyncECGIndexResultServiceFromHistory");
            }
            new_Intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Setting the package limits delivery to receivers inside this app.
            new_Intent.setPackage(getPackageName());
            // Both extras are strings. maxVersion is empty after any error or non-"0" answer, so
            // receivers cannot count on a version coming back.
            new_Intent.putExtra("maxVersion", result.maxVersion);
            new_Intent.putExtra("result", result.result);
            sendBroadcast(new_Intent);
        }
    }

    /**
     * Does the SOAP call and the local upsert in one pass and never throws, because every failure
     * is folded into the returned Result.
     */
    private Result uploadData(String version)
    {
        Result result = new Result();
        try
        {
            // The property names become element names in the SOAP body, so renaming one changes
            // what the server receives.
            SoapObject request = new SoapObject("http://tempuri.org/", "SyncIndexResultV2");
            PropertyInfo UserPi_1 = new PropertyInfo();
            UserPi_1.setName("userAccount");
            UserPi_1.setValue(userInfo.getEncryptUserName());
            request.addProperty(UserPi_1);

            PropertyInfo UserPi_2 = new PropertyInfo();
            UserPi_2.setName("password");
            UserPi_2.setValue(userInfo.getEncryptUserPwd());
            request.addProperty(UserPi_2);

            PropertyInfo UserPi_3 = new PropertyInfo();
            UserPi_3.setName("Version");
            UserPi_3.setValue(version);
            request.addProperty(UserPi_3);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            // dotNet mode makes ksoap2 use the namespace style that .NET asmx services read, and
            // MarshalDate lets Date values be serialized.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            new MarshalDate().register(envelope);

            HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.service.example/HealthWebService/HRV.asmx");
            ht.call("http://tempuri.org/SyncIndexResultV2", envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            Log.i(TAG, response.toString());

            // Only a status of "0" leads to parsing. Any other value is passed to the caller as
            // is, with an empty maxVersion.
            String checkResult = response.getProperty("SyncIndexResultV2Result").toString();
            String jsonData = response.getProperty("jsonSyncIndexResult").toString();
            String maxVersion = "";

            if (checkResult.equals("0"))
            {
                // The payload is an array of batches. Each batch has its own Maxversion and a
                // jsonIndexResult field whose value is a JSON string that has to be parsed a
                // second time.
                JSONArray mainObjs = new JSONArray(jsonData);
                ECGIndexResultDataSource dbHelper = getIndexResultDBHelper();
                for(int i=0; i < mainObjs.length(); i++)
                {
                    JSONObject mainJO = mainObjs.getJSONObject(i);
                    if(mainJO != null)
                    {
                        // This is overwritten for each batch, so the last batch wins. For example,
                        // batches with Maxversion "7" then "5" report "5".
                        maxVersion = mainJO.getString("Maxversion");
                        String indexResultStr = mainJO.getString("jsonIndexResult");
                        JSONArray levelOneObj = new JSONArray(indexResultStr);
                        for (int n = 0; n < levelOneObj.length(); n++)
                        {
                            JSONObject oj = levelOneObj.getJSONObject(n);
                            if (oj != null)
                            {
                                Log.i(TAG, oj.toString());
                                ECGIndexResultDataEntity indexResultEntity = new ECGIndexResultDataEntity();
                                // Numeric fields arrive as strings. A value like "12.0" makes
                                // parseInt throw, which stops the remaining rows and reports "1",
                                // but rows already written stay in the database.
                                indexResultEntity.setIndexResultId(Integer.parseInt(oj.getString("IndexResultID")));
                                indexResultEntity.setIndexId(Integer.parseInt(oj.getString("IndexID")));
                                indexResultEntity.setIndexParamTypeId(Integer.parseInt(oj.getString("IndexParamTypeID")));
                                indexResultEntity.setIndexTypeName(oj.getString("IndexTypeName"));
                                indexResultEntity.setIndexName(oj.getString("IndexName"));
                                indexResultEntity.setIndexValue(Float.parseFloat(oj.getString("IndexValue")));
                                indexResultEntity.setIndexUnit(oj.getString("IndexUnit"));

                                indexResultEntity.setRecordTime(DateFormatHelper.convertDateFromServer(oj.getString("RecordTime")));

                                // Upsert keyed on the server's IndexResultID: when
                                // checkServerExists finds the id, the row is updated instead of
                                // being inserted again.
                                if (dbHelper.checkServerExists(indexResultEntity.getIndexResultId()))
                                {
                                    Log.d(TAG, "updateECGIndexResult indexResultId = " + indexResultEntity.getIndexResultId());
                                    dbHelper.updateECGIndexResult(indexResultEntity);
                                }
                                else //新增
                                {
                                    Log.d(TAG, "insertECGIndexResult indexResultId = " + indexResultEntity.getIndexResultId());
                                    dbHelper.insertECGIndexResult(indexResultEntity);
                                }

                            }
                        }
                    }
                }
            }

            result.result = checkResult;
            result.maxVersion = maxVersion;

            return result;
        }
        catch (SSLHandshakeException e)
        {
            // A TLS handshake failure is kept apart from other errors so that onHandleIntent can
            // show the security dialog.
            result.result = "-2";
            result.maxVersion = "";
            return result;
        }
        catch (Exception e)
        {
            // Network, JSON and number-format failures all end here and are reported alike as "1".
            Log.i(TAG, e.toString());
            result.result = "1";
            result.maxVersion = "";
        }
        return result;
    }

}
