/*
 * Uploads a question or reply in a nurse Q&A thread through a SOAP call and mirrors the accepted
 * post into the local database. onHandleIntent first picks the target id and the week-comment
 * flag, then SendQuestion sends the post. When the server answers "0", the new record id goes into
 * the serverId field, the temporary local row keyed by the original date is deleted, and
 * saveDataToDB writes the lasting row. When the upload fails, the temporary row's status is set to
 * "0" if a header id exists. The field is cleared before each upload and read afterwards for the
 * broadcast, so these steps must run in this order on one thread.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.NurseQAEntity;

public class SendQuestionService extends MainService {
    private static final String TAG = "SendQuestionService";
    /**
     * Holds the id the server assigned to the most recent successful upload; it stays 0 when the
     * upload fails, and the broadcast passes it on.
     */
    private int serverId = 0;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The list position is not used for the upload; it is echoed in the broadcast so the
        // receiver can find the item, and it is -1 when the extra is absent.
        int uploadPosition = intent.getIntExtra("uploadPosition", -1);
        String questionDate = intent.getStringExtra("questionDate");
        String question = intent.getStringExtra("question");
        String headerIsWeekComment = intent.getStringExtra("headerIsWeekComment");
        String headerServerId = intent.getStringExtra("headerServerId");
        int lastNurseQAId = intent.getIntExtra("lastNurseQAId", 0);
        String isWeekComment;
        // This local String is the target id sent to the server, and it hides the int field that
        // later holds the id the server returns.
        String serverId;

        // The intent must carry headerIsWeekComment, or this call throws. A non-zero lastNurseQAId
        // always wins: the post replies to that message with isWeekComment "0". Otherwise the
        // header is the target, and isWeekComment copies the header's flag. For example, header
        // "1" with lastNurseQAId 0 gives serverId = headerServerId and isWeekComment "1", while
        // header "1" with lastNurseQAId 42 gives serverId "42" and isWeekComment "0".
        if (headerIsWeekComment.equals("1")) {
            //回答週提問
            if (lastNurseQAId != 0) {
                //回答某一留言
                serverId = String.valueOf(lastNurseQAId);
                isWeekComment = "0";
            } else {
                //回答週提問
                isWeekComment = "1";
                serverId = headerServerId;
            }
        } else {
            //回答主提問
            if (lastNurseQAId != 0) {
                //回答某一留言
                serverId = String.valueOf(lastNurseQAId);
                isWeekComment = "0";
            } else {
                //回答主提問
                isWeekComment = "0";
                serverId = headerServerId;
            }
        }

        // The field survives between intents handled by the same instance, so clearing it here
        // stops a failed upload from broadcasting an id from an earlier success.
        this.serverId = 0;
        String result = SendQuestion(question, questionDate, headerIsWeekComment,
                isWeekComment, serverId, headerServerId, lastNurseQAId);
        if ("-2".equals(result)) {
            showSecurityExpiredDialog();
            return;
        }

        Intent tempIntent = new Intent();
        tempIntent.setAction("WowGoHealth_SED_QUESTION_SERVICE");
        tempIntent.addCategory(Intent.CATEGORY_DEFAULT);
        tempIntent.setPackage(getPackageName());
        tempIntent.putExtra("result", result);
        tempIntent.putExtra("uploadPosition", uploadPosition);
        // This sends the field, which is the id returned by the server or 0, not the local target
        // id.
        tempIntent.putExtra("serverId", this.serverId);
        tempIntent.putExtra("questionDate", questionDate);

        sendBroadcast(tempIntent);
    }

    private String SendQuestion(String question, String questionDate, String headerIsWeekComment,
                                String isWeekComment, String serverId, String headerServerId,
                                int lastNurseQAId) {
        String result;
        // This starts as the original date, so the catch branches update the temporary row by that
        // key when the call fails before success handling.
        String newQuestionDate = questionDate;

        try {
            SoapObject rpc = new SoapObject("http://tempuri.org/",
                    "SendQuestionV3");
            PropertyInfo propertyInfo = new PropertyInfo();
            propertyInfo.setName("id");
            propertyInfo.setValue(userinfo.getEncryptUserName());
            rpc.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("password");
            propertyInfo.setValue(userinfo.getEncryptUserPwd());
            rpc.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("content");
            propertyInfo.setValue(question);
            rpc.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("isWeekComment");
            propertyInfo.setValue(isWeekComment);
            rpc.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("serverId");
            propertyInfo.setValue(serverId);
            rpc.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("recordTime");
            // The space between the date and time parts is replaced with "T", matching the ISO
            // form the server parses; questionDate must not be null.
            propertyInfo.setValue(questionDate.replace(" ", "T")); //for web server
            rpc.addProperty(propertyInfo);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = rpc;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(rpc);

            (new MarshalDate()).register(envelope);

            HttpTransportGolden localHttpTransportSE = new HttpTransportGolden("https://cloud1.health.example/WebService/NurseService.asmx");
            localHttpTransportSE.call("http://tempuri.org/SendQuestionV3", envelope);

            SoapObject soapObject = ((SoapObject) envelope.bodyIn);
            result = soapObject.getProperty("SendQuestionV3Result").toString();

            Log.i(TAG, "result = " + result);
            if (result.equals("0")) {
                // A nurseQAId that is missing or not numeric throws, which the generic catch turns
                // into "-1" before any local row changes.
                this.serverId = Integer.parseInt(soapObject.getProperty("nurseQAId").toString());
                // The temporary row, keyed by its creation date, is removed before the lasting
                // copy with the server id is written.
                dbHelper.deleteNurseQATempByCreateDate(questionDate);

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // The stored row is stamped with the current local time in the same "yyyy-MM-dd
                // HH:mm:ss" pattern, not with the original question date.
                newQuestionDate = simpleDateFormat.format(new Date());
                saveDataToDB(
                        headerIsWeekComment,
                        isWeekComment,
                        this.serverId,
                        newQuestionDate,
                        question,
                        headerServerId,
                        lastNurseQAId
                );

            } else {
                // When headerServerId is empty, the temporary row's status is left as it was.
                if (!headerServerId.equals("")) {
                    /** 更新狀態 */
                    dbHelper.updateNurseQAStatusByCreateDate(questionDate, "0");
                }
            }
        } catch (SSLHandshakeException e){
            result = "-2";
            if (!headerServerId.equals("")) {
                /** 更新狀態 */
                dbHelper.updateNurseQAStatusByCreateDate(newQuestionDate, "0");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = "-1";
            if (!headerServerId.equals("")) {
                /** 更新狀態 */
                dbHelper.updateNurseQAStatusByCreateDate(newQuestionDate, "0");
            }
        }

        return result;
    }

    /**
     * Builds a local NurseQA row for a just-accepted post, with all answer fields blank, and links
     * it to its thread. Replies under a weekly header store the header in headerCommentId. Replies
     * under a main question store it in headerNurseQAId, with ancestorNurseQAId set to
     * lastNurseQAId as text. For example, a direct reply to a main question (lastNurseQAId 0) gets
     * ancestorNurseQAId "0" and ancestorCommentId "0".
     */
    private void saveDataToDB(String headerIsWeekComment, String isWeekComment, int serverId,
                              String questionDate, String question, String headerServerId,
                              int lastNurseQAId) {
        NurseQAEntity nurseQAEntity = new NurseQAEntity();
        nurseQAEntity.setNurseQAId(serverId);
        nurseQAEntity.setQuestion(question);
        nurseQAEntity.setQuestionDate(questionDate);
        nurseQAEntity.setAnswer("");
        nurseQAEntity.setQuickSearchId("");
        nurseQAEntity.setAnswerDate("");
        nurseQAEntity.setAnswerUserId("");
        nurseQAEntity.setDisplayName("");
        nurseQAEntity.setProfileImgUrl("");

        if (headerIsWeekComment.equals("1")) {
            //回答週提問
            if (isWeekComment.equals("1")) {
                nurseQAEntity.setAncestorNurseQAId("");
                nurseQAEntity.setAncestorCommentId(headerServerId);
            } else {
                nurseQAEntity.setAncestorNurseQAId(String.valueOf(lastNurseQAId));
                nurseQAEntity.setAncestorCommentId("");
            }
            nurseQAEntity.setHeaderNurseQAId("");
            nurseQAEntity.setHeaderCommentId(headerServerId);
        } else {
            //回答主提問
            nurseQAEntity.setAncestorNurseQAId(String.valueOf(lastNurseQAId));
            if (lastNurseQAId == 0) {
                nurseQAEntity.setAncestorCommentId("0");
            } else {
                nurseQAEntity.setAncestorCommentId("");
            }
            nurseQAEntity.setHeaderNurseQAId(headerServerId);
            nurseQAEntity.setHeaderCommentId("");
        }

        dbHelper.addOrUpdateNurseQA(nurseQAEntity);
    }

}
