/*
 * Base for fragments hosted by RegisterMainActivity. It captures the host on attach and forwards
 * fragment-swapping, title, back-button and progress-dialog calls to it. Most of these forwarding
 * methods return quietly, or give an empty string, while no host is held. It also offers a
 * one-button message dialog and a connectivity check built on the host's context.
 */
package tw.com.meldarix.commonlibrary.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import tw.com.meldarix.commonlibrary.R;
import tw.com.meldarix.commonlibrary.activity.RegisterMainActivity;
import tw.com.meldarix.commonlibrary.title.TitleSetting;

public class BaseFragment extends Fragment implements FragmentControl, TitleSetting {

    public static final String TAG = "BaseFragment";
    /**
     * Stays null when the host is not a RegisterMainActivity, because the failed cast in onAttach
     * is caught.
     */
    protected RegisterMainActivity registerMainActivity = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            this.registerMainActivity = (RegisterMainActivity) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected RegisterMainActivity getMainActivity() {
        return this.registerMainActivity;
    }

    protected String getIntentArgument(String key) {
        if (registerMainActivity == null) {
            return "";
        }
        return registerMainActivity.getIntentArgument(key);
    }

    @Override
    public void changeFragment(BaseFragment fragment, String tag, String addToBackStack) {
        if (this.registerMainActivity == null) {
            return;
        }
        this.registerMainActivity.changeFragment(fragment, tag, addToBackStack);
    }

    @Override
    public void setTitle(String title) {
        if (this.registerMainActivity == null) {
            return;
        }
        this.registerMainActivity.setTitle(title);
    }

    /**
     * Hands the click to the activity, which routes it on to its current fragment.
     */
    @Override
    public void onBackClick(View view) {
        if (this.registerMainActivity == null) {
            return;
        }
        this.registerMainActivity.onBackClick(view);
    }

    @Override
    public void hideBackButton() {
        if (this.registerMainActivity == null) {
            return;
        }
        this.registerMainActivity.hideBackButton();
    }

    @Override
    public void showBackButton(int icon, String text) {
        if (this.registerMainActivity == null) {
            return;
        }
        this.registerMainActivity.showBackButton(icon, text);
    }

    protected void showMessageDialog(String msg) {
        showMessageDialog(msg, null);
    }

    /**
     * Shows the message centered in a custom layout with a single confirm button. A null listener
     * simply lets the button close the dialog. It uses the host directly, so it needs an attached
     * RegisterMainActivity.
     */
    protected void showMessageDialog(String msg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(registerMainActivity, R.style.lib_common_dialog);
        View view = LayoutInflater.from(registerMainActivity).inflate(R.layout.dialog_common_center_text, null);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(msg);
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.common_confirm), listener);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True only when an active network exists and reports itself connected. Like the dialog, it
     * reads the service from the host, so it needs an attached activity.
     */
    protected boolean haveInternet() {
        ConnectivityManager connManager = (ConnectivityManager) registerMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
           return false;
        }
        return true;
    }

    /**
     * Uses the activity's single dialog, so show and dismiss calls from different fragments act on
     * the same instance.
     */
    protected void showProgressDialog() {
        if (registerMainActivity == null) {
            return;
        }
        registerMainActivity.showProgressDialog();
    }

    protected void dismissProgressDialog() {
        if (registerMainActivity == null) {
            return;
        }
        registerMainActivity.dismissProgressDialog();
    }
}
