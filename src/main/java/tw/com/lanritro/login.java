/*
 * Runs the login screen: it checks the entered account and password, calls the SOAP login API, and
 * on success stores the user locally before loading that user's data from the server and opening
 * the main page. On success, the server calls run as one chain, each callback starting the next:
 * user info, beginning data, target data, unit settings, measure times. In parallel, a started
 * service's member plan result comes back through a broadcast receiver. Five boolean flags record
 * which steps have finished, and the main page opens only once all five are true. A shared
 * progress dialog covers the whole sequence, and a one-time privacy dialog must be accepted before
 * intent-driven login or registration runs.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendarel.entity.CommonFunction;
import com.zendarel.service.GetMemberPlanService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import java.util.HashMap;

import tw.com.meldarix.commonlibrary.activity.RegisterMainActivity;
import tw.com.meldarix.commonlibrary.helper.ClipboardHelper;
import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.entity.MealLimit;
import tw.com.meldarix.wghserieslibrary.entity.MemberData;
import tw.com.meldarix.wghserieslibrary.entity.MemberPlan;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.com.lanleto.R;

/**
 * Activity for the login screen. It relies on dbHelper and userinfo inherited from MainActivity
 * for local storage and the current user record.
 */
public class login extends MainActivity {
    private final CommonFunction commonFun = new CommonFunction();
    /**
     * Account and password inputs. The password field's Enter key and the login button both
     * validate these fields, then call checkAccount with their text.
     */
    private EditText etUserName, etUserPwd;
    private ImageView ivEye;
    /**
     * Privacy policy dialog, kept in a field so onDestroy can dismiss it if it is still showing.
     */
    private Dialog privacyDialog;
    /**
     * Whether the eye icon is in the "show" state. It starts false, so the account field starts
     * masked.
     */
    private boolean isEyeShow = false;
    private ResponseReceiver receiver;
    /**
     * Built once in initProgressDialog. Because it cannot be cancelled, it blocks input from
     * checkAccount until the login chain finishes, fails, or the activity stops.
     */
    private ProgressDialog progressDialog;
    private PermissionRequestHelper permissionRequestHelper;
    /**
     * Completion flags for the post-login data load. checkToMainAndCustomIconSetting navigates
     * only when all five are true. Each is set after its step returns, whether or not that step
     * succeeded, so a failed call does not stall the screen.
     */
    private boolean blIsGetWgtBeginService = false;
    /**
     * Set by ResponseReceiver when the member plan broadcast arrives, or by the catch in
     * BaseDataService. It also makes the receiver ignore any later broadcasts.
     */
    private boolean blIsGetMemberPlan = false;
    private boolean blIsGetUserInfo = false;
    private boolean blIsGetUnitType = false;
    private boolean blIsGetMeasureTimes = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login2);
        // Everything below runs inside one try. If any step throws, the steps after it are
        // skipped, including receiver registration, which onDestroy's own try/catch tolerates.
        try {
            LinearLayout rlLoginMain = findViewById(R.id.rlLoginMain);
            rlLoginMain.setOnClickListener(v -> hideSoftKeyboard());
            // 在Android P以上開啟硬體加速
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                getWindow().setFlags(0x01000000, 0x01000000);
            }
            // Must run before any checkAccount call below, because checkAccount shows this dialog.
            initProgressDialog();
            initCustomIcon();
            etUserName = findViewById(R.id.etUserName);
            etUserPwd = findViewById(R.id.etPwd);
            // Reacts only to ACTION_DOWN of Enter and consumes it by returning true even when
            // validation fails, so the Enter key never reaches the field. The key-up event and all
            // other keys return false.
            etUserPwd.setOnKeyListener((v, keyCode, event) -> {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (checkLoginEditText(etUserName, etUserPwd))
                        checkAccount(etUserName.getText().toString(), etUserPwd.getText().toString(), false);
                    return true;
                }
                return false;
            });
            ivEye = findViewById(R.id.ivEye);
            // Applies the initial masked state before the user can touch the eye icon.
            setAccountShow(isEyeShow);
            ivEye.setOnClickListener(v -> {
                isEyeShow = !isEyeShow;
                setAccountShow(isEyeShow);
            });
            // A "register" extra means the user arrives from registration. The supplied
            // credentials are lowercased, filled in, and logged in at once with isAutoLogin true,
            // which callLoginService treats as the register path that wipes previous user data.
            // This path runs even before the privacy policy has been accepted.
            if (getIntent().hasExtra("register")) {
                String username = getIntent().getStringExtra("username");
                if (username != null)
                    username = username.toLowerCase();
                etUserName.setText(username);
                String password = getIntent().getStringExtra("password");
                etUserPwd.setText(password);
                checkAccount(username, password, true);
            } else {
                // Without the register extra, the account field is prefilled with the last
                // logged-in user name when one is stored. An empty or null name leaves the field
                // blank.
                UserInfo preLoginUser = dbHelper.getPreLoginUserInfo();
                if (preLoginUser.getUserName() != null && preLoginUser.getUserName().length() > 0) {
                    String account = preLoginUser.getUserName();
                    etUserName.setText(account);
                }
            }
            TextView tvSignUp = findViewById(R.id.tvRegister);
            // The sign-up button passes an empty serial number. The goRegister intent path in
            // checkIntentContent passes one from the intent instead.
            tvSignUp.setOnClickListener(v -> goRegisterActivity(""));
            TextView getAcdAndPwd = findViewById(R.id.tvGetAcdAndPwd);
            getAcdAndPwd.setOnClickListener(v -> goForgetPasswordActivity());
            TextView tvLogin = findViewById(R.id.tvLogin);
            tvLogin.setOnClickListener(v -> {
                hideSoftKeyboard();
                if (checkLoginEditText(etUserName, etUserPwd))
                    checkAccount(etUserName.getText().toString(), etUserPwd.getText().toString(), false);
            });
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // On first launch the privacy dialog is shown, and checkIntentContent is deferred
            // until the user agrees. After that, intent-driven login or registration runs
            // immediately.
            if (!pref.getBoolean("initialPrivacyPolicy", false)) {
                showPrivacyPolicyDialog();
            } else {
                checkIntentContent();
            }
            // The receiver is registered before any member plan service can be started, because
            // BaseDataService only runs after a successful login callback.
            registerReceivers();
            permissionRequestHelper = new PermissionRequestHelper(login.this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the screen's logo, field icons and two button backgrounds with bitmaps from
     * CustomThemeHelper, each looked up by key with a bundled drawable as fallback. Each button
     * also gets pressed and focused states at half opacity.
     */
    private void initCustomIcon() {
        CustomThemeHelper instance = CustomThemeHelper.getInstance();
        // ivLoginIcon
        final ImageView ivLoginIcon = findViewById(R.id.ivLoginIcon);
        ivLoginIcon.setImageBitmap(instance.getBitmap("login_LogoIcon", R.drawable.login_logo));
        // ivAccount
        final ImageView ivAccount = findViewById(R.id.ivAccount);
        ivAccount.setImageBitmap(instance.getBitmap("login_AccountIcon", R.drawable.icon_account));
        // ivPassword
        final ImageView ivPassword = findViewById(R.id.ivPassword);
        ivPassword.setImageBitmap(instance.getBitmap("login_PasswordIcon", R.drawable.icon_password));
        // btnLogin
        final TextView btnLogin = findViewById(R.id.tvLogin);
        // Two separate drawables are built from the same source, because setAlpha on a shared
        // instance would dim the normal state too.
        BitmapDrawable normal = new BitmapDrawable(getResources(), instance.getBitmap("login_LoginButton", R.drawable.btn_login));
        BitmapDrawable pressed = new BitmapDrawable(getResources(), instance.getBitmap("login_LoginButton", R.drawable.btn_login));
        pressed.setAlpha(128);
        StateListDrawable loginDrawable = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the empty state set must come
        // last as the fallback.
        loginDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        loginDrawable.addState(new int[]{android.R.attr.state_focused}, pressed);
        loginDrawable.addState(new int[]{}, normal);
        int originalColor = btnLogin.getCurrentTextColor();
        // Adding 0x80000000 changes only the alpha byte, with the carry out of 32 bits dropped. An
        // opaque color 0xFF000000 becomes 0x7F000000, about half transparent, for the pressed and
        // focused text.
        int alphaColor = originalColor + 0x80000000;
        ColorStateList textColor = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{}
        }, new int[]{alphaColor, alphaColor, originalColor});
        btnLogin.setBackground(loginDrawable);
        btnLogin.setTextColor(textColor);
        // btnRegister
        final TextView btnRegister = findViewById(R.id.tvRegister);
        normal = new BitmapDrawable(getResources(), instance.getBitmap("login_RegisterButton", R.drawable.btn_signup));
        pressed = new BitmapDrawable(getResources(), instance.getBitmap("login_RegisterButton", R.drawable.btn_signup));
        pressed.setAlpha(128);
        StateListDrawable registerDrawable = new StateListDrawable();
        registerDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        registerDrawable.addState(new int[]{android.R.attr.state_focused}, pressed);
        registerDrawable.addState(new int[]{}, normal);
        originalColor = btnRegister.getCurrentTextColor();
        alphaColor = originalColor + 0x80000000;
        textColor = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{}
        }, new int[]{alphaColor, alphaColor, originalColor});
        btnRegister.setBackground(registerDrawable);
        btnRegister.setTextColor(textColor);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the progress dialog when the screen leaves view, for example after goToMain
        // starts the next activity.
        dismissProgressDialog();
    }

    @Override
    public void onDestroy() {
        try {
            // Closes the privacy dialog before the window goes away.
            if (privacyDialog != null && privacyDialog.isShowing()) {
                privacyDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        try {
            // Unregisters from the application context because registerReceivers registered there.
            // The try/catch covers the case where registration never happened.
            getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 手機按back鍵時回到桌面，App停留在背景
    @Override
    public void onBackPressed() {
        // Sends the user to the home screen instead of calling super, so this activity is not
        // finished and the app stays in the background.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Opens registration only when the network is available. With SMS verification enabled, the
     * shared RegisterMainActivity is opened on its SMS fragment and given this app's
     * MemberRegister class name. Otherwise MemberRegister is opened directly. Both paths forward
     * serialNumber.
     */
    private void goRegisterActivity(String serialNumber) {
        if (commonFun.haveInternet(login.this)) {
            if (CustomThemeHelper.getInstance().supportSmsVerification()) {
                Intent intent = new Intent();
                intent.setClass(login.this, RegisterMainActivity.class);
                intent.putExtra("Fragment", "SMSVerificationFragment");
                intent.putExtra("AppName", getResources().getString(R.string.app_name));
                intent.putExtra("Register", MemberRegister.class.getName());
                intent.putExtra("serialNumber", serialNumber);
                intent.putExtra("SupportMaskSensitiveData", "true");
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.putExtra("serialNumber", serialNumber);
                intent.setClass(this, MemberRegister.class);
                startActivity(intent);
            }
        } else {
            // With no connection, nothing is opened and only a message dialog is shown.
            showAlertMessageDialog(getResources().getString(R.string.network_not_connect));
        }
    }

    /**
     * Requires the network. When SMS verification is supported, the user picks SMS or email
     * recovery in a dialog. Otherwise the email recovery screen opens directly.
     */
    private void goForgetPasswordActivity() {
        if (commonFun.haveInternet(login.this)) {
            if (CustomThemeHelper.getInstance().supportSmsVerification()) {
                // 簡訊或Email驗證碼
                showForgetPasswordSelectDialog();
            } else {
                // Email驗證碼
                Intent intent = new Intent();
                intent.setClass(login.this, GetAccountAndPasswordActivity.class);
                startActivity(intent);
            }
        } else {
            showAlertMessageDialog(getResources().getString(R.string.network_not_connect));
        }
    }

    /**
     * Finishes this activity after starting the main page, so back from the main page does not
     * return to login.
     */
    private void goToMain() {
        Intent intent = new Intent();
        intent.setClass(login.this, MyMainPage.class);
        startActivity(intent);
        login.this.finish();
    }

    /**
     * Calls the login API and handles its result code. The caller has already shown the progress
     * dialog, so it is dismissed first, and shown again only on the success branch that goes on to
     * load data. isRegister is true only for the register intent path, where any previous local
     * data is wiped without asking.
     */
    private void callLoginService(final String userName, final String password, final boolean isRegister) {
        SoapRequestFinish o = (apiName, resultCode, result) -> {
            dismissProgressDialog();
            switch (resultCode) {
                // Codes "0" and "3" are both treated as successful logins and handled identically.
                case "0":
                case "3":
                    showProgressDialog();
                    // The account is lowercased before storing and comparing, so "User" and "user"
                    // count as the same account as the previously logged-in user.
                    final String checkAccount = userName.toLowerCase();
                    if (isRegister) {
                        deletePreviousUserData(permissionRequestHelper);
                        insertAndGetUserInfo(checkAccount, password, result);
                    } else {
                        UserInfo preLoginUser = dbHelper.getPreLoginUserInfo();
                        // 此時preUser還未存、為空值或為同一帳號，未跳出警告直接存入
                        if (preLoginUser.getUserName() == null || preLoginUser.getUserName().length() == 0 || preLoginUser.getUserName().equals(checkAccount)) {
                            new ClipboardHelper(login.this).clearClipboard();
                            insertAndGetUserInfo(checkAccount, password, result);
                        } else if (!preLoginUser.getUserName().equals(checkAccount)) {
                            if (getIntent().hasExtra("login")) {
                                deletePreviousUserData(permissionRequestHelper);
                                insertAndGetUserInfo(checkAccount, password, result);
                            } else {
                                showChangeUserAlertDialog(checkAccount, password, result);
                            }
                        }
                    }
                    break;
                case "2":
                    showAlertMessageDialog(getString(R.string.login_result_error_code_2));
                    // Code "2" also clears the password field, so the user must retype it.
                    etUserPwd.setText("");
                    break;
                case "4":
                    // Code "4" shows the activation dialog. The resend button appears only when
                    // this is not the register path.
                    showEmailVerificationDialog(isRegister);
                    break;
                case "5":
                    showAlertMessageDialog(getString(R.string.account_not_exist));
                    break;
                case "6":
                    showAlertMessageDialog(getString(R.string.login_result_error_code_6));
                    break;
                default:
                    // Any other code shows the unstable-network message with the raw code
                    // appended, e.g. "...(9)".
                    showAlertMessageDialog(getString(R.string.network_not_stable) + "(" + resultCode + ")");
                    break;
            }
        };
        SoapProvider.getInstance().getAuthenticateAPI().loginV3(userName, password, o);
    }

    /**
     * Stores the lowercased account and password together with customerSN and customerPSN from the
     * login result, using an empty string when a key is absent. It then starts the data load
     * chain, which reads the user back from the database.
     */
    private void insertAndGetUserInfo(final String checkAccount, final String password, final HashMap<String, Object> result) {
        String customerSN = result.containsKey("customerSN") ? (String) result.get("customerSN") : "";
        String customerPSN = result.containsKey("customerPSN") ? (String) result.get("customerPSN") : "";
        dbHelper.insertUser(checkAccount, password, customerSN, customerPSN);
        //Get Member表單資料
        BaseDataService();
    }

    private void BaseDataService() {
        try {
            // userinfo is refreshed from the database so that every chained call below uses the
            // credentials just inserted.
            userinfo = dbHelper.getLoginUserInfo();
            // 依序呼叫各API，每個API回傳後再呼叫下一個
            SoapRequestFinish o = new SoapRequestFinish() {
                @Override
                public void onRequestFinish(String apiName, String resultCode, HashMap<String, Object> result) {
                    switch (apiName) {
                        // Both user info API names are handled the same way, so either response
                        // continues the chain.
                        case "GetUserInfoEncryptedV2":
                        case "GetUserInfoWithPhotoContentEncrypted":
                            if (resultCode.equals("0")) {
                                //自動從Server端取得使用者資料
                                MemberData data = (MemberData) result.get("memberData");
                                if (data != null) {
                                    dbHelper.updateUserInfo(userinfo.getUserId(), data);
                                    final String imageURL = data.getProfileImg();
                                    // A profile image value containing "http" and "/" is treated
                                    // as a URL and downloaded on a background thread, because
                                    // network I/O may not run on the main thread. The chain does
                                    // not wait for it. Otherwise the image bytes embedded in the
                                    // response are saved directly.
                                    if (imageURL.contains("http") && imageURL.contains("/")) {
                                        Thread updateImage = new Thread(() -> {
                                            try {
                                                byte[] profileImgByte = commonFun.getImageByteFromURL(imageURL);
                                                if (profileImgByte != null) {
                                                    dbHelper.insertOrUpdatePic(userinfo.getUserName(), profileImgByte);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });
                                        updateImage.start();
                                    } else {
                                        byte[] profileImgByte = data.getProfileImgBase64();
                                        if (profileImgByte != null) {
                                            dbHelper.insertOrUpdatePic(userinfo.getUserName(), profileImgByte);
                                        }
                                    }
                                }
                            }
                            // The flag is set even when the result code is non-zero or the member
                            // data is null, so the chain always moves on to GetBeginingData.
                            blIsGetUserInfo = true;
                            SoapProvider.getInstance().getMeasurementAPI().getBeginingData(userinfo.getUserName(), userinfo.getUserPwd(), this);
                            break;
                        case "GetBeginingData":
                            if (resultCode.equals("0")) {
                                // The "B" record holds the beginning values and "T" the target
                                // values, both saved through saveBasicWeightData.
                                saveBasicWeightData(result, "B");
                            }
                            SoapProvider.getInstance().getMeasurementAPI().getTargetData(userinfo.getUserName(), userinfo.getUserPwd(), this);
                            break;
                        case "GetTargetData":
                            if (resultCode.equals("0")) {
                                saveBasicWeightData(result, "T");
                            }
                            // The weight flag is set only after both the beginning and target
                            // responses have arrived.
                            blIsGetWgtBeginService = true;
                            SoapProvider.getInstance().getMeasurementAPI().getUserSettingV3(userinfo.getUserName(), userinfo.getUserPwd(), this);
                            break;
                        case "GetUserSettingV3":
                            if (resultCode.equals("0")) {
                                saveUserSettingData(result);
                            }
                            blIsGetUnitType = true;
                            SoapProvider.getInstance().getMemberRegisterAPI().getMeasureTimesSETV2(userinfo.getUserName(), userinfo.getUserPwd(), this);
                            break;
                        case "GetMeasureTimesSETV2":
                            if (resultCode.equals("0")) {
                                saveUserMeasureTimes(result);
                            }
                            blIsGetMeasureTimes = true;
                            // This is the last call in the chain. Navigation still waits for the
                            // member plan flag, which the broadcast receiver sets independently.
                            checkToMainAndCustomIconSetting();
                            break;
                    }
                }
            };
            // Starts the chain with the user info call. The member plan service below runs at the
            // same time, and its result returns through ResponseReceiver.
            SoapProvider.getInstance().getMemberRegisterAPI().getUserInfoEncryptedV2(userinfo.getUserName(), userinfo.getUserPwd(), o);
            // 取得用戶會籍
            Intent intent = new Intent();
            intent.setClass(login.this, GetMemberPlanService.class);
            login.this.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // On an exception, the member plan flag is forced true and the progress dialog is
            // dismissed. Navigation can still happen only if the other four flags are already
            // true.
            blIsGetMemberPlan = true;
            dismissProgressDialog();
            checkToMainAndCustomIconSetting();
        }
    }

    /**
     * Saves one weight record of the given type ("B" or "T"). Each missing field becomes "0": a
     * response holding only weight "70" is stored as weight "70" and bodyFat, waistLine and
     * hipLine "0".
     */
    private void saveBasicWeightData(HashMap<String, Object> result, String type) {
        String weight, bodyFat, waistLine, hipLine;
        weight = (String) result.get("weight");
        if (weight == null) {
            weight = "0";
        }
        bodyFat = (String) result.get("bodyFat");
        if (bodyFat == null) {
            bodyFat = "0";
        }
        waistLine = (String) result.get("waistLine");
        if (waistLine == null) {
            waistLine = "0";
        }
        // The server key "buttocks" is stored as hip line.
        hipLine = (String) result.get("buttocks");
        if (hipLine == null) {
            hipLine = "0";
        }
        dbHelper.addBasicWeightRecord(userinfo.getUserId(), weight, bodyFat, waistLine, hipLine, type);
    }

    /**
     * Copies measurement unit settings into the "MeasureUnit" preferences. A missing key or a
     * value of -1 leaves the stored value unchanged. Values are cast to Integer, so a value of
     * another type throws ClassCastException out of the GetUserSettingV3 callback.
     */
    private void saveUserSettingData(HashMap<String, Object> result) {
        SharedPreferences preferences = getSharedPreferences("MeasureUnit", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Integer unitValue;
        Object bpUnit = result.get("bpUnit");
        if (bpUnit != null) {
            unitValue = (Integer) bpUnit;
            if (unitValue != -1)
                editor.putInt("bpUnit", unitValue);
        }
        Object gluUnit = result.get("gluUnit");
        if (gluUnit != null) {
            unitValue = (Integer) gluUnit;
            if (unitValue != -1)
                editor.putInt("gluUnit", unitValue);
        }
        Object weightUnit = result.get("weightUnit");
        if (weightUnit != null) {
            unitValue = (Integer) weightUnit;
            if (unitValue != -1)
                editor.putInt("weightUnit", unitValue);
        }
        Object heightUnit = result.get("heightUnit");
        if (heightUnit != null) {
            unitValue = (Integer) heightUnit;
            if (unitValue != -1)
                editor.putInt("heightUnit", unitValue);
        }
        Object temperatureUnit = result.get("temperatureUnit");
        if (temperatureUnit != null) {
            unitValue = (Integer) temperatureUnit;
            if (unitValue != -1)
                editor.putInt("temperatureUnit", unitValue);
        }
        // apply writes asynchronously. Only the keys put above are changed, and all other entries
        // stay as they were.
        editor.apply();
    }

    /**
     * Stores the measurement reminder count for each type, keyed "0" blood pressure, "1" blood
     * glucose, "2" weight, "3" temperature, "4" ECG. The last argument is always 0. Missing keys
     * are skipped, leaving existing reminder rows untouched.
     */
    private void saveUserMeasureTimes(HashMap<String, Object> result) {
        Object bpMeasureTimes = result.get("bpMeasureTimes");
        if (bpMeasureTimes != null) {
            dbHelper.addOrUpdateReminderSetting("0", (Integer) bpMeasureTimes, 0);
        }
        Object bgMeasureTimes = result.get("bgMeasureTimes");
        if (bgMeasureTimes != null) {
            dbHelper.addOrUpdateReminderSetting("1", (Integer) bgMeasureTimes, 0);
        }
        Object weightMeasureTimes = result.get("weightMeasureTimes");
        if (weightMeasureTimes != null) {
            dbHelper.addOrUpdateReminderSetting("2", (Integer) weightMeasureTimes, 0);
        }
        Object temperatureMeasureTimes = result.get("temperatureMeasureTimes");
        if (temperatureMeasureTimes != null) {
            dbHelper.addOrUpdateReminderSetting("3", (Integer) temperatureMeasureTimes, 0);
        }
        Object ecgMeasureTimes = result.get("ecgMeasureTimes");
        if (ecgMeasureTimes != null) {
            dbHelper.addOrUpdateReminderSetting("4", (Integer) ecgMeasureTimes, 0);
        }
    }

    /**
     * Listens for the member plan service result. The action string must match what
     * GetMemberPlanService broadcasts. It is registered as not exported, so only this app's own
     * broadcasts are delivered.
     */
    private void registerReceivers() {
        receiver = new ResponseReceiver();
        IntentFilter filter = new IntentFilter("WowGoHealth_GET_MEMBER_PLAN_SERVICE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Writes a member plan into local storage in three independent try blocks, so a failure in one
     * block does not stop the others. The plan's starting body values become another "B" record,
     * and its current weight and height update the user row.
     */
    private void updateLocalData(MemberPlan memberPlan) {
        UserInfo loginUser = dbHelper.getLoginUserInfo();
        try {
            dbHelper.addBasicWeightRecord(
                    loginUser.getUserId(),
                    String.valueOf(memberPlan.getFtWeight()),
                    String.valueOf(memberPlan.getFtBodyFat()),
                    String.valueOf(memberPlan.getFtWaistline()),
                    String.valueOf(memberPlan.getFtButtocks()),
                    "B");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dbHelper.updateUserWeight(loginUser.getUserId(), String.valueOf(memberPlan.getCurWeight()));
            dbHelper.updateUserHeight(loginUser.getUserId(), String.valueOf(memberPlan.getHeight()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Builds five meal windows from characters 11 to 15 of each plan time string. Entries
            // 0 and 1 share type "0", one running from 00:00 to ForbiddenET2's time and the other
            // from ForbiddenST1's time to 23:59. Entries 2 to 4 are breakfast, lunch and dinner
            // with types "1" to "3". If any string is null or shorter than 16 characters, the
            // exception skips updateMealLimit, so no windows are saved.
            MealLimit[] mealLimits = new MealLimit[5];
            String sTime = memberPlan.getForbiddenET2().substring(11, 16);
            mealLimits[0] = new MealLimit("0", "00:00", sTime);
            sTime = memberPlan.getForbiddenST1().substring(11, 16);
            mealLimits[1] = new MealLimit("0", sTime, "23:59");
            sTime = memberPlan.getBreakfastST().substring(11, 16);
            String eTime = memberPlan.getBreakfastET().substring(11, 16);
            mealLimits[2] = new MealLimit("1", sTime, eTime);
            sTime = memberPlan.getLunchST().substring(11, 16);
            eTime = memberPlan.getLunchET().substring(11, 16);
            mealLimits[3] = new MealLimit("2", sTime, eTime);
            sTime = memberPlan.getDinnerST().substring(11, 16);
            eTime = memberPlan.getDinnerET().substring(11, 16);
            mealLimits[4] = new MealLimit("3", sTime, eTime);
            dbHelper.updateMealLimit(mealLimits);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends the activation email for the account currently in the field, not the lowercased one
     * used at login. The progress dialog, shown by the caller, is dismissed when the reply
     * arrives.
     */
    private void callSendVerificationEmailAPI() {
        String account = etUserName.getText().toString();
        SoapProvider.getInstance().getMemberRegisterAPI().sendVerificationEmailV2(account, getString(R.string.language), (apiName, resultCode, result) -> {
            dismissProgressDialog();
            if ("0".equals(resultCode)) {
                // 成功
                showAlertMessageDialog(getString(R.string.account_activate_email_resend));
            } else {
                // 失敗
                showAlertMessageDialog(getString(R.string.account_activate_email_resend_error));
            }
        });
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getResources().getString(R.string.processing));
        // Indeterminate and not cancelable, so it can be removed only by dismissProgressDialog.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    private void showProgressDialog() {
        try {
            // Guards against a null dialog and against show failures, for example when the window
            // is no longer valid.
            if (progressDialog != null)
                progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the first-run privacy dialog. The agreement text is clickable and opens
     * RegisterTreaty. Agree stores initialPrivacyPolicy and runs checkIntentContent, while cancel
     * finishes the activity. It cannot be dismissed by back or by touching outside, so one of the
     * two buttons must be chosen.
     */
    private void showPrivacyPolicyDialog() {
        privacyDialog = new Dialog(this, R.style.common_dialog);
        privacyDialog.setContentView(R.layout.dialog_ios_style);
        String title = getString(R.string.privacy_policy_title);
        TextView tvDialogTitle = privacyDialog.findViewById(R.id.tvDialogTitle);
        tvDialogTitle.setText(title);
        String str1 = getString(R.string.privacy_policy_header);
        String clickableStr = getString(R.string.agreement_policy);
        String str2 = getString(R.string.privacy_policy_end);
        SpannableStringBuilder buildString = new SpannableStringBuilder();
        buildString.append(str1);
        buildString.append(clickableStr);
        buildString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setClass(login.this, RegisterTreaty.class);
                intent.putExtra("defaultTitleStyle", true);
                login.this.startActivity(intent);
            }
        }, buildString.length() - clickableStr.length(), buildString.length(), 0);
        buildString.append("\n");
        buildString.append(str2);
        TextView tvDialogMessage = privacyDialog.findViewById(R.id.tvDialogMessage);
        tvDialogMessage.setGravity(Gravity.START);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        tvDialogMessage.setMovementMethod(LinkMovementMethod.getInstance());
        tvDialogMessage.setText(buildString, TextView.BufferType.SPANNABLE);
        TextView tvDialogSend = privacyDialog.findViewById(R.id.tvDialogSend);
        tvDialogSend.setText(R.string.agree);
        tvDialogSend.setOnClickListener(v -> {
            privacyDialog.dismiss();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.edit().putBoolean("initialPrivacyPolicy", true).apply();
            checkIntentContent();
        });
        TextView tvCancelPrivacy = privacyDialog.findViewById(R.id.tvDialogCancel);
        tvCancelPrivacy.setText(R.string.strCancel);
        tvCancelPrivacy.setOnClickListener(v -> {
            privacyDialog.dismiss();
            finish();
        });
        privacyDialog.setCancelable(false);
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.show();
    }

    /**
     * Asks whether to replace the previously logged-in user with the new one. Confirming with a
     * connection wipes the previous user's data and continues the login. The progress dialog stays
     * up through this choice and is dismissed on cancel or when there is no connection.
     */
    private void showChangeUserAlertDialog(final String userName, final String password, final HashMap<String, Object> result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View centerDialogView = LayoutInflater.from(this).inflate(R.layout.center_text_dialog, null);
        builder.setView(centerDialogView);
        TextView tvChangeUserMsg = centerDialogView.findViewById(R.id.tvMessage);
        tvChangeUserMsg.setText(getResources().getString(R.string.login_again_ornot));
        builder.setPositiveButton(getResources().getString(R.string.submit), (dialog, which) -> {
            // 確認 按鈕
            if (commonFun.haveInternet(login.this)) {
                try {
                    deletePreviousUserData(permissionRequestHelper);
                    insertAndGetUserInfo(userName, password, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without a connection the login stops here, and the user must log in again.
                showAlertMessageDialog(getResources().getString(R.string.network_not_connect));
                dismissProgressDialog();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.strCancel), (dialog, which) -> {
            // 取消 按鈕
            ClipboardHelper clipboardHelper = new ClipboardHelper(login.this);
            clipboardHelper.clearClipboard();
            dismissProgressDialog();
        });
        AlertDialog changeUserDialog = builder.create();
        changeUserDialog.setCancelable(false);
        changeUserDialog.setCanceledOnTouchOutside(false);
        changeUserDialog.show();
    }

    /**
     * Shows a message with one confirm button that just closes the dialog. It is cancelable,
     * unlike the other dialogs here.
     */
    private void showAlertMessageDialog(String dialogMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View messageDialogView = LayoutInflater.from(this).inflate(R.layout.center_text_dialog, null);
        builder.setView(messageDialogView);
        TextView tvMessage = messageDialogView.findViewById(R.id.tvMessage);
        tvMessage.setText(dialogMessage);
        builder.setPositiveButton(getResources().getString(R.string.submit),
                null);
        AlertDialog messageDialog = builder.create();
        messageDialog.show();
    }

    private void showForgetPasswordSelectDialog() {
        View centerDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_verification_select, null);
        TextView tvPhoneVerification = centerDialogView.findViewById(R.id.tvPhoneVerification);
        TextView tvEmailVerification = centerDialogView.findViewById(R.id.tvEmailVerification);
        // show() returns the dialog, so both option handlers below can close it after starting
        // their screen.
        AlertDialog selectDialog = new AlertDialog.Builder(this)
                .setView(centerDialogView)
                .setNegativeButton(R.string.strCancel, null)
                .setCancelable(false)
                .show();
        // SMS recovery opens the shared RegisterMainActivity on its forgot-password fragment with
        // SpId "0".
        tvPhoneVerification.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(this, RegisterMainActivity.class);
            intent.putExtra("Fragment", "ForgotPasswordFragment");
            intent.putExtra("AppName", getResources().getString(R.string.app_name));
            intent.putExtra("SupportMaskSensitiveData", "true");
            intent.putExtra("SpId", "0");
            startActivity(intent);
            selectDialog.dismiss();
        });
        tvEmailVerification.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(this, GetAccountAndPasswordActivity.class);
            startActivity(intent);
            selectDialog.dismiss();
        });
    }

    /**
     * Shows the activation dialog. After registration it shows a completion title. On a normal
     * login it shows a not-activated title plus a button that shows the progress dialog and
     * resends the activation email.
     */
    private void showEmailVerificationDialog(boolean fromRegister) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View centerTitledDialogView = LayoutInflater.from(this).inflate(R.layout.center_titled_on_dialog, null);
        builder.setView(centerTitledDialogView);
        TextView tvTitle = centerTitledDialogView.findViewById(R.id.tvTitle);
        TextView tvLine2 = centerTitledDialogView.findViewById(R.id.tvLine2);
        builder.setPositiveButton(R.string.submit, null);
        if (fromRegister) {
            tvTitle.setText(R.string.register_complete_title);
            tvLine2.setText(R.string.account_not_activated);
        } else {
            tvTitle.setText(R.string.account_not_activated_title);
            tvLine2.setText(R.string.account_not_activated);
            builder.setNegativeButton(R.string.account_resent_activate_email, (dialog, which) -> {
                showProgressDialog();
                // 重新寄送啟用信
                callSendVerificationEmailAPI();
            });
        }
        builder.show();
    }

    /**
     * Runs only once the privacy policy is accepted. A "login" extra fills in the lowercased
     * username and the password and logs in with isAutoLogin false. A "goRegister" extra opens
     * registration with the intent's serial number. With neither extra, nothing happens.
     */
    private void checkIntentContent() {
        Intent intent = getIntent();
        if (intent.hasExtra("login")) {
            String username = intent.getStringExtra("username");
            if (username != null)
                username = username.toLowerCase();
            etUserName.setText(username);
            String password = intent.getStringExtra("password");
            etUserPwd.setText(password);
            checkAccount(username, password, false);
        } else if (intent.hasExtra("goRegister")) {
            String serialNumber = intent.getStringExtra("serialNumber");
            goRegisterActivity(serialNumber);
        }
    }

    //隱藏鍵盤
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when some view has focus, because the window token comes from
        // the focused view.
        if (imm != null && getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Both fields must be non-empty, with focus moved to the first empty one. The password must be
     * at least 7 characters: "abcdef" (6) shows the length hint, while "abcdefg" passes.
     * Surrounding spaces count toward the length.
     */
    private boolean checkLoginEditText(EditText etUserName, EditText etUserPwd) {
        String strAccount = etUserName.getText().toString();
        String strPassword = etUserPwd.getText().toString();
        if (strAccount.equals("") || strPassword.equals("")) {
            if (strAccount.equals(""))
                etUserName.requestFocus();
            else
                etUserPwd.requestFocus();
            showAlertMessageDialog(getString(R.string.enter_account_password));
            return false;
        }
        if (strPassword.length() < 7) {
            showAlertMessageDialog(getString(R.string.password_limit_hint));
            return false;
        }
        return true;
    }

    /**
     * Checks connectivity, then skips the call silently when either value is blank after trimming,
     * for example "   ". A null username or password throws and is caught here. isAutoLogin is
     * forwarded as callLoginService's isRegister.
     */
    private void checkAccount(final String username, final String password, final boolean isAutoLogin) {
        try {
            if (commonFun.haveInternet(this)) {
                if (username.trim().length() != 0 && password.trim().length() != 0) {
                    showProgressDialog();
                    callLoginService(username, password, isAutoLogin);
                }
            } else {
                showAlertMessageDialog(getResources().getString(R.string.network_not_connect));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkToMainAndCustomIconSetting() {
        // All five steps must have reported in, whatever their result. It is called from both the
        // chain's final step and the receiver, so whichever finishes last triggers navigation.
        if (blIsGetWgtBeginService && blIsGetMemberPlan && blIsGetUserInfo && blIsGetUnitType && blIsGetMeasureTimes) {
            initCustomIconSetting();
            dismissProgressDialog();
            goToMain();
        }
    }

    /**
     * Resets stored theme data, then applies the BrareTia theme only when the parent serial number
     * in the database equals this fixed value. It runs before goToMain, so the main page starts
     * with the new theme state.
     */
    private void initCustomIconSetting() {
        CustomThemeHelper instance = CustomThemeHelper.getInstance();
        instance.clearAllData();
        if ("7c994392".equals(dbHelper.getParentSerialNo()))
            instance.setToBrareTiaTheme();
    }

    /**
     * Toggles masking of the account field and swaps the eye icon. Masked text uses a monospace
     * typeface, and the cursor is moved to the end because changing the transformation resets the
     * selection.
     */
    private void setAccountShow(boolean showText) {
        ivEye.setImageResource(showText ? tw.com.meldarix.commonlibrary.R.drawable.common_eye_open : tw.com.meldarix.commonlibrary.R.drawable.common_eye_close);
        etUserName.setTransformationMethod(showText ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        etUserName.setTypeface(showText ? Typeface.DEFAULT : Typeface.MONOSPACE, Typeface.NORMAL);
        etUserName.setSelection(etUserName.getText().length());
    }

    /**
     * Handles the member plan service broadcast. Only the first matching broadcast is processed,
     * because the flag is checked and then set. A non-"0" result still sets the flag, so a failed
     * plan fetch does not block navigation.
     */
    public class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action only dismisses the progress dialog. The flag stays
            // false, so navigation cannot proceed from it.
            if (intent.getAction() == null) {
                dismissProgressDialog();
                return;
            }
            if (!blIsGetMemberPlan && intent.getAction().equals("WowGoHealth_GET_MEMBER_PLAN_SERVICE")) {
                blIsGetMemberPlan = true;
                if ("0".equals(intent.getStringExtra("result"))) {
                    // data is read as a Parcelable MemberPlan, and updateLocalData is only called
                    // when the result is "0".
                    MemberPlan memberPlan = intent.getParcelableExtra("data");
                    updateLocalData(memberPlan);
                }
                checkToMainAndCustomIconSetting();
            }
        }
    }
}
