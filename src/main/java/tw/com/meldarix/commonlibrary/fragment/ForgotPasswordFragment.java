/*
 * Runs a phone-based password reset as a series of panels inside one layout. The user enters a
 * mobile number, and the server returns the accounts tied to that number. An SMS code is then sent
 * and checked, an account is chosen, and a new password is submitted for it. Each go*View method
 * moves to a step by switching panel visibility and highlighting the step bar. The lookup fills
 * userAccountList and its masked copy userAccountShadeList before the verification step. One
 * isEyeShow flag drives masking on every panel, and a countdown timer started after a successful
 * SMS send is cancelled on back and destroy.
 */
package tw.com.meldarix.commonlibrary.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.commonlibrary.R;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.AuthenticateAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.sms.SMSViewModel;
import tw.com.meldarix.commonlibrary.sms.SMSViewModelInterface;

/**
 * Implements SMSViewModelInterface so the SMS view model can report the outcome of a send through
 * SMSVerificationFinish.
 */
public class ForgotPasswordFragment extends BaseFragment implements SMSViewModelInterface {
    public static final String TAG = "ForgotPasswordFragment";
    /**
     * Fetched from the SoapProvider singleton when the fragment is constructed; its callbacks
     * below update views directly.
     */
    private final AuthenticateAPI AuthenticateAPI = SoapProvider.getInstance().getAuthenticateAPI();
    private TextView tvTitle;
    private LinearLayout layoutTopBar;
    private ImageView ivBarBasicInformation;
    private TextView tvBarBasicInformation;
    private ImageView ivBarSmsVerificationCode;
    private TextView tvSmsVerificationCode;
    private ImageView ivBarSetPassword;
    private TextView tvBarSetPassword;

    private ScrollView scrollGetInformation;
    private EditText etCellPhone;
    private CountryCodePicker countryPicker;
    private Button btnNext;
    private ImageView ivEyeInformation;

    private ScrollView scrollVerificationCode;
    private EditText editVerificationCode;
    private TextView tvCountryCode;
    private TextView tvPhoneNumber;
    private Button btnSendSMS, btnConfirmVerificationCode;
    private CountDownTimer validTimer;
    /**
     * 5 * 60 * 1000 = 300000 ms; used as the countdown length and, divided by 1000, as the 300
     * seconds shown in the valid-period text.
     */
    private static final int resendLimitMillis = 5 * 60 * 1000;// minute * 60 *1000
    private View layoutLeftSec;
    private TextView tvLeftSecValue;
    private TextView tvValidPeriodDescription;
    private ImageView ivEyeVerification;

    private RelativeLayout layoutSelectAccount;
    private ListView listViewAccount;
    private ImageView ivEyeSelect;

    private ScrollView scrollSetNewPassword;
    private TextView tvAccount;
    private EditText editNewPassword, editConfirmPassword;
    private Button btnConfirmPassword;
    private ImageView ivEyeAccount;

    private SMSViewModel smsViewModel;
    /**
     * Null until a lookup succeeds; replaced by each successful lookup and kept index-aligned with
     * userAccountShadeList, so list row i maps to the same account in both.
     */
    private List<String> userAccountList;
    /**
     * Final and reused: generateShadeUserAccountList clears and refills it on each lookup.
     */
    private final List<String> userAccountShadeList = new ArrayList<>();

    /**
     * One flag shared by all four eye toggles; true shows plain text, false masks it.
     */
    private boolean isEyeShow = false;
    /**
     * When false, masking is switched off for the whole flow and the eye icons are hidden.
     */
    private boolean isSupportMaskSensitiveData = true;

    public static ForgotPasswordFragment newInstance() {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        return fragment;
    }

    public ForgotPasswordFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; init binds every view field here, so onViewCreated can use
        // them.
        View rootView = inflater.inflate(R.layout.fragment_sms_forgot_password, container, false);
        init(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This fragment is passed as the callback, so send results arrive in
        // SMSVerificationFinish.
        smsViewModel = new SMSViewModel(getMainActivity(), getIntentArgument("AppName"), getMainActivity().getVersionName(), this);
        // Boolean.parseBoolean gives false for null or any text other than "true" (ignoring case),
        // so a missing argument turns masking off.
        isSupportMaskSensitiveData = Boolean.parseBoolean(getIntentArgument("SupportMaskSensitiveData"));
        // With masking off, isEyeShow stays true for good, because the go*View methods reset it
        // only when masking is supported.
        if (!isSupportMaskSensitiveData) {
            isEyeShow = true;
            ivEyeInformation.setVisibility(View.GONE);
            ivEyeVerification.setVisibility(View.GONE);
            ivEyeSelect.setVisibility(View.GONE);
            ivEyeAccount.setVisibility(View.GONE);
        }
        goBasicInformationView();
        initialCountryPicker();

        // Applies the starting mask state to the phone field before any toggle is pressed.
        setTextShow(isEyeShow, ivEyeInformation, etCellPhone);
        ivEyeInformation.setOnClickListener((View view1) -> {
            isEyeShow = !isEyeShow;
            setTextShow(isEyeShow, ivEyeInformation, etCellPhone);
        });

        // Validates the format first and then the network; the button stays disabled until the
        // lookup callback re-enables it, so repeated taps cannot start parallel lookups.
        btnNext.setOnClickListener(view12 -> {
            if (checkPhoneFormat()) {
                if (haveInternet()) {
                    btnNext.setEnabled(false);
                    callGetAccountByMobileNo(countryPicker.getFullNumberWithPlus());
                } else {
                    showMessageDialog(getResources().getString(R.string.common_network_not_connect));
                }
            } else {
                showMessageDialog(getResources().getString(R.string.common_incorrect_phone_number_format));
            }
        });

        ivEyeVerification.setOnClickListener((View view1) -> {
            isEyeShow = !isEyeShow;
            setTextShow(isEyeShow, ivEyeVerification, tvPhoneNumber);
        });

        // Checks the network before the format, the reverse of the Next button; the number comes
        // from the picker, which reads etCellPhone.
        btnSendSMS.setOnClickListener(view13 -> {
            if (haveInternet()) {
                if (checkPhoneFormat()) {
                    String fullNumberWithPlus = countryPicker.getFullNumberWithPlus();
                    sendVerification(countryPicker.getSelectedCountryCodeWithPlus(), fullNumberWithPlus);
                } else {
                    showMessageDialog(getResources().getString(R.string.common_incorrect_phone_number_format));
                }
            } else {
                showMessageDialog(getResources().getString(R.string.common_network_not_connect));
            }
        });

        // doVerificationCode returns its verdict synchronously, so the flow moves to account
        // selection on the same tap.
        btnConfirmVerificationCode.setOnClickListener(view14 -> {
            if (checkPhoneFormat()) {
                String verificationCode = editVerificationCode.getText().toString();
                String fullNumberWithPlus = countryPicker.getFullNumberWithPlus();
                boolean doVerificationCode = smsViewModel.doVerificationCode(verificationCode, countryPicker.getSelectedCountryCodeWithPlus(), fullNumberWithPlus);
                if (doVerificationCode) {
                    goSelectAccountListView();
                } else {
                    showMessageDialog(getResources().getString(R.string.common_verified_fail));
                }
            } else {
                showMessageDialog(getResources().getString(R.string.common_incorrect_phone_number_format));
            }
        });

        // Rebuilds the list adapter so rows switch between real and masked account names.
        ivEyeSelect.setOnClickListener((View view1) -> {
            isEyeShow = !isEyeShow;
            setSelectAccountListView(isEyeShow, ivEyeSelect, userAccountList, userAccountShadeList);
        });

        ivEyeAccount.setOnClickListener((View view1) -> {
            isEyeShow = !isEyeShow;
            setTextShow(isEyeShow, ivEyeAccount, tvAccount);
        });

        // The account sent to the server is the text held by tvAccount; checkPassword shows its
        // own error dialog, so a failed check needs no else branch here.
        btnConfirmPassword.setOnClickListener(view15 -> {
            String account = tvAccount.getText().toString();
            String confirmPassword = editConfirmPassword.getText().toString();
            String newPassword = editNewPassword.getText().toString();
            if (checkPassword(newPassword, confirmPassword)) {
                if (haveInternet()) {
                    // Re-enabled in the reset callback whatever the result.
                    btnConfirmPassword.setEnabled(false);
                    callResetPasswordAPI(account, newPassword);
                } else {
                    showMessageDialog(getResources().getString(R.string.common_network_not_connect));
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops the timer so its tick and finish callbacks no longer touch views after the
        // fragment goes away.
        timerCancel();
        super.onDestroy();
    }

    @Override
    public void onBackClick(View view) {
        // Back leaves the whole flow: the timer is stopped and the host activity is finished.
        timerCancel();
        super.getMainActivity().finish();
    }

    private void init(View view) {

        tvTitle = view.findViewById(R.id.tvTitle);

        layoutTopBar = view.findViewById(R.id.layoutTopBar);
        ivBarBasicInformation = view.findViewById(R.id.ivBarBasicInformation);
        tvBarBasicInformation = view.findViewById(R.id.tvBarBasicInformation);
        ivBarSmsVerificationCode = view.findViewById(R.id.ivBarSmsVerificationCode);
        tvSmsVerificationCode = view.findViewById(R.id.tvSmsVerificationCode);
        ivBarSetPassword = view.findViewById(R.id.ivBarSetPassword);
        tvBarSetPassword = view.findViewById(R.id.tvBarSetPassword);

        scrollGetInformation = view.findViewById(R.id.scrollGetInformation);
        etCellPhone = view.findViewById(R.id.etCellPhone);
        countryPicker = view.findViewById(R.id.countryPicker);
        btnNext = view.findViewById(R.id.btnNext);
        ivEyeInformation = view.findViewById(R.id.ivEyeInformation);

        scrollVerificationCode = view.findViewById(R.id.scrollVerificationCode);
        tvCountryCode = view.findViewById(R.id.tvCountryCode);
        tvPhoneNumber = view.findViewById(R.id.tvPhoneNumber);
        btnSendSMS = view.findViewById(R.id.btnSendSms);
        editVerificationCode = view.findViewById(R.id.etVerificationCode);
        tvValidPeriodDescription = view.findViewById(R.id.tvValidPeriodDescription);
        // Fills the format placeholder with resendLimitMillis / 1000, that is 300.
        tvValidPeriodDescription.setText(String.format(Locale.US, getString(R.string.common_verification_valid_time), resendLimitMillis / 1000));
        layoutLeftSec = view.findViewById(R.id.layoutLeftSec);
        tvLeftSecValue = view.findViewById(R.id.tvLeftSecValue);
        btnConfirmVerificationCode = view.findViewById(R.id.btnConfirmVerificationCode);
        ivEyeVerification = view.findViewById(R.id.ivEyeVerification);

        layoutSelectAccount = view.findViewById(R.id.layoutSelectAccount);
        listViewAccount = view.findViewById(R.id.listViewAccount);
        ivEyeSelect = view.findViewById(R.id.ivEyeSelect);

        scrollSetNewPassword = view.findViewById(R.id.scrollSetNewPassword);
        tvAccount = view.findViewById(R.id.tvAccount);
        editNewPassword = view.findViewById(R.id.etNewPassword);
        editConfirmPassword = view.findViewById(R.id.etConfirmPassword);
        btnConfirmPassword = view.findViewById(R.id.btnConfirmPassword);
        ivEyeAccount = view.findViewById(R.id.ivEyeAccount);
    }

    private void initialCountryPicker() {
        countryPicker.setCcpDialogShowTitle(false);
        countryPicker.setCcpDialogShowFlag(false);
        countryPicker.setFlagSize(0);

        countryPicker.setCcpClickable(true);
        // Links the phone field to the picker, so getFullNumberWithPlus and isValidFullNumber read
        // the number typed there.
        countryPicker.registerCarrierNumberEditText(etCellPhone);
        // Listed countries are offered first; TW is the default, and SIM detection can replace
        // that default with the SIM's country.
        countryPicker.setCountryPreference("TW,CN,HK,TH,KH,US,AU");
        countryPicker.setDefaultCountryUsingNameCode("TW");
        countryPicker.detectSIMCountry(true);

        // The language comes from a string resource, so the app's localized resources choose the
        // picker language; any value not matched below falls back to English.
        String language = getString(R.string.common_language);
        if ("zh-tw".equals(language)) {
            countryPicker.changeDefaultLanguage(CountryCodePicker.Language.CHINESE_TRADITIONAL); // 繁體
        } else if ("zh-cn".equals(language)) {
            countryPicker.changeDefaultLanguage(CountryCodePicker.Language.CHINESE_SIMPLIFIED); // 簡體
        } else if ("ja-jp".equals(language)) {
            countryPicker.changeDefaultLanguage(CountryCodePicker.Language.JAPANESE); // 日文
        } else {
            countryPicker.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH); // 英文
        }
    }

    /**
     * Shows the countdown and greys the send button text; resetButton restores the white text
     * later.
     */
    private void startTimeForCountDown() {
        tvValidPeriodDescription.setVisibility(View.VISIBLE);
        layoutLeftSec.setVisibility(View.VISIBLE);
        btnSendSMS.setTextColor(Color.rgb(153, 162, 174));

        // Ticks every 1000 ms and shows whole seconds by integer division, e.g. 299500 ms left
        // shows 299. On finish the confirm button is hidden, so a new code must be requested.
        validTimer = new CountDownTimer(resendLimitMillis, 1000) {
            public void onTick(long millisUntilFinished) {
                tvLeftSecValue.setText(String.format(Locale.getDefault(), "%d", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                resetButton();
                tvLeftSecValue.setText("0");
                btnConfirmVerificationCode.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * Step one: its bar marker and label are highlighted with rgb(93, 51, 242) and the other steps
     * are greyed; only the information panel stays visible.
     */
    private void goBasicInformationView() {
        ivBarBasicInformation.setVisibility(View.VISIBLE);
        tvBarBasicInformation.setTextColor(Color.rgb(93, 51, 242));

        ivBarSmsVerificationCode.setVisibility(View.INVISIBLE);
        tvSmsVerificationCode.setTextColor(Color.rgb(153, 162, 174));

        ivBarSetPassword.setVisibility(View.INVISIBLE);
        tvBarSetPassword.setTextColor(Color.rgb(153, 162, 174));

        layoutTopBar.setVisibility(View.VISIBLE);

        scrollGetInformation.setVisibility(View.VISIBLE);
        scrollVerificationCode.setVisibility(View.GONE);
        layoutSelectAccount.setVisibility(View.GONE);
        scrollSetNewPassword.setVisibility(View.GONE);
    }

    /**
     * Step two: highlights the SMS step and fills the read-only country and number fields from the
     * picker.
     */
    private void goVerificationView() {
        ivBarBasicInformation.setVisibility(View.INVISIBLE);
        tvBarBasicInformation.setTextColor(Color.rgb(153, 162, 174));

        ivBarSmsVerificationCode.setVisibility(View.VISIBLE);
        tvSmsVerificationCode.setTextColor(Color.rgb(93, 51, 242));

        ivBarSetPassword.setVisibility(View.INVISIBLE);
        tvBarSetPassword.setTextColor(Color.rgb(153, 162, 174));

        layoutTopBar.setVisibility(View.VISIBLE);

        scrollGetInformation.setVisibility(View.GONE);
        scrollVerificationCode.setVisibility(View.VISIBLE);
        layoutSelectAccount.setVisibility(View.GONE);
        scrollSetNewPassword.setVisibility(View.GONE);

        String selectedCountryNameCode = countryPicker.getSelectedCountryNameCode();
        String selectedCountryCodeWithPlus = countryPicker.getSelectedCountryCodeWithPlus();
        String countryCode = selectedCountryNameCode + "(" + selectedCountryCodeWithPlus + ")";
        // Strips the country code from the full number, e.g. "+886" with "+886912345678" leaves
        // "912345678".
        String phoneNumber = countryPicker.getFullNumberWithPlus().replace(selectedCountryCodeWithPlus, "");
        tvCountryCode.setText(countryCode);
        tvPhoneNumber.setText(phoneNumber);

        // Entering a panel re-masks the data when masking is supported, whatever state an earlier
        // panel's toggle left.
        if (isSupportMaskSensitiveData) {
            isEyeShow = false;
        }
        setTextShow(isEyeShow, ivEyeVerification, tvPhoneNumber);
    }

    /**
     * Chooses by the number of rows the list view currently holds: exactly one jumps straight to
     * the password step with that row's text; otherwise the selection panel is shown and its
     * adapter is rebuilt.
     */
    private void goSelectAccountListView() {
        if (isSupportMaskSensitiveData) {
            isEyeShow = false;
        }
        if (listViewAccount.getCount() == 1) {
            goSetPasswordView(listViewAccount.getItemAtPosition(0).toString());
        } else {
            // The selection panel hides the title and the step bar; goSetPasswordView shows the
            // title again.
            tvTitle.setVisibility(View.GONE);
            layoutTopBar.setVisibility(View.GONE);
            scrollGetInformation.setVisibility(View.GONE);
            scrollVerificationCode.setVisibility(View.GONE);
            layoutSelectAccount.setVisibility(View.VISIBLE);
            scrollSetNewPassword.setVisibility(View.GONE);
            setSelectAccountListView(isEyeShow, ivEyeSelect, userAccountList, userAccountShadeList);
        }
    }

    /**
     * Step three: shows the chosen account in tvAccount, which the confirm button later reads back
     * as the account to reset.
     */
    private void goSetPasswordView(String account) {
        tvTitle.setVisibility(View.VISIBLE);

        ivBarBasicInformation.setVisibility(View.INVISIBLE);
        tvBarBasicInformation.setTextColor(Color.rgb(153, 162, 174));

        ivBarSmsVerificationCode.setVisibility(View.INVISIBLE);
        tvSmsVerificationCode.setTextColor(Color.rgb(153, 162, 174));

        ivBarSetPassword.setVisibility(View.VISIBLE);
        tvBarSetPassword.setTextColor(Color.rgb(93, 51, 242));

        scrollGetInformation.setVisibility(View.GONE);
        scrollVerificationCode.setVisibility(View.GONE);
        scrollSetNewPassword.setVisibility(View.VISIBLE);
        layoutSelectAccount.setVisibility(View.GONE);

        tvAccount.setText(account);
        if (isSupportMaskSensitiveData) {
            isEyeShow = false;
        }
        setTextShow(isEyeShow, ivEyeAccount, tvAccount);
    }

    /**
     * spId stays 0 when the SpId argument is missing or not numeric, because parseInt then throws
     * and the catch swallows it.
     */
    private void callGetAccountByMobileNo(String mobileNo) {
        int spId = 0;
        try {
            spId = Integer.parseInt(getIntentArgument("SpId"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The button is re-enabled before the result is checked. Result "0" means success and
        // anything else shows a retry message. A success with null resultInfo shows nothing, and a
        // failed cast of "userAccountList" is swallowed by the catch.
        AuthenticateAPI.getAccountByMobileNo(mobileNo, spId, (transactionName, result, resultInfo) -> {
            Log.d(TAG, "getAccountByMobileNo result = " + result);
            btnNext.setEnabled(true);
            if (result.equals("0")) {
                try {
                    if (resultInfo != null) {
                        userAccountList = (ArrayList<String>) resultInfo.get("userAccountList");
                        // A null or empty list shows the not-found message; otherwise the masked
                        // copies are built before moving on, so the selection panel always has a
                        // list that matches.
                        if (userAccountList != null && userAccountList.size() != 0) {
                            generateShadeUserAccountList(userAccountList, userAccountShadeList);
                            goVerificationView();
                        } else {
                            showMessageDialog(getResources().getString(R.string.common_account_not_found_by_mobile_phone_number));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showMessageDialog(getResources().getString(R.string.common_network_not_stable_try_again_later));
            }
        });
    }

    //濾字
    private void generateShadeUserAccountList(List<String> userAccountList, List<String> userAccountShadeList) {
        // Builds one masked entry per account, in the same order. Five or more characters keep the
        // first two and last two, e.g. "abcdefg" becomes "ab•••fg". Three or four characters mask
        // only index 1, e.g. "abcd" becomes "a•cd". Shorter names are copied as they are.
        userAccountShadeList.clear();
        for (String account : userAccountList) {
            char[] chars = account.toCharArray();
            int totalCharNum = chars.length;
            if (totalCharNum >= 5) {
                StringBuilder shade = new StringBuilder();
                for (int i = 0; i < totalCharNum; i++) {
                    // Masks indices 2 through length - 3 inclusive; for length 5 this is index 2
                    // only, giving "ab•de".
                    if (i >= 2 && i <= (totalCharNum - 1 - 2)) {
                        shade.append("•");
                    } else {
                        shade.append(chars[i]);
                    }
                }
                userAccountShadeList.add(shade.toString());
            } else if (totalCharNum >= 3) {
                StringBuilder shade = new StringBuilder();
                for (int i = 0; i < totalCharNum; i++) {
                    if (i == 1) {
                        shade.append("•");
                    } else {
                        shade.append(chars[i]);
                    }
                }
                userAccountShadeList.add(shade.toString());
            } else {
                userAccountShadeList.add(account);
            }
        }
    }

    /**
     * The parameters shadow the fields of the same names. A new adapter shows the real or the
     * masked list, and a row click always looks up the real account by position in
     * userAccountList, so a masked row still resets the unmasked account.
     */
    private void setSelectAccountListView(boolean isEyeShow, ImageView ivEyeSelect, List<String> userAccountList, List<String> userAccountShadeList) {
        ivEyeSelect.setImageResource(isEyeShow ? R.drawable.common_eye_open : R.drawable.common_eye_close);
        ArrayAdapter<String> accountListAdapter = new ArrayAdapter<>(getMainActivity(), android.R.layout.simple_list_item_1, isEyeShow ? userAccountList : userAccountShadeList);
        listViewAccount.setAdapter(accountListAdapter);

        listViewAccount.setOnItemClickListener((adapterView, view, i, l) -> {
            goSetPasswordView(userAccountList.get(i));
        });
    }

    /**
     * Result "0" opens a success dialog whose button finishes the host activity, and taps outside
     * the dialog do not close it; every other result shows the update-failure message.
     */
    private void callResetPasswordAPI(String account, String newPassword) {
        AuthenticateAPI.resetPasswordByUsername(account, newPassword, (transactionName, result, resultInfo) -> {
            Log.d(TAG, "resetPasswordByUsername  result = " + result);
            btnConfirmPassword.setEnabled(true);
            if (result.equals("0")) {
                Dialog dialog = new Dialog(getMainActivity(), R.style.lib_common_dialog);
                dialog.setContentView(R.layout.dialog_new_password_success);
                Button btn_back_to_login = dialog.findViewById(R.id.back_to_login);
                btn_back_to_login.setOnClickListener(view -> {
                    getMainActivity().finish();
                    dialog.dismiss();
                });
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
            } else if (result.equals("2")) {
                showMessageDialog(getResources().getString(R.string.common_update_fail));
            } else {
                showMessageDialog(getResources().getString(R.string.common_update_fail));
            }
        });
    }

    @Override
    public void SMSVerificationFinish(HashMap<String, String> result) {
        Log.d(TAG, "SMSVerificationFinish, result:" + result);
        getMainActivity().runOnUiThread(() -> {
            dismissProgressDialog();
            if (result != null) {
                String message = result.get("message");
                String messageTrans = result.get("messageTrans");
                // "OK" enables numeric code entry, shows the confirm button and starts the
                // validity countdown.
                if ("OK".equals(message)) {
                    btnSendSMS.setText(getString(R.string.common_resend_number_verification));
                    editVerificationCode.setFocusableInTouchMode(true);
                    editVerificationCode.setHint("");
                    btnConfirmVerificationCode.setVisibility(View.VISIBLE);
                    editVerificationCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    startTimeForCountDown();
                } else {
                    // Starts from the generic send error. A null messageTrans adds the
                    // unknown-error line. Otherwise, messages with specific prefixes and trailing
                    // counts are mapped to the per-minute, per-hour or per-day limit texts, and
                    // unmatched messages keep the generic text.
                    String errorMsg = getResources().getString(R.string.common_send_verification_error);
                    if (messageTrans == null) {
                        errorMsg = getResources().getString(R.string.common_send_verification_error) + "\n" + getResources().getString(R.string.common_send_sms_error_unknown);
                    } else {
                        if (message != null && message.startsWith("\u89e6\u53d1\u5206\u949f\u7ea7\u6d41\u63a7Permits:") && //
                                message.endsWith("1")) {
                            // Fills the minutes placeholder with 5.
                            String message_minute = String.format(Locale.US, getString(R.string.common_send_sms_error_within_minutes), 5);
                            errorMsg = message_minute;
                        } else if (message != null && message.startsWith("\u89e6\u53d1\u5c0f\u65f6\u7ea7\u6d41\u63a7Permits:") && //
                                message.endsWith("5")) {
                            String message_per_hour = getResources().getString(R.string.common_send_sms_error_within_an_hour);
                            errorMsg = message_per_hour;
                        } else if (message != null && message.startsWith("\u89e6\u53d1\u5929\u7ea7\u6d41\u63a7Permits:") && //
                                message.endsWith("10")) {
                            String message_per_day = getResources().getString(R.string.common_send_sms_error_within_one_day);
                            errorMsg = message_per_day;
                        }
                    }
                    showMessageDialog(errorMsg);
                    // Re-enables the send button so the user can retry after a failed send.
                    resetButton();
                }
            } else {
                showMessageDialog(getResources().getString(R.string.common_send_verification_error));
                resetButton();
            }
        });
    }

    /**
     * Acts only once a timer has been created; it hides the countdown texts and stops the timer.
     */
    private void timerCancel() {
        if (validTimer != null) {
            tvValidPeriodDescription.setVisibility(View.INVISIBLE);
            layoutLeftSec.setVisibility(View.INVISIBLE);
            validTimer.cancel();
        }
    }

    /**
     * Undoes startTimeForCountDown: stops the timer, re-enables sending and restores white button
     * text.
     */
    private void resetButton() {
        timerCancel();
        btnSendSMS.setEnabled(true);
        btnSendSMS.setTextColor(Color.rgb(255, 255, 255));
    }

    /**
     * Asks the view model whether sending is allowed; return values 2, 3, 4 and 5 each show their
     * own limit message and send nothing. Any other value sends the SMS and disables the button
     * until SMSVerificationFinish reports a failure or the countdown ends.
     */
    private void sendVerification(String areaCode, String phoneNumber) {
        int NumberOfMsgExceed = smsViewModel.checkResendSMS(areaCode, phoneNumber, 5);
        if (NumberOfMsgExceed == 2) {
            String message_minute = String.format(Locale.US, getString(R.string.common_send_sms_error_within_minutes), 5);
            showMessageDialog(message_minute);
        } else if (NumberOfMsgExceed == 3) {
            showMessageDialog(getResources().getString(R.string.common_send_sms_error_within_an_hour));
        } else if (NumberOfMsgExceed == 4) {
            showMessageDialog(getResources().getString(R.string.common_send_sms_error_within_one_day));
        } else if (NumberOfMsgExceed == 5) {
            showMessageDialog(getResources().getString(R.string.common_send_sms_error_past_time));
        } else {
            // The progress dialog stays up until SMSVerificationFinish dismisses it.
            showProgressDialog();
            smsViewModel.sendSMSVerification(areaCode, phoneNumber);
            btnSendSMS.setText(getResources().getString(R.string.common_resend_number_verification));
            btnSendSMS.setEnabled(false);
        }
    }

    /**
     * Requires at least 7 characters and a matching confirmation, and shows a message for each
     * failure. An empty new password gives the format error. A valid new password with an empty
     * confirmation gives the empty-confirmation error. Both filled but "abc123" (6 characters)
     * still gives the format error. Only a 7+ character match returns true.
     */
    private boolean checkPassword(String newPassword, String newPasswordConfirm) {
        if (newPassword.equals("") || newPasswordConfirm.equals("")) {
            if (newPassword.equals("") || newPassword.length() < 7) {
                showMessageDialog(getResources().getString(R.string.common_password_format_error));
            } else {
                showMessageDialog(getResources().getString(R.string.common_second_password_format_empty));
            }
        } else {
            if (newPassword.length() < 7) {
                showMessageDialog(getResources().getString(R.string.common_password_format_error));
            } else if (!newPassword.equals(newPasswordConfirm)) {
                showMessageDialog(getString(R.string.common_second_password_format_error));
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Spaces are removed first. For TW, the number must be 9 digits starting with "9" or 10
     * starting with "09" before the picker's own validation runs, e.g. "0912 345 678" becomes
     * "0912345678" and passes the pre-check. Other countries rely only on isValidFullNumber.
     */
    private boolean checkPhoneFormat() {
        String selectedCountryNameCode = countryPicker.getSelectedCountryNameCode();
        String cellphone = etCellPhone.getText().toString().replace(" ", "");
        if (selectedCountryNameCode.equalsIgnoreCase("TW")) {
            if ((cellphone.startsWith("9") && cellphone.length() == 9) || ((cellphone.startsWith("09")) && (cellphone.length() == 10))) {
                return countryPicker.isValidFullNumber();
            } else {
                return false;
            }

        } else {
            return countryPicker.isValidFullNumber();
        }
    }

    /**
     * Used for plain TextViews as well as inputs: masked text uses PasswordTransformationMethod in
     * a monospace typeface, and shown text uses HideReturnsTransformationMethod in the default
     * typeface, with the eye icon matching.
     */
    private void setTextShow(boolean isEyeShow, ImageView ivEye, TextView textView) {
        ivEye.setImageResource(isEyeShow ? R.drawable.common_eye_open : R.drawable.common_eye_close);
        textView.setTransformationMethod(isEyeShow ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        textView.setTypeface(isEyeShow ? Typeface.DEFAULT : Typeface.MONOSPACE, Typeface.NORMAL);
    }

}
