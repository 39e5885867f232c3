/*
 * Fetches composite HRV measurement records newer than a given version from a SOAP web service,
 * stores them in the local database and reports the outcome by broadcast. onHandleIntent passes
 * the intent's version to uploadData. It then either shows the security-expired dialog on "-2" or
 * broadcasts the status code and highest version back to the caller inside this package.
 * uploadData sends the encrypted credentials and version. Only when the server answers "0" does it
 * parse the two-level JSON and insert or update each record by its server id.
 */
package com.meldarix.ecgbox.service;

import android.content.Intent;
import android.util.Log;

import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGMeasCompositeIndexDataEntity;
import com.meldarix.ecgbox.database.ECGMeasCompositeIndexDataSource;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class SyncECGMeasCompositeIndexService extends ECGService
{
    /**
     * Every return path in uploadData assigns result, so the "1" default is only a starting value;
     * failures here come back as "-1" or "-2".
     */
    public static class Result {
        public String maxVersion = "";
        public String result = "1";
    }

    private static final String TAG = "SyncECGMeasCompositeIndexService";

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A missing extra comes back as null; the constant-first comparisons below then match
        // neither branch instead of throwing.
        String fromActivity = intent.getStringExtra("fromActivity");
        String version = intent.getStringExtra("version");
        Result result = uploadData(version);
        // On "-2" nothing is broadcast, so the calling screen gets no result for this run.
        if("-2".equals(result.result))
            showSecurityExpiredDialog();
        else
        {
            Intent new_Intent = new Intent();

            // The action tells the receiver which screen asked. Any other caller name leaves the
            // intent without an action.
            if("HeartRhythmNewActivity".equals(fromActivity))
            {
                new_Intent.setAction("WowGoHealth_SyncECGMeasCompositeIndexServiceFromNew");
            }
            else if("IndexHistoryActivity".equals(fromActivity))
            {
                new_Intent.setAction("WowGoHealth_SyncECGMeasCompositeIndexServiceFromHistory");
            }

            new_Intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Setting the package limits delivery to receivers inside this app.
            new_Intent.setPackage(getPackageName());
            // maxVersion is empty whenever the status is not "0" or an error occurred, so
            // receivers must not rely on it alone.
            new_Intent.putExtra("maxVersion", result.maxVersion);
            new_Intent.putExtra("result", result.result);

            sendBroadcast(new_Intent);
        }
    }

    /**
     * Runs the SOAP call and the local upsert together and never throws; every failure becomes a
     * status code in the returned Result.
     */
    private Result uploadData(String version)
    {
        Result result = new Result();

        try
        {
            // Property names turn into element names in the SOAP body, so they must keep exactly
            // this spelling.
            SoapObject request = new SoapObject("http://tempuri.org/", "SyncMeasCompositeIndexV2");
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
            // MarshalDate allows Date values to be serialized.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            new MarshalDate().register(envelope);

            HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.service.example/HealthWebService/HRV.asmx");
            ht.call("http://tempuri.org/SyncMeasCompositeIndexV2", envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            Log.i(TAG, response.toString());

            String checkResult = response.getProperty("SyncMeasCompositeIndexV2Result").toString();
            // The payload is read with getPropertyAsString here, unlike the status, which goes
            // through toString.
            String jsonMeasCompositeIndex = response.getPropertyAsString("jsonSyncMeasCompositeIndex");
            String maxVersion = "";

            if (checkResult.equals("0"))
            {
                ECGMeasCompositeIndexDataSource dbHelper = getMeasCompositeIndexDBHelper();

                // The payload is an array of batches. Each batch carries a Maxversion and a
                // jsonMCIResult string that holds a second JSON array, parsed below.
                JSONArray mainObjs = new JSONArray(jsonMeasCompositeIndex);
                for(int i=0; i < mainObjs.length(); i++)
                {
                    JSONObject mainJO = mainObjs.getJSONObject(i);
                    if(mainJO != null)
                    {
                        // This is overwritten per batch, so the last batch wins. For example, "9"
                        // followed by "4" reports "4".
                        maxVersion = mainJO.getString("Maxversion");
                        String mciResultStr = mainJO.getString("jsonMCIResult");
                        JSONArray levelOneObj = new JSONArray(mciResultStr);
                        for (int n = 0; n < levelOneObj.length(); n++)
                        {
                            JSONObject oj = levelOneObj.getJSONObject(n);

                            if (oj != null)
                            {
                                Log.i(TAG, oj.toString());
                                ECGMeasCompositeIndexDataEntity mciEntity = new ECGMeasCompositeIndexDataEntity();
                                // Both ids arrive as strings. A non-integer such as "3.0" makes
                                // parseInt throw, which stops the remaining records and reports
                                // "-1", while records already stored stay stored.
                                mciEntity.setMeasurementCompositeIndexId(Integer.parseInt(oj.getString("MeasurementCompositeIndexID")));
                                mciEntity.setIndexId(Integer.parseInt(oj.getString("IndexID")));
                                mciEntity.setType(oj.getString("Type"));
                                // Every HRV metric from SDNN through meanRR is read through
                                // getFloatValueByKey rather than Float.parseFloat.
                                mciEntity.setSdnn(getFloatValueByKey(oj, "SDNN"));
                                mciEntity.setSdnnRatio(getFloatValueByKey(oj, "SDNNRatio"));
                                mciEntity.setLF(getFloatValueByKey(oj, "LF"));
                                mciEntity.setLFRatio(getFloatValueByKey(oj, "LFRatio"));
                                mciEntity.setLFPercent(getFloatValueByKey(oj, "LFPercent"));
                                mciEntity.setLFPercentRatio(getFloatValueByKey(oj, "LFPercentRatio"));
                                mciEntity.setHF(getFloatValueByKey(oj, "HF"));
                                mciEntity.setHFRatio(getFloatValueByKey(oj, "HFRatio"));
                                mciEntity.setLFHF(getFloatValueByKey(oj, "LFHF"));
                                mciEntity.setLFHFRatio(getFloatValueByKey(oj, "LFHFRatio"));
                                mciEntity.setHeartRate(getFloatValueByKey(oj, "HeartRate"));
                                mciEntity.setHRVAge(getFloatValueByKey(oj, "HRVAge"));
                                mciEntity.setRRSpread(getFloatValueByKey(oj, "RRSpread"));
                                mciEntity.setVLF(getFloatValueByKey(oj, "VLF"));
                                mciEntity.setMeanRR(getFloatValueByKey(oj, "meanRR"));
                                // AnalysisStatus, AnsType and IHB are stored as the strings
                                // received, without conversion.
                                mciEntity.setAnalysisStatus(oj.getString("AnalysisStatus"));
                                mciEntity.setAnsType(oj.getString("AnsType"));

                                mciEntity.setIhb(oj.getString("IHB"));
                                mciEntity.setRecordTime(DateFormatHelper.convertDateFromServer(oj.getString("RecordTime")));

                                // Upsert keyed on MeasurementCompositeIndexID: when
                                // checkServerExists finds the id, the stored row is updated
                                // instead of a second one being inserted.
                                if (dbHelper.checkServerExists(mciEntity.getMeasurementCompositeIndexId()))
                                {
                                    Log.d(TAG, "updateECGMeasCompositeIndexResult measurementCompositeIndexId = " + mciEntity.getMeasurementCompositeIndexId());
                                    dbHelper.updateECGMeasCompositeIndex(mciEntity);
                                }
                                else //新增
                                {
                                    Log.d(TAG, "insertECGMeasCompositeIndexResult measurementCompositeIndexId = " + mciEntity.getMeasurementCompositeIndexId());
                                    dbHelper.insertECGMeasCompositeIndex(mciEntity);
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
            // A TLS handshake failure gets its own code, which onHandleIntent turns into the
            // security dialog.
            result.result = "-2";
            result.maxVersion = "";
            return result;
        }
        catch (Exception e)
        {
            // Network, JSON and parsing failures all end here alike and are reported as "-1". The
            // index result service uses "1" for the same case.
            Log.i(TAG, e.toString());
            result.result = "-1";
            result.maxVersion = "";
        }

        return result;
    }
}
