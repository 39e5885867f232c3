/*
 * Uploads every oximeter reading of the current user that is not yet on the server, making one
 * AddSPO2Record SOAP call per reading. Each reading the server accepts gets its server id and
 * version written back to the local database. After that, a handshake failure shows the
 * security-expired dialog; any other outcome is broadcast inside the package under ServiceName.
 * dbHelper and userinfo are inherited from MainService.
 */
package tw.Calsanix;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.OximeterData;

public class AddSPO2RecordService extends MainService {

    //Service 名稱
    public final static String ServiceName = "WowGoHealthADD_SPO2_RECORD_SERVICE";
    private static final String TAG = "AddSPO2RecordService";

    public AddSPO2RecordService() {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Possible results are "-2" for a TLS handshake failure, "-1" when the last reading threw,
        // "404" when nothing was pending, or otherwise the server's result string for the last
        // reading.
        String result =uploadData();
        Intent outintent;
        if (result.equals("-2")){
            showSecurityExpiredDialog();
        }else{
            outintent = new Intent();
            outintent.setAction(ServiceName);
            outintent.addCategory(Intent.CATEGORY_DEFAULT);
            // setPackage limits delivery of the broadcast to receivers in this app.
            outintent.setPackage(getPackageName());
            outintent.putExtra("result", result);
            this.sendBroadcast(outintent);
        }
    }

    /**
     * result is overwritten for each reading, so only the last one decides the return value. For
     * example, with 3 readings where the 2nd throws and the 3rd returns "0", the method returns
     * "0".
     */
    private String uploadData(){//資料上傳雲端
        String result = "404";

        ArrayList<OximeterData> NotUploadSPO2Data = dbHelper.getNotUploadSPO2Data(userinfo.getUserId());

        for (int i=0;i<NotUploadSPO2Data.size();i++){
            try {
                SoapObject request = new SoapObject("http://tempuri.org/", "AddSPO2Record");
                PropertyInfo id = new PropertyInfo();
                id.setName("id");
                id.setValue(userinfo.getEncryptUserName());
                request.addProperty(id);

                PropertyInfo pssw = new PropertyInfo();
                pssw.setName("password");
                pssw.setValue(userinfo.getEncryptUserPwd());
                request.addProperty(pssw);

                PropertyInfo RecordTime = new PropertyInfo();
                RecordTime.setName("recordTime");
                // The stored time has a space between date and time, and the request replaces it
                // with "T".
                RecordTime.setValue(NotUploadSPO2Data.get(i).getRecordTime().replace(" ","T"));

                request.addProperty(RecordTime);
                PropertyInfo SPO2 = new PropertyInfo();

                SPO2.setName("SPO2");
                SPO2.setValue(NotUploadSPO2Data.get(i).getSpo2());
                request.addProperty(SPO2);
                PropertyInfo HeartRate = new PropertyInfo();

                HeartRate.setName("heartRate");
                HeartRate.setValue(NotUploadSPO2Data.get(i).getHeartRate());
                request.addProperty(HeartRate);
                PropertyInfo MacAddress = new PropertyInfo();

                MacAddress.setName("macAddress");
                MacAddress.setValue(NotUploadSPO2Data.get(i).getMac());
                request.addProperty(MacAddress);
                PropertyInfo DeviceType = new PropertyInfo();

                DeviceType.setName("deviceType");
                // deviceType and memo are always sent empty.
                DeviceType.setValue("");
                request.addProperty(DeviceType);
                PropertyInfo Memo = new PropertyInfo();

                Memo.setName("memo");
                Memo.setValue("");
                request.addProperty(Memo);
                // 110 is ksoap2's version value for SOAP 1.1.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

                envelope.bodyOut = request;// 将查询条件放入到envelope中
                //设置为.NET
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                // MarshalDate is registered so Date values can be serialized in this envelope.
                MarshalDate md = new MarshalDate();
                md.register(envelope);

                //建立传输
                HttpTransportGolden ht = new HttpTransportGolden("https://api.health-cloud.example/WebService/Oximeter.asmx");
                //建立连接
                ht.call("http://tempuri.org/AddSPO2Record", envelope);
                // 得到服务器返回的数据
                SoapObject soapout = (SoapObject) envelope.bodyIn;
                // 获得服务器返回的查询结果(xml中指定的name)
                //得到返回信息
                result = soapout.getProperty("AddSPO2Record" + "Result").toString();
                final String TAG = "AddSPO2RecordService";
                Log.d(TAG, "result = " + result);
                //取得serverid 並更新進資料庫
                if(result.equals("0")) {
                    // A non-numeric serverId makes parseInt throw, so this reading yields "-1" and
                    // its row stays marked as not uploaded.
                    int serverid = Integer.parseInt(soapout.getProperty("serverId").toString());
                    String version = soapout.getProperty("version").toString();

                    dbHelper.updateOximeterData(userinfo.getUserId(),
                                    String.valueOf(serverid),
                                    "0",
                                    NotUploadSPO2Data.get(i).getRecordTime(),
                                    version);
                }
            }catch (SSLHandshakeException ssl){
                // A handshake failure stops the loop at once, and every remaining reading stays
                // pending.
                return "-2";
            }
            catch (Exception e){
                e.printStackTrace();
                result = "-1";
            }
        }
        return result;
    }
}
