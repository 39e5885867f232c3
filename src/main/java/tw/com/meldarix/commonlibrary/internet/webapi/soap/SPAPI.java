/*
 * Wraps the SP.asmx SOAP service. Each public method builds a map of parameter names to values,
 * encrypts the login credentials through encryptIFNeed, and hands the map to the inherited call,
 * which answers on the request's thread. Every callback first checks for status -2; if it sees it,
 * it shows the security-expired dialog and returns without ever calling the caller's listener.
 * Otherwise it reads the "<method>Result" code with getSoapResult and pulls extra fields only when
 * that code is "0". It then posts the code and an extra map to the listener on the main thread.
 * Parameter names are sent exactly as written, so their case differs between methods (userAccount
 * versus UserAccount).
 */
package tw.com.meldarix.commonlibrary.internet.webapi.soap;

import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

import tw.com.meldarix.wghserieslibrary.entity.DeviceInfo;

/**
 * SP API
 *
 */
public class SPAPI extends SoapAPI {

    /**
     * Passes the SSL context to SoapAPI, whose constructor builds this wrapper's endpoint from
     * getWebName before this body runs.
     */
    public SPAPI(SSLContext sslContext) {
        super(sslContext);
    }

    @Override
    protected String getWebName() {
        // Called while SoapAPI's constructor is still running, so it must stay a constant and read
        // no fields of this class.
        return "SP.asmx";
    }

    /**
     * Method: SetMobileVerification
     * 設定行動電話認證標記
     *
     * @param username         登入帳號
     * @param password         登入密碼
     * @param mobileNo         行動電話
     * @param verificationFlag 驗證通知
     * @param listener         done listener
     */
    public void setMobileVerification(String username, String password, String mobileNo, String verificationFlag, SoapRequestFinish listener) {
        final String methodName = "SetMobileVerification";
        HashMap<String, Object> params = new HashMap<>();
        // The account, password and phone number are encrypted; verificationFlag is sent as given.
        params.put("username", encryptIFNeed(username));
        params.put("password", encryptIFNeed(password));
        params.put("mobileNo", encryptIFNeed(mobileNo));
        params.put("verificationFlag", verificationFlag);

        call(methodName, params, new SoapResponseListener() {
            @Override
            public void onResponseResult(int resultCode, String jsonStr, SoapObject result) {
                // Status -2 ends the callback here, so the listener gets no call at all for this
                // request.
                if (isSecurityException(resultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String returnCode = getSoapResult(result, methodName);

                // This method has no extra data, so the listener always gets an empty map.
                runOnUiThread(listener, methodName, returnCode, new HashMap<>());
            }
        });
    }

    /**
     * Method: AddUserKeyByUser
     * 使用者申請裝置
     *
     * @param username     登入帳號
     * @param password     登入密碼
     * @param serialNumber SerialNumber
     * @param lastUpdated  LastUpdated
     * @param listener     done listener
     */
    public void addUserKeyByUser(String username, String password, String serialNumber, String lastUpdated, SoapRequestFinish listener) {
        final String methodName = "AddUserKeyByUser";
        HashMap<String, Object> params = new HashMap<>();
        params.put("userAccount", encryptIFNeed(username));
        params.put("password", encryptIFNeed(password));
        // DeviceId is sent empty, and UserKey and PasswordForApp are sent as the string "0";
        // addUserKeyByUserA2 fills these from a DeviceInfo instead, with PasswordForApp as an int.
        params.put("DeviceId", "");
        params.put("DeviceSN", serialNumber);
        params.put("UserKey", "0");
        params.put("PasswordForApp", "0");
        params.put("LastUpdated", lastUpdated);

        call(methodName, params, new SoapResponseListener() {
            @Override
            public void onResponseResult(int resultCode, String jsonStr, SoapObject result) {
                if (isSecurityException(resultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String returnCode = getSoapResult(result, methodName);

                String macAddress = "";
                String firmwareVersion = "";
                // result is null only when getSoapResult returned "-1", so inside this branch
                // reading a property from result cannot hit a null result.
                if (returnCode.equals("0")) {
                    String jsonString = result.getProperty("jsonString").toString();
                    try {
                        JSONArray jsonArray = new JSONArray(jsonString);
                        int count = jsonArray.length();
                        if (count > 0) {
                            // Only the last device in the array is used; an empty array leaves
                            // both values as empty strings.
                            JSONObject deviceObj = jsonArray.getJSONObject(count - 1);
                            macAddress = deviceObj.getString("mac");
                            // If "mac" is present but "fw" is missing, getString throws after
                            // macAddress is set, so the listener sees a MAC with an empty firmware
                            // version.
                            firmwareVersion = deviceObj.getString("fw");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Both keys are always present, holding empty strings when the code is not "0" or
                // parsing fails.
                HashMap<String, Object> extra = new HashMap<>();
                extra.put("macAddress", macAddress);
                extra.put("firmwareVersion", firmwareVersion);

                runOnUiThread(listener, methodName, returnCode, extra);
            }
        });
    }

    /**
     * Method: AddUserKeyByUserA2
     * 使用者申請裝置
     *
     * @param username   登入帳號
     * @param password   登入密碼
     * @param deviceInfo {@link DeviceInfo}
     * @param listener   done listener
     */
    public void addUserKeyByUserA2(String username, String password, DeviceInfo deviceInfo, SoapRequestFinish listener) {
        final String methodName = "AddUserKeyByUserA2";
        // The device password's byte pairs are reversed, then the result is parsed as hex. For
        // example, "12345678" becomes "78563412", which is 0x78563412 = 2018915346. Values above
        // 0x7FFFFFFF wrap to negative through the int cast, so "FFFFFFFF" is sent as -1. A
        // password whose length is not 8 yields an empty string, and parseLong then throws
        // NumberFormatException before any request is made.
        int passwordForApp = (int) Long.parseLong(passwordLittleEndian(deviceInfo.getPassword()), 16);
        HashMap<String, Object> params = new HashMap<>();
        params.put("userAccount", encryptIFNeed(username));
        params.put("password", encryptIFNeed(password));
        params.put("DeviceId", deviceInfo.getDeviceId());
        params.put("DeviceSN", deviceInfo.getSerialNumber());
        params.put("UserKey", deviceInfo.getBroadcastId());
        params.put("PasswordForApp", passwordForApp);
        // Every space in the timestamp is replaced with 'T', joining the date and time parts into
        // one token.
        params.put("LastUpdated", deviceInfo.getLastUpdated().replace(" ", "T"));

        call(methodName, params, new SoapResponseListener() {
            @Override
            public void onResponseResult(int resultCode, String jsonStr, SoapObject result) {
                if (isSecurityException(resultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String returnCode = getSoapResult(result, methodName);

                runOnUiThread(listener, methodName, returnCode, new HashMap<>());
            }
        });
    }

    /**
     * 密碼字串(Big-Endian) <-> 裝置密碼(Little-Endian)
     *
     * @param password 密碼字串(Big-Endian)
     * @return 裝置密碼(Little-Endian)
     */
    private String passwordLittleEndian(String password) {
        // Only an 8-character input is reordered: "AABBCCDD" gives "DDCCBBAA". Any other length,
        // including empty, returns an empty string.
        StringBuilder sb = new StringBuilder();
        if (password.length() == 8) {
            // i takes the values 6, 4, 2 and 0, so substring(i, i + 2) appends the 2-character
            // pairs from last to first.
            for (int i = password.length() - 2; i >= 0; i -= 2) {
                sb.append(password.substring(i, i + 2));
            }
        }
        return sb.toString();
    }

    /**
     * Method: AddWristbandInfoV2
     * 新增手環裝置資料。
     *
     * @param username        登入帳號
     * @param password        登入密碼
     * @param firmwareVersion 韌體版本
     * @param macAddress      mac address
     * @param createDate      建立日期
     * @param listener        done listener
     */
    public void addWristbandInfoV2(String username, String password, String firmwareVersion, String macAddress, String createDate, SoapRequestFinish listener) {
        final String methodName = "AddWristbandInfoV2";
        HashMap<String, Object> params = new HashMap<>();
        params.put("UserAccount", encryptIFNeed(username));
        params.put("Password", encryptIFNeed(password));
        params.put("MacAddress", macAddress);
        // The MAC address doubles as the DeviceID, both here and in updateWristbandInfoV2.
        params.put("DeviceID", macAddress);
        params.put("FirmwareVersion", firmwareVersion);
        params.put("Type", "");
        params.put("CreateDate", createDate);

        call(methodName, params, new SoapResponseListener() {
            @Override
            public void onResponseResult(int resultCode, String jsonStr, SoapObject result) {
                if (isSecurityException(resultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String returnCode = getSoapResult(result, methodName);

                runOnUiThread(listener, methodName, returnCode, new HashMap<>());
            }
        });
    }

    /**
     * Method: UpdateWristbandInfoV2
     * 更新手環裝置資料。
     *
     * @param username        登入帳號
     * @param password        登入密碼
     * @param firmwareVersion 韌體版本
     * @param macAddress      mac address
     * @param lastUpdated     最後更新時間字串
     * @param listener        done listener
     */
    public void updateWristbandInfoV2(String username, String password, String firmwareVersion, String macAddress, String lastUpdated, SoapRequestFinish listener) {
        final String methodName = "UpdateWristbandInfoV2";
        HashMap<String, Object> params = new HashMap<>();
        params.put("UserAccount", encryptIFNeed(username));
        params.put("Password", encryptIFNeed(password));
        params.put("MacAddress", macAddress);
        params.put("DeviceID", macAddress);
        params.put("FirmwareVersion", firmwareVersion);
        params.put("Type", "");
        params.put("LastUpdated", lastUpdated);

        call(methodName, params, new SoapResponseListener() {
            @Override
            public void onResponseResult(int resultCode, String jsonStr, SoapObject result) {
                if (isSecurityException(resultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String returnCode = getSoapResult(result, methodName);

                String resultMessage = "";
                // Message is read only on success; any other code gives an empty resultMessage.
                if (returnCode.equals("0")) {
                    resultMessage = result.getProperty("Message").toString();
                }
                HashMap<String, Object> extra = new HashMap<>();
                extra.put("resultMessage", resultMessage);
                // The resultMessage key is always present, so listeners need not check for it.
                runOnUiThread(listener, methodName, returnCode, extra);
            }
        });
    }

    /**
     * Method: DeleteWristbandInfo
     * 刪除手環裝置資料。
     *
     * @param username    登入帳號
     * @param password    登入密碼
     * @param macAddress  mac address
     * @param lastUpdated 最後更新時間字串
     * @param listener    done listener
     */
    public void deleteWristbandInfo(String username, String password, String macAddress, String lastUpdated, SoapRequestFinish listener) {
        final String methodName = "DeleteWristbandInfo";
        HashMap<String, Object> params = new HashMap<>();
        params.put("UserAccount", encryptIFNeed(username));
        params.put("Password", encryptIFNeed(password));
        // Unlike the add and update calls, only the MAC address and timestamp identify the
        // wristband here.
        params.put("MacAddress", macAddress);
        params.put("LastUpdated", lastUpdated);

        call(methodName, params, new SoapResponseListener() {
            @Override
            public void onResponseResult(int resultCode, String jsonStr, SoapObject result) {
                if (isSecurityException(resultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String returnCode = getSoapResult(result, methodName);

                runOnUiThread(listener, methodName, returnCode, new HashMap<>());
            }
        });
    }

    /**
     * Method: DeleteUserKeyByUser
     * 使用者刪除裝置。
     *
     * @param username    登入帳號
     * @param password    登入密碼
     * @param deviceId    DeviceId
     * @param lastUpdated 最後更新時間字串
     * @param listener    done listener
     */
    public void deleteUserKeyByUser(String username, String password, String deviceId, String lastUpdated, SoapRequestFinish listener) {
        final String methodName = "DeleteUserKeyByUser";
        HashMap<String, Object> params = new HashMap<>();
        params.put("userAccount", encryptIFNeed(username));
        params.put("password", encryptIFNeed(password));
        // Only DeviceId identifies the device here, not the DeviceSN sent when it was added.
        params.put("DeviceId", deviceId);
        params.put("LastUpdated", lastUpdated);

        call(methodName, params, new SoapResponseListener() {
            @Override
            public void onResponseResult(int resultCode, String jsonStr, SoapObject result) {
                if (isSecurityException(resultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String returnCode = getSoapResult(result, methodName);

                runOnUiThread(listener, methodName, returnCode, new HashMap<>());
            }
        });
    }

    /**
     * Method: GetServiceProviders_v2
     * 帳號取得所屬SP資訊(v2)
     *
     * @param account  會員帳號或公司帳號序號
     * @param password 會員或公司密碼
     * @param language 語系
     * @param listener listener
     */
    public void getServiceProvidersV2(String account, String password, String language, SoapRequestFinish listener) {
        final String methodName = "GetServiceProviders_v2";
        HashMap<String, Object> params = new HashMap<>();
        // The account goes under the parameter name "id" and is encrypted like the password;
        // language is sent in plain form.
        params.put("id", encryptIFNeed(account));
        params.put("password", encryptIFNeed(password));
        params.put("language", language);

        call(methodName, params, new SoapResponseListener() {
            @Override
            public void onResponseResult(int resultCode, String jsonStr, SoapObject result) {
                if (isSecurityException(resultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String returnCode = getSoapResult(result, methodName);
                String spList = "";
                if (returnCode.equals("0")) {
                    // The property's string form is passed on as is, with no decryption, unlike
                    // the reply read in SpidPrefixWordAPI.
                    spList = result.getProperty("SPList").toString();
                }

                HashMap<String, Object> extra = new HashMap<>();
                // The service-provider list text is handed over under the key "infoXml", and is
                // empty unless the code is "0".
                extra.put("infoXml", spList);
                runOnUiThread(listener, methodName, returnCode, extra);
            }

        });
    }
}
