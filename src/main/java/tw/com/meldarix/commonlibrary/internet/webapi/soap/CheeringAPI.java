/*
 * Wraps the group, partner, message, reply, mark and step-rank operations of the Cheering.asmx
 * SOAP service, one public method per operation. Each method builds a parameter map, passing the
 * user name and password through encryptIFNeed, and gives it to the inherited call together with
 * an anonymous SoapResponseListener. Each listener runs in the same order: it checks
 * isSecurityException first, then gets the result code from getSoapResult, and parses the XML
 * (dom4j) or JSON (org.json) payload only when that code is "0". It then passes the operation
 * name, the result code and a HashMap to runOnUiThread for the caller's SoapRequestFinish. Methods
 * that return data put their map keys whether or not the call succeeded, using empty lists or
 * default values, so callers can always read them. The only shared helper is
 * parseEscapedJSONArray, and this class keeps no state of its own.
 */
package tw.com.meldarix.commonlibrary.internet.webapi.soap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

import tw.com.meldarix.wghserieslibrary.entity.StepRank;
import tw.com.meldarix.wghserieslibrary.entity.UrgeGroup;
import tw.com.meldarix.wghserieslibrary.entity.UrgeMessageReplyInfo;
import tw.com.meldarix.wghserieslibrary.entity.UrgePartnerInfo;
import tw.com.meldarix.wghserieslibrary.entity.UrgeRecentlyMsgInfo;

// SOAP API 類別 - 給予鼓勵
public class CheeringAPI extends SoapAPI {
    /**
     * Passes the SSL context straight to the SoapAPI constructor; this class declares no fields,
     * so any per-instance state belongs to the superclass.
     */
    public CheeringAPI(SSLContext sslContext) {
        super(sslContext);
    }

    @Override
    protected String getWebName() {
        // Every apiName below is requested through this same service page, so changing this value
        // moves all operations of this class together.
        return "Cheering.asmx";
    }

    // 先以原文解析，失敗時才去除一層跳脫字元後再解析
    private static JSONArray parseEscapedJSONArray(String json) throws JSONException {
        // Parses the text as given first, so well-formed arrays never go through the unescaping
        // loop below and keep their escape sequences intact.
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            // Fallback used only after the first parse failed: it drops one level of backslash
            // escaping, so [{\"MessId\":1}] becomes [{"MessId":1}] and then parses.
            StringBuilder sb = new StringBuilder(json.length());
            for (int i = 0; i < json.length(); i++) {
                char c = json.charAt(i);
                if (c == '\\' && i + 1 < json.length()) c = json.charAt(++i);
                sb.append(c);
            }
            // If the unescaped text is still not a JSON array, this second JSONException goes to
            // the caller; the one caller catches Exception and sends an empty list.
            return new JSONArray(sb.toString());
        }
    }

    // 取得群組清單(V2)
    public void getGroupListV2(String userName, String password, String lastUpdate, final SoapRequestFinish soapRequestFinish) {
        // The same apiName is the SOAP operation, the key getSoapResult reads with, and the name
        // handed back to SoapRequestFinish, so these three stay in step.
        String apiName = "GetGroupListV2";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        // Only the credentials go through encryptIFNeed; LastUpdated is sent exactly as the caller
        // passed it.
        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(password));
        requestParamHash.put("LastUpdated", lastUpdate);

        // The listener runs after the response arrives, so this method returns before any result
        // exists; all output reaches the caller through soapRequestFinish.
        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    // The security dialog replaces the normal callback: after this return,
                    // soapRequestFinish is never invoked for this request, so callers must not
                    // wait on it in that case.
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                List<UrgeGroup> urgeGroupList = new ArrayList<>();
                // Any result other than "0" skips all parsing below, and the caller receives the
                // error code with an empty groupList.
                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"
                if (apiResult.equals("0")) {
                    // 取出資料
                    String lastUpdate = api_response_obj.getProperty("LastUpdate").toString();

                    // 建立 Document 對象並開始對象分析
                    try {
                        // Unlike the other list operations, there is no "anyType{}" check here, so
                        // an empty group list fails parseText, lands in the catch and yields an
                        // empty list while apiResult stays "0".
                        Document dom = DocumentHelper.parseText(api_response_obj.getProperty("groupList").toString());
                        Element el_root = dom.getRootElement();

                        // 解析 response 資料並找出 "GroupList" xml node
                        List list = el_root.elements("GroupList");

                        // 開始解析
                        for (Iterator it = list.iterator(); it.hasNext(); ) {
                            Element el = (Element) it.next();

                            // element() returns null when a child is missing, so getText throws;
                            // the catch then stops the loop and keeps only the groups added before
                            // that entry.
                            String groupName = el.element("GroupName").getText();
                            String pwd = el.element("Pwd").getText();
                            String createDate = el.element("CreateDate").getText();
                            String groupIdF = el.element("GroupIdF").getText();
                            String joinState = el.element("JoinState").getText();
                            // A MemberCount that is not an integer, for example "3.0" or empty,
                            // throws NumberFormatException and ends parsing the same way.
                            int memberCount = Integer.parseInt(el.element("MemberCount").getText());

                            // The argument order here must match the UrgeGroup constructor: the id
                            // comes first, then name, password, create date, join state, member
                            // count and the server lastUpdate.
                            UrgeGroup urgeGroup = new UrgeGroup(groupIdF, groupName, pwd, createDate, joinState, memberCount, lastUpdate);

                            urgeGroupList.add(urgeGroup);
                        }
                    } catch (Exception ex) {
                        // apiResult is left at "0" here, so a malformed payload looks like a
                        // success with a short or empty list.
                        ex.printStackTrace();
                    }
                }

                HashMap<String, Object> sendObj = new HashMap<>();
                // The list is always put, even when empty, so the caller can read groupList
                // without a null check.
                sendObj.put("groupList", urgeGroupList);

                runOnUiThread(soapRequestFinish, apiName, apiResult, sendObj);
            }
        });
    }

    // 建立群組(V2)
    public void createGroupV2(String userName, String password, String groupName, final SoapRequestFinish soapRequestFinish) {
        String apiName = "CreateGroupV2";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(password));
        // The group name is sent as plain text; only the account id and password are encrypted.
        requestParamHash.put("groupName", groupName);

        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                String groupID = "-1";
                String groupPwd = "-1";

                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"
                if (apiResult.equals("0")) {
                    // 取出資料
                    groupID = api_response_obj.getProperty("groupIdF").toString();
                    // The group password arrives in the same form that joinGroupV2 sends through
                    // encryptIFNeed, and decryptIFNeed turns it back before the caller sees it;
                    // groupIdF is passed through unchanged.
                    groupPwd = decryptIFNeed(api_response_obj.getProperty("pwd").toString());
                }

                HashMap<String, Object> sendObj = new HashMap<>();
                // The map keys differ from the SOAP property names: groupIdF is returned as
                // groupID and pwd as groupPassword.
                sendObj.put("groupID", groupID);
                sendObj.put("groupPassword", groupPwd);

                runOnUiThread(soapRequestFinish, apiName, apiResult, sendObj);
            }
        });
    }

    // 加入群組(V2)
    public void joinGroupV2(String userName, String userPassword, String groupID, String groupPassword, final SoapRequestFinish soapRequestFinish) {
        String apiName = "JoinGroupV2";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(userPassword));
        // The group ID goes out as plain text while the group password below is encrypted,
        // matching the forms createGroupV2 receives.
        requestParamHash.put("groupIdF", groupID);
        requestParamHash.put("pwd", encryptIFNeed(groupPassword));

        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                String groupName = "";

                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"
                if (apiResult.equals("0")) {
                    // 取出資料
                    groupName = api_response_obj.getProperty("groupName").toString();
                }

                HashMap<String, Object> sendObj = new HashMap<>();
                sendObj.put("groupName", groupName);

                // On success the caller receives the server's name for the group it just joined,
                // under the key groupName.
                runOnUiThread(soapRequestFinish, apiName, apiResult, sendObj);
            }
        });
    }

    // 退出群組(V2)
    public void quitGroupByGroupIdV2(String userName, String password, String groupID, final SoapRequestFinish soapRequestFinish) {
        String apiName = "QuitGroupByGroupIdV2";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(password));
        requestParamHash.put("groupIdF", groupID);

        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"
                // Quitting returns no data, so the empty map means the caller can act only on
                // apiResult.
                runOnUiThread(soapRequestFinish, apiName, apiResult, new HashMap<>());
            }
        });
    }

    // 取得鼓勵群組所有成員資訊(V2)
    public void getFriendProfileListByGroupIdV2(String userName, String password, String groupID, String lastUpdate, final SoapRequestFinish soapRequestFinish) {
        String apiName = "GetFriendProfileListByGroupIdV2";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(password));
        requestParamHash.put("groupIdF", groupID);
        requestParamHash.put("LastUpdated", lastUpdate);

        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                String lastUpdate = "";
                List<String[]> friendProfileList = new ArrayList<>();

                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"
                if (apiResult.equals("0")) {
                    // 取出資料
                    lastUpdate = api_response_obj.getProperty("LastUpdate").toString();
                    String friendProfileListXML = api_response_obj.getProperty("friendProfileList").toString();

                    // ksoap2 renders an empty complex value as "anyType{}"; skipping parseText for
                    // it returns an empty list with result "0" and no logged exception.
                    if (!"anyType{}".equals(friendProfileListXML)) {
                        // 建立 Document 對象並開始對象分析
                        try {
                            Document dom = DocumentHelper.parseText(friendProfileListXML);
                            Element el_root = dom.getRootElement();

                            // 解析 response 資料並找出 "FriendsProfile" xml node
                            List list = el_root.elements("FriendsProfile");

                            // 開始解析
                            for (Iterator it = list.iterator(); it.hasNext(); ) {
                                Element el = (Element) it.next();

                                // Each entry is a String[4]: [0] user name, [1] display name and
                                // [2] profile image are decrypted, while [3] join state is kept as
                                // sent. A missing child element throws and ends the loop.
                                friendProfileList.add(new String[]{
                                        decryptIFNeed(el.element("Username").getText()),
                                        decryptIFNeed(el.element("DisplayName").getText()),
                                        decryptIFNeed(el.element("ProfileImg").getText()),
                                        el.element("JoinState").getText(),
                                });
                            }
                        } catch (Exception ex) {
                            // Profiles added before a failing entry are kept and apiResult stays
                            // "0".
                            ex.printStackTrace();
                        }
                    }
                }

                HashMap<String, Object> sendObj = new HashMap<>();
                sendObj.put("lastUpdate", lastUpdate);
                // Callers index into the String arrays by position, so the field order above must
                // not change without updating them.
                sendObj.put("profileList", friendProfileList);

                runOnUiThread(soapRequestFinish, apiName, apiResult, sendObj);
            }
        });
    }

    // 取得鼓勵群組夥伴資訊(V3)
    public void getFriendListByGroupIdV3(String userName, String password, String groupID, String lastUpdate, final SoapRequestFinish soapRequestFinish) {
        String apiName = "GetFriendListByGroupIdV3";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(password));
        requestParamHash.put("groupIdF", groupID);
        requestParamHash.put("LastUpdated", lastUpdate);

        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                String lastUpdate = "";
                // Stays empty on any non-"0" result; partners parsed before a failure are kept.
                List<UrgePartnerInfo> urgePartnerInfoList = new ArrayList<>();

                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"

                if (apiResult.equals("0")) {
                    // 取出資料
                    lastUpdate = api_response_obj.getProperty("LastUpdate").toString();
                    String friendListXML = api_response_obj.getProperty("friendList").toString();

                    // Same empty-value guard as the profile list: "anyType{}" yields an empty
                    // partner list and result "0".
                    if (!friendListXML.equals("anyType{}")) {
                        // 建立 Document 對象並開始對象分析
                        try {
                            Document dom = DocumentHelper.parseText(friendListXML);
                            Element el_root = dom.getRootElement();

                            // 解析 response 資料並找出 "Friends" xml node
                            List list = el_root.elements("Friends");

                            // 開始解析
                            for (Iterator it = list.iterator(); it.hasNext(); ) {
                                Element el = (Element) it.next();

                                UrgePartnerInfo tmpUrgePartnerInfo = new UrgePartnerInfo();
                                tmpUrgePartnerInfo.setUserName(decryptIFNeed(el.element("Username").getText()));
                                // haveDays and the five weight and rate fields are required: a
                                // missing element or a non-numeric value throws to the outer catch
                                // and drops this partner and all later ones.
                                tmpUrgePartnerInfo.setHaveDays(Integer.parseInt(el.element("haveDays").getText()));
                                tmpUrgePartnerInfo.setFirstWeight(Float.parseFloat(el.element("FirstWeight").getText()));
                                tmpUrgePartnerInfo.setTargetWeight(Float.parseFloat(el.element("TargetWeight").getText()));
                                tmpUrgePartnerInfo.setLastWeight(Float.parseFloat(el.element("LastWeight").getText()));
                                tmpUrgePartnerInfo.setReduction(Float.parseFloat(el.element("Reduction").getText()));
                                tmpUrgePartnerInfo.setReachedRate(Float.parseFloat(el.element("ReachedRate").getText()));
                                tmpUrgePartnerInfo.setJoinState(el.element("JoinState").getText());

                                // Blood-pressure rate is optional in content: "" or "-1" gives 0f,
                                // "72.5" gives 72.5f, and "abc" is caught locally, so the value
                                // stays 0f and the partner is still added.
                                String BPReachedRateStr = el.element("BPReachedRate").getText();
                                float BPReachedRateFloat = 0f;
                                int BPReachedRateStrLength = BPReachedRateStr.length();

                                // The length check runs first, so an empty string never reaches
                                // parseFloat; "-1" is matched as exact text, so "-1.0" is parsed
                                // and stored as -1.0f.
                                if (BPReachedRateStrLength > 0 && !BPReachedRateStr.equals("-1")) {
                                    try {
                                        BPReachedRateFloat = Float.parseFloat(BPReachedRateStr);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                                tmpUrgePartnerInfo.setBpReachedRate(BPReachedRateFloat);

                                // Same rules as the blood-pressure rate: "" or "-1" gives 0f, and
                                // a bad number is logged and read as 0f without stopping the loop.
                                String BGReachedRateStr = el.element("BGReachedRate").getText();
                                float BGReachedRateFloat = 0f;
                                int BGReachedRateStrLength = BGReachedRateStr.length();

                                if (BGReachedRateStrLength > 0 && !BGReachedRateStr.equals("-1")) {
                                    try {
                                        BGReachedRateFloat = Float.parseFloat(BGReachedRateStr);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                                tmpUrgePartnerInfo.setBgReachedRate(BGReachedRateFloat);

                                // 若步數相關欄位不存在，幫它補值 0
                                Element todayStepsXML = el.element("todaySteps");
                                int todaySteps = (todayStepsXML != null) ? Integer.parseInt(todayStepsXML.getText())  : 0;
                                tmpUrgePartnerInfo.setTodaySteps(todaySteps);

                                Element todayStepsReachedRateXML = el.element("todayStepsReachedRate");
                                // The ternary's int 0 widens to 0f, so an absent rate and a real
                                // zero look the same to callers.
                                float todayStepsReachedRate = (todayStepsReachedRateXML != null) ? Float.parseFloat(todayStepsReachedRateXML.getText())  : 0;
                                tmpUrgePartnerInfo.setTodayStepsReachedRate(todayStepsReachedRate);

                                Element weekStepsXML = el.element("weekSteps");
                                int weekSteps = (weekStepsXML != null) ? Integer.parseInt(weekStepsXML.getText())  : 0;
                                tmpUrgePartnerInfo.setWeekSteps(weekSteps);

                                Element weekStepsReachedRateXML = el.element("weekStepsReachedRate");
                                float weekStepsReachedRate = (weekStepsReachedRateXML != null) ? Float.parseFloat(weekStepsReachedRateXML.getText())  : 0;
                                tmpUrgePartnerInfo.setWeekStepsReachedRate(weekStepsReachedRate);

                                // Only a partner whose every required field parsed reaches this
                                // add; a partial object is never added.
                                urgePartnerInfoList.add(tmpUrgePartnerInfo);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                HashMap<String, Object> sendObj = new HashMap<>();
                sendObj.put("lastUpdate", lastUpdate);
                // Partners are keyed urgePartnerInfoList, unlike the profile operation's
                // profileList, so callers must read the key that matches the operation they
                // called.
                sendObj.put("urgePartnerInfoList", urgePartnerInfoList);

                runOnUiThread(soapRequestFinish, apiName, apiResult, sendObj);
            }
        });
    }

    // 取得該群組所有訊息(L10N)
    // 返回多國語系內容為一個 json 格式資料
    public void getMessageListByGroupIdL10N(String userName, String password, String groupID, int topId, int logCount, int customFilter, String lastUpdate, final SoapRequestFinish soapRequestFinish) {
        // The SOAP operation name uses an underscore suffix, so it cannot be derived from the Java
        // method name.
        String apiName = "GetMessageListByGroupId_L10N";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(password));
        requestParamHash.put("groupIdF", groupID);
        requestParamHash.put("messId", topId);            // Top Id
        requestParamHash.put("topN", logCount);           // Log Count
        requestParamHash.put("pageIndex", customFilter);  // 自訂的篩選類型
        requestParamHash.put("LastUpdated", lastUpdate);

        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                String lastUpdate = "";
                // Collected messages stay in server order; entries before a parse failure are
                // kept.
                List<UrgeRecentlyMsgInfo> urgeRecentlyMsgInfoList = new ArrayList<>();
                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"

                if (apiResult.equals("0")) {
                    // 取出資料
                    lastUpdate = api_response_obj.getProperty("LastUpdate").toString();

                    // MESJSON is a JSON array in string form; this is the only operation that runs
                    // it through parseEscapedJSONArray, which also accepts text with one extra
                    // level of backslash escaping.
                    String msgJSON = api_response_obj.getProperty("MESJSON").toString();

                    try {
                        // If both parse attempts fail, the catch below leaves an empty list with
                        // result "0".
                        JSONArray infoJSONArray = parseEscapedJSONArray(msgJSON);

                        // 開始解析
                        int infoJSONArrayLength = infoJSONArray.length();
                        for (int i = 0; i < infoJSONArrayLength; i++) {
                            JSONObject infoJSONObject = infoJSONArray.getJSONObject(i);

                            if (infoJSONObject != null) {
                                UrgeRecentlyMsgInfo tmpUrgeRecentlyMsgInfo = new UrgeRecentlyMsgInfo();
                                // getInt and getString throw JSONException when a key is missing
                                // or of the wrong type, which ends the loop and keeps the messages
                                // already added.
                                tmpUrgeRecentlyMsgInfo.setMessId(infoJSONObject.getInt("MessId"));
                                tmpUrgeRecentlyMsgInfo.setHaveDays(infoJSONObject.getInt("haveDays"));
                                // The message text is stored unchanged and is not decrypted; only
                                // the sender name goes through decryptIFNeed.
                                tmpUrgeRecentlyMsgInfo.setMessage( infoJSONObject.getString("Message"));
                                tmpUrgeRecentlyMsgInfo.setSenderName(decryptIFNeed(infoJSONObject.getString("SenderName")));
                                // String.replace changes every space, not only the first, to "T",
                                // and the TimeZone text is appended; date part d, time part t and
                                // zone +08:00 give "dTt+08:00".
                                tmpUrgeRecentlyMsgInfo.setCreateDate(infoJSONObject.getString("CreateDate").replace(" ", "T") + infoJSONObject.getString("TimeZone"));   // CreateDate 後面補上時區
                                tmpUrgeRecentlyMsgInfo.setFlag(infoJSONObject.getInt("Flag"));
                                // Only the value 1 sets a mark flag; 0 or any other number, such
                                // as 2, leaves it false.
                                tmpUrgeRecentlyMsgInfo.setHaveMark1(infoJSONObject.getInt("HaveMark1") == 1);
                                tmpUrgeRecentlyMsgInfo.setHaveMark2(infoJSONObject.getInt("HaveMark2") == 1);
                                tmpUrgeRecentlyMsgInfo.setHaveMark3(infoJSONObject.getInt("HaveMark3") == 1);
                                tmpUrgeRecentlyMsgInfo.setMark1Count(infoJSONObject.getInt("Mark1Count"));
                                tmpUrgeRecentlyMsgInfo.setMark2Count(infoJSONObject.getInt("Mark2Count"));
                                tmpUrgeRecentlyMsgInfo.setMark3Count(infoJSONObject.getInt("Mark3Count"));
                                // The response key is spelled ReplayCount and is stored through
                                // setRelayCount.
                                tmpUrgeRecentlyMsgInfo.setRelayCount(infoJSONObject.getInt("ReplayCount"));
                                urgeRecentlyMsgInfoList.add(tmpUrgeRecentlyMsgInfo);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                HashMap<String, Object> sendObj = new HashMap<>();
                sendObj.put("lastUpdate", lastUpdate);
                // The same key msgInfoList as the V2 operation, but CreateDate here carries the T
                // and time zone, so callers sharing code for both must handle both date forms.
                sendObj.put("msgInfoList", urgeRecentlyMsgInfoList);

                runOnUiThread(soapRequestFinish, apiName, apiResult, sendObj);
            }
        });
    }

    // 取得該群組所有訊息(V2)，取得訊息簡易資訊(含留言/Mark數)
    public void getMessageListByGroupIdV2(String userName, String password, String groupID, int topId, int logCount, int customFilter, String lastUpdate, final SoapRequestFinish soapRequestFinish) {
        String apiName = "GetMessageListByGroupIdV2";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(password));
        requestParamHash.put("groupIdF", groupID);
        requestParamHash.put("messId", topId);            // Top Id
        requestParamHash.put("topN", logCount);           // Log Count
        requestParamHash.put("pageIndex", customFilter);  // 自訂的篩選類型
        requestParamHash.put("LastUpdated", lastUpdate);

        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                String lastUpdate = "";
                List<UrgeRecentlyMsgInfo> urgeRecentlyMsgInfoList = new ArrayList<>();
                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"

                if (apiResult.equals("0")) {
                    // 取出資料
                    lastUpdate = api_response_obj.getProperty("LastUpdate").toString();
                    // The V2 operation returns XML in messageList instead of the JSON string used
                    // by the L10N variant.
                    String messageListXML = api_response_obj.getProperty("messageList").toString();

                    // An empty "anyType{}" list skips parsing and sends an empty msgInfoList with
                    // result "0".
                    if (!"anyType{}".equals(messageListXML)) {
                        // 建立 Document 對象並開始對象分析
                        try {
                            Document dom = DocumentHelper.parseText(messageListXML);
                            Element el_root = dom.getRootElement();

                            // 解析 response 資料並找出 "Message" xml node
                            List list = el_root.elements("Message");

                            // 開始解析
                            for (Iterator it = list.iterator(); it.hasNext(); ) {
                                Element el = (Element) it.next();

                                UrgeRecentlyMsgInfo tmpUrgeRecentlyMsgInfo = new UrgeRecentlyMsgInfo();
                                // MessId and every other field except haveDays are required; a
                                // missing or non-numeric one throws to the catch and drops this
                                // message and all later ones.
                                tmpUrgeRecentlyMsgInfo.setMessId(Integer.parseInt(el.element("MessId").getText()));
                                tmpUrgeRecentlyMsgInfo.setSenderName(decryptIFNeed(el.element("SenderName").getText()));

                                Element element = el.element("haveDays");
                                // haveDays may be absent and then defaults to 0; when present it
                                // is looked up again by name, which gives the same element as the
                                // one just checked.
                                tmpUrgeRecentlyMsgInfo.setHaveDays((element != null) ? Integer.parseInt(el.element("haveDays").getText())  : 0);

                                tmpUrgeRecentlyMsgInfo.setMessage(el.element("Message").getText());
                                // CreateDate is stored as sent, with no "T" substitution and no
                                // time zone appended, unlike the L10N variant.
                                tmpUrgeRecentlyMsgInfo.setCreateDate(el.element("CreateDate").getText());
                                tmpUrgeRecentlyMsgInfo.setFlag(Integer.parseInt(el.element("Flag").getText()));
                                // As in the JSON path, only 1 counts as marked; each HaveMark
                                // value must still be an integer or parsing stops.
                                tmpUrgeRecentlyMsgInfo.setHaveMark1(Integer.parseInt(el.element("HaveMark1").getText()) == 1);
                                tmpUrgeRecentlyMsgInfo.setHaveMark2(Integer.parseInt(el.element("HaveMark2").getText()) == 1);
                                tmpUrgeRecentlyMsgInfo.setHaveMark3(Integer.parseInt(el.element("HaveMark3").getText()) == 1);
                                tmpUrgeRecentlyMsgInfo.setMark1Count(Integer.parseInt(el.element("Mark1Count").getText()));
                                tmpUrgeRecentlyMsgInfo.setMark2Count(Integer.parseInt(el.element("Mark2Count").getText()));
                                tmpUrgeRecentlyMsgInfo.setMark3Count(Integer.parseInt(el.element("Mark3Count").getText()));
                                // Read from ReplayCount into setRelayCount, the same mapping the
                                // L10N variant uses.
                                tmpUrgeRecentlyMsgInfo.setRelayCount(Integer.parseInt(el.element("ReplayCount").getText()));
                                urgeRecentlyMsgInfoList.add(tmpUrgeRecentlyMsgInfo);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                HashMap<String, Object> sendObj = new HashMap<>();
                sendObj.put("lastUpdate", lastUpdate);
                sendObj.put("msgInfoList", urgeRecentlyMsgInfoList);

                runOnUiThread(soapRequestFinish, apiName, apiResult, sendObj);
            }
        });
    }

    // [MES]取得某訊息所有留言(V2)
    public void getMessageReplayV2(String userName, String password, String messID, String lastUpdate, final SoapRequestFinish soapRequestFinish) {
        String apiName = "GetMessageReplayV2";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(password));
        requestParamHash.put("messId", messID);
        requestParamHash.put("LastUpdated", lastUpdate);

        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                String lastUpdate = "";
                List<UrgeMessageReplyInfo> urgeMessageReplyInfoList = new ArrayList<>();
                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"

                if (apiResult.equals("0")) {
                    // 取出資料
                    lastUpdate = api_response_obj.getProperty("LastUpdate").toString();
                    // The SOAP property is spelled replayList, and the elements below are
                    // MessageReplay.
                    String messageReplayXML = api_response_obj.getProperty("replayList").toString();

                    // An empty "anyType{}" reply list skips parsing and returns an empty list with
                    // result "0".
                    if (!"anyType{}".equals(messageReplayXML)) {
                        // 建立 Document 對象並開始對象分析
                        try {
                            Document dom = DocumentHelper.parseText(messageReplayXML);
                            Element el_root = dom.getRootElement();

                            // 解析 response 資料並找出 "MessageReplay" xml node
                            List list = el_root.elements("MessageReplay");

                            // 開始解析
                            for (Iterator it = list.iterator(); it.hasNext(); ) {
                                Element el = (Element) it.next();

                                UrgeMessageReplyInfo tmpUrgeMessageReplyInfo = new UrgeMessageReplyInfo();
                                // A missing SenderName, Message or CreateDate element throws and
                                // ends the loop; only the sender name is decrypted.
                                tmpUrgeMessageReplyInfo.setSenderName(decryptIFNeed(el.element("SenderName").getText()));
                                tmpUrgeMessageReplyInfo.setMessage(el.element("Message").getText());
                                // CreateDate is kept in the server's form, unlike the L10N reply
                                // operation, which rewrites it.
                                tmpUrgeMessageReplyInfo.setCreateDate(el.element("CreateDate").getText());
                                urgeMessageReplyInfoList.add(tmpUrgeMessageReplyInfo);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Unlike the other XML parsers, a failure here clears apiResult, so
                            // the caller sees a non-"0" result but still receives the replies
                            // parsed so far and the server lastUpdate.
                            apiResult = "";
                        }
                    }
                }

                HashMap<String, Object> sendObj = new HashMap<>();
                sendObj.put("lastUpdate", lastUpdate);
                // Both reply operations use the key replyInfoList, but only the L10N one stores
                // messages as a JSON array string.
                sendObj.put("replyInfoList", urgeMessageReplyInfoList);

                runOnUiThread(soapRequestFinish, apiName, apiResult, sendObj);
            }
        });
    }

    // [MES]取得某訊息所有留言(L10N)，返回多國語系的 json 格式資料
    public void getMessageReplay_L10N(String userName, String password, String messID, String lastUpdate, final SoapRequestFinish soapRequestFinish) {
        // The SOAP name GetMESReplay_L10N differs from this method's name, so it has to be kept
        // exactly as written.
        String apiName = "GetMESReplay_L10N";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(password));
        requestParamHash.put("messId", messID);
        requestParamHash.put("LastUpdated", lastUpdate);

        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                String lastUpdate = "";
                List<UrgeMessageReplyInfo> replyInfoList = new ArrayList<>();
                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"

                if (apiResult.equals("0")) {
                    // 取出資料
                    lastUpdate = api_response_obj.getProperty("LastUpdate").toString();

                    String msgJSON = api_response_obj.getProperty("MESJSON").toString();

                    try {
                        // Parsed with a plain JSONArray and no unescape fallback, so escaped text
                        // goes straight to the catch below, which gives an empty list with result
                        // "0".
                        JSONArray infoJSONArray = new JSONArray(msgJSON);

                        // 開始解析
                        int infoJSONArrayLength = infoJSONArray.length();
                        for (int i = 0; i < infoJSONArrayLength; i++) {
                            JSONObject infoJSONObject = infoJSONArray.getJSONObject(i);

                            if (infoJSONObject != null) {
                                UrgeMessageReplyInfo tmpUrgeMessageReplyInfo = new UrgeMessageReplyInfo();
                                tmpUrgeMessageReplyInfo.setSenderName(decryptIFNeed(infoJSONObject.getString("SenderName")));

                                // Each reply's text is wrapped into a one-element array string,
                                // such as MESTYPEID "2" and Message "hi" becoming an array holding
                                // an object with MESTYPEID "2" and MES "hi".
                                JSONObject messageObject = new JSONObject();
                                messageObject.put("MESTYPEID", infoJSONObject.getString("MESTYPEID"));
                                messageObject.put("MES", infoJSONObject.getString("Message"));

                                JSONArray messageArray = new JSONArray();
                                messageArray.put(messageObject);
                                // Callers must parse the message back as JSON; the V2 reply
                                // operation stores plain text in this same field.
                                tmpUrgeMessageReplyInfo.setMessage(messageArray.toString());

                                // Same date rewrite as the L10N message list: every space becomes
                                // "T" and the TimeZone text is appended.
                                tmpUrgeMessageReplyInfo.setCreateDate(infoJSONObject.getString("CreateDate").replace(" ", "T") + infoJSONObject.getString("TimeZone"));   // CreateDate 後面補上時區
                                replyInfoList.add(tmpUrgeMessageReplyInfo);
                            }
                        }
                    } catch (Exception ex) {
                        // apiResult stays "0" here, so a malformed reply payload reads as success
                        // with a partial or empty list.
                        ex.printStackTrace();
                    }
                }

                HashMap<String, Object> sendObj = new HashMap<>();
                sendObj.put("lastUpdate", lastUpdate);
                sendObj.put("replyInfoList", replyInfoList);

                runOnUiThread(soapRequestFinish, apiName, apiResult, sendObj);
            }
        });
    }

    // 取得群組步數排行榜
    public void getStepRank(String userName, String password, String groupIdF, String startDate, String endDate, String lastUpdate, final SoapRequestFinish soapRequestFinish) {
        String apiName = "GetStepRank";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(password));
        requestParamHash.put("groupIdF", groupIdF);
        // The start and end dates are sent as the caller formatted them; nothing here checks their
        // format or order.
        requestParamHash.put("startDate", startDate);
        requestParamHash.put("endDate", endDate);
        requestParamHash.put("LastUpdated", lastUpdate);

        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                String lastUpdate = "";
                List<StepRank> stepRankList = new ArrayList<>();
                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"

                if (apiResult.equals("0")) {
                    // 取出資料
                    lastUpdate = api_response_obj.getProperty("LastUpdate").toString();

                    // The ranking comes as a JSON array in string form under jsonRank and is
                    // parsed without the unescape fallback.
                    String stepRankJSON = api_response_obj.getProperty("jsonRank").toString();

                    try {
                        JSONArray stepRankJSONArray = new JSONArray(stepRankJSON);

                        // 開始解析
                        int stepRankJSONArrayLength = stepRankJSONArray.length();
                        for (int i = 0; i < stepRankJSONArrayLength; i++) {
                            JSONObject infoJSONObject = stepRankJSONArray.getJSONObject(i);

                            if (infoJSONObject != null) {
                                StepRank tmpStepRank = new StepRank();
                                // User names are decrypted as in the other partner lists; a
                                // missing Username key throws and is handled by the catch below.
                                tmpStepRank.setUserName(decryptIFNeed(infoJSONObject.getString("Username")));
                                // Steps is read as text and then parsed as an int. A decimal or
                                // empty value throws to the outer catch, which drops the remaining
                                // ranks and reports the call as failed.
                                tmpStepRank.setSteps(Integer.parseInt(infoJSONObject.getString("Steps")));
                                // Join state is kept as the raw string from the response.
                                tmpStepRank.setJoinState(infoJSONObject.getString("JoinState"));
                                // The profile image URL is always set to an empty string, because
                                // this response is not read for it.
                                tmpStepRank.setProfileImgUrl("");

                                stepRankList.add(tmpStepRank);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        apiResult = "";
                    }
                }

                // Even when apiResult was cleared by a parse failure, the caller still gets the
                // server lastUpdate and any ranks parsed before the failure.
                HashMap<String, Object> sendObj = new HashMap<>();
                sendObj.put("lastUpdate", lastUpdate);
                sendObj.put("stepRankList", stepRankList);

                runOnUiThread(soapRequestFinish, apiName, apiResult, sendObj);
            }
        });
    }

    // [MES]上傳訊息到指定的共多個群組上
    public void uploadMessageByGroupIdList(String userName, String password, String message, String groupIdFList, final SoapRequestFinish soapRequestFinish) {
        String apiName = "UploadMessageByGroupIdList";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(password));
        // The message is sent as plain text, and groupIdFList is passed as one string built by the
        // caller; this method neither splits nor checks it.
        requestParamHash.put("message", message);
        requestParamHash.put("groupIdFList", groupIdFList);

        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"

                HashMap<String, Object> sendObj = new HashMap<>();
                // Upload operations return no data, so only apiResult tells the caller whether the
                // message was stored.
                runOnUiThread(soapRequestFinish, apiName, apiResult, sendObj);
            }
        });
    }

    // [MES]上傳訊息到指定的共多個群組上
    // 使用多國語系 API
    public void uploadMessageByGroupIdList_L10N(String userName, String password, String message, String groupIdFList, final SoapRequestFinish soapRequestFinish) {
        // The request is identical to uploadMessageByGroupIdList; only the SOAP operation name
        // selects the L10N handling.
        String apiName = "UploadMESByGroupIdList_L10N";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(password));
        requestParamHash.put("message", message);
        requestParamHash.put("groupIdFList", groupIdFList);

        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"

                HashMap<String, Object> sendObj = new HashMap<>();
                runOnUiThread(soapRequestFinish, apiName, apiResult, sendObj);
            }
        });
    }

    // [MES]上傳訊息Mark(加油、讚...等)到指定群組上
    public void uploadCommand(String userName, String password, String MessID, String msgMark, final SoapRequestFinish soapRequestFinish) {
        String apiName = "UploadCommand";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(password));
        requestParamHash.put("messId", MessID);
        // The mark is sent under the key markType exactly as the caller passes it.
        requestParamHash.put("markType", msgMark);

        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"

                HashMap<String, Object> sendObj = new HashMap<>();
                runOnUiThread(soapRequestFinish, apiName, apiResult, sendObj);
            }
        });
    }

    // [MES]上傳訊息Mark(加油、讚...等)到指定群組上
    // 使用多國語系 API
    public void uploadCommand_L10N(String userName, String password, String MessID, String msgJSON, final SoapRequestFinish soapRequestFinish) {
        String apiName = "UploadCommand_L10N";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(password));
        requestParamHash.put("messId", MessID);
        // The L10N variant reuses the markType key but fills it with the caller's msgJSON string,
        // which is sent unchanged.
        requestParamHash.put("markType", msgJSON);

        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"

                HashMap<String, Object> sendObj = new HashMap<>();
                runOnUiThread(soapRequestFinish, apiName, apiResult, sendObj);
            }
        });
    }

    // [MES]麥麥聲:訊息留言
    public void uploadMessageReplay(String userName, String password, String messID, String msgJSON, final SoapRequestFinish soapRequestFinish) {
        String apiName = "UploadMessageReplay";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(password));
        requestParamHash.put("messId", messID);
        // The reply body goes under the key message, taken from the caller's msgJSON and sent
        // unchanged and unencrypted.
        requestParamHash.put("message", msgJSON);

        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"

                HashMap<String, Object> sendObj = new HashMap<>();
                runOnUiThread(soapRequestFinish, apiName, apiResult, sendObj);
            }
        });
    }

    // [MES]麥麥聲:訊息留言
    // 使用多國語系 API
    public void uploadMessageReplay_L10N(String userName, String password, String messID, String msgJSON, final SoapRequestFinish soapRequestFinish) {
        // The request matches uploadMessageReplay; only the operation name differs.
        String apiName = "UploadMessageReplay_L10N";
        HashMap<String, Object> requestParamHash = new HashMap<>();

        requestParamHash.put("id", encryptIFNeed(userName));
        requestParamHash.put("password", encryptIFNeed(password));
        requestParamHash.put("messId", messID);
        requestParamHash.put("message", msgJSON);

        call(apiName, requestParamHash, new SoapAPI.SoapResponseListener() {
            @Override
            public void onResponseResult(int apiResultCode, String api_response_str, SoapObject api_response_obj) {
                // 檢查驗証碼
                if (isSecurityException(apiResultCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String apiResult;

                // Call 完成後，由對應的 API 去回呼 SoapRequestFinish 回去執行上層單位的 callback
                apiResult = getSoapResult(api_response_obj, apiName); // 解析該 soap obj 內的 errorCode 欄位是否非 0，是則回傳 errorCode，否則回傳 "0"

                HashMap<String, Object> sendObj = new HashMap<>();
                // As with the other uploads, the empty map leaves apiResult as the only outcome
                // the caller can check.
                runOnUiThread(soapRequestFinish, apiName, apiResult, sendObj);
            }
        });
    }
}
