/*
 * Downloads the current user's oximeter records between the Start and End intent extras with a
 * GetSPO2RecordByDate SOAP call. The request sends the highest local version in that range, and
 * the returned records are stored in the local database. A handshake failure shows the
 * security-expired dialog. When the result is "0" and the sender was OximeterMainActivity, it goes
 * on to start AddSPO2RecordService; in every other case it broadcasts the result under
 * ServiceName.
 */
package tw.Calsanix;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.OximeterData;

public class GetSPO2RecordByDateService extends MainService {

    //Service 名稱
    public final static String ServiceName = "WowGoHealthGET_SPO2_RECORD_BY_DATE_SERVICE";
    private static final String TAG = "GetSPO2RecordByDate";

    public GetSPO2RecordByDateService() {}

    @Override
    protected void onHandleIntent(Intent intent) {
        // The value is compared with OximeterMainActivity.class.toString(), which is "class "
        // followed by the fully qualified name, so the sender must put that exact string.
        String FromActivity = intent.getStringExtra("FromActivity");
        String date_start = intent.getStringExtra("Start");
        String date_end = intent.getStringExtra("End");
        Intent outintent;

        // Start and End must be non-null and at least 10 characters long. The version lookup that
        // uses them runs outside the try block, so a bad value throws out of this method.
        String result = uploadData(date_start,date_end);
        if (result.equals("-2")){
            showSecurityExpiredDialog();
            return;
        }
        outintent = new Intent();
        outintent.setAction(ServiceName);
        outintent.addCategory(Intent.CATEGORY_DEFAULT);
        outintent.setPackage(getPackageName());
        outintent.putExtra("result", result);
        // The intent is reused and made explicit with setClass. AddSPO2RecordService does not read
        // its extras, so listeners then get that service's broadcast under its own action instead
        // of this one.
        if (result.equals("0") && OximeterMainActivity.class.toString().equals(FromActivity)) {
            outintent.setClass(this,AddSPO2RecordService.class);
            this.startService(outintent);
        }  else {
            outintent.addCategory(Intent.CATEGORY_DEFAULT);
            outintent.putExtra("result", result);
            this.sendBroadcast(outintent);
        }
    }

    private String uploadData(String startTime,String endTime){//依日期從雲端取得血氧紀錄
        String result = "404";
        // Only the first 10 characters of each bound are used for the local version lookup; the
        // full strings go to the server.
        String version = dbHelper.getOximeterMaxVersion(userinfo.getUserId(),startTime.substring(0, 10),endTime.substring(0, 10));
        Log.d(TAG, "version =" + version);
        try {
            SoapObject request = new SoapObject("http://tempuri.org/", "GetSPO2RecordByDate");


            PropertyInfo id = new PropertyInfo();
            id.setName("id");
            id.setValue(userinfo.getEncryptUserName());
            request.addProperty(id);
            PropertyInfo pssw = new PropertyInfo();
            pssw.setName("password");
            pssw.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(pssw);
            PropertyInfo StartDate = new PropertyInfo();
            StartDate.setName("StartDate");
            StartDate.setValue(startTime);
            request.addProperty(StartDate);

            PropertyInfo EndDate = new PropertyInfo();
            EndDate.setName("EndDate");
            EndDate.setValue(endTime);
            request.addProperty(EndDate);

            PropertyInfo Version = new PropertyInfo();
            Version.setName("Version");
            Version.setValue(version);
            request.addProperty(Version);

            // 110 selects SOAP 1.1 in ksoap2.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    110);
            envelope.bodyOut = request;// 将查询条件放入到envelope中
            //设置为.NET
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            MarshalDate md = new MarshalDate();
            md.register(envelope);

            //建立传输
            HttpTransportGolden ht= new HttpTransportGolden("https://api.health-cloud.example/WebService/Oximeter.asmx");
            //建立连接
            ht.call("http://tempuri.org/GetSPO2RecordByDate", envelope);
            Log.i(TAG, "RequestDump: "+ht.requestDump);
            Log.i(TAG, "ResponseDump: "+ht.responseDump);

            // 得到服务器返回的数据
            SoapObject soapout = (SoapObject) envelope.bodyIn;
            // 获得服务器返回的查询结果(xml中指定的name)
            //得到返回信息

            result = soapout.getProperty("GetSPO2RecordByDate"+"Result").toString();
            final String TAG = "GetSPO2RecordByDate";
            Log.d(TAG, "result = " + result);

            // JsonSPO2 is a JSON array of groups. Each group has a Maxversion and its own JsonSPO2
            // string holding a nested array of records, and every record takes its group's
            // Maxversion. For example, groups of 3 and 1 records produce 4 OximeterData entries.
            if(result.equals("0")){
                String jsonString = soapout.getProperty("JsonSPO2").toString();
                JSONArray jsonArray = new JSONArray(jsonString);
                Log.d(TAG, "result = " + result);

                ArrayList<OximeterData> OximeterRecords = new ArrayList<>();

                for (int i=0;i<jsonArray.length();i++) {
                    String Maxversion = jsonArray.getJSONObject(i).getString("Maxversion");
                    String Records = jsonArray.getJSONObject(i).getString("JsonSPO2");
                    JSONArray jsonArrayRecords = new JSONArray(Records);
                    for (int j=0;j < jsonArrayRecords.length();j++) {
                        OximeterData oximeterData = new OximeterData();
                        oximeterData.setVersion(Maxversion);
                        oximeterData.setServerID(jsonArrayRecords.getJSONObject(j).getString("SPO2Id"));
                        oximeterData.setRecordTime(jsonArrayRecords.getJSONObject(j).getString("RecordTime"));
                        // A missing field or a non-numeric SPO2 or HeartRate throws a
                        // JSONException. The whole batch is then dropped with "-1" and nothing is
                        // stored, because the database write comes after the loop.
                        oximeterData.setSpo2(jsonArrayRecords.getJSONObject(j).getInt("SPO2"));
                        oximeterData.setHeartRate(jsonArrayRecords.getJSONObject(j).getInt("HeartRate"));
                        oximeterData.setMac(jsonArrayRecords.getJSONObject(j).getString("MacAddress"));
                        oximeterData.setDeviceType(jsonArrayRecords.getJSONObject(j).getString("DeviceType"));
                        oximeterData.setMemo(jsonArrayRecords.getJSONObject(j).getString("Memo"));

                        OximeterRecords.add(oximeterData);
                    }
                }
                // All parsed records are written in one call, after the whole response has parsed.
                dbHelper.insertOrUpdateOximeterRecord(userinfo.getUserId(),OximeterRecords);
            }
        }catch (SSLHandshakeException ssl){
            // On a handshake failure, "-2" makes onHandleIntent show the dialog and send no
            // broadcast.
            return "-2";
        }
        catch (Exception e){
            e.printStackTrace();
            result = "-1";
        }
        return result;
    }
}
