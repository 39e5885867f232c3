/*
 * Lets a user request a password-reset email. Tapping the query text checks the trimmed email
 * format and connectivity, then disables the button, shows a progress dialog and calls the reset
 * service. The callback re-enables the button, hides the progress and shows a message dialog that
 * closes the activity only on success. The eye icon toggles whether the typed email is masked. The
 * icon and button images come from a theme helper that falls back to the built-in drawables.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.lanleto.R;

public class GetAccountAndPasswordActivity extends MainActivity {
    private ImageView ivEye;
    private EditText etEmail;
    private TextView tvQuery;
    /**
     * Starts false, so the email field opens masked with the closed-eye icon.
     */
    private boolean isEyeShow = false;

    //進度匡
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView; its result tells the title bar
        // setup whether the custom title is available.
        boolean isShowTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.getaccountandpasswordactivity);

        // Any exception during setup is logged and swallowed, so views after the failing step stay
        // unbound.
        try {
            initTitleBarWithBackBtn(isShowTitle, "", true);
            initCustomIcon(); // 換icon

            // 初始化
            etEmail = findViewById(R.id.etEmail);

            // email游標預設focus
            etEmail.requestFocus();
            initProgressDialog();

            tvQuery = findViewById(R.id.tvQuery);
            tvQuery.setOnClickListener(view -> {
                // The format check uses the trimmed text, and callSendPasswordEmailService sends
                // the same trimmed text.
                if (CommonFunction.checkEmailAddressFormat(etEmail.getText().toString().trim())) {
                    if (commonfun.haveInternet(GetAccountAndPasswordActivity.this)) {
                        // Disabling the button blocks repeat submissions until the service
                        // callback re-enables it.
                        tvQuery.setEnabled(false);
                        showProgressDialog();
                        callSendPasswordEmailService();
                    } else {
                        showMsgDialog(getResources().getString(R.string.network_not_connect), false);
                    }
                }
                else {
                    //不符合格式
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the error dialog is shown.
                    imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
                    showMsgDialog(getResources().getString(R.string.please_input_correct_email), false);
                }
            });

            ivEye = findViewById(R.id.ivEye);
            setPersonalDataShow(isEyeShow);
            // The flag is flipped and its new value passed on, so a false flag becomes true and
            // the email is shown unmasked.
            ivEye.setOnClickListener(view -> setPersonalDataShow(isEyeShow ^= true));
        } catch (Exception e) {
            commonfun.sendErrLog(e, GetAccountAndPasswordActivity.this, "GetAccountAndPasswordActivity onCreate Exception");
        }
    }

    // 換icon
    private void initCustomIcon() {
        CustomThemeHelper customTheme = CustomThemeHelper.getInstance();

        ImageView ivEmail = findViewById(R.id.ivEmail);
        ivEmail.setImageBitmap(customTheme.getBitmap( "forgetPassword_EmailIcon", R.drawable.icon_email));

        //tvQuery;
        TextView tvQuery = findViewById(R.id.tvQuery);

        // Two drawables are built from the same themed bitmap; the second, set to alpha 128 of
        // 255, is used for the pressed and focused states.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), customTheme.getBitmap("forgetPassword_QueryButton", R.drawable.btn_signup));
        BitmapDrawable bitmapDrawable2 = new BitmapDrawable(getResources(), customTheme.getBitmap("forgetPassword_QueryButton", R.drawable.btn_signup));
        bitmapDrawable2.setAlpha(128);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, bitmapDrawable2);
        stateListDrawable.addState(new int[] {android.R.attr.state_focused}, bitmapDrawable2);
        // The empty state set is added last because a StateListDrawable uses the first matching
        // entry, so it serves only as the default.
        stateListDrawable.addState(new int[]{}, bitmapDrawable);
        int defTextColor = tvQuery.getCurrentTextColor();
        // Adding 0x80000000 wraps around in int arithmetic: for an opaque color 0xFF333333 the sum
        // is 0x7F333333, which keeps the RGB value and roughly halves the alpha.
        int alphaTextColor = defTextColor + 0x80000000;
        int[][] states = {{android.R.attr.state_pressed},  {android.R.attr.state_focused},   {},};
        // The colors line up by index with states, giving the pressed and focused states the faded
        // text color and the default state the original color.
        int[] colors = {alphaTextColor, alphaTextColor, defTextColor};
        ColorStateList colorStateList = new ColorStateList(states, colors);

        tvQuery.setBackground(stateListDrawable);
        tvQuery.setTextColor(colorStateList);

    }

    @Override
    public void onStop() {
        super.onStop();

        //進度匡
        dismissProgressDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onTitleBackClick(View view) {
        super.onTitleBackClick(view);
        onBackPressed();
    }

    //重設密碼
    private void callSendPasswordEmailService(){
        String email = etEmail.getText().toString().trim();

        // The result is compared case-insensitively with "true", and any other value, including a
        // failed call, is reported to the user as an unregistered email.
        SoapProvider.getInstance().getAuthenticateAPI().sendEmailToResetPasswordV2(email, "72", getString(R.string.use_language_Type), (message, result, dataMap) -> {
            tvQuery.setEnabled(true);
            dismissProgressDialog();

            if (result.equalsIgnoreCase("true")) {
                //成功
                showMsgDialog(getResources().getString(R.string.get_account_and_password_in_email), true);
            }
            //沒此email
            else{
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);

                showMsgDialog(getResources().getString(R.string.email_no_registration), false);
            }
        });
    }

    /////////////////////進度dialog////////////////////
    //初始化進度dialog
    private void initProgressDialog(){
        // The progress dialog cannot be cancelled, so the user cannot dismiss it while the request
        // is pending.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getResources().getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
    }
    private void showProgressDialog(){
        if(progressDialog != null && !progressDialog.isShowing()){
            progressDialog.show();
        }
    }
    private void dismissProgressDialog(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.cancel();
        }
    }

    /////////////////Dialog/////////////////
    //顯示訊息dialog
    private void showMsgDialog(String message, final boolean isExit){
        AlertDialog.Builder dialog_build_obj = new AlertDialog.Builder(this);
        View center_text_dialog = LayoutInflater.from(this).inflate(R.layout.center_text_dialog, null);
        TextView tvMessage = center_text_dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        dialog_build_obj.setView(center_text_dialog);
        // The dialog can be closed only with this button, because back and outside touches are
        // disabled; only the success message passes isExit as true and closes the activity.
        dialog_build_obj.setPositiveButton(R.string.submit, (dialogInterface, i) -> {
            if(isExit){
                finish();
            }
        });

        AlertDialog msgDialog = dialog_build_obj.create();
        msgDialog.setCanceledOnTouchOutside(false);
        msgDialog.setCancelable(false);
        msgDialog.show();
    }

    /**
     * 設定是否顯示個人資料
     * @param show 是否顯示
     */
    private void setPersonalDataShow(boolean show){
        ivEye.setImageResource(show ? tw.com.meldarix.commonlibrary.R.drawable.common_eye_open : tw.com.meldarix.commonlibrary.R.drawable.common_eye_close);

        // HideReturnsTransformationMethod shows the text as typed, while
        // PasswordTransformationMethod masks it; the typeface switches to monospace while masked.
        etEmail.setTransformationMethod(show ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        etEmail.setTypeface(show ? Typeface.DEFAULT : Typeface.MONOSPACE, Typeface.NORMAL);
        // Changing the transformation resets the cursor position, so it is moved back to the end
        // of the text.
        etEmail.setSelection(etEmail.getText().length());
    }
}
