/*
 * Sends a member's profile update to the UpdateUserEncryptedV2 SOAP operation and reports the
 * outcome. The intent handler reads a MemberData parcelable and a "verification" string, then
 * passes both to updateUser. updateUser returns the server's result text, "-2" when the TLS
 * handshake fails, or "-1" for any other failure. For "-2" the handler shows the security-expired
 * dialog. For any other result it broadcasts the text under the ServiceName action, limited to
 * this app's package.
 */
package com.zendarel.service;

import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.MemberData;

/**
 * 更新使用者帳號資訊(加密)v2 的服務項目 <br>
 */
public class UpdateUserEncryptedV2Service extends MainService {

    /**
     * 服務名稱
     */
    public static final String ServiceName = "WowGoHealth_UPDATE_USER_ENCRYPTEDV2_SERVICE";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If the extra is missing, the cast in updateUser still succeeds on null, but
        // member.getAccount() then throws inside its try, so the broadcast carries "-1".
        MemberData objMemberData = intent.getParcelableExtra("MemberData");
        // Later parsed with Integer.parseInt, so a null or non-numeric value ends the request as
        // "-1" before anything is sent.
        String CellVerify = intent.getStringExtra("verification");
        String result = updateUser(objMemberData, CellVerify);
        // "-2" comes only from the SSLHandshakeException branch, and in that case no broadcast is
        // sent, so listeners receive no result.
        if ("-2".equals(result)) {
            showSecurityExpiredDialog();
        } else {
            Intent localIntent = new Intent();
            localIntent.setAction(ServiceName);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Restricting the broadcast to this package keeps other apps from receiving the
            // result.
            localIntent.setPackage(getPackageName());
            localIntent.putExtra("result", result);
            sendBroadcast(localIntent);
        }
    }

    /**
     * Builds a request with twelve properties in a fixed order. Ten are member fields passed
     * through CryptoUtil's encrypt, Add_sec is the raw area ID, and CellVerify is an int. It then
     * posts the request and reads back one result property.
     */
    private String updateUser(Parcelable objMemberData, String CellVerify) {
        final String functionName = "UpdateUserEncryptedV2";
        String result = null;
        try {
            MemberData member = (MemberData) objMemberData;
            // Create request
            SoapObject request = new SoapObject("http://tempuri.org/", functionName);

            // Property which holds input parameters
            PropertyInfo paramPI = new PropertyInfo();
            paramPI.setName("Username");
            paramPI.setValue(CryptoUtil.getInstance().encrypt(member.getAccount()));
            request.addProperty(paramPI);

            paramPI = new PropertyInfo();
            paramPI.setName("FirstName");
            paramPI.setValue(CryptoUtil.getInstance().encrypt(member.getName()));
            request.addProperty(paramPI);

            paramPI = new PropertyInfo();
            paramPI.setName("DisplayName");
            paramPI.setValue(CryptoUtil.getInstance().encrypt(member.getNickname()));
            request.addProperty(paramPI);

            paramPI = new PropertyInfo();
            paramPI.setName("isMale");
            paramPI.setValue(CryptoUtil.getInstance().encrypt(member.getGender()));
            request.addProperty(paramPI);

            paramPI = new PropertyInfo();
            paramPI.setName("Cell");
            paramPI.setValue(CryptoUtil.getInstance().encrypt(member.getPhone()));
            request.addProperty(paramPI);

            paramPI = new PropertyInfo();
            paramPI.setName("Mail");
            paramPI.setValue(CryptoUtil.getInstance().encrypt(member.getEmail()));
            request.addProperty(paramPI);

            paramPI = new PropertyInfo();
            paramPI.setName("Password");
            paramPI.setValue(CryptoUtil.getInstance().encrypt(member.getPassword()));
            request.addProperty(paramPI);

            paramPI = new PropertyInfo();
            paramPI.setName("TempPhoto");
            paramPI.setValue(CryptoUtil.getInstance().encrypt(member.getProfileImg()));
            request.addProperty(paramPI);

            paramPI = new PropertyInfo();
            paramPI.setName("oldPwd");
            paramPI.setValue(CryptoUtil.getInstance().encrypt(member.getOldPassword()));
            request.addProperty(paramPI);

            paramPI = new PropertyInfo();
            paramPI.setName("Birthday");
            paramPI.setValue(CryptoUtil.getInstance().encrypt(member.getBirthDayForWS()));
            request.addProperty(paramPI);

            paramPI = new PropertyInfo();
            // Add_sec is the only member field sent without passing through encrypt.
            paramPI.setName("Add_sec");
            paramPI.setValue(member.getAreaID());
            request.addProperty(paramPI);

            paramPI = new PropertyInfo();
            paramPI.setName("CellVerify");
            // Sent as an int, not a string, so a value like "1" goes out as the number 1.
            paramPI.setValue(Integer.parseInt(CellVerify));
            request.addProperty(paramPI);

            // Create envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            // ksoap2's dotNet flag formats the body for an ASP.NET-style service, matching the
            // tempuri.org namespace used above.
            envelope.dotNet = true;
            // Set output SOAP object
            envelope.setOutputSoapObject(request);
            // Create HTTP call object
            MarshalDate md = new MarshalDate();
            md.register(envelope);
            HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://api.example/WebService/MemberRegister.asmx");

            // The SOAPAction header is the namespace plus the operation name, and it must match
            // what the service expects.
            androidHttpTransport.call("http://tempuri.org/" + functionName, envelope);

            SoapObject soapObject = (SoapObject) envelope.bodyIn;
            // The reply property name is the operation name plus "Result", here
            // "UpdateUserEncryptedV2Result". If bodyIn is a fault rather than a SoapObject, the
            // cast throws and the result becomes "-1".
            result = soapObject.getProperty(functionName + "Result").toString();

            Log.i("updateUserServiceV2", "result = " + result);
        } catch (SSLHandshakeException se) {
            // This catch must come before the general Exception catch, because Java rejects a
            // subclass catch placed after its superclass.
            result = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            result = "-1";
        }
        return result;
    }
}
