/*
 * Looks up SPID prefix data through SpidPrefixWord.asmx for an identifier read from a
 * serial-number plate. The identifier is sent encrypted. On code "0", the reply's jsonSpidPreword
 * is decrypted and parsed as a JSON array, and the first object's fields are copied into the extra
 * map posted to the listener.
 */
package tw.com.meldarix.commonlibrary.internet.webapi.soap;

import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * SPIDPrefixWord API
 *
 */
public class SpidPrefixWordAPI extends SoapAPI {

    public SpidPrefixWordAPI(SSLContext sslContext) {
        super(sslContext);
    }

    @Override
    protected String getWebName() {
        return "SpidPrefixWord.asmx";
    }

    /**
     * Method: GetSpidPreword
     *
     * @param idPlate  序號板上的識別碼
     * @param listener listener
     */
    public void getSpidPreword(String idPlate, SoapRequestFinish listener) {
        final String methodName = "GetSpidPreword";
        HashMap<String, Object> params = new HashMap<>();
        // The plate identifier is encrypted and sent under the parameter name shNameSN.
        params.put("shNameSN", encryptIFNeed(idPlate));

        call(methodName, params, new SoapResponseListener() {
            @Override
            public void onResponseResult(int resultCode, String jsonStr, SoapObject result) {
                if (isSecurityException(resultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                // Created before the code is read, so every failure path still posts a map, empty
                // in that case.
                HashMap<String, Object> extra = new HashMap<>();

                String returnCode = getSoapResult(result, methodName);

                if (returnCode.equals("0")) {
                    // The reply text is decrypted before parsing, mirroring the encryption of the
                    // outgoing identifier.
                    final String jsonSpidPreword = decryptIFNeed(result.getProperty("jsonSpidPreword").toString());
                    try {
                        JSONArray jsonArray = new JSONArray(jsonSpidPreword);
                        // Only the first element is read; an empty array throws JSONException here
                        // and leaves extra empty.
                        JSONObject jsonObject = jsonArray.getJSONObject(0);

                        // Keys are added one at a time, so a missing field later in the object
                        // leaves the earlier keys in place, for example spid and serialNumber
                        // without prefixWord.
                        extra.put("spid", jsonObject.getString("SPID"));
                        extra.put("serialNumber", jsonObject.getString("SerialNo"));
                        extra.put("prefixWord", jsonObject.getString("PrefixWord"));
                        extra.put("spShortName", jsonObject.getString("SPShortName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                runOnUiThread(listener, methodName, returnCode, extra);
            }
        });
    }

}
