/*
 * Runs phone verification by SMS: the user picks a country and number, requests a code, then
 * submits it through an SMSViewModel that this fragment creates and that also calls back into it.
 * A send request first passes local checks: already verified, number format, whether the country
 * needs verification, connectivity and resend limits. Only then is the view model asked to send.
 * Its answer arrives in SMSVerificationFinish, which either unlocks code entry and starts a
 * five-minute countdown, or reports an error and re-enables input. A correct code, or a country
 * outside the verified set, ends the screen by returning the number to the caller or by opening
 * registration.
 */
package tw.com.meldarix.commonlibrary.fragment;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import java.util.HashMap;
import java.util.Locale;

import tw.com.meldarix.commonlibrary.R;
import tw.com.meldarix.commonlibrary.sms.SMSViewModel;
import tw.com.meldarix.commonlibrary.sms.SMSViewModelInterface;

/**
 * Use the {@link SMSVerificationFragment#newInstance()} factory method to
 * create an instance of this fragment.
 */
public class SMSVerificationFragment extends BaseFragment implements SMSViewModelInterface {
    public static final String TAG = "SMSVerificationFragment";
    /**
     * 5 * 60 * 1000 = 300000 ms; this is the countdown length, and divided by 1000 it gives the
     * 300 seconds shown in the validity text.
     */
    private static final int resendLimitMillis = 5 * 60 * 1000;

    private TextView tvTitle;
    private EditText etCellPhone;
    private CountryCodePicker countryPicker;
    public Button btnSendSMS;
    public Button btnConfirmVerificationCode;
    private TextView leftSec;
    private View verificationLeftSecLayout;
    private TextView verificationLeftTitle;
    private EditText editVerificationCode = null;
    private ImageView ivEye;

    private CountDownTimer validTimer;
    private SMSViewModel smsViewModel;
    /**
     * True means the number is shown in plain text; it is forced to true when masking is not
     * supported.
     */
    private boolean isEyeShow = false;


    public static SMSVerificationFragment newInstance() {
        SMSVerificationFragment fragment = new SMSVerificationFragment();
        return fragment;
    }

    public SMSVerificationFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sms_verification, container, false);

        init(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A non-empty Register argument switches the title to the registration text.
        if(getIntentArgument("Register").length() > 0) {
            tvTitle.setText(R.string.common_register);
        }else{
            tvTitle.setText(R.string.common_validation);
        }

        // The fragment passes itself as the callback, so send results come back through
        // SMSVerificationFinish.
        smsViewModel = new SMSViewModel(getMainActivity() , getIntentArgument("AppName"), getMainActivity().getVersionName(), this);
        initialCountryPicker();

        final String intentArgument = getIntentArgument("RegisterPhone");
        if (intentArgument != null && intentArgument.length() > 0) {

            // A value starting with + carries its own country code, so the picker splits it and
            // selects that country; otherwise only the digits are filled and the default or
            // SIM-detected country stays.
            if(intentArgument.startsWith("+")) {
                countryPicker.setFullNumber(intentArgument);
            }else{
                etCellPhone.setText(intentArgument);
            }
        }

        final String verificationFlag = getIntentArgument("VerificationFlag");
        btnSendSMS.setOnClickListener(v -> {
            final String fullNumberWithPlus = countryPicker.getFullNumberWithPlus();

            // Skips sending when the caller's number is unchanged and VerificationFlag is "1", and
            // reports it as already verified.
            if (intentArgument != null &&intentArgument.equals(fullNumberWithPlus) && "1".equals(verificationFlag)) {
                showMessageDialog(getResources().getString(R.string.common_verified));
            } else {
                if (checkPhoneFormat()) {
                    String countryCodeWithPlus = countryPicker.getSelectedCountryCodeWithPlus();
                    // For countries that need no verification, dismissing the dialog moves on with
                    // verified set to false.
                    if (isUnnecessaryVerification(countryCodeWithPlus)) {
                        showMessageDialog(getResources().getString(R.string.common_unnecessary_verification),
                                (dialog, which) -> goNextActivity(false, intentArgument, fullNumberWithPlus));
                    } else {
                        if(haveInternet()){
                            sendVerification(countryCodeWithPlus, fullNumberWithPlus);
                        }else{
                            showMessageDialog(getResources().getString(R.string.common_network_not_connect));
                        }
                    }
                } else {
                    showMessageDialog(getResources().getString(R.string.common_incorrect_phone_number_format));
                }
            }
        });

        btnConfirmVerificationCode.setOnClickListener(v -> {
            if (checkPhoneFormat()) {
                String verificationCode = editVerificationCode.getText().toString();
                String fullNumberWithPlus = countryPicker.getFullNumberWithPlus();
                String countryCodeWithPlus = countryPicker.getSelectedCountryCodeWithPlus();

                // doVerificationCode returns its verdict directly; success moves on with verified
                // set to true.
                if (smsViewModel.doVerificationCode(verificationCode, countryCodeWithPlus, fullNumberWithPlus)) {
                    goNextActivity(true, intentArgument, fullNumberWithPlus);
                } else {
                    showMessageDialog(getResources().getString(R.string.common_verified_fail));
                }
            } else {
                showMessageDialog(getResources().getString(R.string.common_incorrect_phone_number_format));
            }
        });


        // Boolean.valueOf gives true only for "true" in any letter case, so a missing or other
        // value turns masking off, hides the eye icon and shows the number plainly.
        boolean hidePhoneNumFunc = Boolean.valueOf(getIntentArgument("SupportMaskSensitiveData"));
        if(!hidePhoneNumFunc){
            isEyeShow = true;
            ivEye.setVisibility(View.GONE);
        }

        // Applies the starting state once, so the field matches isEyeShow before any tap.
        setPhoneShow(isEyeShow);

        ivEye.setOnClickListener(view1 -> {
            isEyeShow = !isEyeShow;
            setPhoneShow(isEyeShow);
        });


    }

    /**
     * Without a register argument the user is sent to registration along with the verified flag;
     * with one, the flag and the number go back to the caller as a result. In both cases this
     * activity is then closed.
     */
    private void goNextActivity(boolean verifi, String fromRegister, String registerPhone){

        if(fromRegister == null || fromRegister.length() == 0){
            getMainActivity().gotoRegisterActivity(verifi, registerPhone);
        }else{
            getMainActivity().goResultBack(verifi, registerPhone);
        }
        getMainActivity().finish();
    }

    @Override
    public void onDestroy() {
        // Cancels the countdown so that no tick or finish callback touches views after the
        // fragment is gone.
        timerCancel();
        super.onDestroy();
    }

    @Override
    public void onBackClick(View view) {
        timerCancel();
        super.getMainActivity().finish();
    }

    private void init(View view){
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        etCellPhone = (EditText) view.findViewById(R.id.etCellPhone);
        countryPicker = (CountryCodePicker) view.findViewById(R.id.countryPicker);
        btnSendSMS = (Button) view.findViewById(R.id.btnSendSms);
        btnConfirmVerificationCode = (Button) view.findViewById(R.id.btnConfirmVerificationCode);
        leftSec = (TextView) view.findViewById(R.id.tvLeftSecValue);
        verificationLeftSecLayout = view.findViewById(R.id.layoutLeftSec);

        editVerificationCode = (EditText) view.findViewById(R.id.etVerificationCode);
        verificationLeftTitle = (TextView) view.findViewById(R.id.tvValidPeriodDescription);
        // The string resource receives the period in seconds, here 300000 / 1000 = 300.
        String validationPeriod = String.format(Locale.US, getString(R.string.common_verification_valid_time), resendLimitMillis / 1000);
        verificationLeftTitle.setText(validationPeriod);

        ivEye = (ImageView) view.findViewById(R.id.ivEye);
    }


    private void initialCountryPicker(){

        countryPicker.setCcpDialogShowTitle(false);
        countryPicker.setCcpDialogShowFlag(false);
        countryPicker.setFlagSize(0);
        countryPicker.setCcpClickable(true);
        // Linking etCellPhone lets setFullNumber, getFullNumberWithPlus and isValidFullNumber work
        // on the typed digits.
        countryPicker.registerCarrierNumberEditText(etCellPhone);


        // setup country preference
        String countryPreference = "TW,CN,HK,TH,KH,US,AU";
        countryPicker.setCountryPreference(countryPreference);
        countryPicker.setDefaultCountryUsingNameCode("TW");
        countryPicker.detectSIMCountry(true); // set true if you want picker to detect Carrier / SIM country

        String language = getString(R.string.common_language);
        if("zh-tw".equals(language)){
            countryPicker.changeDefaultLanguage(CountryCodePicker.Language.CHINESE_TRADITIONAL);
        }else if("zh-cn".equals(language)){
            countryPicker.changeDefaultLanguage(CountryCodePicker.Language.CHINESE_SIMPLIFIED);
        }else if("ja-jp".equals(language)){
            countryPicker.changeDefaultLanguage(CountryCodePicker.Language.JAPANESE);
        }else{
            countryPicker.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH);
        }
    }

    /**
     * When show is true the icon is the open eye, the text is plain and the typeface is default;
     * when false the icon is the closed eye, the text is masked with dots and the typeface is
     * monospace. The cursor is then placed after the last digit.
     */
    private void setPhoneShow(boolean show){
        ivEye.setImageResource(show ? R.drawable.common_eye_open : R.drawable.common_eye_close);
        etCellPhone.setTransformationMethod(show ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        etCellPhone.setTypeface(show ? Typeface.DEFAULT : Typeface.MONOSPACE,Typeface.NORMAL);
        etCellPhone.setSelection(etCellPhone.getText().length());
    }

    private void startTimeForCountDown() {
        verificationLeftTitle.setVisibility(View.VISIBLE);
        verificationLeftSecLayout.setVisibility(View.VISIBLE);
        // Greys the send button text while the countdown runs; resetButton restores white. The
        // button stays disabled from sendVerification until the timer finishes or the send fails.
        btnSendSMS.setTextColor(Color.rgb(153, 162, 174));

        validTimer = new CountDownTimer(resendLimitMillis, 1000) {
            public void onTick(long millisUntilFinished) {
                // Shows the whole seconds left, counting down from about 300 at one tick per
                // second.
                leftSec.setText(String.format(Locale.getDefault(),"%d", millisUntilFinished / 1000));
            }

            // On expiry the send button is enabled again and the confirm button is hidden, so an
            // expired code can no longer be submitted and a new send is needed.
            public void onFinish() {
                resetButton();
                leftSec.setText("0");
                btnConfirmVerificationCode.setVisibility(View.GONE);
            }
        }.start();
    }

    private void sendVerification(String countryCodeWithPlus, final String fullNumberWithPlus){
        // result codes: 2 = within minutes, 3 = within an hour, 4 = within a day, 5 = past time
        int resendResult = smsViewModel.checkResendSMS(countryCodeWithPlus, fullNumberWithPlus, 5);
        // Any value outside 2 to 5 lets the send go ahead; the 5 formatted into the minutes
        // message matches the argument passed above.
        if(resendResult == 2){
            showMessageDialog(String.format(Locale.US, getString(R.string.common_send_sms_error_within_minutes), 5));
        }else if(resendResult == 3){
            showMessageDialog(getResources().getString(R.string.common_send_sms_error_within_an_hour));
        }else if(resendResult == 4){
            showMessageDialog(getResources().getString(R.string.common_send_sms_error_within_one_day));
        }else if(resendResult == 5){
            showMessageDialog(getResources().getString(R.string.common_send_sms_error_past_time));
        }else{
            // The progress dialog is dismissed in SMSVerificationFinish. Inputs are locked here
            // before the result arrives, so every failure path there calls resetButton to unlock
            // them.
            showProgressDialog();
            smsViewModel.sendSMSVerification(countryCodeWithPlus, fullNumberWithPlus);

            countryPicker.setCcpClickable(false);
            etCellPhone.setEnabled(false);
            btnSendSMS.setText(getResources().getString(R.string.common_resend_number_verification));
            btnSendSMS.setEnabled(false);
        }
    }

    @Override
    public void SMSVerificationFinish(HashMap<String, String> result) {
        Log.d(TAG, "SMSVerificationFinish, result:" + result);
        // All UI work is posted to the UI thread, so views are touched there whichever thread
        // delivers the result.
        getMainActivity().runOnUiThread(() -> {
            dismissProgressDialog();
            if (result != null) {
                String message = result.get("message");
                String messageTrans = result.get("messageTrans");

                // On success, numeric code entry is enabled, the confirm button is shown and the
                // countdown starts; the send button stays disabled until the timer ends.
                if ("OK".equals(message)) {
                    btnSendSMS.setText(getString(R.string.common_resend_number_verification));
                    editVerificationCode.setFocusableInTouchMode(true);
                    editVerificationCode.setHint("");
                    btnConfirmVerificationCode.setVisibility(View.VISIBLE);
                    editVerificationCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    startTimeForCountDown();
                } else {
                    String languageMessage = getResources().getString(R.string.common_send_verification_error);

                    // Without messageTrans, the generic error gets the unknown-cause line added;
                    // otherwise the generic error stays unless message matches one of the three
                    // patterns below.
                    if(messageTrans == null) {
                        languageMessage = getResources().getString(R.string.common_send_verification_error) + "\n" + getResources().getString(R.string.common_send_sms_error_unknown);
                    } else {
                        if(message != null) {
                            // map the server's rate-limit messages to localized texts
                            if (message.startsWith("触发分钟级流控Permits:") && message.endsWith("1")) {
                                languageMessage = String.format(Locale.US, getString(R.string.common_send_sms_error_within_minutes), 5);
                            } else if (message.startsWith("触发小时级流控Permits:") && message.endsWith("5")) {
                                languageMessage = getResources().getString(R.string.common_send_sms_error_within_an_hour);
                            } else if (message.startsWith("触发天级流控Permits:") && message.endsWith("10")) {
                                languageMessage = getResources().getString(R.string.common_send_sms_error_within_one_day);
                            }
                        }
                    }

                    showMessageDialog(languageMessage);

                    // Unlocks the inputs that sendVerification disabled, so the user can retry.
                    resetButton();
                }
            } else {
                showMessageDialog(getResources().getString(R.string.common_send_verification_error));
                resetButton();
            }
        });
    }

    private void timerCancel(){
        // Hides the countdown views only once a timer has been created; before the first
        // successful send nothing changes.
        if(validTimer != null) {
            verificationLeftTitle.setVisibility(View.INVISIBLE);
            verificationLeftSecLayout.setVisibility(View.INVISIBLE);
            validTimer.cancel();
        }
    }


    private void resetButton(){
        timerCancel();

        btnSendSMS.setEnabled(true);
        btnSendSMS.setTextColor(Color.rgb(255, 255, 255));
        countryPicker.setCcpClickable(true);
        etCellPhone.setEnabled(true);
    }

    /**
     * Spaces are stripped first. For TW the digits must be either 9 long starting with 9 or 10
     * long starting with 09 (912345678 or 0912345678), and the picker must also accept them;
     * 812345678 fails without asking the picker. Other countries rely on the picker alone.
     */
    private boolean checkPhoneFormat(){
        String branchNaneCode = countryPicker.getSelectedCountryNameCode();
        String phoneNumber = etCellPhone.getText().toString().replace(" ", "");

        if(branchNaneCode.equalsIgnoreCase("TW")){
            if(   (phoneNumber.startsWith("9") && phoneNumber.length() == 9)
                    || (phoneNumber.startsWith("09") && phoneNumber.length() == 10))
                return countryPicker.isValidFullNumber();

            return false;
        }else{
            return countryPicker.isValidFullNumber();
        }
    }


    private boolean isUnnecessaryVerification(String countryCodeWithPlus){
        // True for every country code except +886, +86 and +852; +1, for example, gives true, so
        // the send path skips the SMS.
        return (!"+886".equals(countryCodeWithPlus)) && (!"+86".equals(countryCodeWithPlus)) && (!"+852".equals(countryCodeWithPlus));
    }
}
