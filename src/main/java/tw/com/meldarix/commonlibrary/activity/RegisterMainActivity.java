/*
 * Hosts a single-container registration flow. The launching Intent names which fragment to show
 * first, and fragments call back into this activity to swap fragments, drive the back button, show
 * a shared progress dialog and read launch extras. The field currentFragment tracks the fragment
 * last committed to the container, and back clicks go to it. From there the flow either starts
 * another activity whose class name came in the Intent, or records a verification result for the
 * caller.
 */
package tw.com.meldarix.commonlibrary.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tw.com.meldarix.commonlibrary.R;
import tw.com.meldarix.commonlibrary.fragment.BaseFragment;
import tw.com.meldarix.commonlibrary.fragment.ForgotPasswordFragment;
import tw.com.meldarix.commonlibrary.fragment.FragmentControl;
import tw.com.meldarix.commonlibrary.fragment.PhoneNumberSettingFragment;
import tw.com.meldarix.commonlibrary.fragment.SMSVerificationFragment;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.title.TitleSetting;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;

public class RegisterMainActivity extends AppCompatActivity implements TitleSetting, FragmentControl {

    /**
     * Intent extra keys. Their values are read as strings through getIntentArgument.
     */
    public static final String FRAGMENT = "Fragment";
    public static final String REGISTER_ACTIVITY = "Register";
    public static final String IS_VERIFICATION = "IsVerification";
    public static final String VERIFICATION_PHONE = "VerificationPhone";
    public static final String SERIAL_NUMBER = "serialNumber";

    public static final String APP_NAME = "AppName";

    public static final String SUPPORT_MASK_SENSITIVE_DATA = "SupportMaskSensitiveData";

    public static final String REGISTER_PHONE = "RegisterPhone";
    public static final String VERIFICATION_FLAG = "VerificationFlag";
    public static final String SP_ID = "SpId";

    private ImageView ivBack;
    private TextView tvBack;
    private LinearLayout linearBack;

    private ProgressDialog progressDialog;

    /**
     * Holds the fragment last committed by changeFragment, or the one found in the container after
     * recreation. Back clicks go to it. It is null until one of those sets it.
     */
    private BaseFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_main);

        // Both providers are initialized with this activity before any fragment is created. The
        // returned instances are not kept here.
        SoapProvider.getInstance(this);

        DatabaseProvider.getInstance(this);

        initProgressDialog();

        ivBack = findViewById(R.id.ivBack);
        tvBack = findViewById(R.id.tvBack);
        linearBack = findViewById(R.id.linearBack);
        linearBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick(v);
            }
        });

        // On recreation the fragment manager restores the container by itself. So only the field
        // is rebuilt here, and no new fragment is added on top.
        if (savedInstanceState != null) {
            currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            return;
        }

        // A missing or empty extra comes back as an empty string, which matches no case below and
        // so ends in finish(). For example, "SMSVerificationFragment" opens that screen with no
        // back-stack entry.
        String fragment = getIntentArgument(RegisterMainActivity.FRAGMENT);
        if (fragment == null) {
            finish();
            return;
        }

        switch (fragment) {
            case "PhoneNumberSettingFragment":
                changeFragment(PhoneNumberSettingFragment.newInstance(), PhoneNumberSettingFragment.TAG, null);
                break;
            case "ForgotPasswordFragment":
                changeFragment(ForgotPasswordFragment.newInstance(), ForgotPasswordFragment.TAG, null);
                break;
            case "SMSVerificationFragment":
                changeFragment(SMSVerificationFragment.newInstance(), SMSVerificationFragment.TAG, null);
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public void changeFragment(BaseFragment fragment, String tag, String addToBackStack) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, fragment, tag);
            if (addToBackStack != null) {
                fragmentTransaction.addToBackStack(addToBackStack);
            }
            fragmentTransaction.commit();
            currentFragment = fragment;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackClick(View view) {
        if (currentFragment != null) {
            currentFragment.onBackClick(view);
        }
    }

    @Override
    public void showBackButton(int icon, String text) {
        linearBack.setVisibility(View.VISIBLE);
        ivBack.setImageResource(icon);
        tvBack.setText(text);
    }

    @Override
    public void hideBackButton() {

    }

    /**
     * Starts the activity whose fully qualified class name arrived under REGISTER_ACTIVITY,
     * passing on the verification outcome. The serial number and masking flag are forwarded as
     * strings. If the class name does not resolve, the error is printed and nothing starts.
     */
    public void gotoRegisterActivity(boolean isVerification, String verificationPhone) {
        try {
            String activity = getIntentArgument(REGISTER_ACTIVITY);
            Class aClass = Class.forName(activity);
            Intent intent = new Intent(this, aClass);
            intent.putExtra(IS_VERIFICATION, isVerification);
            intent.putExtra(VERIFICATION_PHONE, verificationPhone);
            intent.putExtra(SERIAL_NUMBER, getIntentArgument(SERIAL_NUMBER));
            intent.putExtra(SUPPORT_MASK_SENSITIVE_DATA, getIntentArgument(SUPPORT_MASK_SENSITIVE_DATA));
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores RESULT_OK with the verification data. The caller receives it when this activity
     * finishes.
     */
    public void goResultBack(boolean isVerification, String verificationPhone) {
        Intent intent = new Intent();
        intent.putExtra(IS_VERIFICATION, isVerification);
        intent.putExtra(VERIFICATION_PHONE, verificationPhone);
        setResult(RESULT_OK, intent);
    }

    /**
     * Returns this package's versionName, or an empty string when the package lookup fails.
     */
    public String getVersionName() {
        PackageManager packageManager = getPackageManager();
        String versionName = "";
        try {
            PackageInfo pi = packageManager.getPackageInfo(this.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Never returns null. An absent key, a null or non-string value, or an empty string all give
     * "".
     */
    public String getIntentArgument(String key) {
        Intent intent = getIntent();
        if (!intent.hasExtra(key)) {
            return "";
        }
        String value = intent.getStringExtra(key);
        if (value != null && value.length() > 0) {
            return value;
        }
        return "";
    }

    public void initProgressDialog() {
        // Built once in onCreate. It cannot be cancelled by back or by an outside touch, so it
        // stays until dismissProgressDialog.
        progressDialog = new ProgressDialog(this, R.style.lib_common_dialog);
        progressDialog.setMessage(getString(R.string.common_processing));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Repeated calls while the dialog is visible do nothing, and calls before initProgressDialog
     * are ignored.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        if (progressDialog.isShowing()) {
            return;
        }
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
