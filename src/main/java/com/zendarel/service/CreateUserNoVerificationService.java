/*
 * Registers a new member through a SOAP call and broadcasts the outcome. onHandleIntent takes the
 * first MemberData from the "MemberData" array extra and the "verification" int. createNewUser
 * builds the request, encrypting most member fields with CryptoUtil, sends it, and returns the
 * service's numeric result code as text. onHandleIntent broadcasts that text under "result" and
 * strMessage under "Message". Both methods use the strMessage field, so createNewUser has to
 * finish before the message is read, and the order of the putExtra calls ensures this.
 */
package com.zendarel.service;

import android.content.Intent;
import android.os.Parcelable;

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

public class CreateUserNoVerificationService extends MainService {
    /**
     * This field is set only when a response is parsed. If a call fails, it is null.
     */
    public String strMessage;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra gives null, and an empty array has no element 0. Either one makes
        // createNewUser throw inside its try, so the broadcast carries "" as the result.
        Parcelable aParcelable[] = intent.getParcelableArrayExtra("MemberData");
        // Defaults to 0 when the caller sends no "verification" extra.
        int verification = intent.getIntExtra("verification", 0);
        Intent localIntent = new Intent();
        localIntent.setAction("WowGoHealth_CREATE_NEW_USER_SERVICE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // createNewUser runs while this extra is built, so the strMessage read next already holds
        // the message from this call.
        localIntent.putExtra("result", createNewUser(aParcelable, verification));
        localIntent.putExtra("Message", strMessage);
        sendBroadcast(localIntent);
    }

    private String createNewUser(Parcelable aParcelable[], int verification) {
        String result = "";
        // Cleared first so that a message left by an earlier intent handled by this instance is
        // never broadcast for this one.
        strMessage = null;
        try {
            // Only the first element of the array is used, and any further MemberData entries are
            // ignored.
            MemberData memberData = (MemberData) aParcelable[0];
            SoapObject soapObjectRequest = new SoapObject("http://tempuri.org/", "CreateUserNoVerificationEncryptedV2");
                /*將需要傳遞的參數都塞進soapObjectRequest，並且要給定參數名稱，參數的型態是什麼*/
            PropertyInfo property = new PropertyInfo();
            property.setName("Username");
            property.setValue(CryptoUtil.getInstance().encrypt(memberData.getAccount()));
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("FirstName");
            property.setValue(CryptoUtil.getInstance().encrypt(memberData.getName()));
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("DisplayName");
            property.setValue(CryptoUtil.getInstance().encrypt(memberData.getNickname()));
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("isMale");
            property.setValue(CryptoUtil.getInstance().encrypt(memberData.getGender()));
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("isAgreement");
            // Agreement is sent as a Boolean rather than as an encrypted string.
            property.setValue(Boolean.valueOf(memberData.getAgreement()));
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("Cell");
            property.setValue(CryptoUtil.getInstance().encrypt(memberData.getPhone()));
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("Mail");
            property.setValue(CryptoUtil.getInstance().encrypt(memberData.getEmail()));
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("Password");
            property.setValue(CryptoUtil.getInstance().encrypt(memberData.getPassword()));
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("TempPhoto");
            // The photo is passed exactly as getProfileImg returns it, without encryption.
            property.setValue(memberData.getProfileImg());
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("Birthday");
            property.setValue(CryptoUtil.getInstance().encrypt(memberData.getBirthDayForWS()));
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("Add_secCode");
            // The area id is also sent as-is, without encryption.
            property.setValue(memberData.getAreaID());
            soapObjectRequest.addProperty(property);

            property = new PropertyInfo();
            property.setName("code");
            property.setValue(CryptoUtil.getInstance().encrypt(memberData.getSerialNumber()));
            soapObjectRequest.addProperty(property);

            JSONObject obj = new JSONObject();
            // The verification flag is sent as a one-element JSON array holding a string value, so
            // verification 1 becomes [{"MobileIsVerified":"1"}].
            obj.put("MobileIsVerified", verification + "");
            JSONArray array = new JSONArray();
            array.put(obj);
            String jsonData = array.toString();
            property = new PropertyInfo();
            property.setName("JsonData");
            property.setValue(jsonData);
            soapObjectRequest.addProperty(property);

            /*SoapEnvelope:SOAP的訊息結構，將SoapObject塞進SoapEnvelope內*/
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.bodyOut = soapObjectRequest;
            // dotNet makes ksoap2 write the parameters in the form that .NET ASMX services expect.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(soapObjectRequest);
            MarshalDate marshalDate = new MarshalDate();
            // Registers java.util.Date marshalling with the envelope.
            marshalDate.register(soapEnvelope);

            HttpTransportGolden httpTransportSE = new HttpTransportGolden(
                    "https://cloud1.service.example/WebService/MemberRegister.asmx");
                /*準備Ksoap2物件，將WebService Server的URL設定好*/

            httpTransportSE.call(getApplicationContext(),
                    "http://tempuri.org/CreateUserNoVerificationEncryptedV2",
                    soapEnvelope);
            /*透過call方法，進行遠端呼叫的動作*/
            SoapObject soapObjectResponse = (SoapObject) soapEnvelope.bodyIn;
            // The result element is named after the method plus "Result". A non-numeric value
            // throws NumberFormatException, which the catch turns into an empty result with
            // strMessage still null.
            int Result = Integer.parseInt(soapObjectResponse.getProperty(
                    "CreateUserNoVerificationEncryptedV2" + "Result").toString());
            strMessage = soapObjectResponse.getProperty("Message").toString();

            // Every branch yields the decimal text of the code, so 50 becomes "50" and 7 becomes
            // "7", and the returned string always mirrors the server's integer.
            if (Result == 0) {
                result = "0";
            } else if (Result == 50) {
                result = "50";
            } else if (Result == 51) {
                result = "51";
            } else if (Result == 60) {
                result = "60";
            } else {
                result = String.valueOf(Result);
            }
        } catch (Exception e) {
            // On any failure, result keeps its initial "", which receivers of the broadcast see as
            // the failure value.
            e.printStackTrace();
        }

        return result;
    }
}
