/*
 * Downloads the wristband registered to the user from the remote history web service, replaces the
 * locally stored wristband record with it, and broadcasts the parsed fields. callService fills the
 * public str* fields while parsing and writes a DeviceInfo through WristbandDao; onHandleIntent
 * then copies those same fields into the broadcast, so it may read them only after callService
 * returns. Firmware and type strings are forced into a small set of accepted values before
 * storage. A "-2" result shows the security-expired dialog and skips the broadcast.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.database.WristbandDao;
import tw.com.meldarix.wghserieslibrary.entity.DeviceInfo;

public class GetHRMSmartWristbandService extends MainService {

    /**
     * Same string as the broadcast action set in onHandleIntent.
     */
    public final static String ServiceName = "WowGoHealth_GET_HRM_SMART_WRISTBAND_SERVICE";
    /**
     * These fields are assigned only inside the parsing loop, so they hold the last element's
     * values; on a non-"0" reply, an exception before the loop or an empty array they keep what
     * they held before, null in a fresh instance.
     */
    public String strMacAddress;
    public String strDeviceID;
    public String strType;
    public String strLastUpdated;
    public String strFirmwareVersion;

    public GetHRMSmartWristbandService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Forwarded to the server as LastUpdated and may be null if the extra is absent.
        String lastUpdated = intent.getStringExtra("LastUpdated");

        // 呼叫伺服器
        String result = callService(lastUpdated);

        // 檢查認證失敗
        if ("-2".equals(result)) {
            showSecurityExpiredDialog();
        }
        else {

            final Intent broadcast = new Intent();
            broadcast.setAction("WowGoHealth_GET_HRM_SMART_WRISTBAND_SERVICE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.setPackage(getPackageName());//指定 package name
            broadcast.putExtra("result", result);

            broadcast.putExtra("MacAddress" , strMacAddress);
            broadcast.putExtra("DeviceID" , strDeviceID);
            broadcast.putExtra("Type" , strType);
            broadcast.putExtra("LastUpdated" , strLastUpdated);
            broadcast.putExtra("FirmwareVersion" , strFirmwareVersion);


            sendBroadcast(broadcast);
        }
    }

    private String callService(String lastUpdated) {
        String result;

        try {
            SoapObject request = new SoapObject("http://tempuri.org/", "GetWristbandInfoV2");

            PropertyInfo piUserAccount = new PropertyInfo();
            // Parameter names here start with capitals (UserAccount, Password), unlike the other
            // history calls.
            piUserAccount.setName("UserAccount");
            piUserAccount.setValue(userinfo.getEncryptUserName());
            request.addProperty(piUserAccount);

            PropertyInfo piPassword = new PropertyInfo();
            piPassword.setName("Password");
            piPassword.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(piPassword);

            PropertyInfo piLastUpdated = new PropertyInfo();
            piLastUpdated.setName("LastUpdated");
            piLastUpdated.setValue(lastUpdated);
            request.addProperty(piLastUpdated);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            MarshalDate marshalDate = new MarshalDate();
            marshalDate.register(envelope);

            HttpTransportGolden httpTransport = new HttpTransportGolden("https://cloud1.wellness.example/WebService/HistoryRecord.asmx");
            httpTransport.call("http://tempuri.org/GetWristbandInfoV2", envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            result = response.getProperty("GetWristbandInfoV2Result").toString();

            if (result.equals("0")) {

                String jsonResult = response.getProperty("jsonWristbandInfo").toString();

                JSONTokener parser = new JSONTokener(jsonResult);

                // nextValue returns whatever JSON value comes first; a reply that is not an array
                // fails this cast with ClassCastException, caught below as "-1".
                JSONArray  jsonArray = (JSONArray) parser.nextValue();

                WristbandDao wristbandDao = DatabaseProvider.getInstance().getWristbandDao();

                // 加入手環資料
                for (int i = 0 ; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Upper-casing means a lowercase MAC, device id or type from the server is
                    // stored and broadcast in capitals.
                    strMacAddress = jsonObject.getString("MacAddress").toUpperCase();
                    strDeviceID = jsonObject.getString("DeviceID").toUpperCase();
                    strType = jsonObject.getString("Type").toUpperCase();
                    strLastUpdated = jsonObject.getString("LastUpdated");
                    strFirmwareVersion = jsonObject.getString("FirmwareVersion");

                    // The table is cleared on every iteration, so after several elements it holds
                    // at most the last element's row, and it ends empty if that element has an
                    // empty MacAddress.
                    wristbandDao.deleteTable();

                    // An empty MAC means no row is written for this element, though its fields are
                    // still broadcast; otherwise firmware is normalized, so "B100" becomes "A882"
                    // while "T012" is kept because it contains "T0".
                    if (strMacAddress.length() > 0) {
                        // 沒有韌體版號就給A882
                        if (strFirmwareVersion.length() == 0) strFirmwareVersion = "A882";

                        // 不認得的韌體版號一律視為A882
                        if (!strFirmwareVersion.equals("A856") && !strFirmwareVersion.equals("A853") &&
                                !strFirmwareVersion.equals("A883") && !strFirmwareVersion.contains("T0") )  strFirmwareVersion = "A882";

                        // 沒有型號時補上A5
                        if (strType.length() == 0) {
                            // By now firmware is A856, A853, A883, A882 or contains "T0"; only
                            // A853 is left out, so an empty type with A853 firmware stays empty.
                            if (strFirmwareVersion.equals("A882") || strFirmwareVersion.equals("A883") ||
                                    strFirmwareVersion.equals("A856")|| strFirmwareVersion.contains("T0")) strType = "A5";
                        }

                        // The MAC address is reused as device id, password and broadcast id;
                        // strDeviceID from the server is only broadcast, never stored.
                        DeviceInfo deviceInfo = new DeviceInfo();
                        deviceInfo.setDeviceId(strMacAddress);
                        deviceInfo.setSerialNumber("");
                        deviceInfo.setMacAddress(strMacAddress);
                        deviceInfo.setPassword(strMacAddress);
                        deviceInfo.setType("04");
                        deviceInfo.setBroadcastId(strMacAddress);
                        deviceInfo.setHardwareVersion(strType);
                        deviceInfo.setFirmwareVersion(strFirmwareVersion);
                        deviceInfo.setManufactureName("GSH".getBytes());
                        deviceInfo.setLastUpdated(strLastUpdated);

                        wristbandDao.insertWristbandInfo(deviceInfo);
                    }

                }

            }
        } catch (SSLHandshakeException e) {
            result = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            // A failure part way through can leave the table already cleared or partly rewritten
            // while the result is "-1".
            result = "-1";
        }

        return result;
    }
}
