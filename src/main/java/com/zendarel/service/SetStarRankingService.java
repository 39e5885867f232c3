/*
 * Sends a star rating for a server-side record to a SOAP service and broadcasts the outcome,
 * echoing back the rated id and rating. onHandleIntent reads both integers from the intent.
 * setStarRanking rejects zero values without a call, or otherwise sends them with the encrypted
 * credentials. A TLS handshake failure yields "-2", which shows the security-expired dialog
 * instead of broadcasting. Every other outcome is broadcast, including the empty result for
 * rejected input.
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

public class SetStarRankingService extends MainService {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        /** 要送給 Server 端的 */
        int serverId = intent.getIntExtra("serverId", 0);
        // Missing extras default to 0, which setStarRanking treats as no input.
        int ranking = intent.getIntExtra("ranking", 0);

        String result = setStarRanking(serverId, ranking);
        // Only "-2" suppresses the broadcast, so "" and "-1" both reach receivers along with the
        // original id and rating.
        if ("-2".equals(result)) {
            showSecurityExpiredDialog();
            return;
        }

        Intent tempIntent = new Intent();
        tempIntent.setAction("WowGoHealth_SET_STAR_RANKING_SERVICE");
        tempIntent.addCategory(Intent.CATEGORY_DEFAULT);
        tempIntent.setPackage(getPackageName());
        tempIntent.putExtra("result", result);
        tempIntent.putExtra("serverId", serverId);
        tempIntent.putExtra("ranking", ranking);

        sendBroadcast(tempIntent);
    }

    private String setStarRanking(int serverId, int ranking) {
        // Only zero is rejected; negative or out-of-scale ratings are sent as given. For example,
        // ranking 0 returns "" and the broadcast carries result "" and ranking 0 without any
        // network call.
        if (serverId == 0 || ranking == 0) {
            return "";
        }

        String result;
        try {
            SoapObject rpc = new SoapObject("http://tempuri.org/",
                    "SetStarRanking");
            PropertyInfo propertyInfo = new PropertyInfo();
            propertyInfo.setName("id");
            propertyInfo.setValue(userinfo.getEncryptUserName());
            rpc.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("password");
            propertyInfo.setValue(userinfo.getEncryptUserPwd());
            rpc.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("serverID");
            propertyInfo.setValue(serverId);
            rpc.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("star");
            // The ints are added as they are, so ksoap2 serializes them as numbers rather than
            // strings.
            propertyInfo.setValue(ranking);
            rpc.addProperty(propertyInfo);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = rpc;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(rpc);

            (new MarshalDate()).register(envelope);

            HttpTransportGolden localHttpTransportSE = new HttpTransportGolden("https://cloud1.health.example/WebService/SP.asmx");
            localHttpTransportSE.call("http://tempuri.org/SetStarRanking", envelope);

            // The server's result string is passed through unchanged; a fault or a missing
            // property ends in the generic catch as "-1".
            result = (((SoapObject) envelope.bodyIn).getProperty("SetStarRankingResult")).toString();
        } catch (SSLHandshakeException e){
            /** 過期了！ **/
            result = "-2";
        } catch (Exception ex) {
            ex.printStackTrace();
            result = "-1";
        }

        return result;
    }
}
