/*
 * Uploads locally stored meal records, each with up to nine pictures, to a diet SOAP service and
 * brings the local database in line with each reply. onHandleIntent passes the parceled records to
 * uploadData, which handles them one by one. For each record it loads the pictures through the
 * inherited dbHelper and sends AddRecord when the record has no server id, UpdateRecord otherwise.
 * It then updates or deletes the local row according to the reply code. uploadData returns one "A"
 * or "B" entry per processed record, or "-2" after a TLS handshake failure, in which case a
 * security dialog replaces the broadcast.
 */
package com.zendarel.service;

import android.content.Intent;
import android.os.Parcelable;

import com.zendarel.utility.GetDateTimeUtil;
import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.lanritro.NewOrEditMealRecord;
import tw.com.lanritro.ViewMealRecord;
import tw.com.meldarix.wghserieslibrary.entity.MealRecord;

/**
 * 上傳飲食記錄
 */
public class NewMealRecordUploadService extends MainService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromActivity = intent.getStringExtra("FromActivity");
        String result = uploadData(intent.getParcelableArrayExtra("MelDatas"));

        // "-2" can only come from the handshake catch in uploadData, because every normal entry
        // starts with "A" or "B".
        if ("-2".equals(result)) {
            showSecurityExpiredDialog();
        } else {
            Intent sendIntent = new Intent();

            // The action is set only when FromActivity matches the class string of one of these
            // two screens; both branches set the same action.
            if (fromActivity.equals(NewOrEditMealRecord.class.toString())) {
                sendIntent.setAction("WowGoHealth_UPLOAD_MEAL_RECORD_SERVICE");
            } else if (fromActivity.equals(ViewMealRecord.class.toString())) {
                sendIntent.setAction("WowGoHealth_UPLOAD_MEAL_RECORD_SERVICE");
            }

            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendIntent.setPackage(getPackageName());
            sendIntent.putExtra("result", result);
            this.sendBroadcast(sendIntent);
        }
    }

    /**
     * Records are handled in array order. Any exception other than the handshake one ends the loop
     * and returns the entries built so far, so a failure on the third record still reports the
     * first two. An empty array gives "".
     */
    private String uploadData(Parcelable[] ps) {
        SoapObject request;
        StringBuilder result = new StringBuilder();

        try {
            for (Parcelable p : ps) {
                MealRecord mealRecord = (MealRecord) p;
                // Each picture query returns three byte arrays, so the three calls fill img1 to
                // img9 in order. A null slot means no picture and is left out of the request
                // below.
                byte[][] mealPics1 = dbHelper.getMealPicturesByMealRecordIdPart1(mealRecord.getMealRecordId());
                mealRecord.setBtImg1(mealPics1[0]);
                mealRecord.setBtImg2(mealPics1[1]);
                mealRecord.setBtImg3(mealPics1[2]);

                byte[][] mealPics2 = dbHelper.getMealPicturesByMealRecordIdPart2(mealRecord.getMealRecordId());
                mealRecord.setBtImg4(mealPics2[0]);
                mealRecord.setBtImg5(mealPics2[1]);
                mealRecord.setBtImg6(mealPics2[2]);

                byte[][] mealPics3 = dbHelper.getMealPicturesByMealRecordIdPart3(mealRecord.getMealRecordId());
                mealRecord.setBtImg7(mealPics3[0]);
                mealRecord.setBtImg8(mealPics3[1]);
                mealRecord.setBtImg9(mealPics3[2]);

                String mealTime;
                // A time with only hours and minutes, such as "08:30", splits into two parts, so
                // the current second from GetDateTimeUtil is appended, giving "08:30:ss". Slashes
                // in the date become hyphens, and "T" joins date and time.
                if (mealRecord.getMealTime().split(":").length < 3) {
                    GetDateTimeUtil gdt = new GetDateTimeUtil();
                    mealTime = mealRecord.getMealDate().replace("/", "-") + "T" + mealRecord.getMealTime() + ":" + gdt.getSecond();
                } else {
                    mealTime = mealRecord.getMealDate().replace("/", "-") + "T" + mealRecord.getMealTime();
                }

                String lastupdate;
                // Falls back to the current date-time when the record has no update date; in both
                // cases the space becomes "T". The value is sent only with updates.
                if (mealRecord.getMealUpdateDate() != null) {
                    lastupdate = mealRecord.getMealUpdateDate().replace(" ", "T");
                } else {
                    lastupdate = new GetDateTimeUtil().getDateTime2().replace(" ", "T");
                }

                String memo = mealRecord.getMemo();
                int serverId = mealRecord.getServerId();
                // mealType must be numeric text; a NumberFormatException here ends the whole loop
                // through the generic catch.
                int mealType = Integer.parseInt(mealRecord.getMealType());

                // A server id of 0 marks a record the server has not stored yet. The same test
                // chooses the method name here, the extra UpdateTime and mealId fields, the SOAP
                // action and the result property that is read.
                if (mealRecord.getServerId() == 0) {
                    request = new SoapObject("http://tempuri.org/", "AddRecord");
                } else {
                    request = new SoapObject("http://tempuri.org/", "UpdateRecord");
                }

                PropertyInfo id = new PropertyInfo();
                id.setName("id");
                id.setValue(userinfo.getEncryptUserName());
                request.addProperty(id);

                PropertyInfo password = new PropertyInfo();
                password.setName("password");
                password.setValue(userinfo.getEncryptUserPwd());
                request.addProperty(password);

                PropertyInfo xmealTime = new PropertyInfo();
                xmealTime.setName("mealTime");
                xmealTime.setValue(mealTime);
                request.addProperty(xmealTime);

                if (mealRecord.getServerId() != 0) {
                    PropertyInfo xlastUpdatetime = new PropertyInfo();
                    xlastUpdatetime.setName("UpdateTime");
                    xlastUpdatetime.setValue(lastupdate);
                    request.addProperty(xlastUpdatetime);
                }

                PropertyInfo xmealType = new PropertyInfo();
                xmealType.setName("mealType");
                xmealType.setValue(mealType);
                request.addProperty(xmealType);

                if (mealRecord.getBtImg1() != null) {
                    request.addProperty("img1", Base64.encode(mealRecord.getBtImg1()));
                }

                if (mealRecord.getBtImg2() != null) {
                    request.addProperty("img2", Base64.encode(mealRecord.getBtImg2()));
                }

                if (mealRecord.getBtImg3() != null) {
                    request.addProperty("img3", Base64.encode(mealRecord.getBtImg3()));
                }

                if (mealRecord.getBtImg4() != null) {
                    request.addProperty("img4", Base64.encode(mealRecord.getBtImg4()));
                }

                if (mealRecord.getBtImg5() != null) {
                    request.addProperty("img5", Base64.encode(mealRecord.getBtImg5()));
                }

                if (mealRecord.getBtImg6() != null) {
                    request.addProperty("img6", Base64.encode(mealRecord.getBtImg6()));
                }

                if (mealRecord.getBtImg7() != null) {
                    request.addProperty("img7", Base64.encode(mealRecord.getBtImg7()));
                }

                if (mealRecord.getBtImg8() != null) {
                    request.addProperty("img8", Base64.encode(mealRecord.getBtImg8()));
                }

                if (mealRecord.getBtImg9() != null) {
                    request.addProperty("img9", Base64.encode(mealRecord.getBtImg9()));
                }

                PropertyInfo xmemo = new PropertyInfo();
                xmemo.setName("memo");
                xmemo.setValue(memo);
                request.addProperty(xmemo);

                if (mealRecord.getServerId() != 0) {
                    PropertyInfo xserverId = new PropertyInfo();
                    xserverId.setName("mealId");
                    xserverId.setValue(serverId);
                    request.addProperty(xserverId);
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.bodyOut = request;
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                new MarshalDate().register(envelope);

                HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.records-host.example/Service/Diet.asmx");

                if (mealRecord.getServerId() == 0) {  //新增
                    ht.call("http://tempuri.org/AddRecord", envelope);
                } else {//更新
                    ht.call("http://tempuri.org/UpdateRecord", envelope);
                }
                SoapObject _result = (SoapObject) envelope.bodyIn;

                String Msg;
                if (mealRecord.getServerId() == 0) {
                    Msg = _result.getProperty("AddRecordResult").toString();
                } else {
                    Msg = _result.getProperty("UpdateRecordResult").toString();
                }

                /**
                 * isAdd 0:剛剛做了一件"更新", 1:剛剛做了一件"新增"<BR>
                 * statusCode 伺服器回覆 "0" -> 0, "5" -> 1, "3" -> 2, 其他 -> -1<BR>
                 */
                int isAdd = mealRecord.getServerId() == 0 ? 1 : 0, statusCode = -1;

                // Reply codes other than "0", "3" and "5" leave statusCode at -1. The local row is
                // then left unchanged, but the code is still reported in the result string.
                switch (Msg) {
                    case "0":  //成功
                        statusCode = 0;
                        break;
                    case "3":
                        statusCode = 2;
                        break;
                    case "5":
                        statusCode = 1;
                        break;
                }

                switch (statusCode) {
                    case 0:
                        // Only a new record takes a server id, from the reply's "serverId"
                        // property. Clearing the update flag and saving the row happens for both
                        // adds and updates.
                        if (mealRecord.getServerId() == 0) {    //新增成功
                            //取得回傳的飲食記錄id
                            mealRecord.setServerId(Integer.parseInt(_result.getPropertySafelyAsString("serverId")));
                        }

                        //更新本地資料庫
                        mealRecord.setUpdateFlag(0);
                        dbHelper.updateMealRecord(mealRecord);
                        break;
                    case 1:
                        // Code "5" deletes the local row only when an add failed; for an update it
                        // changes nothing locally.
                        if (isAdd != 0) {
                            //新增失敗，將資料從本地資料庫刪除
                            dbHelper.deleteMealRecord(mealRecord.getMealRecordId());
                        }
                        break;
                    case 2:
                        // Code "3" deletes the local row whether the record was being added or
                        // updated.
                        dbHelper.deleteMealRecord(mealRecord.getMealRecordId());
                        break;
                }

                // isAdd was taken before a successful add replaced the server id, so a record that
                // has just been added is still reported with "A". For example, a new record
                // answered "0" followed by an existing one answered "3" gives "A0,B3,".
                if (isAdd != 0) {
                    //拚湊新增結果字串
                    result.append("A");
                    result.append(Msg);
                    result.append(",");
                } else {
                    result.append("B");
                    result.append(Msg);
                    result.append(",");
                }
            }
        } catch (SSLHandshakeException e00) {
            // Returning here drops the entries of records already uploaded in this call, even
            // though their local rows have already been updated or deleted.
            return "-2";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }
}
