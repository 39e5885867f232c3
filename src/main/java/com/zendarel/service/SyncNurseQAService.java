/*
 * Downloads nurse Q&A records newer than a caller-given version from a SOAP service and saves each
 * one into the local database. It also clears matching entries from a temporary table and caches
 * profile pictures of the people named in the records. onHandleIntent passes the localVersion
 * extra to syncNurseQA, which on code "0" stores the server's maxversion in latestVersion and
 * hands the qaString XML to saveNurseQAInfoToLocalDB. Parsing or database exceptions from that
 * method propagate to syncNurseQA and become "-1". A "-2" result shows the security-expired
 * dialog; any other result is broadcast with latestVersion inside the app, under the action named
 * by the caller's extra.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.NurseQAEntity;

public class SyncNurseQAService extends MainService {
    private static final String TAG = "SyncNurseQAService";
    /**
     * Set only when a sync returns "0". On any other outcome it keeps whatever value this instance
     * already holds, null at first, and that value is what gets broadcast.
     */
    private String latestVersion;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String localVersion = intent.getStringExtra("localVersion");
        String action = intent.getStringExtra("action");

        String result = this.syncNurseQA(localVersion);
        if ("-2".equals(result)) {
            this.showSecurityExpiredDialog();
            return;
        }

        // Without an action extra the sync still runs and writes the database, but nobody is
        // notified.
        if (action != null) {
            Intent i = new Intent();
            i.setAction(action);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setPackage(getPackageName());
            i.putExtra("result", result);
            i.putExtra("latestVersion", latestVersion);
            this.sendBroadcast(i);
        }
    }

    /**
     * 同步最新護理QA資料到本地端
     * @param localVersion 目前本地端的版本
     * @return 執行結果字串
     */
    private String syncNurseQA(String localVersion) {
        String result;
        try {
            String servletUrl = "https://api.healthcloud.example/WebService/NurseService.asmx";
            SoapObject request = new SoapObject("http://tempuri.org/", "SyncQARecord");
            PropertyInfo pi = new PropertyInfo();
            pi.setName("id");
            pi.setValue(this.userinfo.getEncryptUserName());
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("password");
            pi.setValue(this.userinfo.getEncryptUserPwd());
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("version");
            pi.setValue(localVersion);
            request.addProperty(pi);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            MarshalDate md = new MarshalDate();
            md.register(envelope);
            HttpTransportGolden transportSE = new HttpTransportGolden(servletUrl);
            transportSE.call("http://tempuri.org/SyncQARecord", envelope);
            SoapObject resSoapObj = (SoapObject) envelope.bodyIn;
            result = resSoapObj.getProperty("SyncQARecordResult").toString();
            if (result.equals("0")) {
                // latestVersion is assigned before the XML is saved, so if saving throws, the
                // broadcast reports "-1" together with the new maxversion.
                this.latestVersion = resSoapObj.getProperty("maxversion").toString();

                //將QA資料寫入本機資料庫
                String qaString = resSoapObj.getProperty("qaString").toString();
                this.saveNurseQAInfoToLocalDB(qaString);
            }
        } catch(SSLHandshakeException she) {
            result = "-2";
        } catch(Exception e) {
            e.printStackTrace();
            result = "-1";
        }
        return result;
    }

    /**
     * 將護理QA資料寫入本機資料庫
     * @param qaString 含有QA資料的xml字串
     * @throws Exception 將所有exception回傳給call此method的地方處理
     */
    private void saveNurseQAInfoToLocalDB(String qaString) throws Exception {
        // An empty string or the anyType{} text means no records came back, and nothing is
        // written.
        if (!qaString.equals("") && !qaString.equals("anyType{}")) {
            List<String> displayNameList = new ArrayList<>();
            Map<String, String> displayNameImgMap = new HashMap<>();

            //將護理QA資料存入資料庫
            Document document = DocumentHelper.parseText(qaString);
            Element root = document.getRootElement();
            // Only direct NurseQA children of the root are read; other elements are ignored.
            List<Element> elements = root.elements("NurseQA");
            for (Element ele : elements) {
                NurseQAEntity nurseQA = new NurseQAEntity();

                // Records without an id are skipped. A non-numeric id makes parseInt throw, which
                // aborts the remaining records while those already saved stay in the database.
                if (ele.element("NurseQAId") == null) {
                    continue;
                }

                nurseQA.setNurseQAId(Integer.parseInt(ele.element("NurseQAId").getText()));

                // Each optional child missing from the record is stored as an empty string rather
                // than null, which the empty-string checks further down rely on.
                if (ele.element("Question") != null) {
                    nurseQA.setQuestion(ele.element("Question").getText());
                } else {
                    nurseQA.setQuestion("");
                }

                if (ele.element("QuestionDate") != null) {
                    try {
                        // Timestamps are cut to date and time to the second. T becomes a space,
                        // then everything from the last + is removed, then everything from the
                        // last dot, so a value ending in 08:30:00.123+08:00 ends in 08:30:00.
                        String questionDate = ele.element("QuestionDate").getText().replace("T", " ");
                        if (questionDate.contains("+")) {
                            questionDate = questionDate.substring(0, questionDate.lastIndexOf("+"));
                        }
                        if (questionDate.contains(".")) {
                            questionDate = questionDate.substring(0, questionDate.lastIndexOf("."));
                        }
                        nurseQA.setQuestionDate(questionDate);
                    } catch (Exception e) {
                        nurseQA.setQuestionDate(ele.element("QuestionDate").getText());
                    }
                } else {
                    nurseQA.setQuestionDate("");
                }

                if (ele.element("Answer") != null) {
                    nurseQA.setAnswer(ele.element("Answer").getText());
                } else {
                    nurseQA.setAnswer("");
                }

                if (ele.element("QuickSearchId") != null) {
                    nurseQA.setQuickSearchId(ele.element("QuickSearchId").getText());
                } else {
                    nurseQA.setQuickSearchId("");
                }

                if (ele.element("AnswerDate") != null) {
                    try {
                        // AnswerDate is trimmed by the same steps as QuestionDate.
                        String answerDate = ele.element("AnswerDate").getText().replace("T", " ");
                        if (answerDate.contains("+")) {
                            answerDate = answerDate.substring(0, answerDate.lastIndexOf("+"));
                        }
                        if (answerDate.contains(".")) {
                            answerDate = answerDate.substring(0, answerDate.lastIndexOf("."));
                        }
                        nurseQA.setAnswerDate(answerDate);
                    } catch (Exception e) {
                        nurseQA.setAnswerDate(ele.element("AnswerDate").getText());
                    }
                } else {
                    nurseQA.setAnswerDate("");
                }

                if (ele.element("AnswerUserId") != null) {
                    nurseQA.setAnswerUserId(ele.element("AnswerUserId").getText());
                } else {
                    nurseQA.setAnswerUserId("");
                }

                if (ele.element("DisplayName") != null) {
                    nurseQA.setDisplayName(ele.element("DisplayName").getText());
                } else {
                    nurseQA.setDisplayName("");
                }

                if (ele.element("ProfileImgUrl") != null) {
                    nurseQA.setProfileImgUrl(ele.element("ProfileImgUrl").getText());
                } else {
                    nurseQA.setProfileImgUrl("");
                }

                //抓取此則QA無論是問題或回覆的上一層
                if (ele.element("AncestorNurseQAId") != null) {
                    nurseQA.setAncestorNurseQAId(ele.element("AncestorNurseQAId").getText());
                } else {
                    nurseQA.setAncestorNurseQAId("");
                }

                if (ele.element("AncestorCommentId") != null) {
                    nurseQA.setAncestorCommentId(ele.element("AncestorCommentId").getText());
                } else {
                    nurseQA.setAncestorCommentId("");
                }

                //抓取此則QA無論是問題或回覆的最上層
                if (ele.element("HeaderNurseQAId") != null) {
                    nurseQA.setHeaderNurseQAId(ele.element("HeaderNurseQAId").getText());
                } else {
                    nurseQA.setHeaderNurseQAId("");
                }

                if (ele.element("HeaderCommentId") != null) {
                    nurseQA.setHeaderCommentId(ele.element("HeaderCommentId").getText());
                } else {
                    nurseQA.setHeaderCommentId("");
                }

                //自動判斷此則QA是評論或回覆，告知暫存資料庫要刪除的會是哪一種資料型態，0為QA，1為回覆
                String dataTypeId;
                String showRecordId;
                // The key for the temp-table delete is chosen in priority order. A header Q&A id
                // gives type "0" with that id; otherwise a header comment id gives type "1" with
                // that id; otherwise a record whose two ancestor ids are both "0" is keyed as type
                // "0" by its own id. For example, empty header ids, ancestors "0" and "0", and
                // NurseQAId 15 give ("0", "15"); any other mix gives two empty strings.
                if (!nurseQA.getHeaderNurseQAId().equals("")) {
                    dataTypeId = "0";
                    showRecordId = nurseQA.getHeaderNurseQAId();
                } else if (!nurseQA.getHeaderCommentId().equals("")) {
                    dataTypeId = "1";
                    showRecordId = nurseQA.getHeaderCommentId();
                } else {
                    if (nurseQA.getAncestorNurseQAId().equals("0") && nurseQA.getAncestorCommentId().equals("0")) {
                        dataTypeId = "0";
                        showRecordId = String.valueOf(nurseQA.getNurseQAId());
                    } else {
                        dataTypeId = "";
                        showRecordId = "";
                    }
                }

                //將QA資料存入本機資料庫
                dbHelper.addOrUpdateNurseQA(nurseQA);

                //將同筆舊資料從暫存資料庫中刪除，如果暫存資料庫中沒有相符的資料則無任何動作
                dbHelper.deleteNurseQATempByData(nurseQA.getQuestionDate(), nurseQA.getQuestion(), dataTypeId, showRecordId);

                //收集名稱及其照片網址資料
                if (!nurseQA.getDisplayName().equals("")
                        && !nurseQA.getProfileImgUrl().equals("")
                        && displayNameImgMap.get(nurseQA.getDisplayName()) == null) {
                    // A name is collected only when it and its picture URL are both non-empty, and
                    // only on its first appearance. The first record's URL wins for each name, and
                    // each picture is fetched once.
                    displayNameList.add(nurseQA.getDisplayName());
                    displayNameImgMap.put(nurseQA.getDisplayName(), nurseQA.getProfileImgUrl());
                }
            }

            //將名稱及其照片資料存入本機資料庫
            for (String displayName : displayNameList) {
                String profileImgUrl = displayNameImgMap.get(displayName);
                // Only URLs containing both a slash and http are fetched. The file name after the
                // last slash is used just for the log line.
                if (profileImgUrl != null && profileImgUrl.contains("/") && profileImgUrl.contains("http")) {
                    int lastSlash = profileImgUrl.lastIndexOf("/");
                    String fileName = profileImgUrl.substring(lastSlash + 1);
                    Log.d(TAG, "displayName: " + displayName + ", fileName: " + fileName + ", avatarImgUrl: " + profileImgUrl);
                    try {
                        // A failed download is caught per name, so one bad URL neither stops the
                        // other pictures nor changes the sync result. A null buffer writes
                        // nothing.
                        byte[] buffer = commfunc.getImageByteFromURL(profileImgUrl);
                        if (buffer != null) {
                            dbHelper.insertOrUpdatePic(displayName, buffer);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
