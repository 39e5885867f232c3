/*
 * Handles uncaught exceptions by sending a crash report to a SOAP error-log service and then
 * ending the process. uncaughtException collects phone info and the stack trace and starts
 * callAddAppLogAPI on a new thread. It then waits 500 ms and calls System.exit(0).
 * callAddAppLogAPI builds an AddAppLog request from login user info, app and device data and the
 * Base64-encoded log, and catches any failure.
 */
package com.zendarel.utility;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zendarel.entity.CommonFunction;
import com.zendarel.entity.SoHappyParameter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "DefaultExceptionHandler";
    private final Context context;

    public DefaultExceptionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread a_thread, final Throwable a_exception) {
        // Get the current timestamp
        String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());

        StringBuilder errLogMSg = new StringBuilder();
        errLogMSg.append(CommonFunction.getPhoneInfo(context)).append("\n");
        errLogMSg.append(Log.getStackTraceString(a_exception)).append("\n");

        new Thread(() -> {
            // Upload the phone info and stack trace to the error log service
            callAddAppLogAPI(a_exception.toString(), timestamp, errLogMSg.toString().getBytes());
        }).start();

        try {
            // This sleep is the only window the upload thread is given. Exit follows whether or
            // not the request has completed.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Kill the application
        handleException();
    }

    /**
     * The process ends here, and nothing in this handler passes the exception on to another
     * handler first.
     */
    private void handleException() {
        // Exit the application
        System.exit(0);
    }

    protected void callAddAppLogAPI(String err, String timestamp, byte[] ErrLog) {
        try {
            String folderPath, fileName, fileContent;
            // A null log sends an empty folder, file name and content. Otherwise the bytes are
            // Base64-encoded and named Log_ plus the timestamp plus .txt; for example, timestamp T
            // gives Log_T.txt.
            if (ErrLog != null) {
                folderPath = "Android/DemoHealth";
                fileName = "Log_" + timestamp + ".txt";
                fileContent = Base64.encodeToString(ErrLog, Base64.DEFAULT);
            } else {
                folderPath = "";
                fileName = "";
                fileContent = "";
            }

            new SoHappyParameter();
            // If the login user info is null, the later getEncryptUserName call throws, and the
            // catch below ends the upload before anything is sent.
            UserInfo userInfo = DatabaseProvider.getInstance(this.context).getDatabaseHelper().getLoginUserInfo();

            SoapObject request = new SoapObject("http://tempuri.org/", "AddAppLog");

            // Program ID and password are encrypted through CryptoUtil before sending. The user
            // name is sent exactly as getEncryptUserName returns it.
            PropertyInfo programID = new PropertyInfo();
            programID.setName("ProgramID");
            programID.setValue(CryptoUtil.getInstance().encrypt("YOUR_PROGRAM_ID"));
            request.addProperty(programID);

            PropertyInfo password = new PropertyInfo();
            password.setName("Password");
            password.setValue(CryptoUtil.getInstance().encrypt("YOUR_PASSWORD"));
            request.addProperty(password);

            PropertyInfo userName = new PropertyInfo();
            userName.setName("UserName");
            userName.setValue(userInfo.getEncryptUserName());
            request.addProperty(userName);

            PropertyInfo appName = new PropertyInfo();
            appName.setName("AppName");
            appName.setValue("DemoHealth");
            request.addProperty(appName);

            PropertyInfo appVersion = new PropertyInfo();
            appVersion.setName("AppVersion");
            appVersion.setValue(CommonFunction.getVersionName(context));
            request.addProperty(appVersion);

            PropertyInfo model = new PropertyInfo();
            model.setName("Model");
            model.setValue(Build.BRAND + " " + Build.MODEL);
            request.addProperty(model);

            PropertyInfo os = new PropertyInfo();
            os.setName("OS");
            os.setValue("Android " + Build.VERSION.RELEASE);
            request.addProperty(os);

            PropertyInfo errMsg = new PropertyInfo();
            errMsg.setName("ErrMsg");
            errMsg.setValue(err);
            request.addProperty(errMsg);

            PropertyInfo remark = new PropertyInfo();
            remark.setName("Remark");
            remark.setValue("");
            request.addProperty(remark);

            PropertyInfo folderPathName = new PropertyInfo();
            folderPathName.setName("FolderPath");
            folderPathName.setValue(folderPath);
            request.addProperty(folderPathName);

            PropertyInfo fileNameName = new PropertyInfo();
            fileNameName.setName("FileName");
            fileNameName.setValue(fileName);
            request.addProperty(fileNameName);

            PropertyInfo fileContentName = new PropertyInfo();
            fileContentName.setName("FileContent");
            fileContentName.setValue(fileContent);
            request.addProperty(fileContentName);

            // The envelope is SOAP 1.1 with the request as its body. The dotNet flag and the
            // registered MarshalDate affect how ksoap2 serializes the properties.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            new MarshalDate().register(envelope);

            String URL = "https://errorlog.example/WebService/ErrorLog.asmx";
            HttpTransportGolden androidHttpTransport = new HttpTransportGolden(URL);
            androidHttpTransport.debug = false;
            String SOAP_ACTION = "http://tempuri.org/AddAppLog";
            // This blocking call runs on the upload thread. The reply must contain
            // AddAppLogResult, and its value is only logged.
            androidHttpTransport.call(SOAP_ACTION, envelope);

            //解析回傳結果
            SoapObject response = (SoapObject) envelope.bodyIn;
            String resultName = "AddAppLogResult";
            Log.d(TAG, "result = " + response.getProperty(resultName).toString());

        } catch (Exception e) {
            // Any failure, such as a network error or a missing result property, is printed and
            // dropped, so the crash path still goes on to exit.
            e.printStackTrace();
        }
    }
}
