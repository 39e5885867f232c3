/*
 * Fetches the comments attached to a set of diet records from the remote history web service,
 * stores them, and links each listed diet id to its comment in the local database. onHandleIntent
 * passes the strId extra to callService, which decrypts and parses the reply and calls
 * updateCommentData and updateMealCommentID; only the result code is broadcast afterwards. A "-2"
 * result, from an SSL handshake failure or the server, shows the security-expired dialog instead.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;

public class GetDietCommentService extends MainService {

    public GetDietCommentService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Passed through as received; if the extra is absent this is null and is still added as
        // the strId property.
        String strId = intent.getStringExtra("strId");

        // 呼叫伺服器
        String result = callService(strId);

        // 檢查認證失敗
        if ("-2".equals(result)) {
            showSecurityExpiredDialog();
        }
        else {
            // 通知收到伺服器回應
            final Intent broadcast = new Intent();
            broadcast.setAction("WowGoHealth_GET_DIET_COMMENT_SERVICE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.setPackage(getPackageName());
            broadcast.putExtra("result", result);

            sendBroadcast(broadcast);
        }
    }

    /**
     * Returns the server code, "-2" on an SSL handshake failure or "-1" on any other exception;
     * the database is written only for a "0" reply with data.
     */
    private String callService(String strId) {


        String result = "";

        try {

            SoapObject request = new SoapObject("http://tempuri.org/", "GetDietComment");

            PropertyInfo piUserAccount = new PropertyInfo();
            piUserAccount.setName("userAccount");
            piUserAccount.setValue(userinfo.getEncryptUserName());
            request.addProperty(piUserAccount);

            PropertyInfo piPassword = new PropertyInfo();
            piPassword.setName("password");
            piPassword.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(piPassword);

            PropertyInfo piURL = new PropertyInfo();
            piURL.setName("strId");
            piURL.setValue(strId);
            request.addProperty(piURL);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            MarshalDate marshalDate = new MarshalDate();
            marshalDate.register(envelope);

            HttpTransportGolden httpTransport = new HttpTransportGolden("https://cloud1.wellness.example/WebService/HistoryRecord.asmx");
            httpTransport.call("http://tempuri.org/GetDietComment", envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            result = response.getProperty("GetDietCommentResult").toString();

            String jsonResult = response.getProperty("jsonDietComment").toString();


            JSONArray jsArr = null;

            // ksoap2 renders an empty element as "anyType{}", so a "0" reply without comment data
            // skips decryption and parsing and still returns "0".
            if (result.equals("0") && !jsonResult.equals("anyType{}")) {
                // The payload is encrypted and must be decrypted before JSONArray can parse it.
                jsonResult = CryptoUtil.getInstance().decrypt(jsonResult);
                jsArr = new JSONArray(jsonResult);
                JSONObject jsObj;
                String commentID;
                String commentDate;
                String displayName;
                String comment;
                String dietIDList;

                for (int i = 0; i < jsArr.length(); i++) {
                    jsObj = jsArr.getJSONObject(i);
                    commentID = jsObj.getString("CommentId");
                    commentDate= jsObj.getString("CommentDate");
                    displayName = jsObj.getString("DisplayName");
                    comment= jsObj.getString("Comment");
                    dietIDList = jsObj.getString("DetailDietIdList");

                    // The comment row is stored first, then each diet record it lists is linked to
                    // it below.
                    dbHelper.updateCommentData(commentID, commentDate, displayName, comment, dietIDList);

                    // For "101,102" this yields "101" and "102", each linked to commentID; an
                    // empty list yields one empty string, which is passed on as well.
                    String[] dietIds = dietIDList.split(","); //再以","做字串的切割，取出dietId
                    for (String dietId : dietIds) {
                        dbHelper.updateMealCommentID(dietId, commentID);
                    }
                }
            }

        } catch (SSLHandshakeException e) {
            result = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            // A failure part way through keeps the comment and link rows already written while
            // reporting "-1".
            result = "-1";
        }

        return result;
    }
}
