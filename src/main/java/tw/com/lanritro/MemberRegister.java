/*
 * Runs the member sign-up screen. The user first enters a serial number, which is mapped to an
 * account prefix through a table read from the app's assets or, failing that, a SOAP lookup; the
 * prefix is then locked at the start of the account field. Account, email and phone can be masked:
 * email and phone use a password transformation, while the account is masked by hand and a text
 * watcher keeps its real text in userAccount. A picked avatar is cropped and uploaded straight
 * away, and its returned URL is sent later with the rest of the form. Pressing the title button
 * validates the form, asks for confirmation and sends the registration once no avatar upload is
 * still pending; success opens the login screen with the new credentials.
 */
package tw.com.lanritro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;
import com.landaNix.picker.YearPicker;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;

import jxl.Sheet;
import jxl.Workbook;

import org.selvotor.utility.NameInputFilter;

import tw.com.meldarix.commonlibrary.helper.ClipboardHelper;
import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.commonlibrary.helper.PhotoRequestHelper;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.entity.MemberData;
import tw.com.lanleto.R;

public class MemberRegister extends MainActivity {
    /**
     * Form inputs; etAccount can show • in place of characters, so its visible text is not the
     * account that gets registered.
     */
    private EditText etAccount, etNickname, etBirDay, etEmail, etPhone, etPwd, etPwdCfm, etSN;
    private Button ivFemale, ivMale, myTitleBtn;
    private ImageView ivEye, ivAvatar, ivAgreePrivacy;
    private TextView tvStar_Mail, tvStar_Phone, tvPhoneVerification;
    private LinearLayout agreePrivacyLinearLayout;
    /**
     * isAgree gates the register title button; isEyeShow selects between plain and masked display
     * for email, phone and account.
     */
    private boolean isAgree = false, isEyeShow = false;
    /**
     * Defaults to false, which matches ivFemale being drawn as selected in initialViews.
     */
    private boolean isMale;
    /**
     * Set only by the year picker, as the chosen year followed by "/01/01", and sent as the
     * member's birthday.
     */
    private String BirthDay = "";
    /**
     * Static, so these values outlive a single screen instance. TargetDate is cleared in onStop.
     * mUsername and mPassword are filled by checkDataFormat and handed to the login screen.
     * mProfileImgUrl holds the URL from the last successful avatar upload.
     */
    private static String TargetDate = "", mUsername = "", mPassword = "", mProfileImgUrl = "";
    /**
     * userAccount is the real account text, prefix included, kept by the account watcher.
     * prefixWord is the prefix looked up for the serial number and stays null until a lookup
     * succeeds.
     */
    private String userAccount, prefixWord;
    /**
     * Number of avatar uploads sent but not yet answered. Registration waits while this is above
     * zero.
     */
    private int avatarUploadingCount = 0;
    private int selectBackgroundColor, selectTextColor, unselectBackgroundColor, unselectTextColor;
    /**
     * Set when registration was requested while an upload was still pending; the upload callback
     * then starts registration once the count reaches zero.
     */
    private boolean isCreateNewUser = false;
    private PhotoRequestHelper photoRequestHelper;
    private PermissionRequestHelper permissionRequestHelper;
    private ProgressBar pbPrompt;
    private ProgressDialog progressDialog;
    /**
     * isGetPrefixSuccess records that a prefix was applied. isCallPrefixApi blocks a second prefix
     * request while one is running or after one has succeeded.
     */
    private boolean isGetPrefixSuccess = false, isCallPrefixApi = false;
    /**
     * Maps a full serial number string to its account prefix, loaded from the asset sheet in
     * setPrefixMap.
     */
    private final HashMap<String, String> prefixMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView for the custom title bar to be applied; the result is
        // passed on to the title bar setup.
        boolean isShowTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.my_register_2);

        initTitleBarWithRightBtn(isShowTitle, true, getString(R.string.strMemberRegister), getString(R.string.strRegister));
        myTitleBtn = getTitleRightBtn();
        // The register button starts disabled and is only enabled by ticking the privacy checkbox.
        if (myTitleBtn != null) {
            myTitleBtn.setEnabled(false);
            myTitleBtn.setTextColor(getResources().getColor(R.color.register_text_disable_color));
        }

        int bgColor = ContextCompat.getColor(this, R.color.switch_bar_select_bg_color);
        findViewById(R.id.genderLinearLayout).setBackground(commonfun.getRectDrawable(getResources(), bgColor, 1, 0, false));

        // These four colors must be read before initialViews, which paints the gender buttons with
        // them.
        selectBackgroundColor = ContextCompat.getColor(this, R.color.switch_bar_select_bg_color);
        selectTextColor = ContextCompat.getColor(this, R.color.switch_bar_select_text_color);
        unselectBackgroundColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color);
        unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);

        // Order matters: the prefix map and views must exist before events are attached, and
        // events must be attached before setSerialNumber puts an incoming serial number into etSN,
        // so that its text watcher fires and the prefix lookup starts.
        initProgressDialog();
        setPrefixMap(prefixMap);
        initialViews();
        // The account field stays unfocusable until a prefix has been found; tapping it meanwhile
        // shows a reminder instead.
        setAccountEdit(false);
        setEvents();
        setSmsVerification();
        setPersonalDataShow(isEyeShow);
        setSerialNumber();

        // Photo flow: a camera or gallery image is first sent to cropping, and only the cropped
        // result is shown, compressed, uploaded and then removed from local storage.
        photoRequestHelper = new PhotoRequestHelper(this, "tw.com.lanleto.fileprovider", new PhotoRequestHelper.OnResult() {
            @Override
            public void onImageResponse(Uri uri) {
                if (uri == null) return;
                // Cropping uses the title bar color so the crop screen matches the app theme.
                photoRequestHelper.requestCropImage(uri, getTitleBackgroundColor());
            }

            @Override
            public void onCropResponse(Uri uri) {
                if (uri == null) return;

                Bitmap bitmap = photoRequestHelper.getImageBitmapFromUri(uri);
                if (bitmap != null && ivAvatar != null) ivAvatar.setImageBitmap(bitmap);

                // The bytes are uploaded only when compression returns data; the local preview is
                // set independently, so it can show an image whose upload never started.
                byte[] imgBytes = photoRequestHelper.getImageByteArrayFromUri(uri, 80);
                if (imgBytes != null) {
                    uploadProfileImageToTempService(imgBytes);
                }

                // Deletes the working image file once both the preview bitmap and the upload bytes
                // have been taken from it.
                photoRequestHelper.deleteImageFile();
            }
        });

        // The camera permission result decides the next step: granted opens the picker dialog, a
        // refusal that still allows a prompt shows a toast, and any other refusal falls back to
        // requestPermissionByManual.
        permissionRequestHelper = new PermissionRequestHelper(this, (granted, isShowPromptText) -> {
            if (granted) {
                showSetAvatarDialog();
            } else if (isShowPromptText) {
                Toast.makeText(this, getString(R.string.feature_need_permission), Toast.LENGTH_SHORT).show();
            } else {
                permissionRequestHelper.requestPermissionByManual();
            }
        });

        // Flips the mask state and redraws email, phone and account to match.
        ivEye.setOnClickListener(view -> {
            isEyeShow = !isEyeShow;
            setPersonalDataShow(isEyeShow);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the remembered birth year so the next picker opens at its default year.
        TargetDate = "";
        dismissProgressDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initialViews() {
        TextView textView = findViewById(R.id.tvSNNote);
        // Shows a demo serial number note only when the theme asks for it; otherwise the note
        // takes no space.
        if (CustomThemeHelper.getInstance().showDemoSN()) {
            textView.setText(getString(R.string.demo_sn_note) + "62167687");
        } else {
            textView.setVisibility(View.GONE);
        }

        etSN = findViewById(R.id.etSN);
        etAccount = findViewById(R.id.etAccount);
        RelativeLayout relativeLayout = findViewById(R.id.relative_sn);

        // The serial number field gets focus first, because the account cannot be entered until
        // its prefix is known.
        etSN.requestFocus();

        etNickname = findViewById(R.id.etNickname);
        // Nickname input passes through NameInputFilter and is capped at 20 characters.
        etNickname.setFilters(new InputFilter[]{new NameInputFilter(), new InputFilter.LengthFilter(20)});

        etBirDay = findViewById(R.id.etBirDay);

        etEmail = findViewById(R.id.etEmail);
        tvStar_Mail = findViewById(R.id.tvEmailStar);

        etPhone = findViewById(R.id.etPhone);
        tvStar_Phone = findViewById(R.id.tvCellPhoneStar);
        tvPhoneVerification = findViewById(R.id.tvPhoneVerification);

        etPwd = findViewById(R.id.etPwd);
        etPwdCfm = findViewById(R.id.etPwdCfm);

        ivAvatar = findViewById(R.id.ivAvatarRegister);

        int bgColor = ContextCompat.getColor(this, R.color.switch_bar_select_bg_color);
        TextView tvSetAvatar = findViewById(R.id.tvSetAvatar);
        tvSetAvatar.setBackground(commonfun.getRectDrawable(getResources(), bgColor, 1, 0, false));
        tvSetAvatar.setTextColor(bgColor);

        ivFemale = findViewById(R.id.ivFemale);
        // Female starts selected and male unselected, matching the initial isMale value of false.
        ivFemale.setBackgroundColor(selectBackgroundColor);
        ivFemale.setTextColor(selectTextColor);

        ivMale = findViewById(R.id.ivMale);
        ivMale.setBackgroundColor(unselectBackgroundColor);
        ivMale.setTextColor(unselectTextColor);

        pbPrompt = findViewById(R.id.pbPrompt);

        agreePrivacyLinearLayout = findViewById(R.id.agreePrivacyLinearLayout);
        ivAgreePrivacy = findViewById(R.id.ivAgreePrivacy);

        ivEye = findViewById(R.id.ivEye);
    }

    /**
     * Turns touch and keyboard focus for the account field on or off together.
     */
    private void setAccountEdit(boolean isEnable) {
        etAccount.setFocusable(isEnable);
        etAccount.setFocusableInTouchMode(isEnable);
    }

    /**
     * Used to lock the serial number once a lookup has started, and to unlock it again when the
     * service rejects the number.
     */
    private void setSerialNumberFocusable(boolean isFocusable) {
        etSN.setFocusable(isFocusable);
        etSN.setFocusableInTouchMode(isFocusable);
    }

    private void setEvents() {
        setPrefixEvents();

        if (etBirDay != null) {
            // The birth year is only chosen through the picker dialog.
            etBirDay.setOnClickListener(view -> {
                showDateTimeDialogWithWheel();
                // TYPE_NULL keeps the soft keyboard from editing the birthday text directly.
                etBirDay.setInputType(InputType.TYPE_NULL);
            });
        }

        ivFemale.setOnClickListener(v -> {
            ivFemale.setSoundEffectsEnabled(true);
            ivMale.setSoundEffectsEnabled(true);

            // Acts only when the selection actually changes; tapping the gender that is already
            // selected does nothing.
            if (isMale) {
                ivFemale.setBackgroundColor(selectBackgroundColor);
                ivFemale.setTextColor(selectTextColor);
                ivMale.setBackgroundColor(unselectBackgroundColor);
                ivMale.setTextColor(unselectTextColor);
                isMale = false;
            }
        });

        ivMale.setOnClickListener(v -> {
            ivFemale.setSoundEffectsEnabled(true);
            ivMale.setSoundEffectsEnabled(true);

            if (!isMale) {
                ivFemale.setBackgroundColor(unselectBackgroundColor);
                ivFemale.setTextColor(unselectTextColor);
                ivMale.setBackgroundColor(selectBackgroundColor);
                ivMale.setTextColor(selectTextColor);
                isMale = true;
            }
        });

        View tvSetAvatar = findViewById(R.id.tvSetAvatar);
        if (tvSetAvatar != null) {
            tvSetAvatar.setOnClickListener(view -> {
                // The avatar dialog offers the camera, so camera permission is requested before it
                // is shown.
                String[] permissions = {Manifest.permission.CAMERA};
                permissionRequestHelper.setPermissionArray(permissions);
                permissionRequestHelper.requestPermissions();
            });
        }

        View rlGoToTreaty = findViewById(R.id.rlGoToTreaty);
        if (rlGoToTreaty != null) {
            rlGoToTreaty.setOnClickListener(view -> {
                Intent intent = new Intent();
                intent.setClass(this, RegisterTreaty.class);
                intent.putExtra("defaultTitleStyle", true);
                startActivity(intent);
            });
        }

        // Each tap toggles agreement and, with it, whether the register button is enabled and
        // drawn in the enabled color.
        agreePrivacyLinearLayout.setOnClickListener(view -> {
            isAgree = !isAgree;
            if (isAgree) {
                ivAgreePrivacy.setImageResource(R.drawable.checkbox_select);
                if (myTitleBtn != null) {
                    myTitleBtn.setEnabled(true);
                    myTitleBtn.setTextColor(ContextCompat.getColor(this, R.color.theme_title_text_color));
                }
            } else {
                ivAgreePrivacy.setImageResource(R.drawable.checkbox_unselect);
                if (myTitleBtn != null) {
                    myTitleBtn.setEnabled(false);
                    myTitleBtn.setTextColor(getResources().getColor(R.color.register_text_disable_color));
                }
            }
        });
    }

    /**
     * Events for the serial number and account fields: look up the prefix word for the serial number,
     * put it into the account field and keep it from being changed
     */
    private void setPrefixEvents() {
        // When the serial number field loses focus without a prefix applied, a number of 8 or more
        // characters is looked up, first in the local map and then through the service; a shorter
        // one shows an error message.
        etSN.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) return;
            // Once a prefix has been applied, leaving the field triggers nothing more.
            if (isGetPrefixSuccess) return;
            String serialNumber = etSN.getText().toString();

            if (serialNumber.length() >= 8) {
                if (prefixMap.containsKey(serialNumber)) {
                    prefixWord = prefixMap.get(serialNumber);
                    setPrefixInAccountEdit(prefixWord);
                } else {
                    callGetSpidPrewordService(serialNumber);
                }
                // Locks the serial number right after the lookup starts; a failed service lookup
                // unlocks it again.
                setSerialNumberFocusable(false);
            } else {
                showMsgDialog(getString(R.string.input_correct_serial_number));
            }
        });

        // Also starts the lookup as soon as the text reaches 8 characters, including when
        // setSerialNumber fills it from the intent. This path, unlike the focus listener, shows
        // the prefix dialog for a local map hit.
        etSN.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String serialNumber = s.toString();

                if (serialNumber.length() >= 8) {
                    if (prefixMap.containsKey(serialNumber)) {
                        prefixWord = prefixMap.get(serialNumber);

                        setPrefixInAccountEdit(prefixWord);
                        showMessageDialog(String.format(getString(R.string.account_contain_prefix), prefixWord), false, "");
                    } else {
                        callGetSpidPrewordService(serialNumber);
                    }
                    setSerialNumberFocusable(false);
                }
            }
        });

        // Keeps userAccount as the real account text while the field may show • for masked
        // characters. The prefix must stay at the start: shortening it or typing before it
        // restores the prefix. Single-character additions and deletions are tracked one by one
        // at the position where they happen. Every edit made here through s or setText runs this
        // watcher again, and each branch is built so that the second pass changes nothing.
        etAccount.addTextChangedListener(new TextWatcher() {
            // Index in the current text where a one-character insertion or deletion happened,
            // saved by onTextChanged for use in afterTextChanged.
            private int editStart;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For one inserted character at index 3, start is 3, before is 0 and count is 1,
                // giving 3. For one deleted character at index 3, before is 1 and count is 0, also
                // giving 3. The • replacement at index 3 gives 4, but that pass keeps the length
                // unchanged, so editStart goes unused.
                editStart = start + Math.min(before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String username = s.toString();

                // An emptied field also empties the real account.
                if (username.length() == 0) {
                    userAccount = "";
                    return;
                }

                // The local copy shadows the field. While no prefix has been found it is null and
                // the watcher leaves userAccount as it is.
                String prefixWord = MemberRegister.this.prefixWord;
                if (prefixWord == null) return;

                //------ 帳號字串 > prefixWord 且開頭不是 prefixWord，判定prefix不可變更 -------
                if (username.length() > prefixWord.length() && !username.startsWith(prefixWord)) {
                    // Drops everything after the prefix and resets the real account to the prefix
                    // alone. The setText pass that follows sees text equal to the prefix and
                    // changes nothing. With an empty prefix every text starts with it, so this
                    // branch and the next never fire.
                    userAccount = prefixWord;
                    setEditTextAndBackground(etAccount, prefixWord);
                    Toast.makeText(MemberRegister.this, R.string.prefix_not_fix, Toast.LENGTH_SHORT).show();
                    showMessageDialog(String.format(getString(R.string.account_contain_prefix), MemberRegister.this.prefixWord), true, getString(R.string.prefix_not_fix));
                } else if (username.length() < prefixWord.length()) {
                    //------ 帳號字串 < prefixWord，判定刪除prefix不可變更 -------
                    userAccount = prefixWord;
                    // Reached when part of the prefix was deleted; the whole prefix is put back
                    // and anything typed after it is lost.
                    setEditTextAndBackground(etAccount, prefixWord);
                    Toast.makeText(MemberRegister.this, R.string.prefix_not_fix, Toast.LENGTH_SHORT).show();
                    showMessageDialog(String.format(getString(R.string.account_contain_prefix), MemberRegister.this.prefixWord), true, getString(R.string.prefix_not_fix));
                } else if ((userAccount.length() + 1) == username.length()) {
                    //------ 新增一個字元 -------
                    userAccount = userAccount.substring(0, editStart) + username.charAt(editStart) + userAccount.substring(editStart);

                    //------ 未顯示資料時，新字元以•遮蔽 -------
                    if (!isEyeShow) {
                        // Replacing the new character with • runs this watcher again. Example
                        // with prefix "AB": typing "c" gives "ABc" and userAccount "ABc". The
                        // nested pass sees "AB•": the length is unchanged and the text contains •,
                        // so nothing more happens.
                        s.replace(editStart, editStart + 1, "\u2022");
                    }
                } else if ((userAccount.length() - 1) == username.length()) {
                    //------ 刪除一個字元 -------
                    userAccount = userAccount.substring(0, editStart) + userAccount.substring(editStart + 1);
                } else if (!prefixWord.equalsIgnoreCase(username)) {
                    // * 剪下、貼上 以及 刪除字串後最後剩下字元，都會進到這裡
                    if (!username.contains("\u2022")) {
                        // Worked paste example with prefix "AB" and text "AB": pasting "xyz" gives
                        // "ABxyz". The length grows by 3, not 1, so this branch runs and
                        // userAccount becomes "ABxyz". Deleting back to "AB" reruns the watcher,
                        // which sees text equal to the prefix and does nothing. Appending "•••"
                        // reruns it again; the text now contains •, so nothing changes. The result
                        // is "AB•••".
                        userAccount = username;

                        //------ 未顯示資料時，prefix 後方字元以•遮蔽 -------
                        if (!isEyeShow) {
                            StringBuilder temp = new StringBuilder();

                            // Builds one • for each character after the prefix.
                            for (int i = MemberRegister.this.prefixWord.length(); i < username.length(); i++) {
                                temp.append("\u2022");
                            }

                            //---- 刪除 prefix 後方內容，改為•----
                            s.delete(prefixWord.length(), username.length());
                            s.append(temp);
                        }
                    }
                }
            }
        });

        // Until a prefix is applied the account field cannot take focus, so a tap only shows this
        // reminder.
        etAccount.setOnClickListener(view -> {
            if (!isGetPrefixSuccess) {
                showMsgDialog(getString(R.string.input_correct_serial_number));
            }
        });
    }

    /**
     * Same as showMsgDialog, but can add a title; used for prefix notices.
     */
    private void showMessageDialog(String msg, boolean hasTitle, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (hasTitle) {
            builder.setTitle(title);
        }
        View customView = LayoutInflater.from(this).inflate(R.layout.center_text_dialog, null);

        TextView textView = customView.findViewById(R.id.tvMessage);
        textView.setText(msg);
        builder.setView(customView);
        builder.setPositiveButton(R.string.submit, null);

        builder.create().show();
    }

    /**
     * When SMS verification is supported, the phone number arrives already entered and is locked.
     * The required-field stars set here are later read by checkEmailFormat and checkPhoneFormat to
     * decide whether an empty field is an error.
     */
    private void setSmsVerification() {
        boolean isSupportSms = CustomThemeHelper.getInstance().supportSmsVerification();
        String phone = "";
        if (isSupportSms) {
            phone = getIntent().getStringExtra("VerificationPhone");
        }
        etPhone.setText(phone);
        etPhone.setFocusable(!isSupportSms);
        etPhone.setFocusableInTouchMode(!isSupportSms);

        tvStar_Phone.setVisibility(CustomThemeHelper.getInstance().getPhoneRequired() ? View.VISIBLE : View.INVISIBLE);
        tvStar_Mail.setVisibility(CustomThemeHelper.getInstance().getEmailRequired() ? View.VISIBLE : View.INVISIBLE);

        // The verified or unverified label is shown only when SMS verification is supported; the
        // same extra later decides the isAccept value sent at registration.
        boolean isVerified = getIntent().getBooleanExtra("IsVerification", false);
        tvPhoneVerification.setVisibility(isSupportSms ? View.VISIBLE : View.GONE);
        tvPhoneVerification.setText(isVerified ? R.string.verified : R.string.unverified);
    }

    private void setSerialNumber() {
        Intent intent = getIntent();
        if (intent.hasExtra("serialNumber")) {
            String serialNumber = intent.getStringExtra("serialNumber");
            // Setting the text fires the serial number watcher added in setEvents, so the prefix
            // lookup starts immediately when the number is 8 or more characters long.
            etSN.setText(serialNumber);
            etAccount.requestFocus();
        }
    }

    /**
     * If the current year is Y, the picker can go back to Y-101 and first opens at Y-42, unless a
     * year was already chosen, in which case it reopens at that year.
     */
    private void showDateTimeDialogWithWheel() {
        int nowYear = Calendar.getInstance().get(Calendar.YEAR); // 取得系統時間的年
        String minYear = String.valueOf(nowYear - 101); // 101歲為上限
        if ("".equals(TargetDate)) {
            TargetDate = String.valueOf(nowYear - 42);
        }

        YearPicker yearPicker = new YearPicker(this, minYear, TargetDate);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.born_year));
        builder.setView(yearPicker);
        builder.setPositiveButton(getResources().getString(R.string.submit), (dialogInterface, i) -> {
            String date = yearPicker.getDate();

            int age = getAge(date);
            // The age is the current year minus the picked year; 6 to 99 inclusive is accepted. A
            // year 42 below the current one gives 42 and is accepted; one 5 below gives 5 and is
            // rejected without changing the field.
            if (age >= 6 && age <= 99) {
                etBirDay.setText(date);
                BirthDay = date + "/01/01";
                TargetDate = date + "/01/01";
            } else {
                showMsgDialog(getResources().getString(R.string.age_limit));
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.strCancel), null);
        builder.show();
    }

    @Override
    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);
        // An empty message means every check passed; any text is shown as is and blocks
        // registration.
        String msg = checkDataFormat();
        if (msg.equals("")) {
            if (commonfun.haveInternet(this)) {
                showRegisterMemberConfirmDialog();
            } else {
                showMsgDialog(getResources().getString(R.string.network_not_connect));
            }
        } else showMsgDialog(msg);
    }

    /**
     * Collects every error into one message instead of stopping at the first failure. The "data
     * incomplete" header is added only when a required part fails; a failure that is only about
     * format, such as mismatched passwords, returns its message without the header. On success it
     * also stores mUsername and mPassword for the login screen.
     */
    private String checkDataFormat() {
        String msg = "";

        try {
            //------------ 序號 -------------
            boolean isSN_ok = false;
            // The lookup accepts 8 or more characters, but registration requires exactly 8.
            if (etSN.getText().toString().length() != 8) {
                msg = "*" + getResources().getString(R.string.please_input_8_num) + "\n";
            } else {
                isSN_ok = true;
            }

            //------------ 帳號 -------------
            boolean isAC_ok = false;
            // Uses the watcher's userAccount rather than the field text, which can contain •
            // characters.
            if (userAccount != null && !userAccount.equals("")) {
                isAC_ok = true;
                mUsername = userAccount;
            } else {
                msg += getResources().getString(R.string.account_at_least_one_letter);
            }

            //-------------暱稱--------------
            boolean isName_ok = false;
            if (etNickname.getText().toString().equals("")) {
                msg += getResources().getString(R.string.nick_name_limit);
            } else {
                isName_ok = true;
            }

            //------------ 生日 -------------
            boolean isBirth_ok = false;
            if (etBirDay.getText().toString().equals("")) {
                msg += getResources().getString(R.string.no_pick_birthyear);
            } else {
                isBirth_ok = true;
            }

            //-------------信箱--------------
            boolean isMail_ok;
            String emailMsg = checkEmailFormat();
            isMail_ok = emailMsg.isEmpty();
            msg += emailMsg;


            //------------ 電話 -------------
            boolean isPhone_ok;
            String phoneMsg = checkPhoneFormat(etPhone);
            isPhone_ok = phoneMsg.isEmpty();
            msg += phoneMsg;

            //------------ 密碼 -------------
            String pwd = etPwd.getText().toString();
            String pwdConfirm = etPwdCfm.getText().toString();

            // 兩個密碼欄位皆有輸入即視為資料完整
            boolean isPwd_filled = false;
            // Both password fields being filled counts as complete. The length (at least 7) and
            // match checks add format errors without affecting the completeness flag.
            if (!"".equals(pwd) && !"".equals(pwdConfirm)) {
                isPwd_filled = true;
                if (pwd.length() >= 7) {
                    if (pwd.equals(pwdConfirm)) {
                        mPassword = pwd;
                    } else {
                        msg += getResources().getString(R.string.second_password_format_error);
                    }
                } else {
                    msg += "*" + getResources().getString(R.string.password_limit_hint) + "\n";
                }
            } else if (!"".equals(pwd)) {
                if (pwd.length() >= 7) {
                    msg += getResources().getString(R.string.second_password_format_empty);
                } else {
                    msg += "*" + getResources().getString(R.string.password_limit_hint) + "\n";
                }
            } else {
                msg += getResources().getString(R.string.password_format_error);
            }

            boolean isAllOK = isSN_ok && isAC_ok && isName_ok && isBirth_ok && isMail_ok && isPhone_ok && isPwd_filled;

            if (!isAllOK) {
                msg = getResources().getString(R.string.data_incomplete) + msg;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * An email that is present must pass the format check; an empty one is an error only when its
     * required star is visible.
     */
    private String checkEmailFormat() {
        String msg = "";
        if (etEmail != null) {
            String mail = etEmail.getText().toString().trim();
            boolean isMail_ok = CommonFunction.checkEmailAddressFormat(mail);

            if (!mail.equals("")) {
                if (!isMail_ok) msg = "*" + getResources().getString(R.string.please_input_correct_email) + "\n";
            } else {
                if (tvStar_Mail.getVisibility() == View.VISIBLE) {
                    msg = "*" + getResources().getString(R.string.enter_email) + "\n";
                }
            }
        }

        return msg;
    }

    /**
     * Same rule as email: any text must pass the phone format check, and empty text is an error
     * only when the phone star is visible.
     */
    private String checkPhoneFormat(EditText editText) {
        String phoneNumber = editText.getText().toString();
        String msg = "";
        if (!phoneNumber.equals("")) {
            boolean isPhone_ok = commonfun.checkPhoneNumberFormat(phoneNumber);
            if (!isPhone_ok)
                msg = "*" + getResources().getString(R.string.Mobile_phone_numbers_cannot_be_less_than_seven_digits) + "\n";
        } else {
            if (tvStar_Phone.getVisibility() == View.VISIBLE) {
                msg = "*" + getResources().getString(R.string.phone_number_edit) + "\n";
            }
        }

        return msg;
    }

    /**
     * 會員註冊確認
     */
    private void showRegisterMemberConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customView = LayoutInflater.from(this).inflate(R.layout.center_titled_on_dialog, null);

        TextView titleTv = customView.findViewById(R.id.tvTitle);
        titleTv.setText(getResources().getString(R.string.strSPTreaty));

        String message = getResources().getString(R.string.done_reading_treaty) + getResources().getString(R.string.app_name);

        TextView contentTv1 = customView.findViewById(R.id.tvLine2);
        contentTv1.setText(message);

        // Not cancelable, so the dialog closes only through confirm or cancel; only confirm starts
        // registration.
        builder.setView(customView)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.submit), (dialog, which) -> {
                    createNewUser();
                }).setNegativeButton(getResources().getString(R.string.strCancel), null);

        builder.create().show();
    }

    /**
     * 建立新用戶：SOAP
     */
    private void createNewUser() {
        // The progress dialog stays up until the registration result arrives, or until a failed
        // avatar upload cancels the pending registration.
        if (commonfun.haveInternet(this)) {
            showProgressDialog();

            // If an avatar upload is still pending, registration is only flagged here; the last
            // upload callback starts it, so the profile image URL is known by then.
            if (avatarUploadingCount > 0) {
                isCreateNewUser = true;
            } else {
                createNewUserService();
            }
        } else {
            showMsgDialog(getResources().getString(R.string.network_not_connect));
        }
    }

    private void showSetAvatarDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.meal_addpicturedialog, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.strCancel), null);

        // The content view is set after create; the buttons are wired after show, and each one
        // dismisses the dialog after handing off to the photo helper.
        final AlertDialog mAlertDialog = alertDialog.create();
        mAlertDialog.setView(view);
        mAlertDialog.show();

        TextView headerMsg = view.findViewById(R.id.tvHeaderMsg);
        headerMsg.setVisibility(View.GONE);

        Button btnSnapshot = view.findViewById(R.id.btnSnapshot);
        Button btnAlbum = view.findViewById(R.id.btnAlbum);
        btnSnapshot.setOnClickListener(v -> {
            photoRequestHelper.requestCamera();
            mAlertDialog.dismiss();
        });
        btnAlbum.setOnClickListener(v -> {
            photoRequestHelper.requestImageFile();
            mAlertDialog.dismiss();
        });
    }

    /**
     * Reads the first sheet of the prefix.xls asset with jxl. Row 0 is skipped, column 2 of each
     * later row is the key and column 3 the prefix, and a later row with the same key replaces an
     * earlier one. Any exception is only printed, so a missing or broken file leaves the map empty
     * or partial and every lookup then goes to the web service.
     */
    private void setPrefixMap(HashMap<String, String> prefixMap) {
        prefixMap.clear();
        Workbook workbook = null;
        try (InputStream inputStream = getAssets().open("prefix.xls")) {
            workbook = Workbook.getWorkbook(inputStream);
            Sheet sheet = workbook.getSheet(0);
            int rows = sheet.getRows();

            for (int i = 1; i < rows; i++) {
                String serialNumberPrefix = sheet.getCell(2, i).getContents();
                String accountPrefix = sheet.getCell(3, i).getContents();

                // The placeholder 空 in the sheet means no prefix, stored as an empty string.
                if ("空".equals(accountPrefix)) accountPrefix = "";
                prefixMap.put(serialNumberPrefix, accountPrefix);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The input stream is closed by try-with-resources; the workbook needs its own close.
            if (workbook != null) workbook.close();
        }
    }

    private void setPrefixInAccountEdit(String prefixWord) {
        // Normalizes a null prefix or the 空 placeholder to an empty one, whether it came from the
        // map or from the service.
        if (prefixWord == null || prefixWord.equals("空")) prefixWord = "";
        this.prefixWord = prefixWord;

        isGetPrefixSuccess = true;
        // userAccount must be set before the text: the watcher run triggered by setText then finds
        // the text equal to the prefix, changes nothing, and never reads a null userAccount.
        userAccount = prefixWord;

        setAccountEdit(true);
        setEditTextAndBackground(etAccount, prefixWord);
    }

    /**
     * Color: prefix background
     */
    private void setEditTextAndBackground(EditText editText, String prefixWord) {
        int prefixLen = prefixWord.length();
        Spannable span = new SpannableString(prefixWord);
        // INCLUSIVE_EXCLUSIVE makes text inserted after the prefix fall outside the gray
        // highlight.
        span.setSpan(new BackgroundColorSpan(Color.LTGRAY), 0, prefixLen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        editText.setText(span);
        editText.requestFocus();
        // Puts the cursor after the prefix, so typing starts where account characters are
        // expected.
        editText.setSelection(prefixLen);
    }

    private void setPersonalDataShow(boolean isShowData) {
        ivEye.setImageResource(isShowData ? tw.com.meldarix.commonlibrary.R.drawable.common_eye_open : tw.com.meldarix.commonlibrary.R.drawable.common_eye_close);
        // Email and phone are masked by the transformation method, and hidden text uses a
        // monospace typeface.
        TransformationMethod pwdMethod = isShowData ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance();
        Typeface typeface = isShowData ? Typeface.DEFAULT : Typeface.MONOSPACE;

        etEmail.setTransformationMethod(pwdMethod);
        etEmail.setTypeface(typeface, Typeface.NORMAL);

        etPhone.setTransformationMethod(pwdMethod);
        etPhone.setTypeface(typeface, Typeface.NORMAL);

        etAccount.setTypeface(typeface, Typeface.NORMAL);
        // The account is rebuilt by hand. With prefix "AB" and userAccount "ABcd", the text is
        // reset to "AB", userAccount becomes "AB", and "c" then "d" are appended one at a time.
        // Each append takes the watcher's one-character path, which restores "ABcd" in userAccount
        // and masks each character when hidden.
        if (isGetPrefixSuccess && userAccount.length() > 0) {
            String oldInputStr = userAccount.substring(prefixWord.length());
            setEditTextAndBackground(etAccount, prefixWord);
            userAccount = prefixWord;
            for (char c : oldInputStr.toCharArray()) {
                etAccount.append(String.valueOf(c));
            }
        }
    }

    /**
     * 傳入生日年份，回傳現在的歲數
     */
    private int getAge(String bornYear) {
        int nowYear = Calendar.getInstance().get(Calendar.YEAR);
        // Uses only the first four characters, so both the plain picker year and the "year/01/01"
        // form work.
        int born = Integer.parseInt(bornYear.substring(0, 4));
        return nowYear - born;
    }

    private void showMsgDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customView = LayoutInflater.from(this).inflate(R.layout.center_text_dialog, null);
        TextView textView = customView.findViewById(R.id.tvMessage);
        textView.setText(msg);
        builder.setView(customView);
        builder.setPositiveButton(getResources().getString(R.string.submit), null);

        builder.create().show();
    }

    private MemberData getMemberData() {
        // Every field starts as an empty string and the relevant ones are filled below; the
        // profile image stays empty when no upload succeeded.
        MemberData memberData = new MemberData("", "", "", "", "", "", "", "", "", "", "", "");
        String accountWithPrefix = userAccount;

        memberData.setAccount(accountWithPrefix);
        // The account text, prefix included, is sent as both the account and the name.
        memberData.setName(accountWithPrefix);
        memberData.setNickname(etNickname.getText().toString());
        memberData.setBirthDay(BirthDay);
        // Gender is sent as the text "true" or "false" of isMale.
        memberData.setGender(String.valueOf(isMale));

        // The agreement is sent as "true", because registration can only start after the checkbox
        // enables the button.
        String isTreaty = "true";

        memberData.setAgreement(isTreaty);
        memberData.setPhone(etPhone.getText().toString());
        memberData.setEmail(etEmail.getText().toString().trim());
        memberData.setPassword(etPwd.getText().toString());
        memberData.setProfileImg(mProfileImgUrl);
        memberData.setSerialNumber(etSN.getText().toString());

        return memberData;
    }

    /**
     * 初始化進度視窗
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getResources().getString(R.string.processing));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss it while a request runs; it closes only
        // through dismissProgressDialog.
        progressDialog.setCancelable(false);
    }

    private void showProgressDialog() {
        // Both helpers check the current state, so repeated calls have no effect.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Result codes: 0 and 11 clear the clipboard and open the login screen with the new username
     * and password; 50, 51 and 60 show the server's Message value; 10 says the member already
     * exists; any other code is shown after a generic failure text.
     */
    private void createNewUserService() {
        SoapRequestFinish requestFinish = (serviceName, resultCode, resultMap) -> {
            /* 關閉進度視窗 */
            dismissProgressDialog();

            switch (resultCode) {
                case "0":
                case "11":
                    (new ClipboardHelper(this)).clearClipboard();

                    Intent intent = new Intent();
                    intent.setClass(this, login.class);
                    intent.putExtra("register", "true");
                    intent.putExtra("username", mUsername);
                    intent.putExtra("password", mPassword);
                    startActivity(intent);
                    finish();
                    break;
                case "50":
                case "51":
                case "60":
                    showMsgDialog((String) resultMap.get("Message"));
                    break;
                case "10":
                    showMsgDialog(getString(R.string.str_already_member));
                    break;
                default:
                    showMsgDialog(getString(R.string.strRegister_failed) + resultCode);
                    break;
            }
        };

        // Theme support for email verification picks the V3 call, which also sends the language
        // string. Otherwise the V2 call is used with isAccept 1 only when SMS verification is
        // supported and the intent marked the phone as verified, and 0 in all other cases.
        if (CustomThemeHelper.getInstance().supportEmailVerification()) {
            SoapProvider.getInstance().getMemberRegisterAPI().createNewUserEncryptedV3(getApplicationContext(), getMemberData(), getString(R.string.language), requestFinish);
        } else {
            boolean isVerification = getIntent().getBooleanExtra("IsVerification", false);
            int isAccept = CustomThemeHelper.getInstance().supportSmsVerification() && isVerification ? 1 : 0;
            SoapProvider.getInstance().getMemberRegisterAPI().createUserNoVerificationEncryptedV2(getApplicationContext(), getMemberData(), isAccept, requestFinish);
        }
    }

    /**
     * 取得prefix
     */
    private void callGetSpidPrewordService(String serialNumber) {
        // Both serial number listeners can call this for the same number; the flag lets only one
        // request run. It stays set after a success, so no further lookups happen.
        if (isCallPrefixApi) return;

        isCallPrefixApi = true;
        pbPrompt.setVisibility(View.VISIBLE);
        SoapProvider.getInstance().getSpidPrefixWordAPI().getSpidPreword(serialNumber, (serviceName, resultCode, resultMap) -> {
            pbPrompt.setVisibility(View.GONE);

            // Code 0 applies the returned prefix and tells the user it is part of the account.
            if (resultCode.equals("0")) {
                prefixWord = (String) resultMap.get("prefixWord");
                setPrefixInAccountEdit(prefixWord);
                showMessageDialog(String.format(getString(R.string.account_contain_prefix), prefixWord), false, "");
            } else if (resultCode.equals("4")) {
                // Code 4 marks an expired serial number; like any other failure it clears the flag
                // and unlocks the serial number field for another try.
                showMsgDialog(getString(R.string.serial_number_expired) + "(" + resultCode + ")");
                isCallPrefixApi = false;
                setSerialNumberFocusable(true);
            } else {
                showMsgDialog(getString(R.string.input_correct_serial_number) + "(" + resultCode + ")");
                isCallPrefixApi = false;
                setSerialNumberFocusable(true);
            }
        });
    }

    /**
     * 傳送照片給服務器端 (web service)
     */
    private void uploadProfileImageToTempService(byte[] byteArray) {
        if (commonfun.haveInternet(this)) {
            // Counted before the request so that createNewUser waits for it.
            avatarUploadingCount++;

            SoapRequestFinish requestFinish = (serviceName, imgURL, resultMap) -> {
                int currentCount;
                // An empty URL counts as failure: a registration waiting on this upload is
                // cancelled and its progress dialog closed, so the user must press register again.
                if (!imgURL.equals("")) {
                    mProfileImgUrl = imgURL;
                } else {
                    if (isCreateNewUser) dismissProgressDialog();
                    isCreateNewUser = false;
                    Toast.makeText(this, getString(R.string.personal_photo_upload_fail) + imgURL, Toast.LENGTH_SHORT).show();
                }
                // Decremented on success and on failure, so one failed upload cannot block
                // registration forever.
                avatarUploadingCount--;
                currentCount = avatarUploadingCount;

                // Only the callback that brings the count to zero starts the pending registration,
                // and clearing the flag first keeps it from starting twice.
                if (isCreateNewUser && currentCount == 0) {
                    isCreateNewUser = false;
                    createNewUserService();
                }
            };

            //------- 頭像圖片先行上傳，與其他資料分開，註冊時再一併送出 -------
            String imgName = System.currentTimeMillis() + ".jpg";
            // The file name is the current time in milliseconds with a .jpg extension.
            SoapProvider.getInstance().getMemberRegisterAPI().uploadProfileImageToTempEncrypted(imgName, byteArray, requestFinish);
        }
    }
}
