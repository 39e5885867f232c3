/*
 * Downloads the user's profile from a SOAP web service, copies parts of it into the local database
 * and broadcasts it within this app's package. onHandleIntent resets the md and serialNo fields.
 * getUserInfo then fills them while settling the result code, and the broadcast carries the code,
 * md and serialNo. Most response fields are encrypted and decrypted one by one, and the birthday
 * is reshaped by BirthdayNormalType. Database writes already made stay in place when a later step
 * throws and the result becomes "".
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.zendarel.utility.MainService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.MemberData;

public class GetUserInfoEncryptedService extends MainService {

    public static final String ServiceName = "WowGoHealth_GET_USER_INFO_SERVICE";
    private static final String TAG = "GetUserInfoEncryptedService";
    /**
     * Filled by getUserInfo; for each intent it starts as an empty MemberData whose numbers are
     * zero.
     */
    public MemberData md;
    /**
     * Stays null unless code "0" arrives and SerialNo decrypts.
     */
    private String serialNo;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        md = new MemberData("", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", 0, 0, 0, 0);

        Intent mIntent = new Intent();
        mIntent.setAction(ServiceName);
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.setPackage(getPackageName());
        // Cleared so a value from the previous intent is not broadcast again.
        serialNo = null;
        String result = getUserInfo();
        mIntent.putExtra("result", result);
        mIntent.putExtra("data", md);
        mIntent.putExtra("serialNo", serialNo);
        sendBroadcast(mIntent);
    }

    /**
     * Code "0" fills md fully and "4" fills only the birthday. "2" is kept, any other answer
     * becomes "1", and an exception gives "".
     */
    public String getUserInfo() {
        String result = "";

        try {

            SoapObject rpc = new SoapObject("http://tempuri.org/", "GetUserInfoEncryptedV2");
            PropertyInfo prop_userAccount = new PropertyInfo();
            prop_userAccount.setName("userAccount");
            prop_userAccount.setValue(userinfo.getEncryptUserName());
            rpc.addProperty(prop_userAccount);

            PropertyInfo prop_password = new PropertyInfo();
            prop_password.setName("password");
            prop_password.setValue(userinfo.getEncryptUserPwd());
            rpc.addProperty(prop_password);

            Log.d(TAG, "rpc = " + rpc.getName());
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.bodyOut = rpc;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(rpc);

            MarshalDate marshalDate = new MarshalDate();
            marshalDate.register(envelope);

            HttpTransportGolden mTransportGolden = new HttpTransportGolden("https://cloud1.health-service.example/WebService/MemberRegister.asmx");
            mTransportGolden.call(getApplicationContext(), "http://tempuri.org/GetUserInfoEncryptedV2", envelope);

            SoapObject result1 = (SoapObject) envelope.bodyIn;
            result = result1.getProperty("GetUserInfoEncryptedV2" + "Result").toString();
            Log.i(TAG, "result = " + result);
            if ("0".equals(result)) {
                String accountname = "";
                String name = "";
                String display_nickname = "";
                String gender = "";
                String birthday = "";
                String location = "";
                String phone = "";
                String email = "";
                String img_url = "";
                String img_filename = "";
                accountname = CryptoUtil.getInstance().decrypt(result1.getProperty("Username").toString());//帳號
                birthday = CryptoUtil.getInstance().decrypt(result1.getProperty("birthday").toString()); //生日
                birthday = BirthdayNormalType(birthday);
                name = CryptoUtil.getInstance().decrypt(result1.getPrimitivePropertySafelyAsString("FirstName"));//姓名
                display_nickname = CryptoUtil.getInstance().decrypt(result1.getProperty("DisplayName").toString().trim());//暱稱
                gender = CryptoUtil.getInstance().decrypt(result1.getProperty("isMale").toString());//性別
                phone = CryptoUtil.getInstance().decrypt(result1.getPrimitivePropertySafelyAsString("Cell"));//手機號碼
                email = CryptoUtil.getInstance().decrypt(result1.getPrimitivePropertySafelyAsString("Mail"));//email
                // add_secCode is the only field read here without decryption; further down it is
                // parsed as an area number.
                location = result1.getProperty("add_secCode").toString();//所在區域
                img_url = CryptoUtil.getInstance().decrypt(result1.getProperty("imgProfileUrl").toString()); //照片url
                img_filename = CryptoUtil.getInstance().decrypt(result1.getProperty("imgProfileFile").toString()); //照片filename
                serialNo = CryptoUtil.getInstance().decrypt(result1.getProperty("SerialNo").toString());
                // Serial number and birthday are written to the database before any md field is
                // set.
                dbHelper.updateSerialNo(userinfo.getUserId(), serialNo);
                /**
                 * 更新生日到 db
                 */
                dbHelper.updateBirthdayInUserTable(userinfo.getUserId(), birthday);

                md.setAccount(accountname);
                md.setName(name);
                md.setNickname(display_nickname);
                // Writes the display name only when it differs from the cached one.
                if (!display_nickname.equals(userinfo.getUserDisplayName())) {
                    dbHelper.updateUserDisplayNameByUserId(userinfo.getUserId(), display_nickname);

                }
                md.setGender(gender);
                try { // phone and email are only set when JsonData can be read
                    String jsonData = result1.getPrimitiveProperty("JsonData").toString();

                    // Only the first JSON object is read. A missing key or bad JSON drops into the
                    // inner catch, leaving phone and email unset while the rest of the profile
                    // carries on.
                    JSONArray json = new JSONArray(jsonData);
                    JSONObject object = json.getJSONObject(0);
                    String passwordAlert = object.getString("PasswordChangedAlert");
                    String mobileVerification = object.getString("MobileVerification");
                    dbHelper.updateMobileVerification(userinfo.getUserId(), mobileVerification);
                    md.setPhone(phone);
                    md.setEmail(email);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                md.setBirthDay(birthday);
                // The profile URL is the base URL plus the file name; for example, a base ending
                // in "/img/" and "a.jpg" give a URL whose last segment is "a.jpg".
                img_url = img_url + img_filename;
                md.setProfileImg(img_url);
                // Only URLs containing "http" and a slash are cached, and the text after the last
                // slash becomes the stored picture's name.
                if (img_url.contains("http") && img_url.contains("/")) {
                    String img_filename_only = img_url.substring(img_url.lastIndexOf("/") + 1);
                    // Skips the download when a picture with that name is already stored.
                    if (!dbHelper.CheckPicExist(img_filename_only)) {
                        /**
                         * save profile image to db
                         */
                        try {
                            byte[] image = commfunc.getImageByteFromURL(img_url);
                            if (image != null) {
                                // Stored as Base64 text. A null image leaves the store untouched,
                                // and a failure here is caught locally without changing the result
                                // code.
                                String encoded = Base64.encodeToString(image, Base64.DEFAULT);
                                dbHelper.InsertOrUpdatePic(img_filename_only, encoded);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs whether or not a picture was downloaded.
                    dbHelper.updateUserProfileImgUrlByUserName(md.getAccount(), img_url);
                }
                String area[] = MemberData.getAreaArray();
                int location_num = Integer.parseInt(location);
                // Valid codes run from 1400 to 1400 plus the area count minus one. With 10 areas,
                // "1405" selects area[5] and "1500" falls back to area[0]. A non-numeric code
                // throws and makes the result "".
                if (!(location_num >= 1400 && location_num <= 1400 + area.length - 1))
                    location_num = 1400;//不在區間內時使用第一個區域
                    // Runs for every code "0" answer, not only after the fallback.
                    md.setArea(area[location_num - 1400]);

            } else if ("4".equals(result)) {
                // Code "4" still carries a birthday, and it is the only field copied into md.
                String birthday = CryptoUtil.getInstance().decrypt(result1.getProperty("birthday").toString()); //生日
                md.setBirthDay(BirthdayNormalType(birthday));
            } else if ("2".equals(result)) {
                result = "2";
            } else {
                result = "1";
            }


        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Builds yyyy/MM/dd from characters 0–3, 5–6 and 8–9, ignoring the separators and anything
     * past the tenth character; e.g. "1990-03-15T00:00:00" becomes "1990/03/15". Input shorter
     * than 10 characters throws StringIndexOutOfBoundsException.
     */
    private String BirthdayNormalType(String birthday) {
        String birth_year = "", birth_month = "", birth_date = "";
        birth_year = "" + birthday.substring(0, 4);
        birth_year = birth_year + "/";
        birth_month = birthday.substring(5, 7);
        birth_month = birth_month + "/";
        birth_date = birthday.substring(8, 10);
        birthday = birth_year + birth_month + birth_date;
        return birthday;
    }
}
