/*
 * Reads the Home.asmx SOAP service's home and event HTML and its news list. Each method sends the
 * id and password through encryptIFNeed along with the language and, for the HTML calls, a
 * version. A response listener first checks isSecurityException; if it applies, the listener shows
 * the expiry dialog and ends without telling the handler. Otherwise only status "0" leads to
 * reading the reply, and every status is passed to the handler on the UI thread with a map. On
 * other statuses the map holds an empty string or an empty list instead of a result.
 */
package tw.com.meldarix.commonlibrary.internet.webapi.soap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

import tw.com.meldarix.wghserieslibrary.entity.NewsData;

/**
 * 主畫面微服務的API
 */
public class HomeAPI extends SoapAPI {
    /**
     * The SSLContext is passed on unchanged to SoapAPI.
     */
    public HomeAPI(SSLContext sslContext) {
        super(sslContext);
    }

    @Override
    protected String getWebName() {
        // All three operations below are called on this service page.
        return "Home.asmx";
    }

    /**
     * 取得活動資訊
     * @param id 帳號
     * @param password 密碼
     * @param language 語言
     * @param version 版本
     * @param handler 結果回應
     */
    public void getNewAwardInfoV2(String id, String password, String language, String version, final SoapRequestFinish handler) {
        //參數
        HashMap<String, Object> params = new HashMap<>();
        // This service names the account key "id", unlike the "userAccount" key used in
        // HistoryRecordAPI.
        params.put("id", encryptIFNeed(id));
        params.put("password", encryptIFNeed(password));
        params.put("language", language);
        params.put("version", version);
        //呼叫方法，並對取得結果進行處理
        call("GetNewAwardInfo_v2", params, new SoapResponseListener() {
            @Override
            public void onResponseResult(int statusCode, String response, SoapObject webResult) {
                //判斷加密例外
                if(isSecurityException(statusCode)){
                    // Returning here means the handler is not called for this request.
                    showSecurityExpiredDialog();
                    return;
                }
                //取得方法結果
                String status = getSoapResult(webResult, "GetNewAwardInfo_v2");
                // On any status other than "0", infoHtml is "", so the handler always finds a
                // String under "infoHtml". Here the HTML is passed on as received.
                String infoHtml = status.equals("0") ? webResult.getProperty("infoHtml").toString() : "";
                //封裝結果，在UI執行緒呼叫該任務
                HashMap<String, Object> webResponse = new HashMap<>();
                webResponse.put("infoHtml", infoHtml);
                runOnUiThread(handler, "GetNewAwardInfo_v2", status, webResponse);
            }
        });
    }

    /**
     * 取得新主畫面
     * @param id 帳號
     * @param password 密碼
     * @param language 語言
     * @param version 版本
     * @param handler 結果回應
     */
    public void getNewHomeInfoV4(String id, String password, String language, String version, final SoapRequestFinish handler){
        //參數
        HashMap<String, Object> params = new HashMap<>();
        // Same parameters as getNewAwardInfoV2; only the operation name and the handling of the
        // reply differ.
        params.put("id", encryptIFNeed(id));
        params.put("password", encryptIFNeed(password));
        params.put("language", language);
        params.put("version", version);
        //呼叫方法，並對取得結果進行處理
        call("GetNewHomeInfo_v4", params, new SoapResponseListener() {
            @Override
            public void onResponseResult(int statusCode, String response, SoapObject webResult) {
                //判斷加密例外
                if(isSecurityException(statusCode)){
                    showSecurityExpiredDialog();
                    return;
                }
                String status = getSoapResult(webResult, "GetNewHomeInfo_v4");
                // Unlike getNewAwardInfoV2, this HTML goes through decryptIFNeed before it reaches
                // the handler.
                String infoHtml = status.equals("0") ? decryptIFNeed(webResult.getProperty("infoHtml").toString()) : "";
                //封裝結果，在UI執行緒呼叫該任務
                HashMap<String, Object> webResponse = new HashMap<>();
                webResponse.put("infoHtml", infoHtml);
                runOnUiThread(handler, "GetNewHomeInfo_v4", status, webResponse);
            }
        });
    }

    /**
     * 取得最新消息
     * @param id 帳號
     * @param password 密碼
     * @param language 語言
     * @param handler 結果回應
     */
    public void getNewsList(String id, String password, String language, final SoapRequestFinish handler) {
        //參數
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", encryptIFNeed(id));
        params.put("password", encryptIFNeed(password));
        // No version is sent for the news list; only credentials and language.
        params.put("language", language);
        //呼叫方法，並對取得結果進行處理
        call("GetNewsList", params,  new SoapResponseListener() {
            @Override
            public void onResponseResult(int statusCode, String response, SoapObject webResult) {
                //判斷加密例外
                if(isSecurityException(statusCode)){
                    showSecurityExpiredDialog();
                    return;
                }
                //取得方法結果
                List<NewsData> newsList = new ArrayList<>();
                String status = getSoapResult(webResult, "GetNewsList");
                // Only status "0" reads jsonNews; any other status sends an empty list.
                if (status.equals("0")) { //狀態為成功
                    String json = webResult.getProperty("jsonNews").toString();
                    //解析資料
                    try {
                        // One try covers the whole loop, so a bad element stops parsing there.
                        // Items added before it are kept and still sent.
                        JSONArray jsonArray = new JSONArray(json);
                        int count = jsonArray.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            NewsData newsData = new NewsData();
                            // All five fields are read with getString, so an absent key throws and
                            // ends the loop at that element.
                            newsData.setServerId(jsonObject.getString("serverId"));
                            newsData.setTime(jsonObject.getString("time"));
                            newsData.setTitle(jsonObject.getString("title"));
                            newsData.setSubtitle(jsonObject.getString("subtitle"));
                            newsData.setNewsUrl(jsonObject.getString("newsUrl"));
                            newsList.add(newsData);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //封裝結果，在UI執行緒呼叫該任務
                HashMap<String, Object> webResponse = new HashMap<>();
                // "list" always holds a non-null list, which may be empty or partly filled.
                webResponse.put("list", newsList);
                runOnUiThread(handler, "GetNewsList", status, webResponse);
            }
        });
    }
}
