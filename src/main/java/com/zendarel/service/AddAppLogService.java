/*
 * Uploads one app log entry to a SOAP web service, optionally attaching a file from internal
 * storage, and reports the outcome. onHandleIntent reads the message and file details from the
 * intent extras and passes them to callAddAppLogService, which builds the AddAppLog request, sends
 * it, and returns the server's result string. A result of "-2" (TLS handshake failure) triggers
 * showSecurityExpiredDialog. Otherwise a broadcast carrying the result is sent, but only if the
 * caller asked for one. The attached file is deleted after every attempt.
 */
package com.zendarel.service;

import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;

public class AddAppLogService extends MainService {
    private static final String TAG = "AddAppLogService";
    /**
     * Used as the action of the result broadcast, so receivers filter on this same string.
     */
    public static final String ServiceName = "WowGoHealth_ADD_APP_LOG_SERVICE";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String msg = intent.getStringExtra("msg");
        String localFilePath = intent.getStringExtra("localFilePath");
        String filePath = intent.getStringExtra("filePath");
        String fileName = intent.getStringExtra("fileName");
        // Defaults to false, so callers that omit this extra get no broadcast; a "-2" result still
        // shows the dialog either way.
        boolean callback = intent.getBooleanExtra("callback", false);

        String result = callAddAppLogService(msg, localFilePath, filePath, fileName);

        // "-2" is the code callAddAppLogService sets on SSLHandshakeException; every other value,
        // including "-1" for other errors, goes to the broadcast when one is requested.
        if("-2".equals(result)){
            showSecurityExpiredDialog();
        }else if(callback){
            Intent mIntent = new Intent();
            mIntent.setAction(ServiceName);
            mIntent.addCategory(Intent.CATEGORY_DEFAULT);
            mIntent.setPackage(this.getPackageName());
            mIntent.putExtra("result", result);
            sendBroadcast(mIntent);
        }
    }

    /**
     * Returns the server's AddAppLogResult text, "-2" on a TLS handshake failure, or "-1" on any
     * other exception; the local file is removed in all three cases.
     */
    private String callAddAppLogService(String msg, String localFilePath, String filePath, String fileName){

        String password = "YOUR_PROGRAM_PASSWORD";
        String result = "";
        try{
            String strContent = "";
            // A file is read only when localFilePath is non-empty; with an empty path, or if the
            // helper returns null bytes, FileContent is sent as an empty string.
            if(!"".equals(localFilePath) && localFilePath.length()>0) {
                byte[] bytes = commfunc.getFileFromInternalStorage(this, localFilePath, fileName);
                if (bytes != null)
                    strContent = Base64.encodeToString(bytes, Base64.DEFAULT);
            }

            SoapObject request = new SoapObject("http://tempuri.org/", "AddAppLog");

            // 驗證用
            PropertyInfo pi = new PropertyInfo();
            pi.setName("ProgramID");
            // ProgramID and Password are sent encrypted through CryptoUtil, while UserName uses
            // the already encrypted name held by userinfo.
            pi.setValue(CryptoUtil.getInstance().encrypt("tw.com.WOWGOHealth"));
            request.addProperty(pi);
            pi = new PropertyInfo();
            pi.setName("Password");
            pi.setValue(CryptoUtil.getInstance().encrypt(password));
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("UserName");
            pi.setValue(userinfo.getEncryptUserName());
            request.addProperty(pi);
            pi = new PropertyInfo();
            pi.setName("AppName");
            pi.setValue("WowGoHealth");
            request.addProperty(pi);
            pi = new PropertyInfo();
            pi.setName("AppVersion");
            pi.setValue(CommonFunction.getVersionName(this));
            request.addProperty(pi);
            pi = new PropertyInfo();
            pi.setName("Model");
            // The device is described by brand plus model and the OS by its release string, for
            // example "Android 13".
            pi.setValue(android.os.Build.BRAND + " " + android.os.Build.MODEL);
            request.addProperty(pi);
            pi = new PropertyInfo();
            pi.setName("OS");
            pi.setValue("Android " + android.os.Build.VERSION.RELEASE);
            request.addProperty(pi);
            pi = new PropertyInfo();
            pi.setName("ErrMsg");
            pi.setValue(msg);
            request.addProperty(pi);
            pi = new PropertyInfo();
            pi.setName("Remark");
            pi.setValue("");
            request.addProperty(pi);
            pi = new PropertyInfo();
            pi.setName("FolderPath");
            pi.setValue(filePath);
            request.addProperty(pi);
            pi = new PropertyInfo();
            pi.setName("FileName");
            pi.setValue(fileName);
            request.addProperty(pi);
            pi = new PropertyInfo();
            pi.setName("FileContent");
            pi.setValue(strContent);
            request.addProperty(pi);

            // The envelope uses SOAP 1.1 with .NET-style encoding, and MarshalDate is registered
            // so that date values can be serialized.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            MarshalDate md = new MarshalDate();
            md.register(envelope);
            HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.service.example/Api/ErrorLog.asmx");
            ht.debug = false;
            ht.call("http://tempuri.org/AddAppLog", envelope);
            SoapObject responseBody = (SoapObject) envelope.bodyIn;
            // Any response without an AddAppLogResult property throws here and ends up as "-1".
            result = responseBody.getProperty("AddAppLogResult").toString();
            Log.d(TAG, "result = " + result);

        } catch (SSLHandshakeException e) {
            result = "-2";
        } catch(Exception e) {
            e.printStackTrace();
            result = "-1";
        }finally {
            // Runs whether the upload succeeded or failed, so a failed log file is not kept for a
            // retry.
            commfunc.deleteFileInInternalStorage(this, localFilePath, fileName);
        }
        return result;
    }
}
