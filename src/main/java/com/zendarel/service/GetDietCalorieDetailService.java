/*
 * Downloads the food-group breakdown of one diet record from the remote history web service,
 * stores each returned row through dbHelper.updateMealCalorieData, then broadcasts only the result
 * code. onHandleIntent reads the dietId extra, callService performs the SOAP call and all database
 * writes, and the broadcast is sent only after those writes have finished. A "-2" result, from an
 * SSL handshake failure or the server, shows the security-expired dialog instead of broadcasting.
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

public class GetDietCalorieDetailService extends MainService {

    public GetDietCalorieDetailService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing extra defaults to -1 and is sent to the server unchanged as an int property.
        int dietId= intent.getIntExtra("dietId", -1);

        // 呼叫伺服器
        String result = callService(dietId);

        // 檢查認證失敗
        if ("-2".equals(result)) {
            showSecurityExpiredDialog();
        }
        else {
            final Intent broadcast = new Intent();
            broadcast.setAction("WowGoHealth_GET_DIET_CALORIE_DETAILSERVICE");
            broadcast.setPackage(getPackageName());
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra("result", result);
            sendBroadcast(broadcast);
        }
    }

    /**
     * Returns "0" or another server code unchanged, "-2" on an SSL handshake failure and "-1" on
     * any other exception; database writes happen only when the code is "0".
     */
    private String callService(int dietId) {

        String result = "";

        try {

            SoapObject request = new SoapObject("http://tempuri.org/", "GetDietCalorieDetail");

            PropertyInfo piUserAccount = new PropertyInfo();
            piUserAccount.setName("userAccount");
            piUserAccount.setValue(userinfo.getEncryptUserName());
            request.addProperty(piUserAccount);

            PropertyInfo piPassword = new PropertyInfo();
            piPassword.setName("password");
            piPassword.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(piPassword);

            PropertyInfo piURL = new PropertyInfo();
            piURL.setName("dietId");
            piURL.setValue(dietId);
            request.addProperty(piURL);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            // dotNet formats the request for an ASP.NET service, and MarshalDate registers date
            // handling on the envelope.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            MarshalDate marshalDate = new MarshalDate();
            marshalDate.register(envelope);

            HttpTransportGolden httpTransport = new HttpTransportGolden("https://cloud1.wellness.example/WebService/HistoryRecord.asmx");
            httpTransport.call("http://tempuri.org/GetDietCalorieDetail", envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            result = response.getProperty("GetDietCalorieDetailResult").toString();

            // Read before the result check, so this property is fetched even for non-zero codes,
            // though it is only parsed when the result is "0".
            String jsonResult = response.getProperty("jsonDietCalorieDetail").toString();


            JSONArray jsArr = null;

            if (result.equals("0")) {
                // Each element is one diet row; when several come back, each is written with its
                // own update call.
                jsArr = new JSONArray(jsonResult);
                JSONObject jsObj = null;
                String dietID;
                String calorie;
                String carbohydrates;
                String proteinLow;
                String proteinMid;
                String proteinHigh;
                String sugar;
                String fruits;
                String vegetables;
                String oil;
                String milkLow;
                String milkFull;
                String milkSkim;
                String feedback;

                for (int i = 0; i < jsArr.length(); i++) {
                    jsObj = jsArr.getJSONObject(i);
                    dietID = jsObj.getString("DietId");
                    calorie= jsObj.getString("Heat");
                    // The server's Food field is what feeds the carbohydrates argument.
                    carbohydrates = jsObj.getString("Food");
                    proteinLow= jsObj.getString("ProteinLow");
                    proteinMid= jsObj.getString("ProteinMid");
                    proteinHigh= jsObj.getString("ProteinHigh");
                    sugar= jsObj.getString("Sugar");
                    fruits= jsObj.getString("Fruits");
                    vegetables= jsObj.getString("Vegetables");
                    oil= jsObj.getString("Oil");
                    milkLow= jsObj.getString("MilkLow");
                    milkFull= jsObj.getString("MilkFull");
                    milkSkim= jsObj.getString("MilkSkim");
                    // org.json getString throws when a key is missing, which ends the loop with
                    // "-1" after any earlier rows were already written.
                    feedback= jsObj.getString("Feedback");


                    // All fourteen values are passed on as the strings received; no numeric
                    // parsing or validation happens here.
                    dbHelper.updateMealCalorieData(dietID, calorie, carbohydrates, proteinLow, proteinMid, proteinHigh, sugar,
                            fruits, vegetables, oil, milkLow, milkFull, milkSkim, feedback);
                }
            }


        } catch (SSLHandshakeException e) {
            result = "-2";
        } catch (Exception e) {
            e.printStackTrace();
            result = "-1";
        }

        return result;
    }
}
