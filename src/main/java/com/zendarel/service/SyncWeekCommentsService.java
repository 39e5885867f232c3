/*
 * Fetches week-comment records newer than a caller-given version from a SOAP service, stores them
 * locally, and caches profile pictures for the named commenters. onHandleIntent passes the
 * localVersion extra to syncWeekComments. On code "0" that method keeps the server's maxversion in
 * latestVersion, saves the comments XML through saveWeekCommentsInfoToLocalDB and logs the raw XML
 * in pieces. Exceptions from saving propagate and turn the result into "-1". A "-2" result shows
 * the security-expired dialog in place of the broadcast that otherwise carries the result and
 * latestVersion to the caller-named action.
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

import tw.com.meldarix.wghserieslibrary.entity.WeekCommentEntity;

//抓一週評論資料
public class SyncWeekCommentsService extends MainService {
    private static final String TAG = "SyncWCService";
    /**
     * Assigned only on a "0" result, so other outcomes broadcast the value left from an earlier
     * run of this instance, or null.
     */
    private String latestVersion;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String localVersion = intent.getStringExtra("localVersion");
        String action = intent.getStringExtra("action");

        String result = this.syncWeekComments(localVersion);
        if ("-2".equals(result)) {
            this.showSecurityExpiredDialog();
            return;
        }

        // When the action extra is missing, the sync and database writes still happen, with no
        // broadcast.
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
     * 抓一週評論資料
     * @param localVersion 目前本地端的版本資訊
     * @return 執行結果字串
     */
    private String syncWeekComments(String localVersion){
        String result;
        try {
            String servletUrl = "https://api.healthcloud.example/WebService/WeekComment.asmx";
            // The request carries the encrypted account and password from the inherited userinfo,
            // plus the caller's version string, which is null if the extra was absent.
            SoapObject request = new SoapObject("http://tempuri.org/", "SyncWCRecord");
            PropertyInfo pi = new PropertyInfo();
            pi.setName("id");
            pi.setValue(this.userinfo.getEncryptUserName());
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("password");
            pi.setValue(this.userinfo.getEncryptUserPwd());
            request.addProperty(pi);

            //本機最新評論的版本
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

            transportSE.call("http://tempuri.org/SyncWCRecord", envelope);

            SoapObject resSoapObj = (SoapObject) envelope.bodyIn;
            // A code other than "0" is returned unchanged, and nothing is written.
            result = resSoapObj.getProperty("SyncWCRecordResult").toString();

            if(result.equals("0")){
                this.latestVersion = resSoapObj.getProperty("maxversion").toString();

                //將一週評論資料寫入本機資料庫
                String comments = resSoapObj.getProperty("comments").toString();
                // Saving runs before the logging, so a save failure skips the log and returns "-1"
                // with latestVersion already updated.
                this.saveWeekCommentsInfoToLocalDB(comments);

                //印出完整的評論XML字串，防止Logcat字數限制，將字串切割分段print
                if(comments.length() > 4000) {
                    // For 9000 characters chunkCount is 2, and the loop logs 0 to 4000, 4000 to
                    // 8000, then the rest from 8000. The piece whose end reaches the length is
                    // taken with a single-argument substring.
                    int chunkCount = comments.length() / 4000;
                    for (int i = 0; i <= chunkCount; i++) {
                        int max = 4000 * (i + 1);
                        if (max >= comments.length()) {
                            Log.d(TAG, "chunk " + i + " of " + chunkCount + ": " + comments.substring(4000 * i));
                        } else {
                            Log.d(TAG, "chunk " + i + " of " + chunkCount + ": " + comments.substring(4000 * i, max));
                        }
                    }
                } else {
                    Log.d(TAG, "result = " + result + ": " + comments);
                }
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
     * 將一週評論資料寫入本機資料庫
     * @param comments 含有一週評論資料的xml字串
     * @throws Exception 將所有exception回傳給call此method的地方處理
     */
    private void saveWeekCommentsInfoToLocalDB(String comments) throws Exception {
        // An empty string or the anyType{} text means no comments came back, and nothing is
        // written.
        if (!comments.equals("") && !comments.equals("anyType{}")) {
            List<String> displayNameList = new ArrayList<>();
            Map<String, String> displayNameImgMap = new HashMap<>();

            //將一週評論資料存入資料庫
            Document document = DocumentHelper.parseText(comments);
            Element root = document.getRootElement();
            List<Element> elements = root.elements("GetWeekComments");
            for (Element ele : elements) {
                WeekCommentEntity weekComment = new WeekCommentEntity();

                // Entries without CommentId are skipped. A non-numeric one throws from parseInt
                // and stops the remaining entries, leaving those already saved in place.
                if (ele.element("CommentId") == null) {
                    continue;
                }

                weekComment.setCommentId(Integer.parseInt(ele.element("CommentId").getText()));

                // Missing optional children are stored as empty strings. Unlike the date fields in
                // the nurse Q&A sync, CommentDate and TxDate are kept exactly as received.
                if (ele.element("Comment") != null) {
                    weekComment.setComment(ele.element("Comment").getText());
                } else {
                    weekComment.setComment("");
                }

                if (ele.element("Abstract") != null) {
                    weekComment.setAbstract(ele.element("Abstract").getText());
                } else {
                    weekComment.setAbstract("");
                }

                if (ele.element("QuickSearchId") != null) {
                    weekComment.setQuickSearchId(ele.element("QuickSearchId").getText());
                } else {
                    weekComment.setQuickSearchId("");
                }

                if (ele.element("CommentDate") != null) {
                    weekComment.setCommentDate(ele.element("CommentDate").getText());
                } else {
                    weekComment.setCommentDate("");
                }

                if (ele.element("TxDate") != null) {
                    weekComment.setTxDate(ele.element("TxDate").getText());
                } else {
                    weekComment.setTxDate("");
                }

                if (ele.element("SPUserId") != null) {
                    weekComment.setSpUserId(ele.element("SPUserId").getText());
                } else {
                    weekComment.setSpUserId("");
                }

                if (ele.element("DisplayName") != null) {
                    weekComment.setDisplayName(ele.element("DisplayName").getText());
                } else {
                    weekComment.setDisplayName("");
                }

                if (ele.element("ProfileImgUrl") != null) {
                    weekComment.setProfileImgUrl(ele.element("ProfileImgUrl").getText());
                } else {
                    weekComment.setProfileImgUrl("");
                }

                if (ele.element("StarRanking") != null) {
                    weekComment.setStarRanking(ele.element("StarRanking").getText());
                } else {
                    weekComment.setStarRanking("");
                }

                //將一週評論資料存入本機資料庫
                dbHelper.addOrUpdateWeekComment(weekComment);

                // Each display name is collected on its first appearance only, with no check for
                // empty names or URLs. The first entry's URL decides the picture for that name,
                // and an empty name is kept in the list.
                if (displayNameImgMap.get(weekComment.getDisplayName()) == null) {
                    displayNameList.add(weekComment.getDisplayName());
                    displayNameImgMap.put(weekComment.getDisplayName(), weekComment.getProfileImgUrl());
                }
            }

            //將照片資料存入本機資料庫
            for (String displayName : displayNameList) {
                String profileImgUrl = displayNameImgMap.get(displayName);
                // Only URLs containing a slash and http are downloaded, which filters out the
                // empty URLs collected above. The file name is used for logging only.
                if (profileImgUrl != null && profileImgUrl.contains("/") && profileImgUrl.contains("http")) {
                    int lastSlash = profileImgUrl.lastIndexOf("/");
                    String fileName = profileImgUrl.substring(lastSlash + 1);
                    Log.d(TAG, "displayName: " + displayName + ", fileName: " + fileName + ", avatarImgUrl: " + profileImgUrl);
                    try {
                        // Download errors are caught per name, so they neither stop the loop nor
                        // affect the sync result. A null buffer stores nothing.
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
