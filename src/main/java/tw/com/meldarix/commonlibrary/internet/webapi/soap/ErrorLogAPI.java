/*
 * Sends one app error report to the error-log SOAP service. addAppLog fills a parameter map with
 * fixed program credentials, the caller's account, app details and device details, then hands the
 * reply's result code to the listener through runOnUiThread. A security failure shows the expiry
 * dialog and returns without notifying the listener.
 */
package tw.com.meldarix.commonlibrary.internet.webapi.soap;

import android.os.Build;

import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.ksoap2.serialization.SoapObject;

public class ErrorLogAPI extends SoapAPI {

    @Override
    protected String getWebName() {
        return "ErrorLog.asmx";
    }

    public ErrorLogAPI(SSLContext sslContext) {
        super(sslContext);
    }

    /**
     * 上傳App錯誤紀錄
     *
     * @param account
     * @param ErrMsg
     * @param appName
     * @param appversion
     * @param listener
     */
    public void addAppLog(String account, String ErrMsg, String appName, String appversion, final SoapRequestFinish listener) {

        //-------------------
        // Invoke Soap
        //-------------------
        HashMap<String, Object> map = new HashMap<>();
        // The program id and password are constant strings, passed through encryptIFNeed in the
        // same way as the account.
        map.put("ProgramID", encryptIFNeed("PROGRAM_ID_PLACEHOLDER"));
        map.put("Password", encryptIFNeed("PASSWORD_PLACEHOLDER"));
        map.put("UserName", encryptIFNeed(account));
        map.put("AppName", appName);
        map.put("AppVersion", appversion);
        // The device fields are built from android.os.Build, for example "BRAND MODEL" and
        // "Android " plus the release string.
        map.put("Model", Build.BRAND + " " + Build.MODEL);
        map.put("OS", "Android " + Build.VERSION.RELEASE);
        map.put("ErrMsg", ErrMsg);
        // The remaining fields are always sent as empty strings from this method.
        map.put("Remark", "");
        map.put("FolderPath", "");
        map.put("FileName", "");
        map.put("FileContent", "");
        call("AddAppLog", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int statusCode, String rawData, SoapObject object) {

                //-------------------
                //Security Exception
                //-------------------
                if(isSecurityException(statusCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String soapResult = getSoapResult(object, "AddAppLog");

                runOnUiThread(listener, "AddAppLog", soapResult, new HashMap<>());
            }
        });
    }
}
