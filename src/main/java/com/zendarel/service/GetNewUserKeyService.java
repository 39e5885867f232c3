/*
 * Fetches the signed-in user's wristband device list from a SOAP web service and replaces the
 * locally stored wristband rows with it. onHandleIntent calls getNewUserKey, which sends the
 * encrypted account and password and, only on result "0", parses a JSON array and inserts one
 * LsDeviceInfo per usable element. The fields strMac, strPasswordForApp, strLastUpdated and
 * strFirmwareVersion are written inside that loop and read back by onHandleIntent, so the
 * broadcast carries the values of the last element processed. The broadcast action is taken from
 * the caller's "actionName" extra.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.dao.WristbandDatabaseHelper;
import com.zendarel.utility.MainService;
import com.calrovia.ble.bean.LsDeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class GetNewUserKeyService extends MainService
{
    public static final String ServiceNameGSH420 = "WowGoHealth_GSH420_GET_NEW_USER_KEY_SERVICE";
    public static final String ServiceName = "WowGoHealthGET_NEW_USER_KEY_SERVICE";
    private static final String TAG = "GetNewUserKeyService";
    /**
     * These fields are never reset in the shown code, so after a failure or an empty array the
     * broadcast carries whatever they held before, starting as "".
     */
    private String strMac = "";
    private String strPasswordForApp = "";
    private String strLastUpdated = "";
    private String strFirmwareVersion = "";

    public GetNewUserKeyService()
    {
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        String strActionName = intent.getStringExtra("actionName");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setAction(strActionName);
        // getNewUserKey runs while this extra is built, before the puts below read the fields it
        // fills, so this line must stay first.
        broadcast.putExtra("result", getNewUserKey());
        broadcast.putExtra("macAddress", strMac);
        broadcast.putExtra("passwordForApp", strPasswordForApp);
        broadcast.putExtra("lastUpdated", strLastUpdated);
        broadcast.putExtra("FirmwareVersion", strFirmwareVersion);
        sendBroadcast(broadcast);
    }

    private String getNewUserKey()
    {
        String strResult = "";

        try
        {
            String METHOD_NAME = "GetNewUserKeyByUserV2";
            String NAMESPACE = "http://tempuri.org/";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            PropertyInfo idProp = new PropertyInfo();
            idProp.setName("userAccount");
            idProp.setValue(userinfo.getEncryptUserName());
            request.addProperty(idProp);

            PropertyInfo passwordProp = new PropertyInfo();
            passwordProp.setName("password");
            passwordProp.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(passwordProp);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            MarshalDate md = new MarshalDate();
            md.register(envelope);

            HttpTransportGolden httpTransport = new HttpTransportGolden("https://cloud1.health-service.example/WebService/HistoryRecord.asmx");
            httpTransport.call(getApplicationContext(), NAMESPACE + "GetNewUserKeyByUserV2", envelope);

            SoapObject result = (SoapObject) envelope.bodyIn;
            // This code string is what the method returns; if an exception is thrown before this
            // line, the return value stays "".
            strResult = result.getProperty(METHOD_NAME + "Result").toString();
            Log.d(TAG, "result: " + strResult);

            if (strResult.equals("0"))
            {
                String jsonCloudKeyData = result.getProperty("jsonCloudKeyData").toString();
                Log.d(TAG, "jsonCloudKeyData length = " + jsonCloudKeyData.length());

                // If the payload is not a JSON array, the cast throws and the catch below runs,
                // yet the method still returns "0" because strResult was already set.
                JSONArray newUserKey = (JSONArray) new JSONTokener(jsonCloudKeyData).nextValue();
                WristbandDatabaseHelper wristbandDatabaseHelper = new WristbandDatabaseHelper(this);

                // With an empty array the loop body never runs, so the delete is skipped and the
                // stored devices are kept.
                for (int iLoop = 0; iLoop < newUserKey.length(); iLoop++)
                {
                    // Runs once, before the first element is stored.
                    if (iLoop == 0)
                        wristbandDatabaseHelper.deleteUserWristbandDevice();
                    JSONObject deviceInfo = newUserKey.getJSONObject(iLoop);

                    String BroadCastId = deviceInfo.getString("DeviceId").toUpperCase();
                    String DeviceSN = deviceInfo.getString("DeviceSN");
                    // Overwritten for each element; the else-if below tests this value, and the
                    // first branch replaces it with a MAC built from DeviceId.
                    strMac = deviceInfo.getString("MacAddress").toUpperCase();
                    strPasswordForApp = deviceInfo.getString("PasswordForApp");
                    // Turns a value shaped like "yyyy/MM/ddThh:mm:ss" into "yyyy-MM-dd hh:mm:ss".
                    strLastUpdated = deviceInfo.getString("newLastUpdated").replace("T", " ").replace("/", "-");

                    // 經緯手環 PasswordForApp長度大於零
                    if (strPasswordForApp.length() > 0 && (!strPasswordForApp.equals("0")))
                    {
                        LsDeviceInfo mLsDeviceInfo = new LsDeviceInfo();

                        mLsDeviceInfo.setDeviceId(BroadCastId);
                        mLsDeviceInfo.setDeviceSn(DeviceSN);
                        mLsDeviceInfo.setDeviceName("0405A-PEDOMETER");

                        String GSH_mac_address = deviceIdToMacAddress(BroadCastId);
                        mLsDeviceInfo.setMacAddress(GSH_mac_address);
                        strMac = mLsDeviceInfo.getMacAddress().replace(":", "").toUpperCase();
                        strFirmwareVersion = "A2";

                        // 將長整數轉換為16進位(小寫), 將各個長度為2的字串前後對調, 請參考passwordLittleEndian()
                        String password = Long.toHexString(deviceInfo.getLong("PasswordForApp") & 0xffffffffL);
                        // passwordLittleEndian only accepts 8 hex digits, and toHexString adds no
                        // leading zeros; 0x12345678 gives "78563412", but 256 gives "100" and so
                        // "". A non-numeric PasswordForApp makes getLong throw, which ends the
                        // whole loop.
                        mLsDeviceInfo.setPassword(passwordLittleEndian(password));

                        // 改以DeviceId第5碼之後的字串作為密碼
                        if (BroadCastId.length() > 4)
                        {
                            // Replaces the password set above whenever DeviceId has more than four
                            // characters, e.g. "ABCD1234" gives "1234".
                            mLsDeviceInfo.setPassword(BroadCastId.substring(4, mLsDeviceInfo.getDeviceId().length()));
                        }
                        mLsDeviceInfo.setDeviceType("04");
                        // Unlike the other branch, the broadcast ID comes from the element's
                        // UserKey rather than from the MAC.
                        mLsDeviceInfo.setBroadcastID(deviceInfo.getString("UserKey").toUpperCase());
                        mLsDeviceInfo.setModelNumber("LS405");
                        mLsDeviceInfo.setSoftwareVersion("B0");
                        mLsDeviceInfo.setHardwareVersion("A3");
                        mLsDeviceInfo.setFirmwareVersion(strFirmwareVersion);
                        mLsDeviceInfo.setManufactureName("GSH");
                        mLsDeviceInfo.setSystemId(null);

                        wristbandDatabaseHelper.insertUserWristbandInfo(strLastUpdated, mLsDeviceInfo);
                    }
                    else if (strMac.length() > 0)
                    {
                        // Reached when PasswordForApp is empty or "0"; elements that also have an
                        // empty MacAddress are skipped without an insert.
                        strFirmwareVersion = deviceInfo.getString("FirmwareVersion");
                        String HardwareVersion = deviceInfo.getString("Type");
                        LsDeviceInfo mLsDeviceInfo = new LsDeviceInfo();

                        mLsDeviceInfo.setDeviceId(BroadCastId);
                        mLsDeviceInfo.setDeviceSn(DeviceSN);
                        mLsDeviceInfo.setDeviceName("");
                        mLsDeviceInfo.setMacAddress(strMac);
                        // In this branch the MAC address serves as password, MAC and broadcast ID
                        // alike.
                        mLsDeviceInfo.setPassword(strMac);
                        mLsDeviceInfo.setDeviceType("04");

                        mLsDeviceInfo.setBroadcastID(strMac);
                        mLsDeviceInfo.setModelNumber("");
                        mLsDeviceInfo.setSoftwareVersion("");
                        mLsDeviceInfo.setHardwareVersion(HardwareVersion);
                        mLsDeviceInfo.setFirmwareVersion(strFirmwareVersion);
                        mLsDeviceInfo.setManufactureName("GSH");
                        mLsDeviceInfo.setSystemId(null);

                        wristbandDatabaseHelper.insertUserWristbandInfo(strLastUpdated, mLsDeviceInfo);
                    }
                }
            }

        }
        catch (Exception e)
        {
            // Any failure ends the loop at that element; rows already inserted, and the earlier
            // delete, stay in effect.
            Log.d(TAG, "getNewUserKey error: " + e.toString());
            e.printStackTrace();
        }
        return strResult;
    }

    /**
     * Reads the ID from its end two characters at a time and joins the pairs with colons. With an
     * odd length the first character is dropped, e.g. "ABC" gives "BC"; an empty ID gives "".
     */
    private String deviceIdToMacAddress(String deviceId)

    {
        StringBuilder macAddress = new StringBuilder();
        if (deviceId.length() > 0)
        {
            for (int iLoop = deviceId.length() - 2; iLoop >= 0; iLoop = iLoop - 2)
            {
                if (macAddress.length() == 0)
                {
                    macAddress = new StringBuilder(deviceId.substring(iLoop, iLoop + 2));
                }
                else
                {
                    macAddress.append(":");
                    macAddress.append(deviceId.substring(iLoop, iLoop + 2));
                }
            }
        }
        return macAddress.toString();
    }

    // 前後對調, e.g. 00000100 --> 00010000
    private String passwordLittleEndian(String password)
    {
        StringBuilder passwordLE = new StringBuilder();
        if (password.length() == 8)
        {
            for (int iLoop = password.length() - 2; iLoop >= 0; iLoop = iLoop - 2)
            {
                passwordLE.append(password.substring(iLoop, iLoop + 2));
            }
        }
        return passwordLE.toString();
    }
}
