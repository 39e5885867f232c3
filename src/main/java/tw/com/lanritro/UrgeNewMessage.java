/*
 * Composes either a new group post or a reply. An empty messId means a new post to the group id,
 * and any other value means a reply to that message. The send button uploads the text through one
 * of four server calls, chosen by localisation support and mode. On status "0" the activity sets
 * RESULT_OK and finishes, so a caller using startActivityForResult can react.
 */
package tw.com.lanritro;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.CheeringAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.lanleto.R;

public class UrgeNewMessage extends MainActivity {
    /**
     * Callers pass "" for a new post, which selects the group-upload calls below.
     */
    private String strMessId = "";
    private String strGroupIdF = "";
    private ProgressDialog progressDialog;

    // CheeringAPI
    private final CheeringAPI cheeringAPI = SoapProvider.getInstance().getCheeringAPI();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean branded = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.urge_newmessage);
        strMessId = getIntent().getStringExtra("messId");
        strGroupIdF = getIntent().getStringExtra("GroupIdF");
        initTitleBarWithBackAndRightBtn(branded, getString(R.string.strNewMessage), getString(R.string.strSend));

        // A back key on the message field finishes the screen on either key-down or key-up.
        // Returning false leaves the event unconsumed.
        View.OnKeyListener onKeyListener = (view, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                finish();
            }
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                finish();
            }

            return false;
        };
        findViewById(R.id.etMessage).setOnKeyListener(onKeyListener);
    }

    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        this.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);

        // Offline and blank sends return quietly. Text made only of whitespace counts as blank.
        if (!commonfun.haveInternet(this)) return;

        TextView etMessage = findViewById(R.id.etMessage);
        String strMessage = String.valueOf(etMessage.getText());
        if (strMessage.trim().length() == 0) return;

        progressDialog = ProgressDialog.show(this, "", this.getResources().getString(R.string.processing), true);

        SoapRequestFinish requestFinish = (spName, status, datas) -> {
            // The dialog is closed for every status. On failure the screen stays open with the
            // text kept, so the user can send again.
            if (progressDialog.isShowing()) progressDialog.cancel();

            if (status.equals("0")) {
                finishActivity();
            }
        };

        if (CustomThemeHelper.getInstance().supportL10N()) {
            if (strMessId.equals("")) {
                cheeringAPI.uploadMessageByGroupIdList_L10N(this.userinfo.getUserName(),
                        this.userinfo.getUserPwd(), strMessage, strGroupIdF, requestFinish);
            } else {
                cheeringAPI.uploadMessageReplay_L10N(this.userinfo.getUserName(),
                        this.userinfo.getUserPwd(), strMessId, strMessage, requestFinish);
            }
        } else {
            if (strMessId.equals("")) {
                cheeringAPI.uploadMessageByGroupIdList(this.userinfo.getUserName(),
                        this.userinfo.getUserPwd(), strMessage, strGroupIdF, requestFinish);
            } else {
                cheeringAPI.uploadMessageReplay(this.userinfo.getUserName(),
                        this.userinfo.getUserPwd(), strMessId, strMessage, requestFinish);
            }
        }
    }

    /**
     * Returns RESULT_OK with no data; only the result code matters to the reply page.
     */
    private void finishActivity() {
        this.setResult(RESULT_OK, null);
        this.finish();
    }
}
