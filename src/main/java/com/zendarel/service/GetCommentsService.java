/*
 * Fetches one comment from the remote history web service by its id, decrypts it and broadcasts it
 * together with the call's result code. onHandleIntent creates the broadcast intent first and
 * hands it to callService, which adds the "comments" extra itself, so the intent has to exist
 * before the call. A "-2" result, from an SSL handshake failure or the server, shows the
 * security-expired dialog and sends nothing.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;

public class GetCommentsService extends MainService {

    public GetCommentsService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra gives -1, which is still sent to the server as commentId.
        int commentId= intent.getIntExtra("commentId", -1);

        // 通知收到伺服器回應
        final Intent broadcast = new Intent();
        broadcast.setAction("WowGoHealth_GET_COMMENTS_SERVICE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());

        // 呼叫伺服器
        String result = callService(broadcast, commentId);

        // 檢查認證失敗
        if ("-2".equals(result)) {
            showSecurityExpiredDialog();
            return;
        }

        broadcast.putExtra("result", result);
        // After an exception the result is "-1" and the intent carries no comments extra, because
        // callService never reached putExtra.
        sendBroadcast(broadcast);
    }

    /**
     * Returns the server code, or "-2" or "-1" from the catch blocks; as a side effect it writes
     * the comment text into the given broadcast intent.
     */
    private String callService(Intent broadcast, int commentId) {

        String result = "";

        try {

            SoapObject request = new SoapObject("http://tempuri.org/", "GetComments");

            PropertyInfo piUserAccount = new PropertyInfo();
            piUserAccount.setName("userAccount");
            piUserAccount.setValue(userinfo.getEncryptUserName());
            request.addProperty(piUserAccount);

            PropertyInfo piPassword = new PropertyInfo();
            piPassword.setName("password");
            piPassword.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(piPassword);

            PropertyInfo piCommentId = new PropertyInfo();
            piCommentId.setName("commentId");
            piCommentId.setValue(commentId);
            request.addProperty(piCommentId);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            MarshalDate marshalDate = new MarshalDate();
            marshalDate.register(envelope);

            HttpTransportGolden httpTransport = new HttpTransportGolden("https://cloud1.wellness.example/WebService/HistoryRecord.asmx");
            httpTransport.call("http://tempuri.org/GetComments", envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            result = response.getProperty("GetCommentsResult").toString();

            String comments;
            if (result.equals("0")) {
                comments = response.getProperty("comments").toString();
                // The text arrives encrypted and is decrypted with the shared CryptoUtil instance
                // before going into the intent; an exception from decrypt turns the result into
                // "-1".
                comments = CryptoUtil.getInstance().decrypt(comments);
            }
            else {
                // For a non-zero server code the extra is still added as an empty string, so it is
                // present whenever the server answered.
                comments = "";
            }

            broadcast.putExtra("comments", comments);

        } catch (SSLHandshakeException e) {
            result = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            result = "-1";
        }

        return result;
    }
}
