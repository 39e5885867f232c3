/*
 * Asks the Application.asmx SOAP service for the app's version information and returns it as a
 * flat map. appVersion encrypts the package name and program password with encryptIFNeed and
 * invokes the AppVersion operation through the inherited call. The callback either shows the
 * security-expired dialog and stops, or hands the result code and map to finish through
 * runOnUiThread. The map is filled only when the result code is "0", by decrypting the Version
 * property and parsing its JSON.
 */
package tw.com.meldarix.commonlibrary.internet.webapi.soap;

import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class ApplicationAPI extends SoapAPI {

    public ApplicationAPI(SSLContext sslContext) {
        super(sslContext);
    }

    public void appVersion(String packageName, String programPW, SoapRequestFinish finish) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("PackageName", this.encryptIFNeed(packageName));
        map.put("ProgramPW", this.encryptIFNeed(programPW));

        call("AppVersion", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int requestCode, String msg, SoapObject result) {

                // On a security exception finish is never called, so the caller gets no callback
                // for this request.
                if (isSecurityException(requestCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                HashMap<String, Object> resultMap = new HashMap<>();

                String ret = getSoapResult(result, "AppVersion");
                // Any result code other than "0" is passed on with an empty map.
                if (ret.equals("0")) {
                    String version = result.getProperty("Version").toString();
                    version = decryptIFNeed(version);

                    parseAppVersionToMap(resultMap, version);
                }

                runOnUiThread(finish, "AppVersion", ret, resultMap);
            }
        });
    }

    /**
     * Every key is always put. Missing fields, or a JSON parse failure, leave the default of -1
     * for codes and "" for text, while fields read before an exception keep their values. Example:
     * {"MinVerCode":5,"RelVerName":"2.1"} gives minVerCode 5, relVerName "2.1", relVerCode -1 and
     * "" for the rest.
     */
    private void parseAppVersionToMap(HashMap<String, Object> map, String version) {

        int minVerCode = -1, relVerCode = -1;
        String minVerName = "", relVerName = "", size = "", appStore = "", apkLink = "";

        try {
            JSONObject obj = new JSONObject(version);

            if (obj.has("MinVerName"))
                minVerName = obj.getString("MinVerName");

            if (obj.has("MinVerCode"))
                minVerCode = obj.getInt("MinVerCode");

            if (obj.has("RelVerName"))
                relVerName = obj.getString("RelVerName");

            if (obj.has("RelVerCode"))
                relVerCode = obj.getInt("RelVerCode");

            if (obj.has("Size"))
                size = obj.getString("Size");

            if (obj.has("AppStore"))
                appStore = obj.getString("AppStore");

            if (obj.has("ApkLink"))
                apkLink = obj.getString("ApkLink");

        } catch (Exception e) {
            e.printStackTrace();
        }

        map.put("minVerName", minVerName);
        map.put("minVerCode", minVerCode);

        map.put("relVerName", relVerName);
        map.put("relVerCode", relVerCode);

        map.put("size", size);
        map.put("appStore", appStore);
        map.put("apkLink", apkLink);
    }

    @Override
    protected String getWebName() {
        return "Application.asmx";
    }
}
