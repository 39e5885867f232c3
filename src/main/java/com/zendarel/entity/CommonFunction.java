/*
 * Shared helpers for the app's screens and services: date and time string arithmetic, BMI
 * calculation with adult and age-and-sex-banded child classification, image decoding,
 * watermarking, scrolling screenshots and QR codes, file I/O under the app's private files
 * directory, and pushing stored wristband settings to a paired BLE device. Every device-setting
 * method reads the stored wristband MAC through getMacAddress, does nothing when it is empty,
 * reformats it with macAddressInsertColon, and sends one update through the BLE manager it is
 * given; the result only reaches the log callbacks. The log helpers build a text report, write it
 * with saveFileToInternalStorage, and only then start the upload service through
 * callAddAppLogService, which gets just a folder and file name, so the file must exist before the
 * service starts. The class keeps no mutable state; the only shared value is the nameR table that
 * getMealRealName indexes.
 */
package com.zendarel.entity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zendarel.service.AddAppLogService;
import com.zendarel.utility.EmailValidator;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.OnSettingListener;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerNightMode;
import com.calrovia.ble.bean.PedometerSedentaryInfo;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.HeartRateDetectionMode;
import com.calrovia.ble.bean.constant.MessageType;
import com.calrovia.ble.bean.constant.PedometerScreenMode;
import com.calrovia.ble.bean.constant.PedometerWearingStyles;
import com.calrovia.ble.bean.constant.VibrationMode;
import com.calrovia.ble.bean.constant.WeekDay;
import com.calrovia.ble.message.NotificationService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.CalneZa.gsh417.BleStartDataReceiveHeartRateFixService;
import tw.CalneZa.gsh420.GSH420Manager;
import tw.com.lanritro.MyMainPage;
import tw.com.lanritro.NewOrEditMemberPlan;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.A5SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.AlarmClockRecord;
import tw.com.meldarix.wghserieslibrary.entity.DeviceInfo;
import tw.com.meldarix.wghserieslibrary.entity.GSH420SleepDataInfo;
import tw.com.meldarix.wghserieslibrary.entity.MealLimit;
import tw.com.meldarix.wghserieslibrary.entity.SedentaryRecord;
import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.com.lanleto.R;

public class CommonFunction {
    private final static String TAG = "CommonFunction";
    /**
     * Meal name resources in index order 0 breakfast, 1 lunch, 2 dinner, 3 beverage, 4 dessert;
     * getMealRealName returns nameR[id] for ids 0 to 4, so reordering this array changes which
     * name every id maps to.
     */
    public static final int[] nameR = new int[]{R.string.breakfast, R.string.lunch, R.string.dinner, R.string.beverage, R.string.dessert};

    public CommonFunction() {
    }
    // goAndSetMemberPlan
    public void goAndSetMemberPlan(Activity activity, boolean isNewMember) {
        // Opens the member-plan editor in place of the calling screen: the "msg" extra is present,
        // holding the string "true", only for a new member, so the target tells new from edit by
        // whether that extra exists.
        Intent intent = new Intent();
        intent.setClass(activity, NewOrEditMemberPlan.class);
        if(isNewMember)
            intent.putExtra("msg", "true");
        activity.startActivity(intent);
        // Zero animation resources turn off the transition, and finish removes the caller from the
        // back stack so Back does not return to it.
        activity.overridePendingTransition(0, 0);
        activity.finish();
    }

    // 是否有網路
    public boolean haveInternet(Activity activity) {
        // The literal "connectivity" is the value of Context.CONNECTIVITY_SERVICE; a null active
        // network means no network at all and gives false.
        NetworkInfo info = ((ConnectivityManager) activity.getSystemService("connectivity")).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }


    // 分鐘 轉成 小時 + 分鐘
    public String parseMinutesToHour(Context context, int minutes) {
        // Splits whole minutes into hours and leftover minutes and drops whichever part is zero;
        // for example 135 gives hour 2 and minute 15, so "2" plus the hour label plus "15" plus
        // the minute label, 120 gives only "2" plus the hour label, and 0 gives "0" plus the
        // minute label.
        int hour = minutes / 60;
        int minute = minutes - (hour * 60);
        return hour == 0 ? minute + context.getResources().getString(R.string.minute) :
                minute == 0 ? hour + context.getResources().getString(R.string.hour) :
                        hour + context.getResources().getString(R.string.hour) + minute + context.getResources().getString(R.string.minute);
    }

    // 判斷mealtype資料是否合法
    public int isLegalMealType(List<MealLimit> mealLimitList, String date, String mealType) {
        // Returns 0, 1 or 2 after testing the time in date against each meal window in
        // mealLimitList; every window is rebuilt on the day part of date, so only the clock time
        // matters. An empty list returns 0. The result is whatever the last examined window left,
        // unless a match ends the loop early.
        int result = 0;
        // Both the window strings and date are parsed with this pattern, so date must be
        // "yyyy/MM/dd HH:mm" and each begin and end time must be "HH:mm".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        for(int i = 0 ; i < mealLimitList.size(); i++) {
            String strStartTime = mealLimitList.get(i).getBeginTime();
            String strEndTime = mealLimitList.get(i).getEndTime();

            // date must hold a space between day and time, because index 1 is read below; the day
            // part is glued to each window's begin and end time.
            String[] strDateForSplit = date.split(" ");
            try {
                Date beginTime = sdf.parse(strDateForSplit[0] + " " + strStartTime);
                Date endTime = sdf.parse(strDateForSplit[0] + " " + strEndTime);
                Date selectDate = sdf.parse(strDateForSplit[0] + " " + strDateForSplit[1]);

                String strMealType = mealLimitList.get(i).getMealType();
                int iMealType = -1;
                // Meal types "4" and "5" use the branch further down; every other value is checked
                // against the window's own meal type.
                if(!mealType.equals("4") && !mealType.equals("5")) {
                    // Both ends of the window count as inside: with a window 11:00 to 13:00, both
                    // 11:00 and 13:00 pass, 13:01 does not.
                    if((selectDate != null && (selectDate.equals(beginTime) || selectDate.after(beginTime))) &&
                            (selectDate.equals(endTime) || selectDate.before(endTime))) {
                        // Turns the window's string type into an int; any value other than "0" to
                        // "3" leaves -1, which no case of the next switch handles, so such a
                        // window changes nothing.
                        switch (strMealType) {
                            case "0":
                                iMealType = 0;
                                break;
                            case "1":
                                iMealType = 1;
                                break;
                            case "2":
                                iMealType = 2;
                                break;
                            case "3":
                                iMealType = 3;
                                break;
                            default:
                                break;
                        }

                        // A type-0 window containing the time gives 1 whatever meal was asked for;
                        // a type 1, 2 or 3 window gives 0 only when the requested mealType is the
                        // same digit, otherwise the loop goes on with result unchanged.
                        switch (iMealType) {
                            case 0:
                                result = 1;
                                // Setting i to the list size ends the for loop after this pass,
                                // acting as a break out of both the switch and the loop.
                                i = mealLimitList.size();
                                break;
                            case 1:
                                if(mealType.equals("1")) {
                                    result = 0;
                                    i = mealLimitList.size();
                                }
                                break;
                            case 2:
                                if(mealType.equals("2")) {
                                    result = 0;
                                    i = mealLimitList.size();
                                }
                                break;
                            case 3:
                                if(mealType.equals("3")) {
                                    result = 0;
                                    i = mealLimitList.size();
                                }
                                break;
                        }
                    } else {
                        // Time outside this window gives 2, but the loop keeps going, so a later
                        // window that contains the time and matches can still replace it with 0 or
                        // 1.
                        result = 2;
                    }
                } else {
                    // For "4" and "5" only a type-0 window containing the time matters and yields
                    // 1; if none does, result keeps its earlier value, 0 at the start.
                    if((selectDate != null && (selectDate.equals(beginTime) || selectDate.after(beginTime))) &&
                            (selectDate.equals(endTime) || selectDate.before(endTime)) && strMealType.equals("0")) {
                        result = 1;
                        i = mealLimitList.size();
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    // 照片壓縮
    public Bitmap decodeFile(byte[] data, int REQUIRED_SIZE) {
        // Decodes an image byte array at reduced size: null is returned when the data cannot be
        // decoded or any exception is thrown, including null data.
        Bitmap result = null;

        try {
            // decode image size
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled in and no pixels are
            // allocated, so the full-size image never sits in memory.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data,0,data.length,opts);

            // Find the correct scale value. It should be the power of 2.
            int width_tmp = opts.outWidth;
            int height_tmp = opts.outHeight;
            int scale = 1;
            // Halves both sides until the next halving would bring either side to REQUIRED_SIZE or
            // below; for 4000 by 3000 with REQUIRED_SIZE 500 the steps are 2000 by 1500 (scale 2),
            // 1000 by 750 (scale 4), then 500 stops the loop, so scale is 4.
            while (true) {
                if (width_tmp / 2 <= REQUIRED_SIZE
                    || height_tmp / 2 <= REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options option = new BitmapFactory.Options();
            // A fresh Options object is used so inJustDecodeBounds is false again; with scale 4
            // the decoder keeps every fourth pixel in each direction, giving about 1000 by 750 in
            // the example.
            option.inSampleSize = scale;
            result = BitmapFactory.decodeByteArray(data,0,data.length,option);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // 從伺服器取得圖片byte array
    public byte[] getImageByteFromURL(String URLPath) {
        // Downloads the whole body of an HTTPS URL into memory and returns null when opening,
        // connecting or reading throws an IOException.
        byte[] result = null;

        try {
            URL url = new URL(URLPath);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // Pointed at the server stand-in (lanleto.server), whose certificate is the pinned one.
            SoapProvider provider = SoapProvider.getInstance();
            // The custom socket factory is set only when the system property is present and the
            // provider has an SSL context; otherwise the connection keeps the platform default
            // socket factory.
            if (System.getProperty("lanleto.server") != null && provider != null && provider.getSSLContext() != null)
                connection.setSSLSocketFactory(provider.getSSLContext().getSocketFactory());
            connection.setDoInput(true);
            connection.connect();
            // The try-with-resources closes the input stream and the finally disconnects, so both
            // happen even when reading throws partway.
            try (InputStream input = connection.getInputStream()) {
                result = convertInputStreamToByteArray(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    // 把通訊得到的Input物件轉成byte array
    public byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException {
        // Reads the stream in 4 KB chunks until read returns -1 and concatenates them; the stream
        // is left open, so the caller closes it, as getImageByteFromURL does.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int byteRead;

        while ((byteRead = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, byteRead);
        }

        return bos.toByteArray();
    }

    //再-判斷電話號碼長度
    public boolean checkPhoneNumberFormat(String phoneNumber) {
        // The only rule is a length of at least seven characters: "1234567" passes, "123456"
        // fails; a null number throws inside the try and also gives false.
        boolean tag = false;
        try {
            if (phoneNumber.length() >= 7)
                tag = true;
        } catch (Exception e) {
            e.printStackTrace();
            tag = false;
        }
        return tag;
    }

    //再-判斷email格式
    public static boolean checkEmailAddressFormat(String email) {
        // A new validator is made on every call; the rule itself lives in EmailValidator.
        EmailValidator emailValidator = new EmailValidator();
        return emailValidator.validate(email);
    }

    // 在圖片右下角加入浮水印
    public Bitmap createWatermarkBitmap(Bitmap target, Bitmap watermark) {
        // Only a null target is checked; a null watermark would throw when its size is read.
        if(target == null)
            return null;

        // The watermark's bottom-right corner sits 10 px in from the target's bottom-right corner;
        // a 1080 by 1920 target with a 200 by 100 watermark draws it at x 870, y 1810.
        int w = target.getWidth();
        int h = target.getHeight();
        int ww = watermark.getWidth();
        int wh = watermark.getHeight();

        //建立背景圖
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        //建立畫布
        Canvas canvas = new Canvas(bitmap);
        //繪製背景
        canvas.drawBitmap(target, 0, 0, null);
        //繪製 watermark
        canvas.drawBitmap(watermark, (w - ww - 10), (h - wh - 10), null);
        canvas.save();
        canvas.restore();

        return bitmap;
    }

    // 給予字串時間加一秒
    public String addOneSecond(String createTime) {
        // Expects "yyyy-MM-dd HH:mm:ss" and returns only the HH:mm of the time one second later;
        // Calendar carries the overflow, so 10:59:59 becomes 11:00:00 and "11:00" is returned, and
        // 23:59:59 rolls to the next day's "00:00".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String mDate = createTime;
        Date myDate;

        try {
            myDate = sdf.parse(mDate);
        } catch (ParseException e) {
            // On a parse failure the input string is used unchanged below, so it must still be at
            // least 16 characters long for the substring to work.
            Log.d("CommonFunction", "addOneSecond ParseException using" + sdf);
            myDate = null;
        }

        if (myDate != null){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(myDate);
            calendar.add(Calendar.SECOND, 1);
            Date newDate = calendar.getTime();
            String date = sdf.format(newDate);
            mDate = date;
        }

        // Characters 11 to 15 of the pattern are HH:mm, skipping the date and the seconds.
        return mDate.substring(11,16);
    }

    // 給予字串時間加一秒，並取出秒數
    public String addOneSecondAndGetSecond(String createTime) {
        // Same one-second step as addOneSecond but returns only the two seconds digits, characters
        // 17 and 18; 10:59:59 becomes 11:00:00 and gives "00".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String mDate = createTime;
        Date myDate;

        try {
            myDate = sdf.parse(mDate);
        } catch (ParseException e) {
            Log.d("CommonFunction", "addOneSecondAndGetSecond ParseException using" + sdf);
            myDate = null;
        }

        if (myDate != null){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(myDate);
            calendar.add(Calendar.SECOND, 1);
            Date newDate = calendar.getTime();
            String date = sdf.format(newDate);
            mDate = date;
        }

        return mDate.substring(17,19);
    }

    // 給予字串時間減一秒
    public String subtractOneSecond(String createTime) {
        // Returns the full "yyyy-MM-dd HH:mm:ss" string one second earlier, so 11:00:00 becomes
        // 10:59:59 and a midnight time rolls back into the previous day; input that does not parse
        // is returned unchanged.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String mDate = createTime;
        Date myDate;

        try {
            myDate = sdf.parse(mDate);
        } catch (ParseException e) {
            Log.d("CommonFunction", "subtractOneSecond ParseException using" + sdf);
            myDate = null;
        }

        if (myDate != null){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(myDate);
            calendar.add(Calendar.SECOND, -1);
            Date newDate = calendar.getTime();
            String date = sdf.format(newDate);
            mDate = date;
        }

        return mDate;
    }
    //再-計算body Mass Index
    public double getBMI(String height, String weight) {
        // Height is in centimetres and weight in kilograms, both as strings; either empty gives 0,
        // while non-numeric text throws NumberFormatException to the caller.
        double result = 0;
        if (!"".equals(height) && !"".equals(weight)) {
            double height2 = Double.parseDouble(height);
            double weight2 = Double.parseDouble(weight);
            // Centimetres to metres, then weight over height squared rounded to one decimal: 170
            // and 65 give 65 / 2.89 = 22.49, and round(224.9) / 10 = 22.5.
            height2 = height2 / 100d;
            result = weight2 / (height2 * height2);
            result = (double) Math.round(result * 10) / 10d;
        }

        return result;
    }

    //再-根據年齡和性別判斷BMI值
    public String getBmiMessage(Context context, double BMI, boolean sex, int age) {
        // The message always starts with the BMI label, a colon, the value and ", "; one of four
        // category labels is appended after it.
        String below = context.getResources().getString(R.string.weight_under);
        String common = context.getResources().getString(R.string.weight_good);
        String excess = context.getResources().getString(R.string.weight_over);
        String over = context.getResources().getString(R.string.obesity);
        String message = context.getResources().getString(R.string.bmi_value) + ":" + BMI + ", ";

        // From 18 upwards one fixed scale applies: under 18.5 underweight, 18.5 to under 24
        // normal, 24 to under 27 overweight, 27 and above obese; 22.5 therefore gets the normal
        // label.
        if (age >= 18) {
            // 18歲以上
            if (BMI < 18.5)
                message = message + below;
            else if (BMI >= 18.5 && BMI < 24)// 正常範圍BMI值
                message = message + common;
            else if (BMI >= 24 && BMI < 27)// 太重BMI值
                message = message + excess;
            else if (BMI >= 27)// 太胖BMI值
                message = message + over;
        } else {
            // 18歲以下
            if (sex) {
                // 男生
                switch (age) {
                    // Each case applies the same four half-open bands, below the lower bound,
                    // lower to overweight bound, overweight to obese bound, and obese bound and
                    // above, with bounds specific to that age; a boy of 10 with BMI 21.0 falls in
                    // 20.3 to under 22.9 and gets the overweight label.
                    case 2:
                        if (BMI < 15.2)
                            message = message + below;
                        else if (BMI >= 15.2 && BMI < 17.7)
                            message = message + common;
                        else if (BMI >= 17.7 && BMI < 19)
                            message = message + excess;
                        else if (BMI >= 19)
                            message = message + over;
                        break;
                    case 3:
                        if (BMI < 14.8)
                            message = message + below;
                        else if (BMI >= 14.8 && BMI < 17.7)
                            message = message + common;
                        else if (BMI >= 17.7 && BMI < 19.1)
                            message = message + excess;
                        else if (BMI >= 19.1)
                            message = message + over;
                        break;
                    case 4:
                        if (BMI < 14.4)
                            message = message + below;
                        else if (BMI >= 14.4 && BMI < 17.7)
                            message = message + common;
                        else if (BMI >= 17.7 && BMI < 19.3)
                            message = message + excess;
                        else if (BMI >= 19.3)
                            message = message + over;
                        break;
                    case 5:
                        if (BMI < 14)
                            message = message + below;
                        else if (BMI >= 14 && BMI < 17.7)
                            message = message + common;
                        else if (BMI >= 17.7 && BMI < 19.4)
                            message = message + excess;
                        else if (BMI >= 19.4)
                            message = message + over;
                        break;
                    // The lower bound falls from age 2 to 6 and rises after 7, so the bands are
                    // not monotonic in age and each case must be kept as written.
                    case 6:
                        if (BMI < 13.9)
                            message = message + below;
                        else if (BMI >= 13.9 && BMI < 17.9)
                            message = message + common;
                        else if (BMI >= 17.9 && BMI < 19.7)
                            message = message + excess;
                        else if (BMI >= 19.7)
                            message = message + over;
                        break;
                    case 7:
                        if (BMI < 14.7)
                            message = message + below;
                        else if (BMI >= 14.7 && BMI < 18.6)
                            message = message + common;
                        else if (BMI >= 18.6 && BMI < 21.2)
                            message = message + excess;
                        else if (BMI >= 21.2)
                            message = message + over;
                        break;
                    case 8:
                        if (BMI < 15)
                            message = message + below;
                        else if (BMI >= 15 && BMI < 19.3)
                            message = message + common;
                        else if (BMI >= 19.3 && BMI < 22)
                            message = message + excess;
                        else if (BMI >= 22)
                            message = message + over;
                        break;
                    case 9:
                        if (BMI < 15.2)
                            message = message + below;
                        else if (BMI >= 15.2 && BMI < 19.7)
                            message = message + common;
                        else if (BMI >= 19.7 && BMI < 22.5)
                            message = message + excess;
                        else if (BMI >= 22.5)
                            message = message + over;
                        break;
                    case 10:
                        if (BMI < 15.4)
                            message = message + below;
                        else if (BMI >= 15.4 && BMI < 20.3)
                            message = message + common;
                        else if (BMI >= 20.3 && BMI < 22.9)
                            message = message + excess;
                        else if (BMI >= 22.9)
                            message = message + over;
                        break;
                    case 11:
                        if (BMI < 15.8)
                            message = message + below;
                        else if (BMI >= 15.8 && BMI < 21)
                            message = message + common;
                        else if (BMI >= 21 && BMI < 23.5)
                            message = message + excess;
                        else if (BMI >= 23.5)
                            message = message + over;
                        break;
                    case 12:
                        if (BMI < 16.4)
                            message = message + below;
                        else if (BMI >= 16.4 && BMI < 21.5)
                            message = message + common;
                        else if (BMI >= 21.5 && BMI < 24.2)
                            message = message + excess;
                        else if (BMI >= 24.2)
                            message = message + over;
                        break;
                    case 13:
                        if (BMI < 17)
                            message = message + below;
                        else if (BMI >= 17 && BMI < 22.2)
                            message = message + common;
                        else if (BMI >= 22.2 && BMI < 24.8)
                            message = message + excess;
                        else if (BMI >= 24.8)
                            message = message + over;
                        break;
                    case 14:
                        if (BMI < 17.6)
                            message = message + below;
                        else if (BMI >= 17.6 && BMI < 22.7)
                            message = message + common;
                        else if (BMI >= 22.7 && BMI < 25.2)
                            message = message + excess;
                        else if (BMI >= 25.2)
                            message = message + over;
                        break;
                    case 15:
                        if (BMI < 18.2)
                            message = message + below;
                        else if (BMI >= 18.2 && BMI < 23.1)
                            message = message + common;
                        else if (BMI >= 23.1 && BMI < 25.5)
                            message = message + excess;
                        else if (BMI >= 25.5)
                            message = message + over;
                        break;
                    case 16:
                        if (BMI < 18.6)
                            message = message + below;
                        else if (BMI >= 18.6 && BMI < 23.4)
                            message = message + common;
                        else if (BMI >= 23.4 && BMI < 25.6)
                            message = message + excess;
                        else if (BMI >= 25.6)
                            message = message + over;
                        break;
                    // At 17 the male upper bound matches the age-16 value of 25.6; only the lower
                    // two bounds move.
                    case 17:
                        if (BMI < 19)
                            message = message + below;
                        else if (BMI >= 19 && BMI < 23.6)
                            message = message + common;
                        else if (BMI >= 23.6 && BMI < 25.6)
                            message = message + excess;
                        else if (BMI >= 25.6)
                            message = message + over;
                        break;
                }
            } else {
                // 女生
                switch (age) {
                    // The female table mirrors the male one with its own numbers; a girl of 10
                    // with BMI 21.0 falls in 20.1 to under 22.3 and gets the overweight label.
                    case 2:
                        if (BMI < 14.9)
                            message = message + below;
                        else if (BMI >= 14.9 && BMI < 17.3)
                            message = message + common;
                        else if (BMI >= 17.3 && BMI < 18.3)
                            message = message + excess;
                        else if (BMI >= 18.3)
                            message = message + over;
                        break;
                    case 3:
                        if (BMI < 14.5)
                            message = message + below;
                        else if (BMI >= 14.5 && BMI < 17.2)
                            message = message + common;
                        else if (BMI >= 17.2 && BMI < 18.5)
                            message = message + excess;
                        else if (BMI >= 18.5)
                            message = message + over;
                        break;
                    case 4:
                        if (BMI < 14.2)
                            message = message + below;
                        else if (BMI >= 14.2 && BMI < 17.1)
                            message = message + common;
                        else if (BMI >= 17.1 && BMI < 18.6)
                            message = message + excess;
                        else if (BMI >= 18.6)
                            message = message + over;
                        break;
                    case 5:
                        if (BMI < 13.9)
                            message = message + below;
                        else if (BMI >= 13.9 && BMI < 17.1)
                            message = message + common;
                        else if (BMI >= 17.1 && BMI < 18.9)
                            message = message + excess;
                        else if (BMI >= 18.9)
                            message = message + over;
                        break;
                    case 6:
                        if (BMI < 13.6)
                            message = message + below;
                        else if (BMI >= 13.6 && BMI < 17.2)
                            message = message + common;
                        else if (BMI >= 17.2 && BMI < 19.1)
                            message = message + excess;
                        else if (BMI >= 19.1)
                            message = message + over;
                        break;
                    case 7:
                        if (BMI < 14.4)
                            message = message + below;
                        else if (BMI >= 14.4 && BMI < 18)
                            message = message + common;
                        else if (BMI >= 18 && BMI < 20.3)
                            message = message + excess;
                        else if (BMI >= 20.3)
                            message = message + over;
                        break;
                    case 8:
                        if (BMI < 14.6)
                            message = message + below;
                        else if (BMI >= 14.6 && BMI < 18.8)
                            message = message + common;
                        else if (BMI >= 18.8 && BMI < 21)
                            message = message + excess;
                        else if (BMI >= 21)
                            message = message + over;
                        break;
                    case 9:
                        if (BMI < 14.9)
                            message = message + below;
                        else if (BMI >= 14.9 && BMI < 19.3)
                            message = message + common;
                        else if (BMI >= 19.3 && BMI < 21.6)
                            message = message + excess;
                        else if (BMI >= 21.6)
                            message = message + over;
                        break;
                    case 10:
                        if (BMI < 15.2)
                            message = message + below;
                        else if (BMI >= 15.2 && BMI < 20.1)
                            message = message + common;
                        else if (BMI >= 20.1 && BMI < 22.3)
                            message = message + excess;
                        else if (BMI >= 22.3)
                            message = message + over;
                        break;
                    case 11:
                        if (BMI < 15.8)
                            message = message + below;
                        else if (BMI >= 15.8 && BMI < 20.9)
                            message = message + common;
                        else if (BMI >= 20.9 && BMI < 23.1)
                            message = message + excess;
                        else if (BMI >= 23.1)
                            message = message + over;
                        break;
                    case 12:
                        if (BMI < 16.4)
                            message = message + below;
                        else if (BMI >= 16.4 && BMI < 21.6)
                            message = message + common;
                        else if (BMI >= 21.6 && BMI < 23.9)
                            message = message + excess;
                        else if (BMI >= 23.9)
                            message = message + over;
                        break;
                    case 13:
                        if (BMI < 17)
                            message = message + below;
                        else if (BMI >= 17 && BMI < 22.2)
                            message = message + common;
                        else if (BMI >= 22.2 && BMI < 24.6)
                            message = message + excess;
                        else if (BMI >= 24.6)
                            message = message + over;
                        break;
                    case 14:
                        if (BMI < 17.6)
                            message = message + below;
                        else if (BMI >= 17.6 && BMI < 22.7)
                            message = message + common;
                        else if (BMI >= 22.7 && BMI < 25.1)
                            message = message + excess;
                        else if (BMI >= 25.1)
                            message = message + over;
                        break;
                    case 15:
                        if (BMI < 18)
                            message = message + below;
                        else if (BMI >= 18 && BMI < 22.7)
                            message = message + common;
                        else if (BMI >= 22.7 && BMI < 25.3)
                            message = message + excess;
                        else if (BMI >= 25.3)
                            message = message + over;
                        break;
                    // From 15 to 17 the female overweight and obese bounds stay at 22.7 and 25.3;
                    // only the underweight bound changes.
                    case 16:
                        if (BMI < 18.2)
                            message = message + below;
                        else if (BMI >= 18.2 && BMI < 22.7)
                            message = message + common;
                        else if (BMI >= 22.7 && BMI < 25.3)
                            message = message + excess;
                        else if (BMI >= 25.3)
                            message = message + over;
                        break;
                    case 17:
                        if (BMI < 18.3)
                            message = message + below;
                        else if (BMI >= 18.3 && BMI < 22.7)
                            message = message + common;
                        else if (BMI >= 22.7 && BMI < 25.3)
                            message = message + excess;
                        else if (BMI >= 25.3)
                            message = message + over;
                        break;
                }
            }
        }
        return message;
    }

    // 分享圖片
    public static void shareCheckResult(Context context, Uri socialPhotoUriPath) {
        // 建立分享的Intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // 设置图片为Uri
        shareIntent.setType("image/png");

        // Sends the image as the stream extra of an ACTION_SEND with type image/png; the
        // read-grant flag lets the receiving app open the content URI.
        shareIntent.putExtra(Intent.EXTRA_STREAM, socialPhotoUriPath);

        // Grant temporary read permission to the content URI
        // 内容提供者权限
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // 包裹一个Chooser，标题为“Share File”
        Intent chosenIntent = Intent.createChooser(shareIntent, "Share File");

        // 查询可以用来做图片分享的apps。
        List<ResolveInfo> resInfoList =
                context.getPackageManager()
                        .queryIntentActivities(
                                chosenIntent,
                                PackageManager.MATCH_DEFAULT_ONLY);
        // Only when at least one activity resolves the chooser intent is anything granted or
        // started; with an empty result the method returns silently.
        if (!resInfoList.isEmpty()) {
            // 授予这些apps读写该Uri的权限
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                // Each resolved package gets explicit read and write access to the URI; grants
                // made with grantUriPermission stay until revoked, and this code does not revoke
                // them.
                context.grantUriPermission(
                        packageName,
                        socialPhotoUriPath,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // 启动被包装起来的分享的Intent
            context.startActivity(chosenIntent);
        }
    }

    //再-取得ScrollView bitmap
    public static Bitmap getViewBitmap(Context context, ScrollView svContent) {
        // Builds one bitmap of the whole scroll content by scrolling page by page, capturing the
        // visible area each time and pasting each capture onto a growing canvas; a null view gives
        // null and the view is scrolled back to the top when done.
        int h;
        Bitmap mBitmap;
        int headerHeight;
        int screenWidth;
        int dividerHeight;
        int left;

        if (svContent == null) {
            return null;
        }
        // Scroll bars and fading edges are turned off so they are not drawn into the captures, and
        // scrolling to the top makes the first capture the start of the content.
        svContent.setVerticalScrollBarEnabled(false);
        svContent.setVerticalFadingEdgeEnabled(false);
        svContent.scrollTo(0, 0);
        svContent.setDrawingCacheEnabled(true);
        svContent.buildDrawingCache(true);

        mBitmap = CommonFunction.getViewBpWithoutBottom(svContent);
        headerHeight = svContent.getHeight();
        // The content height is the first child's height; when it fits inside the view, the single
        // first capture is the result.
        int scrollViewHeight = svContent.getChildAt(0).getHeight();

        if (scrollViewHeight > headerHeight) {
            screenWidth = CommonFunction.getScreenW(context);
            // Each step scrolls by the visible height minus top and bottom padding, so consecutive
            // captures join without gaps.
            dividerHeight = headerHeight - svContent.getPaddingTop() - svContent.getPaddingBottom();

            // With a viewport of 800, no padding and content of 2000: pass one scrolls 800 and
            // grows the canvas to 1600, pass two scrolls the remaining 400 to reach 2000, and the
            // loop stops once headerHeight reaches the content height.
            do {
                if ((scrollViewHeight - headerHeight) <= dividerHeight) {
                    svContent.scrollBy(0, scrollViewHeight - headerHeight);
                    headerHeight += (scrollViewHeight - headerHeight);
                } else {
                    svContent.scrollBy(0, dividerHeight);
                    headerHeight += dividerHeight;
                }

                Bitmap tempBitmap = CommonFunction.getViewBpWithoutBottom(svContent);
                // Each piece is centred horizontally within the screen width, which is used as the
                // canvas width.
                int left2 = (screenWidth - tempBitmap.getWidth()) / 2;
                left = (screenWidth - mBitmap.getWidth()) / 2;
                h = svContent.getScrollY();
                // The new capture is drawn at the real scroll offset, then the earlier result on
                // top at y 0, so overlap keeps the earlier pixels; in the example the second pass
                // draws the new piece at 1200 and keeps the old 0 to 1600 above it.
                mBitmap = mergeBitmap(headerHeight, screenWidth, tempBitmap, left2, h, mBitmap, left, 0);
            } while (headerHeight < scrollViewHeight);
        }

        // Restores the scroll position, scroll bar, fading edge and drawing cache state that was
        // changed before capturing.
        svContent.scrollTo(0, 0);
        svContent.setVerticalScrollBarEnabled(true);
        svContent.setVerticalFadingEdgeEnabled(true);
        svContent.setDrawingCacheEnabled(false);
        svContent.destroyDrawingCache();

        return mBitmap;
    }

    /**
     * Captures the view at its current size: measuring with EXACTLY specs and laying it out at its
     * current position leaves its size unchanged, and the drawing cache is then cropped to drop
     * the bottom padding strip.
     */
    private static Bitmap getViewBpWithoutBottom(View v) {
        if (v == null) {
            return null;
        }
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        v.measure(View.MeasureSpec.makeMeasureSpec(
                v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(),
                        View.MeasureSpec.EXACTLY));
        v.layout((int) v.getX(), (int) v.getY(), (int) v.getX()
                + v.getMeasuredWidth(), (int) v.getY() + v.getMeasuredHeight());

        // The crop keeps the full width and measured height minus bottom padding; with height 800
        // and bottom padding 20 the capture is 780 tall.
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache(), 0, 0,
                v.getMeasuredWidth(),
                v.getMeasuredHeight() - v.getPaddingBottom());
        v.setDrawingCacheEnabled(false);
        v.destroyDrawingCache();

        return b;
    }

    /**
     * Draws two bitmaps on a new white RGB_565 canvas of the given size; topBitmap goes down first
     * at (top, top2) and bottomBitmap second at (bottom, bottom2), so bottomBitmap wins where they
     * overlap, and either input being null gives null.
     */
    private static Bitmap mergeBitmap(int mHeight, int mWidth, Bitmap topBitmap, float top, float top2, Bitmap bottomBitmap, float bottom, float bottom2) {
        Bitmap mBitmap;
        if (topBitmap != null && bottomBitmap != null) {
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mBitmap);
            canvas.drawColor(Color.WHITE);

            canvas.drawBitmap(topBitmap, top, top2, null);
            canvas.drawBitmap(bottomBitmap, bottom, bottom2, null);
            canvas.save();
            canvas.restore();
        } else {
            mBitmap = null;
        }
        return mBitmap;
    }

    // 取得螢幕寬度（px）
    private static int getScreenW(Context context) {
        // Width in pixels of the default display, read through WindowManager.
        Point point = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(point);
        return point.x;
    }

    // 把要分享的圖片先放進內部儲存空間（回傳檔案）
    public static File saveBmpToInternal(Context context, Bitmap bmp, String fileName) {
        // 取得內部儲存空間路徑
        File cacheDir = context.getFilesDir();
        // Writes the bitmap as PNG to files/shareimages/fileName in app-private storage,
        // overwriting any file with that name; null comes back when the folder cannot be created
        // or writing throws an IOException.
        Log.d(TAG, "saveBmpToInternal Cache dir = " + cacheDir.getAbsolutePath());

        // 設定新的檔案路徑
        File shareImagesDir = new File(cacheDir, "shareimages");
        if (!shareImagesDir.exists())
            if (!shareImagesDir.mkdir())
                return null;

        File fileDir = new File(shareImagesDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(fileDir);
            // For PNG the quality argument is ignored, since the format is lossless.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            fileDir = null;
            e.printStackTrace();
        }

        return fileDir;
    }

    // 由出生年份取得年齡
    public static int getAgeByYear(String yearOfBirth) {
        // Uses only the first four characters as the birth year and ignores month and day, so a
        // birth year Y gives the current year minus Y even before the birthday has passed.
        Calendar calendar = Calendar.getInstance();
        int yearOfNow = calendar.get(Calendar.YEAR);
        int result = yearOfNow - Integer.parseInt(yearOfBirth.substring(0, 4));

        return result;
    }

    // 由出生日期取得年齡
    public static int getAgeByBirthday(String birthDay) {
        // Full-year age from a birthday whose year, month and day sit at character positions 0 to
        // 3, 5 to 6 and 8 to 9, such as "yyyy/MM/dd" or "yyyy-MM-dd"; null or empty input gives
        // 18, which lands in the adult branch of getBmiMessage.
        int result;
        Calendar calendar = Calendar.getInstance();
        int yearOfNow = calendar.get(Calendar.YEAR);
        int monthOfNow = calendar.get(Calendar.MONTH) + 1;
        int dayOfMonthNow = calendar.get(Calendar.DAY_OF_MONTH);

        if (birthDay != null && !birthDay.equals("")) {
            int yearOfBirth = Integer.parseInt(birthDay.substring(0, 4));
            int monthOfBirth = Integer.parseInt(birthDay.substring(5, 7));
            int dayOfMonthBirth = Integer.parseInt(birthDay.substring(8, 10));

            // One year is taken off when this year's birthday is still ahead: born on the 20th of
            // June and checked on the 19th of June gives age minus 1, on the 20th gives age.
            int age = yearOfNow - yearOfBirth;
            if (monthOfNow == monthOfBirth) {
                if (dayOfMonthNow >= dayOfMonthBirth) {
                    result = age;
                } else {
                    result = age - 1;
                }
            } else if (monthOfNow > monthOfBirth) {
                result = age;
            } else {
                result = age - 1;
            }
        } else {
            result =18;
        }

        return result;
    }

    // 由年齡取得預設年份
    public static String ageToBirthday(String age) {
        // Turns an age into January 1st of the year that many years back, "yyyy/01/01"; since
        // every day of a year is on or after January 1st, getAgeByBirthday on the result gives the
        // same age back.
        Calendar calendar = Calendar.getInstance();
        int yearOfNow = calendar.get(Calendar.YEAR);
        return (yearOfNow - Integer.parseInt(age)) + "/01/01";
    }

    // 由第幾個5分鐘轉回原始時間
    public static String indexToTime(int index) {
        // Turns a slot index into "HH:mm" at index times five minus one minutes: index 13 gives 64
        // minutes, "01:04", and index 288 gives 1439 minutes, "23:59".
        int totalMinutes = index * 5 - 1;
        int hour = totalMinutes / 60;
        int min = totalMinutes - (hour * 60);
        return String.format(Locale.US, "%02d:%02d", hour, min);
    }

    // MacAddress自動加":"分隔
    public static String macAddressInsertColon(String macAddress) {
        // Turns a bare hex MAC into colon-separated pairs, such as "A1B2C3D4E5F6" to
        // "A1:B2:C3:D4:E5:F6"; a value already holding a colon is returned as is, and an empty
        // value gives "".
        StringBuilder sb = new StringBuilder();
        if (!macAddress.contains(":")) {
            if (macAddress.length() > 0) {
                // The loop stops while two characters remain, so with an odd length the last
                // single character is dropped: "ABC" gives "AB".
                for (int i = 0; i <= (macAddress.length() - 2); i = i + 2) {
                    if (sb.length() == 0) {
                        sb = new StringBuilder(macAddress.substring(i, i + 2));
                    } else {
                        sb.append(":");
                        sb.append(macAddress.substring(i, i + 2));
                    }
                }
            }
        } else {
            sb = new StringBuilder(macAddress);
        }

        return sb.toString();
    }

    // 停止接收穿戴式裝置的資訊
    public static void stopBleDataReceiveService(Context context) {
        // When there is no stored wristband the method returns before touching the BLE manager or
        // the heart-rate service; when reading the database throws, it carries on with an empty
        // MAC.
        String macAddress = "";
        try {
            DeviceInfo info = DatabaseProvider.getInstance().getWristbandDao().getUserWristbandInfo();
            if (info == null)
                return;
            macAddress = info.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LsBleManager _LsBleManager = LsBleManager.getInstance();
        if (_LsBleManager != null) {
            // The manager is initialised first if needed, since the following calls go through it.
            if (!_LsBleManager.hasInitialized())
                _LsBleManager.initialize(context);

            // The device is removed from the manager only when a MAC is known, and the stored
            // string is passed without colons added; clearing the measure device and stopping
            // reception happen either way.
            if (!macAddress.equals("")) {
                int result = _LsBleManager.deleteMeasureDevice(macAddress);
                Log.d(TAG, "stopBleDataReceiveService result = " + result);
            }
            _LsBleManager.setMeasureDevice(null);
            _LsBleManager.stopDataReceiveService();
        } else
            Log.d(TAG, "stopBleDataReceiveService mLsBleManager = null");

        // 關閉自動抓心律的Service
        context.stopService(new Intent(context, BleStartDataReceiveHeartRateFixService.class));
    }

    // 這一天是否為今天
    public static boolean isToday(String date) {
        // The input must match "yyyy/MM/dd" exactly, zero-padded and with slashes; any other form
        // gives false.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        String todayDate = sdf.format(new Date());
        return todayDate.equals(date);
    }

    // 開啟閃爍動畫
    public static void startFlick(final View view, int duration) {
        // Makes the view blink: alpha goes from 1 to 0 over duration, then back, forever, so one
        // full blink takes twice duration; it runs until stopFlick clears it.
        if (null == view) {
            return;
        }
        final Animation animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
        animation.setDuration(duration);
        animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
        animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the view will fade back in
        view.startAnimation(animation);
    }

    // 停止閃爍動畫
    public static void stopFlick(final View view) {
        if (null == view) {
            return;
        }

        // clearAnimation removes the infinite alpha animation started by startFlick.
        view.clearAnimation();
    }

    /**
     * The stored wristband MAC as saved in the database; when there is no record or the lookup
     * throws, the exception is caught and "" is returned, which every setter below tests for.
     */
    public static String getMacAddress() {
        String macAddress = "";
        try {
            DeviceInfo info = DatabaseProvider.getInstance().getWristbandDao().getUserWristbandInfo();
            macAddress = info.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return macAddress;
    }

    /**
     * Firmware version of the stored wristband, or "" when there is no record or the lookup
     * throws.
     */
    public static String getFirmwareVersion() {
        String firmwareVersion = "";
        try {
            DeviceInfo info = DatabaseProvider.getInstance().getWristbandDao().getUserWristbandInfo();
            firmwareVersion = info.getFirmwareVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return firmwareVersion;
    }

    // 星期Index to String
    public static String weekString(Context context, String weeks) {
        // Turns a comma-separated list of day numbers, 1 Monday to 7 Sunday, into localised names,
        // each preceded by a space, so "1,3,5" gives " Mon Wed Fri" in the current language.
        String[] strings = weeks.split(",");
        StringBuilder sb = new StringBuilder();
        // Any list of exactly seven entries gives the "daily" text without checking what the
        // entries are; tokens other than 1 to 7 are skipped.
        if (strings.length == 7) {
            sb = new StringBuilder(context.getResources().getString(R.string.strDaily));
        } else {
            for (String string : strings) {
                switch (string) {
                    case "1":
                        sb.append(" ");
                        sb.append(context.getResources().getString(R.string.strMon));
                        break;
                    case "2":
                        sb.append(" ");
                        sb.append(context.getResources().getString(R.string.strTue));
                        break;
                    case "3":
                        sb.append(" ");
                        sb.append(context.getResources().getString(R.string.strWed));
                        break;
                    case "4":
                        sb.append(" ");
                        sb.append(context.getResources().getString(R.string.strThu));
                        break;
                    case "5":
                        sb.append(" ");
                        sb.append(context.getResources().getString(R.string.strFri));
                        break;
                    case "6":
                        sb.append(" ");
                        sb.append(context.getResources().getString(R.string.strSat));
                        break;
                    case "7":
                        sb.append(" ");
                        sb.append(context.getResources().getString(R.string.strSun));
                        break;
                }
            }
        }

        return sb.toString();
    }

    // Update the pedometer step target
    public static void setStepGoal(Context context, LsBleManager _LsBleManager) {
        // Sends the step goal from the first auto-sport config row of the logged-in user; when
        // that row is missing or reading it throws, 0 is sent.
        String macAddress = getMacAddress();
        if (!macAddress.equals("")) {
            DatabaseHelper dh = DatabaseProvider.getInstance(context).getDatabaseHelper();
            int userId = dh.getLoginUserInfo().getUserId();
            int targetFootSteps = 0;
            try {
                targetFootSteps = dh.getAutoSportConfigData(userId)[0].getTargetFootSteps();
            } catch (Exception e) {
            }
            _LsBleManager.updatePedometerStepGoal(CommonFunction.macAddressInsertColon(macAddress), true, targetFootSteps, new OnSettingListener() {
                @Override
                public void onFailure(int errorCode) {
                    Log.i("CommonFunction", "updatePedometerStepGoal fail");
                }

                @Override
                public void onSuccess(String macAddress) {
                    Log.i("CommonFunction", "updatePedometerStepGoal success");
                }
            });

            // This log line runs once the update call returns, whichever callback fires later.
            Log.d("CommonFunction", "updatePedometerStepGoal ");
        }
    }

    // 設定手環螢幕方向
    public static void setScreenMode(Context context, LsBleManager _LsBleManager) {
        // Stored screen mode 1 sends horizontal; any other value, 0 included, sends vertical.
        String macAddress = getMacAddress();
        if (!macAddress.equals("")) {
            DatabaseHelper dh = DatabaseProvider.getInstance(context).getDatabaseHelper();
            if (dh.getScreenModeSetting() == 1) {
                _LsBleManager.updatePedometerScreenMode(CommonFunction.macAddressInsertColon(macAddress), PedometerScreenMode.HORIZONTAL, new OnSettingListener() {
                    @Override
                    public void onFailure(int errorCode) {
                        Log.i("CommonFunction", "updatePedometerScreenMode HORIZONTAL fail");
                    }

                    @Override
                    public void onSuccess(String macAddress) {
                        Log.i("CommonFunction", "updatePedometerScreenMode HORIZONTAL success");
                    }
                });
                Log.d("CommonFunction", "setPedometerAlarmClock HORIZONTAL");
            } else {
                _LsBleManager.updatePedometerScreenMode(CommonFunction.macAddressInsertColon(macAddress), PedometerScreenMode.VERTICAL, new OnSettingListener() {
                    @Override
                    public void onFailure(int errorCode) {
                        Log.i("CommonFunction", "updatePedometerScreenMode VERTICAL fail");
                    }

                    @Override
                    public void onSuccess(String macAddress) {
                        Log.i("CommonFunction", "updatePedometerScreenMode VERTICAL success");
                    }
                });
                Log.d("CommonFunction", "setPedometerAlarmClock VERTICAL");
            }
        }
    }

    // 設定訊息提醒
    public static void setMessageReminder(Context context, LsBleManager _LsBleManager) {
        // Setting 1 registers the message service and then enables reminders for all message
        // types; any other value unregisters it and disables them, so registration always comes
        // before the enabling update.
        String macAddress = getMacAddress();
        if (!macAddress.equals("")) {
            DatabaseHelper dh = DatabaseProvider.getInstance(context).getDatabaseHelper();
            if (dh.getMessageReminderSetting() == 1) {
                _LsBleManager.registerMessageService();
                _LsBleManager.updateMessageRemind(CommonFunction.macAddressInsertColon(macAddress), true, MessageType.ALL, new OnSettingListener() {
                    @Override
                    public void onFailure(int errorCode) {
                        Log.i("CommonFunction", "updateMessageRemind ON fail");
                    }

                    @Override
                    public void onSuccess(String macAddress) {
                        Log.i("CommonFunction", "updateMessageRemind ON success");
                    }
                });
                Log.d("CommonFunction", "updateMessageRemind ON");
            } else {
                _LsBleManager.unregisterMessageService();
                _LsBleManager.updateMessageRemind(CommonFunction.macAddressInsertColon(macAddress), false, MessageType.ALL, new OnSettingListener() {
                    @Override
                    public void onFailure(int errorCode) {
                        Log.i("CommonFunction", "updateMessageRemind OFF  fail");
                    }

                    @Override
                    public void onSuccess(String macAddress) {
                        Log.i("CommonFunction", "updateMessageRemind OFF success");
                    }
                });
                Log.d("CommonFunction", "updateMessageRemind OFF");
            }
        }
    }

    // updatePedometerWearingStyles
    public static void setWearingStyle(Context context, LsBleManager _LsBleManager) {
        // Stored value 1 sends left-wrist wearing; any other value sends right.
        String macAddress = getMacAddress();
        if (!macAddress.equals("")) {
            DatabaseHelper dh = DatabaseProvider.getInstance(context).getDatabaseHelper();
            if (dh.getWearingStyleSetting() == 1) {
                _LsBleManager.updatePedometerWearingStyles(CommonFunction.macAddressInsertColon(macAddress), PedometerWearingStyles.LEFT, new OnSettingListener() {
                    @Override
                    public void onFailure(int errorCode) {
                        Log.i("CommonFunction", "updatePedometerWearingStyles LEFT fail");
                    }

                    @Override
                    public void onSuccess(String macAddress) {
                        Log.i("CommonFunction", "updatePedometerWearingStyles LEFT success");
                    }
                });
                Log.d("CommonFunction", "updatePedometerWearingStyles LEFT");
            } else {
                _LsBleManager.updatePedometerWearingStyles(CommonFunction.macAddressInsertColon(macAddress), PedometerWearingStyles.RIGHT, new OnSettingListener() {
                    @Override
                    public void onFailure(int errorCode) {
                        Log.i("CommonFunction", "updatePedometerWearingStyles RIGHT  fail");
                    }

                    @Override
                    public void onSuccess(String macAddress) {
                        Log.i("CommonFunction", "updatePedometerWearingStyles RIGHT success");
                    }
                });
                Log.d("CommonFunction", "updatePedometerWearingStyles RIGHT");
            }
        }
    }

    // updatePedometerHeartDetectionMode
    public static void setHeartRateEn(Context context, LsBleManager _LsBleManager) {
        // Stored value 1 turns heart-rate detection on; any other value turns it off.
        String macAddress = getMacAddress();
        if (!macAddress.equals("")) {
            DatabaseHelper dh = DatabaseProvider.getInstance(context).getDatabaseHelper();
            if (dh.getHeartRateEnSetting() == 1) {
                _LsBleManager.updatePedometerHeartDetectionMode(CommonFunction.macAddressInsertColon(macAddress), HeartRateDetectionMode.OPEN, new OnSettingListener() {
                    @Override
                    public void onFailure(int errorCode) {
                        Log.i("CommonFunction", "updatePedometerHeartDetectionMode OPEN fail");
                    }

                    @Override
                    public void onSuccess(String macAddress) {
                        Log.i("CommonFunction", "updatePedometerHeartDetectionMode OPEN success");
                    }
                });
                Log.d("CommonFunction", "updatePedometerHeartDetectionMode OPEN");
            } else {
                _LsBleManager.updatePedometerHeartDetectionMode(CommonFunction.macAddressInsertColon(macAddress), HeartRateDetectionMode.CLOSE, new OnSettingListener() {
                    @Override
                    public void onFailure(int errorCode) {
                        Log.i("CommonFunction", "updatePedometerHeartDetectionMode CLOSE  fail");
                    }

                    @Override
                    public void onSuccess(String macAddress) {
                        Log.i("CommonFunction", "updatePedometerHeartDetectionMode CLOSE success");
                    }
                });
                Log.d("CommonFunction", "updatePedometerHeartDetectionMode CLOSE");
            }
        }
    }

    // 設定久坐提醒
    public static void setSedentaryReminder(final Context context, LsBleManager _LsBleManager) {
        // Builds one sedentary-reminder entry from the stored record and sends it as a one-item
        // list; isOpen 1 means enabled, anything else disabled.
        String macAddress = getMacAddress();
        if (!macAddress.equals("")) {
            PedometerSedentaryInfo bank0 = new PedometerSedentaryInfo();
            DatabaseHelper dh = DatabaseProvider.getInstance(context).getDatabaseHelper();
            SedentaryRecord record = dh.getSedentaryReminderSetting();
            boolean enableSedentaryReminderBoolean;
            if (record.getIsOpen() == 1) {
                enableSedentaryReminderBoolean = true;
            } else {
                enableSedentaryReminderBoolean = false;
            }
            bank0.setEnableSedentaryReminder(enableSedentaryReminderBoolean);
            bank0.setEnableSedentaryTime(record.getIntervalTime());
            // Stored start and end times get ":00" appended, turning "HH:mm" into "HH:mm:ss".
            String startTime = record.getStartTime() + ":00";
            bank0.setReminderStartTime(startTime);
            String endTime = record.getEndTime() + ":00";
            bank0.setReminderEndTime(endTime);

            List<WeekDay> weekDayList = new ArrayList<>();
            String weeks = record.getWeeks();
            // Maps day numbers 1 to 7 to Monday to Sunday; other tokens add nothing, so an empty
            // weeks string gives an empty repeat list.
            String[] strings = weeks.split(",");
            for (String string : strings) {
                switch (string) {
                    case "1":
                        weekDayList.add(WeekDay.MONDAY);
                        break;
                    case "2":
                        weekDayList.add(WeekDay.TUESDAY);
                        break;
                    case "3":
                        weekDayList.add(WeekDay.WEDNESDAY);
                        break;
                    case "4":
                        weekDayList.add(WeekDay.THURSDAY);
                        break;
                    case "5":
                        weekDayList.add(WeekDay.FRIDAY);
                        break;
                    case "6":
                        weekDayList.add(WeekDay.SATURDAY);
                        break;
                    case "7":
                        weekDayList.add(WeekDay.SUNDAY);
                        break;
                }
            }

            bank0.setRepeatDay(weekDayList);
            bank0.setVibrationDuration(record.getShockTime());
            // Both vibration intensities are fixed at 9 with continuous vibration; only the
            // duration comes from the stored record.
            bank0.setVibrationIntensity1(9);
            bank0.setVibrationIntensity2(9);
            bank0.setVibrationMode(VibrationMode.CONTINUOUS_VIBRATION);

            List<PedometerSedentaryInfo> list = new ArrayList<>();
            list.add(bank0);
            // A final copy of the flag is made because the anonymous listener can only capture
            // final or effectively final locals.
            final boolean enableSedentaryReminder = enableSedentaryReminderBoolean;
            _LsBleManager.updatePedometerSedentary(CommonFunction.macAddressInsertColon(macAddress), enableSedentaryReminderBoolean, list, new OnSettingListener() {
                @Override
                public void onFailure(int errorCode) {
                    Log.i("CommonFunction", "updatePedometerSedentary: " + enableSedentaryReminder + " fail");
                }

                @Override
                public void onSuccess(String macAddress) {
                    Log.i("CommonFunction", "updatePedometerSedentary: " + enableSedentaryReminder + " success");
                }
            });
            Log.d("CommonFunction", "setPedometerSedentary");
        }
    }

    /**
     * Always turns night mode on for a fixed window from 22:00 to 05:00, which spans midnight; no
     * stored setting is read.
     */
    public static void setNightMode(LsBleManager _LsBleManager) {
        String macAddress = getMacAddress();
        if (!macAddress.equals("")) {
            PedometerNightMode nightMode = new PedometerNightMode("22:00", "05:00");
            _LsBleManager.updatePedometerNightMode(CommonFunction.macAddressInsertColon(macAddress), true, nightMode, new OnSettingListener() {
                @Override
                public void onFailure(int errorCode) {
                    Log.d("CommonFunction", "updatePedometerNightMode: " + true + " fail");
                }

                @Override
                public void onSuccess(String macAddress) {
                    Log.d("CommonFunction", "updatePedometerNightMode: " + true + " success");
                }
            });
        }
    }

    public static void setSlpAnalyzeReferenceHrEn(Context context, boolean value) {
        // Saved in the default shared preferences under "SlpAnalyzeReferenceHrEn"; apply writes to
        // disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SlpAnalyzeReferenceHrEn", value).apply();
    }

    /**
     * Sends the call-reminder choice first, then all three stored alarm slots in one list, with
     * the list switch always true; each slot's own isOpen value decides whether it rings.
     */
    public static void setCallReminderAndAlarmClock(Context context, LsBleManager _LsBleManager) {
        String macAddress = getMacAddress();
        if (!macAddress.equals("")) {
            final DatabaseHelper dh = DatabaseProvider.getInstance(context).getDatabaseHelper();
            AlarmClockRecord record1 = dh.getAlarmClockSetting(1);
            AlarmClockRecord record2 = dh.getAlarmClockSetting(2);
            AlarmClockRecord record3 = dh.getAlarmClockSetting(3);

            int callReminderSwitch = dh.getCallReminderSetting();
            // Call reminder setting 1 enables every GATT service type; any other value keeps only
            // the user-defined set.
            if (callReminderSwitch == 1) {
                _LsBleManager.setEnableGattServiceType(CommonFunction.macAddressInsertColon(macAddress), GattServiceType.ALL);
            } else {
                _LsBleManager.setEnableGattServiceType(CommonFunction.macAddressInsertColon(macAddress), GattServiceType.USER_DEFINED);
            }

            PedometerAlarmClock clock1 = new PedometerAlarmClock();
            clock1.setEnableSwitch(record1.getClockIsOpen() == 1);
            StringBuilder sb = new StringBuilder();
            // Hour and minute are zero-padded into "HH:mm", so hour 7 and minute 5 give "07:05".
            sb.append(String.format(Locale.US, "%02d", record1.getClockHour())).append(":").append(String.format(Locale.US, "%02d", record1.getClockMinute()));
            String time = sb.toString();
            clock1.setTime(time);
            clock1.setVibrationDuration(record1.getClockShockTime());
            clock1.setVibrationIntensity1(9);
            clock1.setVibrationIntensity2(9);

            // The same 1-to-7 day mapping is repeated for each slot with a fresh list, so one
            // slot's days never leak into another's.
            List<WeekDay> weekDayList = new ArrayList<>();
            String weeks = record1.getClockWeeks();
            String[] strings = weeks.split(",");
            for (String string : strings) {
                switch (string) {
                    case "1":
                        weekDayList.add(WeekDay.MONDAY);
                        break;
                    case "2":
                        weekDayList.add(WeekDay.TUESDAY);
                        break;
                    case "3":
                        weekDayList.add(WeekDay.WEDNESDAY);
                        break;
                    case "4":
                        weekDayList.add(WeekDay.THURSDAY);
                        break;
                    case "5":
                        weekDayList.add(WeekDay.FRIDAY);
                        break;
                    case "6":
                        weekDayList.add(WeekDay.SATURDAY);
                        break;
                    case "7":
                        weekDayList.add(WeekDay.SUNDAY);
                        break;
                }
            }
            clock1.setRepeatDay(weekDayList);
            clock1.setVibrationMode(VibrationMode.CONTINUOUS_VIBRATION);

            PedometerAlarmClock clock2 = new PedometerAlarmClock();
            clock2.setEnableSwitch(record2.getClockIsOpen() == 1);
            sb = new StringBuilder();
            sb.append(String.format(Locale.US, "%02d", record2.getClockHour())).append(":").append(String.format(Locale.US, "%02d", record2.getClockMinute()));
            time = sb.toString();
            clock2.setTime(time);
            clock2.setVibrationDuration(record2.getClockShockTime());
            clock2.setVibrationIntensity1(9);
            clock2.setVibrationIntensity2(9);

            weekDayList = new ArrayList<>();
            weeks = record2.getClockWeeks();
            strings = weeks.split(",");
            for (String string : strings) {
                switch (string) {
                    case "1":
                        weekDayList.add(WeekDay.MONDAY);
                        break;
                    case "2":
                        weekDayList.add(WeekDay.TUESDAY);
                        break;
                    case "3":
                        weekDayList.add(WeekDay.WEDNESDAY);
                        break;
                    case "4":
                        weekDayList.add(WeekDay.THURSDAY);
                        break;
                    case "5":
                        weekDayList.add(WeekDay.FRIDAY);
                        break;
                    case "6":
                        weekDayList.add(WeekDay.SATURDAY);
                        break;
                    case "7":
                        weekDayList.add(WeekDay.SUNDAY);
                        break;
                }
            }
            clock2.setRepeatDay(weekDayList);
            clock2.setVibrationMode(VibrationMode.CONTINUOUS_VIBRATION);

            PedometerAlarmClock clock3 = new PedometerAlarmClock();
            clock3.setEnableSwitch(record3.getClockIsOpen() == 1);
            sb = new StringBuilder();
            sb.append(String.format(Locale.US, "%02d", record3.getClockHour())).append(":").append(String.format(Locale.US, "%02d", record3.getClockMinute()));
            time = sb.toString();
            clock3.setTime(time);
            clock3.setVibrationDuration(record3.getClockShockTime());
            clock3.setVibrationIntensity1(9);
            clock3.setVibrationIntensity2(9);

            weekDayList = new ArrayList<>();
            weeks = record3.getClockWeeks();
            strings = weeks.split(",");
            for (String string : strings) {
                switch (string) {
                    case "1":
                        weekDayList.add(WeekDay.MONDAY);
                        break;
                    case "2":
                        weekDayList.add(WeekDay.TUESDAY);
                        break;
                    case "3":
                        weekDayList.add(WeekDay.WEDNESDAY);
                        break;
                    case "4":
                        weekDayList.add(WeekDay.THURSDAY);
                        break;
                    case "5":
                        weekDayList.add(WeekDay.FRIDAY);
                        break;
                    case "6":
                        weekDayList.add(WeekDay.SATURDAY);
                        break;
                    case "7":
                        weekDayList.add(WeekDay.SUNDAY);
                        break;
                }
            }
            clock3.setRepeatDay(weekDayList);
            clock3.setVibrationMode(VibrationMode.CONTINUOUS_VIBRATION);

            // Order in the list is slot 1, 2, 3, following the database slot numbers.
            List<PedometerAlarmClock> pedometerAlarmClockList = new ArrayList<>();
            pedometerAlarmClockList.add(clock1);
            pedometerAlarmClockList.add(clock2);
            pedometerAlarmClockList.add(clock3);
            _LsBleManager.updatePedometerAlarmClock(CommonFunction.macAddressInsertColon(macAddress), true, pedometerAlarmClockList, new OnSettingListener() {
                @Override
                public void onFailure(int errorCode) {
                    Log.i("CommonFunction", "updatePedometerAlarmClock fail");
                }

                @Override
                public void onSuccess(String macAddress) {
                    Log.i("CommonFunction", "updatePedometerAlarmClock success");
                }
            });

            Log.d("CommonFunction", "setPedometerAlarmClock");
        }
    }

    // 匯出資料庫
    public static void exportDb(Context context, String databaseName, String path, String backUpName) {
        // Copies the database file from the system data directory path
        // data/<package>/databases/<name> to path/backUpName; nothing happens when path is not
        // writable or the database file is missing, and any exception is only printed.
        try {
            File sd = new File(path);
            File data = Environment.getDataDirectory();
            if (sd.canWrite()) {
                String currentDBPath = "//data//" + context.getPackageName() + "//databases//" + databaseName;
                String backupDBPath = backUpName;
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(path, backupDBPath);

                if (currentDB.exists()) {
                    // The copy overwrites an existing backup with the same name, and
                    // try-with-resources closes both streams and channels even when the transfer
                    // throws.
                    try (FileInputStream mFileInput = new FileInputStream(currentDB);
                         FileChannel src = mFileInput.getChannel();
                         FileOutputStream mFileOutput = new FileOutputStream(backupDB);
                         FileChannel dst = mFileOutput.getChannel()) {
                        dst.transferFrom(src, 0, src.size());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得指定地區的字串
     *
     * @param locale       想取得的地區
     * @param resId        string的id
     * @param currentContext 當前的context
     * @return 回傳的字串
     */
    public static String getLocaleStringResource(Locale locale, int resId, Context currentContext) {
        // The current configuration is copied so the app's own resources are left alone; a
        // configuration context built on the copy returns the string as it reads under the given
        // locale.
        String result;
        // create a new configuration
        Configuration config = new Configuration(currentContext.getResources().getConfiguration());

        // change configuration by applying new locale
        config.setLocale(locale);

        // create new configured Context and get string from it
        Context localizedContext = currentContext.createConfigurationContext(config);
        result = localizedContext.getText(resId).toString();

        return result;
    }

    /**
     * Maps a meal name given in the Taiwan, China or English resource text back to its index, then
     * returns that meal's name in the current language; a name matching none of them keeps id 0
     * and returns breakfast.
     */
    public String getMealRealName(Context context, String mealTypeTempName){
        String result;

        int id = 0;
        // The check tries breakfast, lunch, dinner, beverage, dessert in that order, so a name
        // equal to the English lunch text gives id 1 and returns lunch in the current locale.
        if (mealTypeTempName.equals(getLocaleStringResource(Locale.TAIWAN, R.string.breakfast, context)) ||
                mealTypeTempName.equals(getLocaleStringResource(Locale.CHINA, R.string.breakfast, context)) ||
                mealTypeTempName.equals(getLocaleStringResource(Locale.ENGLISH, R.string.breakfast, context)))
            id = 0;
        else if (mealTypeTempName.equals(getLocaleStringResource(Locale.TAIWAN, R.string.lunch, context)) ||
                mealTypeTempName.equals(getLocaleStringResource(Locale.CHINA, R.string.lunch, context)) ||
                mealTypeTempName.equals(getLocaleStringResource(Locale.ENGLISH, R.string.lunch, context)))
            id = 1;
        else if (mealTypeTempName.equals(getLocaleStringResource(Locale.TAIWAN, R.string.dinner, context)) ||
                mealTypeTempName.equals(getLocaleStringResource(Locale.CHINA, R.string.dinner, context)) ||
                mealTypeTempName.equals(getLocaleStringResource(Locale.ENGLISH, R.string.dinner, context)))
            id = 2;
        else if (mealTypeTempName.equals(getLocaleStringResource(Locale.TAIWAN, R.string.beverage, context)) ||
                mealTypeTempName.equals(getLocaleStringResource(Locale.CHINA, R.string.beverage, context)) ||
                mealTypeTempName.equals(getLocaleStringResource(Locale.ENGLISH, R.string.beverage, context)))
            id = 3;
        else if (mealTypeTempName.equals(getLocaleStringResource(Locale.TAIWAN, R.string.dessert, context)) ||
                mealTypeTempName.equals(getLocaleStringResource(Locale.CHINA, R.string.dessert, context)) ||
                mealTypeTempName.equals(getLocaleStringResource(Locale.ENGLISH, R.string.dessert, context)))
            id = 4;

        result = context.getResources().getString(nameR[id]);

        return result;
    }

    /**
     * True when the start is before or equal to the end, both as "yyyy/MM/dd HH:mm:ss"; equal
     * times give true, and either string failing to parse gives false.
     */
    public static boolean checkDates(String startDateTimeString, String endDateTimeString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

        try {
            Date startDate = sdf.parse(startDateTimeString);
            Date endDate = sdf.parse(endDateTimeString);
            if(startDate != null && endDate != null)
                return !startDate.after(endDate);
            else
                return false;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Encodes the text as a 500 by 500 QR code and paints each module black or white into an
     * ARGB_8888 bitmap; an IllegalArgumentException from the encoder gives null, while a
     * WriterException goes to the caller.
     */
    public Bitmap generateQrCode(String textToEncode) throws WriterException {
        BitMatrix bitMatrix;
        int width = 500;
        int height = 500;
        try {
            bitMatrix = new MultiFormatWriter().encode(textToEncode, BarcodeFormat.QR_CODE, width, height, null);
        } catch (IllegalArgumentException e) {
            return null;
        }

        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
        int colorBlack = 0xFF000000;
        int colorWhite = 0xFFFFFFFF;
        for (int y = 0; y < bitMatrixHeight; y++) {
            // The pixel array is row-major: entry y times width plus x holds the colour for module
            // (x, y).
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? colorBlack : colorWhite;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }

    public boolean notificationListenerIsOpen(Context context){
        // The secure setting holds the flattened names of all enabled notification listeners; true
        // only when both components' flattened names occur in it, and a missing setting gives
        // false.
        ComponentName myComponent = new ComponentName(context, NotificationService.class);
        ComponentName mailComponent = new ComponentName(context, tw.CalneZa.NotificationService.class);
        String listeners = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        //判斷兩個服務是否都已啟用
        return listeners != null && listeners.contains(myComponent.flattenToString())
                && listeners.contains(mailComponent.flattenToString());
    }

    public static String getDateTime() {
        String result;
        // Current local time as "yyyy-MM-dd HH:mm", without seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        result = sdf.format(new Date());

        return result;
    }

    /**
     * versionName of this app's package, or "" when the package manager cannot find it.
     */
    public static String getVersionName(Context context) {
        String result;
        PackageManager manager = context.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            result = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            result = "";
            e.printStackTrace();
        }

        return result;
    }

    public void callAddAppLogService(Context context, String msg, String localFilePath,
                                     String filePath, String fileName, boolean ftpFlag) {
        // Hands the message, the folder under app-private storage, the remote path and the file
        // name to the log service; the boolean goes under the "callback" key.
        Intent intent = new Intent(context, AddAppLogService.class);
        intent.putExtra("msg", msg);
        intent.putExtra("localFilePath", localFilePath);
        intent.putExtra("filePath", filePath);
        intent.putExtra("fileName", fileName);
        intent.putExtra("callback", ftpFlag);
        context.startService(intent);
    }

    public void sendErrLog(Throwable e, Context context, String msg) {
        // Millisecond precision in the file name keeps two reports made in the same second apart.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MMdd_HHmmss_SSS", Locale.US);
        String fileName = "Log_" + sdf.format(new Date()) + ".txt";
        String content = getPhoneInfo(context) + "\n" + Log.getStackTraceString(e) + "\n";
        // The report is written to files/errorLog before the upload service starts, since the
        // service gets only the folder and file name.
        saveFileToInternalStorage(context, "errorLog", fileName, content);
        callAddAppLogService(context, msg, "errorLog", "Android/WowGoHealth", fileName, false);

        // After queuing the upload, the main page is started so the user leaves the failed screen.
        Intent starter = new Intent(context, MyMainPage.class);
        context.startActivity(starter);
    }

    public void sendSleepLog(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MMdd_HHmmss_SSS", Locale.US);
        String fileName = "Log_" + sdf.format(new Date()) + ".txt";
        String content = getPhoneInfo(context) + "\n" + getSleepLogInfo(context) + "\n";
        // Same write-then-upload order as sendErrLog, into the sleepLog folder with the callback
        // flag set to true and no navigation afterwards.
        saveFileToInternalStorage(context, "sleepLog", fileName, content);
        callAddAppLogService(context, "uploading sleep  related  data of the app user",
                "sleepLog", "Android/WowGoHealth/sleepLog", fileName, true);
    }

    /**
     * Builds a plain-text dump of the stored sleep data of the logged-in user: one titled section
     * per source, each reading "data is empty" when that source has nothing.
     */
    private String getSleepLogInfo(Context context){
        StringBuilder result;

        // 目前使用者資訊
        DatabaseProvider dp = DatabaseProvider.getInstance(context);
        DatabaseHelper dh = dp.getDatabaseHelper();
        UserInfo userInfo = dh.getLoginUserInfo();

        result = new StringBuilder("bt_device.db --> DEVICE_LIST\n");
        DeviceInfo info = DatabaseProvider.getInstance().getWristbandDao().getUserWristbandInfo();
        if (info != null) {
            result.append(info);
            result.append("\n");
        } else {
            result.append("data is empty\n");
        }

        result.append("\npedometer.db --> sleep_total_table\n");
        List<String> list = GSH420Manager.getInstance(context).getAllSleepThreeMonths();
        if (list.size() != 0) {
            for (String sleepTemp : list) {
                // Entries that split into exactly four comma fields are printed with labels for
                // date, record date and begin and end minutes; any other shape is printed raw.
                String[] array = sleepTemp.split(",");
                if (array.length == 4) {
                    result.append("strDate = ").append(array[0]).append(", ")
                            .append("recordDate = ").append(array[1]).append(", ")
                            .append("BeginTime(Minute) = ").append(array[2]).append(", ")
                            .append("EndTime(Minute) = ").append(array[3]).append("\n");
                } else {
                    result.append(sleepTemp).append("\n");
                }
            }
        } else {
            result.append("data is empty\n");
        }

        result.append("\nSoHappyDB.db --> sleepResultRecordTimeTemp\n");
        ArrayList<GSH420SleepDataInfo> sleepDataInfoArrayList =
                dh.getSleepResultRecordTime(userInfo.getUserId(), 2);
        if (sleepDataInfoArrayList.size() != 0) {
            for (GSH420SleepDataInfo data : sleepDataInfoArrayList) {
                result.append(data.toString()).append("\n");
            }
        } else {
            result.append("data is empty\n");
        }

        result.append("\nSoHappyDB.db --> Sleep\n");
        SleepRecord[] sleepArray = dh.getAllSleepRecordByUserId(userInfo.getUserId());
        if (sleepArray != null && sleepArray.length != 0) {
            for (SleepRecord sleep : sleepArray) {
                result.append(sleep.toString()).append("\n");
            }
        } else {
            result.append("data is empty\n");
        }

        result.append("\nSoHappyDB.db --> A5SleepTemp\n");
        A5SleepRecord[] a5SleepArray = dh.getA5SleepRecordTemp(userInfo.getUserId(),4);
        if (a5SleepArray != null && a5SleepArray.length != 0) {
            for (A5SleepRecord sleep : a5SleepArray) {
                result.append(sleep.toString()).append("\n");
            }
        } else {
            result.append("data is empty\n");
        }

        result.append("\nSharedPreferences GSH420_SET\nGSH_420_Sleep_Last_Sync: ")
                .append(context.getSharedPreferences("GSH420_SET", Context.MODE_PRIVATE)
                        .getString("sync_sleep_final_time", "no data")).append("\n");

        return result.toString();
    }

    public static String getPhoneInfo(Context context) {
        StringBuilder result = new StringBuilder();
        PackageInfo info;
        try {
            // Lines are appended only after the package lookup succeeds, so a failing lookup
            // leaves the report empty rather than half-written.
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            result.append("App Name: ").append(context.getPackageName()).append("\n");
            result.append("App Version: ").append(info.versionName).append("_").append(info.versionCode).append("\n");
            result.append("OS Version: ").append(Build.VERSION.RELEASE).append("_").append(Build.VERSION.SDK_INT).append("\n");
            result.append("Vendor: ").append(Build.MANUFACTURER).append("\n");
            result.append("Model: ").append(Build.MODEL).append("\n");
            result.append("CPU ABI: ").append(Build.CPU_ABI).append("\n");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    // 顯示通知提醒內容Dialog
    public void openNotificationListenerDialog(Activity activity, int requestCode) {
        // A dialog that cannot be dismissed by Back or an outside tap, so the user must choose:
        // confirm opens the notification listener settings with requestCode for onActivityResult,
        // cancel only shows a short toast.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("");
        dialogBuilder.setMessage(R.string.need_turn_on_notification_listener);
        dialogBuilder.setPositiveButton(R.string.submit, (dialog, id) -> activity.startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), requestCode));
        dialogBuilder.setNegativeButton(R.string.strCancel, (dialog, id) -> {
            String notice = activity.getResources().getString(R.string.feature_need_permission);
            Toast.makeText(activity, notice, Toast.LENGTH_SHORT).show();
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static float conversionWeightUnit(int pastUnit, int newUnit, float weight) {
        // Unit 0 is kilograms and 1 is pounds, going by the branch comments; the same unit on both
        // sides returns the weight unchanged, and an unknown target unit returns 0.
        float newWeight = weight;
        if (pastUnit != newUnit) {
            if (newUnit == 0) {
                // lb -> 公斤
                newWeight = Math.round((weight * 0.45359237) * 10) / 10f;
            } else if (newUnit == 1) {
                // 公斤 -> lb
                newWeight = Math.round((weight * 1.1023) * 10) / 10f * 2;
            } else {
                newWeight = 0;
            }
        }
        return newWeight;
    }

    public void saveFileToInternalStorage(Context context, String folderName, String fileName, String content) {
        try {
            // Writes content into files/folderName/fileName, replacing any earlier file since
            // append is false; null content writes nothing, and a folder that cannot be created
            // ends the method quietly.
            if (content != null) {
                File folder = new File(context.getFilesDir(), folderName);
                if(!folder.exists()) {
                    if (!folder.mkdir()) {
                        return;
                    }
                }
                File file = new File(folder, fileName);
                try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) {
                    // getBytes without a charset uses the platform default encoding.
                    fileOutputStream.write(content.getBytes());

                    fileOutputStream.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole file as bytes, or null when the folder or file is missing or reading
     * throws.
     */
    public byte[] getFileFromInternalStorage(Context context, String folderName, String fileName) {
        byte[] result = null;
        try {
            File folder = new File(context.getFilesDir(), folderName);
            if (folder.exists()) {
                File file = new File(folder, fileName);
                if(file.exists()) {
                    // The buffer is sized from the file length before reading; the loop keeps
                    // calling read because one read may return fewer bytes than asked, and stops
                    // at end of stream.
                    result = new byte[(int) file.length()];
                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                        int offset = 0;
                        int count;
                        while (offset < result.length
                                && (count = fileInputStream.read(result, offset, result.length - offset)) != -1) {
                            offset += count;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Removes files/folderName/fileName if it exists; missing folder or file returns quietly.
     */
    public void deleteFileInInternalStorage(Context context, String folderName, String fileName) {
        try {
            File folder = new File(context.getFilesDir(), folderName);
            if (!folder.exists()) {
                return;
            }

            File file = new File(folder, fileName);
            if(!file.exists()) {
                return;
            }

            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Drawable getRectDrawable(Resources resources, int color, int strokeDp, int cornersDp, boolean fill) {
        /** 画圆角Drawable
         * @param color int color 圆环颜色和填充色
         * @param strokeDp int 环的宽度
         * @param cornersDp int 圆角半径
         * @param fill boolean 是否填充色
         * */
        GradientDrawable drawable = new GradientDrawable();
        // Corner radius and stroke width are given in dp and changed to pixels; zero or negative
        // values leave square corners or no outline.
        if (cornersDp > 0) {
            drawable.setCornerRadius(dp2px(resources, cornersDp));//设置圆角半径
        }
        if (strokeDp > 0) {
            drawable.setStroke(dp2px(resources, strokeDp), color);//设置环的宽度和颜色
        }
        // Without fill only the outline is drawn, in the same colour, and the inside stays
        // transparent.
        if (fill) {
            drawable.setColor(color);//设置填充色
        }
        return drawable;
    }

    public int dp2px(Resources resources, int dp) {
        // Multiplies dp by the display density and cuts off the fraction: on a 2.75 density, 3 dp
        // becomes 8.25 and then 8 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources.getDisplayMetrics());
    }

    /**
     * Reads a JSON array of cheer entries and builds a localised message from each; later entries
     * replace earlier ones, so the last usable entry wins, and text that is not a JSON array comes
     * back unchanged.
     */
    public static String parseMultiLanguageCheerMessage(Context context, String response) {
        String resultMsg = response;
        try {
            JSONArray list = new JSONArray(response);
            int j = list.length();
            for (int i = 0 ; i < j ; i++) {
                JSONObject cheerData = list.getJSONObject(i);
                if (cheerData != null) {
                    String typeId = cheerData.getString("MESTYPEID");
                    // MESTYPEID is split by position into a two-character type, a four-character
                    // item and a two-character action; "45012301" gives type 45, item 0123 and
                    // action 01, and IDs shorter than eight characters are skipped.
                    if (typeId.length() >= 8) {
                        String type = typeId.substring(0, 2);
                        String item = typeId.substring(2, 6);
                        String action = typeId.substring(6, 8);
                        if (type.equals("45")) {
                            if (action.equals("01") || action.equals("02")) {
                                String strMin = cheerData.getString("MINS");
                                String strCal = cheerData.getString("CALS");
                                // Resource names are built from the ID parts and looked up at
                                // runtime, so type 45 fills the cheer_msg_45_<action> template
                                // with the item's sport name, minutes and calories.
                                String strSport = getStringByName(context, "item_" + item);
                                resultMsg = String.format(getStringByName(context, "cheer_msg_45_" + action), strSport, strMin, strCal);
                            }
                        } else if (type.equals("46")) {
                            if (action.equals("01") || action.equals("02") || action.equals("03")) {
                                String unit = context.getString(R.string.kilogram);
                                float strWeight = Float.parseFloat(cheerData.getString("WEIGHT"));
                                SharedPreferences sp_Unit = context.getSharedPreferences("MeasureUnit", Context.MODE_PRIVATE);
                                int weightUnit = sp_Unit.getInt("weightUnit", 0);
                                // The weight arrives in kilograms; when the MeasureUnit preference
                                // weightUnit is 1 it is converted to pounds and the pound label
                                // used, and the value reaches the template as a float, not a
                                // string.
                                if (weightUnit == 1) {
                                    unit = context.getString(R.string.lb);
                                    strWeight = conversionWeightUnit(0, 1, strWeight);
                                }
                                String strRate = cheerData.getString("RATE");
                                resultMsg = String.format(getStringByName(context, "cheer_msg_46_" + action), strWeight, unit, strRate);
                            }
                        } else if (type.equals("47")) {
                            if (action.equals("01")) {
                                // Action 01 of type 47 uses the server's MES text as it is;
                                // actions 02 and 03 use fixed templates with no arguments.
                                resultMsg = cheerData.getString("MES");
                            } else if (action.equals("02") || action.equals("03")) {
                                resultMsg = getStringByName(context, "cheer_msg_47_" + action);
                            }
                        } else if (type.equals("48")) {
                            if (action.equals("01") || action.equals("02")) {
                                String strAwards = cheerData.getString("AWARDS");
                                String strAmounts = cheerData.getString("AMOUNTS");
                                String[] awardArray = strAwards.split(",");
                                StringBuilder awardString = new StringBuilder();
                                int k = awardArray.length;
                                for (int index = 0; index < k; index++) {
                                    String awardName = getStringByName(context, "cheer_award_type_" + awardArray[index]);
                                    // Award names that have no string resource come back empty and
                                    // are skipped, and the rest are joined with "、", so "1,9" with
                                    // only award 1 defined gives just award 1's name.
                                    if (awardName.length() > 0) {
                                        if (awardString.length() > 0) {
                                            awardString.append("、").append(awardName);
                                        } else {
                                            awardString.append(awardName);
                                        }
                                    }
                                }
                                resultMsg = String.format(getStringByName(context, "cheer_msg_48_" + action), awardString, strAmounts);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultMsg;
    }

    private static String getStringByName(Context context, String nameStr){
        String packageName = context.getPackageName();
        // getIdentifier resolves a string resource by name at runtime and returns 0 when none
        // exists, which is turned into "".
        int resId = context.getResources().getIdentifier(nameStr, "string", packageName);

        return resId == 0 ? "" : context.getString(resId);
    }
}
