/*
 * Sends one member plan to a plan SOAP service through its update call and broadcasts the
 * service's answer under the ServiceName action. onHandleIntent takes the parceled plan array, and
 * newOrUpdateMemberPlan builds the request from its first element. Age, gender and height are
 * encrypted with CryptoUtil, and every time-window field is parsed into a Date. The method returns
 * the service's result text. It returns "-2" after a TLS handshake failure, which shows a security
 * dialog instead of a broadcast. It returns "-1" after any other exception, which also shows the
 * exception text as a toast through mHandler.
 */
package com.zendarel.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.zendarel.utility.MainService;

import java.text.ParseException;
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

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.MemberPlan;

/**
 * <p>
 * 新增或更新方案
 * </p>
 */
public class NewOrUpdateMemberPlanService extends MainService {
    /**
     * Created while the service object is constructed, so it is bound to the looper of that
     * thread. Toasts posted to it are therefore shown there, not directly from the code making the
     * network call.
     */
    private final Handler mHandler = new Handler();

    /**
     * Public so that receivers can register for the reply with the same action string that is set
     * on the broadcast below.
     */
    public static final String ServiceName = "WowGoHealth_NEW_OR_UPDATE_MEMBER_PLAN_SERVICE";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the first element of the extra array is used. An empty or missing array fails
        // inside the try and yields "-1" with a toast.
        String result = newOrUpdateMemberPlan(intent.getParcelableArrayExtra("MemberPlan"));

        // "-2" comes only from the handshake catch; every other outcome, including "-1", is
        // broadcast.
        if ("-2".equals(result)) {
            showSecurityExpiredDialog();
        } else {
            Intent sendIntent = new Intent();
            sendIntent.setAction(ServiceName);
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendIntent.setPackage(getPackageName());
            sendIntent.putExtra("result", result);
            this.sendBroadcast(sendIntent);
        }
    }

    private String newOrUpdateMemberPlan(Parcelable[] ps) {
        // This initial value is always replaced: the try either assigns the service result or
        // returns from one of the catches.
        String result = "-2";

        try {
            MemberPlan NewMemberPlan = (MemberPlan) ps[0];

            String METHOD_NAME = "UpdateMemberPlanEncrypted";
            String SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME;
            SoapObject request = new SoapObject("http://tempuri.org/", METHOD_NAME);

            Locale locale = Locale.getDefault();
            // Every date and time field of the plan must match this pattern, including a numeric
            // zone offset such as "+0800" after the seconds; otherwise parsing fails.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", locale);

            PropertyInfo Username = new PropertyInfo();
            Username.setName("Username");
            Username.setValue(userinfo.getEncryptUserName());
            request.addProperty(Username);

            PropertyInfo Password = new PropertyInfo();
            Password.setName("Password");
            Password.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(Password);

            PropertyInfo xmemberPlanId = new PropertyInfo();
            xmemberPlanId.setName("memberPlanId");
            xmemberPlanId.setValue(NewMemberPlan.getMemberPlanId());
            request.addProperty(xmemberPlanId);

            PropertyInfo xage = new PropertyInfo();
            xage.setName("age");
            // Age is turned into text before encryption, so 35 is encrypted as "35". Gender and
            // height are encrypted as they are, while the body measurements below go in plain.
            xage.setValue(CryptoUtil.getInstance().encrypt(String.valueOf(NewMemberPlan.getAge())));
            request.addProperty(xage);

            PropertyInfo xsex = new PropertyInfo();
            xsex.setName("gender");
            xsex.setValue(CryptoUtil.getInstance().encrypt(NewMemberPlan.getGender()));
            request.addProperty(xsex);

            PropertyInfo xheight = new PropertyInfo();
            xheight.setName("height");
            xheight.setValue(CryptoUtil.getInstance().encrypt(NewMemberPlan.getHeight()));
            request.addProperty(xheight);

            Date xstartDate = null;
            try {
                // An unparseable start date is only logged and sent as a null Date, so the request
                // still goes out. Every time field below is handled the same way.
                xstartDate = sdf.parse(NewMemberPlan.getStartDate());
            } catch (ParseException e) {
                Log.d("Error : ", "unParsable using" + sdf);
            }
            PropertyInfo xStartDate = new PropertyInfo();
            xStartDate.setName("startDate");
            xStartDate.setValue(xstartDate);
            request.addProperty(xStartDate);

            Date xendDate = null;
            try {
                xendDate = sdf.parse(NewMemberPlan.getEndDate());
            } catch (ParseException e) {
                Log.d("Error : ", "unParsable using" + sdf);
            }
            PropertyInfo xEndDate = new PropertyInfo();
            xEndDate.setName("endDate");
            xEndDate.setValue(xendDate);
            request.addProperty(xEndDate);

            PropertyInfo xftweight = new PropertyInfo();
            xftweight.setName("FtWeight");
            // The weight, body-fat, waistline and buttocks values, both the starting and the
            // target ones, are sent as their String.valueOf text.
            xftweight.setValue(String.valueOf(NewMemberPlan.getFtWeight()));
            request.addProperty(xftweight);

            PropertyInfo xtgweight = new PropertyInfo();
            xtgweight.setName("TgWeight");
            xtgweight.setValue(String.valueOf(NewMemberPlan.getTgWeight()));
            request.addProperty(xtgweight);

            PropertyInfo xfatasbody = new PropertyInfo();
            xfatasbody.setName("FtBodyFat");
            xfatasbody.setValue(String.valueOf(NewMemberPlan.getFtBodyFat()));
            request.addProperty(xfatasbody);

            PropertyInfo xtargetasbody = new PropertyInfo();
            xtargetasbody.setName("TgBodyFat");
            xtargetasbody.setValue(String.valueOf(NewMemberPlan.getTgBodyFat()));
            request.addProperty(xtargetasbody);

            PropertyInfo xFTwaistline = new PropertyInfo();
            xFTwaistline.setName("FtWaistline");
            xFTwaistline.setValue(String.valueOf(NewMemberPlan.getFtWaistline()));
            request.addProperty(xFTwaistline);

            PropertyInfo xTWwaistline = new PropertyInfo();
            xTWwaistline.setName("TgWaistline");
            xTWwaistline.setValue(String.valueOf(NewMemberPlan.getTgWaistline()));
            request.addProperty(xTWwaistline);

            PropertyInfo xFTbuttocks = new PropertyInfo();
            xFTbuttocks.setName("FtButtocks");
            xFTbuttocks.setValue(String.valueOf(NewMemberPlan.getFtButtocks()));
            request.addProperty(xFTbuttocks);

            PropertyInfo xTGbuttocks = new PropertyInfo();
            xTGbuttocks.setName("TgButtocks");
            xTGbuttocks.setValue(String.valueOf(NewMemberPlan.getTgButtocks()));
            request.addProperty(xTGbuttocks);

            PropertyInfo xSportCount = new PropertyInfo();
            xSportCount.setName("sportCount");
            // sportCount, sportOneMin, activity and reducingCalorie are passed as their own
            // values, without conversion to text.
            xSportCount.setValue(NewMemberPlan.getSportCount());
            request.addProperty(xSportCount);

            PropertyInfo xSportOnemin = new PropertyInfo();
            xSportOnemin.setName("sportOneMin");
            xSportOnemin.setValue(NewMemberPlan.getSportOneMin());
            request.addProperty(xSportOnemin);

            PropertyInfo xActiveLevel = new PropertyInfo();
            xActiveLevel.setName("activity");
            xActiveLevel.setValue(NewMemberPlan.getActivity());
            request.addProperty(xActiveLevel);

            PropertyInfo xCalorie = new PropertyInfo();
            xCalorie.setName("reducingCalorie");
            xCalorie.setValue(NewMemberPlan.getReducingCalorie());
            request.addProperty(xCalorie);

            Date xBfStart = null;
            try {
                // The three meal windows each send a start and an end Date, parsed with the same
                // pattern as the plan dates.
                xBfStart = sdf.parse(NewMemberPlan.getBreakfastST());
            } catch (ParseException e) {
                Log.d("Error : ", "unParsable using" + sdf);
            }
            PropertyInfo xBreakfastST = new PropertyInfo();
            xBreakfastST.setName("breakfristST");
            xBreakfastST.setValue(xBfStart);
            request.addProperty(xBreakfastST);

            Date xBfEnd = null;
            try {
                xBfEnd = sdf.parse(NewMemberPlan.getBreakfastET());
            } catch (ParseException e) {
                Log.d("Error : ", "unParsable using" + sdf);
            }
            PropertyInfo xBreakfastET = new PropertyInfo();
            xBreakfastET.setName("breakfristET");
            xBreakfastET.setValue(xBfEnd);
            request.addProperty(xBreakfastET);

            Date xLunchStart = null;
            try {
                xLunchStart = sdf.parse(NewMemberPlan.getLunchST());
            } catch (ParseException e) {
                Log.d("Error : ", "unParsable using" + sdf);
            }
            PropertyInfo xLunchST = new PropertyInfo();
            xLunchST.setName("lunchST");
            xLunchST.setValue(xLunchStart);
            request.addProperty(xLunchST);

            Date xLunchEnd = null;
            try {
                xLunchEnd = sdf.parse(NewMemberPlan.getLunchET());
            } catch (ParseException e) {
                Log.d("Error : ", "unparseable using" + sdf);
            }
            PropertyInfo xLunchET = new PropertyInfo();
            xLunchET.setName("lunchET");
            xLunchET.setValue(xLunchEnd);
            request.addProperty(xLunchET);

            Date xDinnerStart = null;
            try {
                xDinnerStart = sdf.parse(NewMemberPlan.getDinnerST());
            } catch (ParseException e) {
                Log.d("Error : ", "unParsable using" + sdf);
            }
            PropertyInfo xDinnerST = new PropertyInfo();
            xDinnerST.setName("dinnerST");
            xDinnerST.setValue(xDinnerStart);
            request.addProperty(xDinnerST);

            Date xDinnerEnd = null;
            try {
                xDinnerEnd = sdf.parse(NewMemberPlan.getDinnerET());
            } catch (ParseException e) {
                Log.d("Error : ", "unParsable using" + sdf);
            }
            PropertyInfo xDinnerET = new PropertyInfo();
            xDinnerET.setName("dinnerET");
            xDinnerET.setValue(xDinnerEnd);
            request.addProperty(xDinnerET);

            Date xForbiddenStart1 = null;
            try {
                // There are two forbidden windows, each with a start and an end, parsed and sent
                // like the meal windows.
                xForbiddenStart1 = sdf.parse(NewMemberPlan.getForbiddenST1());
            } catch (ParseException e) {
                Log.d("Error : ", "unParsable using" + sdf);
            }
            PropertyInfo xForbiddenST1 = new PropertyInfo();
            xForbiddenST1.setName("forbiddenST1");
            xForbiddenST1.setValue(xForbiddenStart1);
            request.addProperty(xForbiddenST1);

            Date xForbiddenEnd1 = null;
            try {
                xForbiddenEnd1 = sdf.parse(NewMemberPlan.getForbiddenET1());
            } catch (ParseException e) {
                Log.d("Error : ", "unParsable using" + sdf);
            }
            PropertyInfo xForbiddenET1 = new PropertyInfo();
            xForbiddenET1.setName("forbiddenET1");
            xForbiddenET1.setValue(xForbiddenEnd1);
            request.addProperty(xForbiddenET1);

            Date xForbiddenStart2 = null;
            try {
                xForbiddenStart2 = sdf.parse(NewMemberPlan.getForbiddenST2());
            } catch (ParseException e) {
                Log.d("Error : ", "unParsable using" + sdf);
            }
            PropertyInfo xForbiddenST2 = new PropertyInfo();
            xForbiddenST2.setName("forbiddenST2");
            xForbiddenST2.setValue(xForbiddenStart2);
            request.addProperty(xForbiddenST2);

            Date xForbiddenEnd2 = null;
            try {
                xForbiddenEnd2 = sdf.parse(NewMemberPlan.getForbiddenET2());
            } catch (ParseException e) {
                Log.d("Error : ", "unParsable using" + sdf);
            }
            PropertyInfo xForbiddenET2 = new PropertyInfo();
            xForbiddenET2.setName("forbiddenET2");
            xForbiddenET2.setValue(xForbiddenEnd2);
            request.addProperty(xForbiddenET2);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            // Registers ksoap2's Date marshalling so that the Date properties above are
            // serialized.
            new MarshalDate().register(envelope);

            HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.records-host.example/Service/Plan.asmx");
            // Any failure here other than a handshake error goes to the generic catch and becomes
            // "-1".
            ht.call(SOAP_ACTION, envelope);

            SoapObject _result = (SoapObject) envelope.bodyIn;
            // Reads the "UpdateMemberPlanEncryptedResult" property, and its text becomes the
            // broadcast result unchanged.
            result = _result.getProperty(METHOD_NAME + "Result").toString();
        } catch (SSLHandshakeException e00) {
            return "-2";
        } catch (Exception e) {
            // The exception text is handed to mHandler for display, and "-1" tells the receiver
            // that the call did not complete.
            mHandler.post(new DisplayToast(e.toString()));
            return "-1";
        }

        return result;
    }

    /**
     * A Runnable that carries one message so it can be shown as a short toast through mHandler,
     * using the service as the Context.
     */
    private class DisplayToast implements Runnable {
        private final String mText;

        DisplayToast(String text) {
            mText = text;
        }

        @Override
        public void run() {
            Toast.makeText(NewOrUpdateMemberPlanService.this, mText, Toast.LENGTH_SHORT).show();
        }
    }
}
