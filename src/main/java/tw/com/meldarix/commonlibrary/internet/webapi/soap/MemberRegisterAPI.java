/*
 * Wraps the member-account operations of a SOAP web service: uploading a profile picture,
 * registering a member, reading and deleting a member, sending a verification mail, and storing or
 * reading per-type measurement counts. Every public method follows the same path. It fills a
 * HashMap of named SOAP parameters, passing the account, the password and most personal fields
 * through encryptIFNeed. It then hands the map to the inherited call with a listener, which turns
 * the reply into a result code plus an extra map for the caller. When the reply status is a
 * security exception, the listener shows the expiry dialog and returns, so the caller's callback
 * is not invoked at all in that case; otherwise the callback is reached through runOnUiThread with
 * the method name, the result string from getSoapResult and the extra map. The private
 * parseMemberData is shared by both user-info reads and maps the reply's properties onto a
 * MemberData, decrypting most of them through decryptIFNeed.
 */
package tw.com.meldarix.commonlibrary.internet.webapi.soap;

import android.content.Context;

import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;

import tw.com.meldarix.commonlibrary.R;
import tw.com.meldarix.wghserieslibrary.entity.MemberData;

/**
 * Holds no state of its own; the SSLContext given to the constructor goes straight to SoapAPI.
 */
public class MemberRegisterAPI extends SoapAPI {

    public MemberRegisterAPI(SSLContext sslContext) { super(sslContext); }

    //上傳頭像
    public void uploadProfileImageToTempEncrypted(String account, byte[] imgData, final SoapRequestFinish callback){
        // METHOD_NAME is final so the anonymous listener can use it; the same name is passed to
        // call, getSoapResult and runOnUiThread.
        final String METHOD_NAME = "UploadProfileImageToTempEncrypted";

        HashMap<String, Object> map = new HashMap<>();
        map.put("fileName", account);
        // The raw bytes are Base64-encoded first and only the encoded text goes through
        // encryptIFNeed, so the server always gets a string; the account doubles as the file name.
        map.put("pic", encryptIFNeed(Base64.encode(imgData)));

        call(METHOD_NAME, map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int status, String message, SoapObject soapObject) {
                // On a security exception the callback is skipped entirely rather than called with
                // an error code, and the same guard opens every listener in this class.
                if (isSecurityException(status)){
                    showSecurityExpiredDialog();
                    return;
                }

                String result = getSoapResult(soapObject, METHOD_NAME);
                // This call carries no extra data, so an empty map is passed and the caller reads
                // only the result string.
                runOnUiThread(callback, METHOD_NAME, result, new HashMap<String, Object>());
            }
        });
    }

    //會員註冊
    public void createUserNoVerificationEncryptedV2(final Context context, MemberData memberData, int mobileIsVerified, final SoapRequestFinish callback){
        final String METHOD_NAME = "CreateUserNoVerificationEncryptedV2";

        // The payload is a one-element array holding one object, e.g. mobileIsVerified 1 gives
        // [{"MobileIsVerified":"1"}], with the flag sent as a string; if put throws, the array
        // stays empty and "[]" is sent.
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("MobileIsVerified", String.valueOf(mobileIsVerified));
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("Username", encryptIFNeed(memberData.getAccount()));
        map.put("FirstName", encryptIFNeed(memberData.getName()));
        map.put("DisplayName", encryptIFNeed(memberData.getNickname()));
        map.put("isMale", encryptIFNeed(memberData.getGender()));
        // isAgreement, TempPhoto and Add_secCode go out exactly as MemberData returns them,
        // without encryptIFNeed, unlike the fields around them.
        map.put("isAgreement", memberData.getAgreement());
        map.put("Cell", encryptIFNeed(memberData.getPhone()));
        map.put("Mail", encryptIFNeed(memberData.getEmail()));
        map.put("Password", encryptIFNeed(memberData.getPassword()));
        map.put("TempPhoto", memberData.getProfileImg());
        map.put("Birthday", encryptIFNeed(memberData.getBirthDayForWS()));
        map.put("Add_secCode", memberData.getAreaID());
        map.put("code", encryptIFNeed(memberData.getSerialNumber()));
        map.put("JsonData", jsonArray.toString());

        call(METHOD_NAME, map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int status, String message, SoapObject soapObject) {
                if (isSecurityException(status)){
                    showSecurityExpiredDialog();
                    return;
                }

                String result = getSoapResult(soapObject, METHOD_NAME);

                String errorMessage = "";
                // Codes "0" and "-1" leave the message empty; "50" and "60" take local strings
                // from context, and any other code takes the server's own Message property, e.g.
                // result "60" yields the invalid-or-expired-serial text.
                if (!(result.equals("0") || result.equals("-1"))) {
                    switch (result) {
                        case "50": // 帳號重複
                            errorMessage = context.getString(R.string.error_message_duplicate_account);
                            break;
                        case "60": // 序號錯誤
                            errorMessage = context.getString(R.string.error_message_invalid_or_expired_serial);
                            break;
                        default:
                            errorMessage = soapObject.getProperty("Message").toString();
                            break;
                    }
                }
                // The callback always finds a "Message" key in this map, holding an empty string
                // for results 0 and -1.
                HashMap<String, Object> map = new HashMap<>();
                map.put("Message", errorMessage);

                runOnUiThread(callback, METHOD_NAME, result, map);
            }
        });
    }

    //會員註冊V3
    public void createNewUserEncryptedV3(final Context context, MemberData memberData, String appLanguage, final SoapRequestFinish callback){
        // Compared with V2, this call sends TempPhoto through encryptIFNeed, adds the app language
        // and sends no JsonData mobile-verification payload.
        final String METHOD_NAME = "CreateNewUser_V3Encrypted";

        HashMap<String, Object> map = new HashMap<>();
        map.put("Username", encryptIFNeed(memberData.getAccount()));
        map.put("FirstName", encryptIFNeed(memberData.getName()));
        map.put("DisplayName", encryptIFNeed(memberData.getNickname()));
        map.put("isMale", encryptIFNeed(memberData.getGender()));
        map.put("isAgreement", memberData.getAgreement());
        map.put("Cell", encryptIFNeed(memberData.getPhone()));
        map.put("Mail", encryptIFNeed(memberData.getEmail()));
        map.put("Password", encryptIFNeed(memberData.getPassword()));
        map.put("TempPhoto", encryptIFNeed(memberData.getProfileImg()));
        map.put("Birthday", encryptIFNeed(memberData.getBirthDayForWS()));
        map.put("Add_secCode", memberData.getAreaID());
        map.put("code", encryptIFNeed(memberData.getSerialNumber()));
        map.put("language", appLanguage);

        call(METHOD_NAME, map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int status, String message, SoapObject soapObject) {
                if (isSecurityException(status)){
                    showSecurityExpiredDialog();
                    return;
                }

                String result = getSoapResult(soapObject, METHOD_NAME);

                String errorMessage = "";
                // Same mapping as V2: 0 and -1 give no message, 50 and 60 give local strings, and
                // everything else falls back to the reply's Message property.
                if (!(result.equals("0") || result.equals("-1"))) {
                    switch (result) {
                        case "50": // 帳號重複
                            errorMessage = context.getString(R.string.error_message_duplicate_account);
                            break;
                        case "60": // 序號錯誤
                            errorMessage = context.getString(R.string.error_message_invalid_or_expired_serial);
                            break;
                        default:
                            errorMessage = soapObject.getProperty("Message").toString();
                            break;
                    }
                }
                HashMap<String, Object> map = new HashMap<>();
                map.put("Message", errorMessage);

                runOnUiThread(callback, METHOD_NAME, result, map);
            }
        });
    }

    //更新測量次數，順序: 血壓、血糖、體重、體溫、心電圖
    public void updateMeasureTimesSETV2(String account, String password, int[] measureTimes, final SoapRequestFinish callback){
        final String METHOD_NAME = "UPMeasureTimesSETV2";

        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));
        // measureTimes needs at least five entries or an ArrayIndexOutOfBoundsException is thrown
        // before any request; indexes 0 to 4 map to the bp, bg, bw, bt and ecg parameters and go
        // out as plain ints.
        map.put("bpMeasureTimes", measureTimes[0]);
        map.put("bgMeasureTimes", measureTimes[1]);
        map.put("bwMeasureTimes", measureTimes[2]);
        map.put("btMeasureTimes", measureTimes[3]);
        map.put("ecgMeasureTimes", measureTimes[4]);

        call(METHOD_NAME, map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int status, String message, SoapObject soapObject) {
                if (isSecurityException(status)){
                    showSecurityExpiredDialog();
                    return;
                }

                String result = getSoapResult(soapObject, METHOD_NAME);
                runOnUiThread(callback, METHOD_NAME, result, new HashMap<String, Object>());
            }
        });
    }

    //取得測量次數
    public void getMeasureTimesSETV2(String account, String password, final SoapRequestFinish callback){
        final String METHOD_NAME = "GetMeasureTimesSETV2";

        HashMap<String, Object> map = new HashMap<>();
        map.put("id", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));

        call(METHOD_NAME, map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int status, String message, SoapObject soapObject) {
                if (isSecurityException(status)){
                    showSecurityExpiredDialog();
                    return;
                }

                // The map stays empty unless the result is "0", so callers must check the result
                // before reading any count.
                HashMap<String, Object> map = new HashMap<>();

                String result = getSoapResult(soapObject, METHOD_NAME);
                if (result.equals("0")) {
                    int bpMeasureTimes = 0;
                    // Each count falls back to 0 when its text is not an integer; the error is
                    // printed and the remaining counts are still read.
                    String temp = soapObject.getProperty("bpMeasureTimes").toString();
                    try {
                        bpMeasureTimes = Integer.parseInt(temp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    map.put("bpMeasureTimes", bpMeasureTimes);

                    int bgMeasureTimes = 0;
                    temp = soapObject.getProperty("bgMeasureTimes").toString();
                    try {
                        bgMeasureTimes = Integer.parseInt(temp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    map.put("bgMeasureTimes", bgMeasureTimes);

                    int weightMeasureTimes = 0;
                    // The reply's bw and bt properties are stored under weightMeasureTimes and
                    // temperatureMeasureTimes, so these map keys differ from the parameter names
                    // updateMeasureTimesSETV2 sends.
                    temp = soapObject.getProperty("bwMeasureTimes").toString();
                    try {
                        weightMeasureTimes = Integer.parseInt(temp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    map.put("weightMeasureTimes", weightMeasureTimes);

                    int temperatureMeasureTimes = 0;
                    temp = soapObject.getProperty("btMeasureTimes").toString();
                    try {
                        temperatureMeasureTimes = Integer.parseInt(temp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    map.put("temperatureMeasureTimes", temperatureMeasureTimes);

                    int ecgMeasureTimes = 0;
                    temp = soapObject.getProperty("ecgMeasureTimes").toString();
                    try {
                        ecgMeasureTimes = Integer.parseInt(temp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    map.put("ecgMeasureTimes", ecgMeasureTimes);
                }

                runOnUiThread(callback, METHOD_NAME, result, map);
            }
        });
    }

    //取得認證信
    public void sendVerificationEmailV2(String account, String appLanguage, final SoapRequestFinish callback){
        final String METHOD_NAME = "SendVerificationEmailV2";

        HashMap<String, Object> map = new HashMap<>();
        map.put("userAccount", encryptIFNeed(account));
        // Only the account is encrypted; the language goes out as passed.
        map.put("language", appLanguage);

        call(METHOD_NAME, map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int status, String message, SoapObject soapObject) {
                if (isSecurityException(status)){
                    showSecurityExpiredDialog();
                    return;
                }

                String result = getSoapResult(soapObject, METHOD_NAME);
                runOnUiThread(callback, METHOD_NAME, result, new HashMap<String, Object>());
            }
        });

    }

    //讀取會員資料2
    public void getUserInfoEncryptedV2(String account, String password, final SoapRequestFinish callback) {
        final String METHOD_NAME = "GetUserInfoEncryptedV2";

        HashMap<String, Object> map = new HashMap<>();
        map.put("userAccount", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));

        call(METHOD_NAME, map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int status, String message, SoapObject soapObject) {
                if (isSecurityException(status)){
                    showSecurityExpiredDialog();
                    return;
                }

                String result = getSoapResult(soapObject, METHOD_NAME);
                // memberData starts blank, so on any result other than 0 or 4 the callback gets an
                // empty MemberData rather than null.
                MemberData memberData = new MemberData();

                if (result.equals("0")) {
                    memberData = parseMemberData(soapObject);
                }
                else if (result.equals("4")) {
                    //Parse DateOfBirth
                    String birthday = decryptIFNeed(soapObject.getProperty("birthday").toString());
                    // For result "4" only the birthday is read: the first ten characters are kept
                    // and dashes become slashes, so text shaped "yyyy-MM-ddT..." turns into
                    // "yyyy/MM/dd", while shorter text leaves the birthday unset.
                    if (birthday != null && birthday.length() >= 10) {
                        birthday = birthday.substring(0, 10);
                        birthday = birthday.replace("-", "/");
                        memberData.setBirthDay(birthday);
                    }
                }

                HashMap<String, Object> map = new HashMap<>();
                map.put("memberData", memberData);

                runOnUiThread(callback, METHOD_NAME, result, map);
            }
        });
    }

    //讀取會員資料(含會員圖檔內容)
    public void getUserInfoWithPhotoContentEncrypted(String account, String password, final SoapRequestFinish callback) {
        final String METHOD_NAME = "GetUserInfoWithPhotoContentEncrypted";

        HashMap<String, Object> map = new HashMap<>();
        map.put("userAccount", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));

        call(METHOD_NAME, map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int status, String message, SoapObject soapObject) {
                if (isSecurityException(status)){
                    showSecurityExpiredDialog();
                    return;
                }

                String result = getSoapResult(soapObject, METHOD_NAME);
                MemberData memberData = new MemberData();

                if (result.equals("0")) {
                    // Result "0" replaces the blank object with the full parse, which here also
                    // decodes the image bytes when the reply carries imgProfile.
                    memberData = parseMemberData(soapObject);
                }
                else if (result.equals("4")) {
                    //Parse DateOfBirth
                    String birthday = decryptIFNeed(soapObject.getProperty("birthday").toString());
                    if (birthday != null && birthday.length() >= 10) {
                        birthday = birthday.substring(0, 10);
                        birthday = birthday.replace("-", "/");
                        memberData.setBirthDay(birthday);
                    }
                }

                HashMap<String, Object> map = new HashMap<>();
                map.put("memberData", memberData);

                runOnUiThread(callback, METHOD_NAME, result, map);
            }
        });
    }

    /**
     * Builds a fresh MemberData from a successful reply; only the image properties and JsonData
     * are checked with hasProperty before being read, and every other property is read directly.
     */
    private MemberData parseMemberData(SoapObject soapObject) {
        MemberData memberData = new MemberData();

        //Parse Username
        memberData.setAccount(decryptIFNeed(soapObject.getProperty("Username").toString()));

        //Parse DateOfBirth
        String birthday = decryptIFNeed(soapObject.getProperty("birthday").toString());
        if (birthday != null && birthday.length() >= 10) {
            birthday = birthday.substring(0, 10);
            birthday = birthday.replace("-", "/");
            memberData.setBirthDay(birthday);
        }

        //Parse Name
        String name = soapObject.getProperty("FirstName").toString();
        // "anyType{}" is mapped to "" instead of being decrypted; only FirstName, Mail and
        // imgProfile get this check.
        if ("anyType{}".equals(name)) {
            name = "";
        } else {
            name = decryptIFNeed(name);
        }
        memberData.setName(name);

        //Parse Nickname
        String nickname = decryptIFNeed(soapObject.getProperty("DisplayName").toString());
        memberData.setNickname(nickname);

        //Parse Gender
        String gender = decryptIFNeed(soapObject.getProperty("isMale").toString());
        memberData.setGender(gender);

        //Parse Phone
        String phone = decryptIFNeed(soapObject.getProperty("Cell").toString());
        memberData.setPhone(phone);

        //Parse Email
        String email = soapObject.getProperty("Mail").toString();
        if ("anyType{}".equals(email)) {
            email = "";
        } else {
            email = decryptIFNeed(email);
        }
        memberData.setEmail(email);

        //Parse Area
        String area = "";
        String addSecCode = soapObject.getProperty("add_secCode").toString();
        String[] areaArray = MemberData.getAreaArray();
        try {
            int areaArrayLength = areaArray.length;
            int code = Integer.parseInt(addSecCode);
            // Area codes run from 1400 upward, one per entry of getAreaArray, and out-of-range
            // codes fall back to 1400; with five areas, 1403 gives index 3, while 1399 or 1405
            // gives index 0, and non-numeric text throws and also picks entry 0.
            if (code < 1400 || code > (1400 + areaArrayLength - 1)) {
                code = 1400;
            }
            code = code - 1400;
            area = areaArray[code];
        } catch (Exception e) {
            area = areaArray[0];
            e.printStackTrace();
        }
        memberData.setArea(area);

        //Parse Image
        String img = "";
        // The image address is the URL and file name joined with no separator, and only when both
        // properties exist; otherwise it stays "".
        if (soapObject.hasProperty("imgProfileUrl") && soapObject.hasProperty("imgProfileFile")) {
            img = decryptIFNeed(soapObject.getProperty("imgProfileUrl").toString()) + decryptIFNeed(soapObject.getProperty("imgProfileFile").toString());
        }
        memberData.setProfileImg(img);
        if (soapObject.hasProperty("imgProfile") && !"anyType{}".equals(soapObject.getProperty("imgProfile").toString())) {
            // imgProfile is decrypted first and then Base64-decoded into raw bytes, the reverse of
            // the order used by uploadProfileImageToTempEncrypted.
            String imgBounds = decryptIFNeed(soapObject.getProperty("imgProfile").toString());
            byte[] imgData = Base64.decode(imgBounds);
            memberData.setProfileImgBase64(imgData);
        }

        //Parse SerialNumber
        String serialNumber = decryptIFNeed(soapObject.getProperty("SerialNo").toString());
        memberData.setSerialNumber(serialNumber);

        //Parse JsonData
        String passwordChangedAlert = "";
        String mobileVerification = "";
        // Reads the first object of the JsonData array; malformed JSON or a missing key stops
        // reading there, so a value read before the failure is kept and the other stays "".
        if (soapObject.hasProperty("JsonData")) {
            try {
                String jsonData = soapObject.getProperty("JsonData").toString();
                JSONArray jsonArray = new JSONArray(jsonData);
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                passwordChangedAlert = jsonObject.getString("PasswordChangedAlert");
                mobileVerification = jsonObject.getString("MobileVerification");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        memberData.setPasswordChangedAlert(passwordChangedAlert);
        memberData.setMobileVerification(mobileVerification);

        return memberData;
    }

    //刪除會員
    public void deleteUser(String account, String password, final SoapRequestFinish callback){
        final String METHOD_NAME = "DeleteUser";

        HashMap<String, Object> map = new HashMap<>();
        map.put("userAccount", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));

        call(METHOD_NAME, map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int status, String message, SoapObject soapObject) {
                if (isSecurityException(status)){
                    showSecurityExpiredDialog();
                    return;
                }

                String result = getSoapResult(soapObject, METHOD_NAME);
                // Deletion reports only the server's result code; nothing else is read from the
                // reply.
                runOnUiThread(callback, METHOD_NAME, result, new HashMap<String, Object>());
            }
        });
    }


    @Override
    protected String getWebName() {
        // MemberRegister.asmx is the service name this class reports to SoapAPI through this
        // override.
        return "MemberRegister.asmx";
    }
}
