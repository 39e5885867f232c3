/*
 * Shows one cheer message passed in through the intent, with the sender's avatar, its age, its
 * mark and reply counts, and a list of its replies. Replies are requested from the server using
 * the stored last-update time for the message. Each returned reply is written to the local
 * database, and the list is then rebuilt from the database. The title button opens the composer in
 * reply mode. When it returns RESULT_OK, the reply count is bumped locally and the page is redrawn
 * and reloaded. msgData is the shared state that all of these steps read.
 */
package tw.com.lanritro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.GetDateTimeUtil;
import com.zendarel.utility.MainActivity;
import com.zendarel.utility.UrgeMessageReplyInfoAdapter;

import java.util.List;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.CheeringAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.entity.UrgeMessageReplyInfo;
import tw.com.meldarix.wghserieslibrary.entity.UrgeRecentlyMsgInfo;
import tw.com.lanleto.R;

public class UrgeMessageReplyPage extends MainActivity {
    private ListView mGridMain;
    private ProgressDialog myDialog;
    private String mGroupIdF = "";
    /**
     * Must be non-null after onCreate: setData, the reply loader and the title button all
     * dereference it.
     */
    private UrgeRecentlyMsgInfo msgData;

    // CheeringAPI
    private final CheeringAPI cheeringAPI = SoapProvider.getInstance().getCheeringAPI();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean branded = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.urge_msgreply);

        // msgData is read before setData and loadMessageReplyData because both render from it.
        msgData = getIntent().getParcelableExtra("msgData");
        mGroupIdF = getIntent().getStringExtra("GroupIdF");
        initTitleBarWithBackAndRightBtn(branded, getString(R.string.strMessageReply), getString(R.string.strReply));
        setData();
        loadMessageReplyData(msgData);
    }

    private void setData() {
        // The avatar starts as the default image. A database picture replaces it only if one
        // exists, and any lookup or decode failure leaves the default in place.
        UrgeRecentlyMsgInfo msg = msgData;

        ImageView ivAvatar = findViewById(R.id.ivAvatar);
        ivAvatar.setImageResource(R.drawable.urge_default_avatar);

        byte[] bytPhoto;
        try {
            bytPhoto = dbHelper.getPictureByUserName(msg.getSenderName());

            if (bytPhoto != null && bytPhoto.length > 0) {
                Bitmap bitmap = commonfun.decodeFile(bytPhoto, 70);
                ivAvatar.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView txtName = findViewById(R.id.tvName);
        txtName.setText(msg.getSenderName());

        //建立時間: 今日 00:00
        setDateTime(msg);

        //內容
        setContent(msg);

        // Each icon uses one drawable when its count is above zero and another at zero.
        ImageView ivGood = findViewById(R.id.ivGood);
        if (msg.getMark1Count() > 0) {
            ivGood.setImageResource(R.drawable.icon_hand_good_g);
        } else {
            ivGood.setImageResource(R.drawable.icon_hand_good_f);
        }
        // The icons only show state on this page, so no click handler is attached.
        ivGood.setOnClickListener(null);

        ImageView ivBad = findViewById(R.id.ivBad);
        if (msg.getMark3Count() > 0) {
            ivBad.setImageResource(R.drawable.icon_hand_bad_g);
        } else {
            ivBad.setImageResource(R.drawable.icon_hand_bad_f);
        }
        ivBad.setOnClickListener(null);

        ImageView ivReply = findViewById(R.id.ivReply);
        if (msg.getRelayCount() > 0) {
            ivReply.setImageResource(R.drawable.icon_message_g);
        } else {
            ivReply.setImageResource(R.drawable.icon_message_f);
        }
        ivReply.setOnClickListener(null);

        TextView tvGoodCount = findViewById(R.id.tvGoodCount);
        tvGoodCount.setText(String.valueOf(msg.getMark1Count()));

        TextView tvBadCount = findViewById(R.id.tvBadCount);
        tvBadCount.setText(String.valueOf(msg.getMark3Count()));

        TextView tvReplyCount = findViewById(R.id.tvReplyCount);
        tvReplyCount.setText(String.valueOf(msg.getRelayCount()));

        // The list view is stored here because the reply callback later sets its adapter. setData
        // therefore has to run before the load.
        mGridMain = findViewById(R.id.gvMsgReply);
    }

    /**
     * Does nothing offline, and no progress dialog is shown then. Online, the dialog stays up
     * until the server callback runs.
     */
    private void loadMessageReplyData(UrgeRecentlyMsgInfo message) {

        if (commonfun.haveInternet(this)) {
            myDialog = ProgressDialog.show(this,
                    "",
                    getResources().getString(R.string.processing),
                    true);

            String messageId = String.valueOf(message.getMessId());
            // On status "0", each reply is upserted with the server's lastUpdate. The list is then
            // read back from the database by message and group id, so stored replies still show
            // when none are new. On other statuses the list is left as it was, and the dialog is
            // dismissed either way.
            SoapRequestFinish rr = (spName, status, result) -> {
                if (status.equals("0")) {
                    String date = (String) result.get("lastUpdate");
                    List<UrgeMessageReplyInfo> datas = (List<UrgeMessageReplyInfo>) result.get("replyInfoList");

                    if (datas != null && datas.size() > 0) {
                        for (UrgeMessageReplyInfo data : datas) {
                            dbHelper.updateUrgeMessageReplyInfo(messageId, data, date);
                        }
                    }

                    List<Parcelable> listData = dbHelper.getUrgeMessageReplyInfos(messageId, mGroupIdF);
                    setListAdapter(listData);

                }
                myDialog.dismiss();
            };

            // The theme helper's localisation flag selects which server method is called. Both
            // calls receive the same arguments and callback.
            if (CustomThemeHelper.getInstance().supportL10N()) {
                cheeringAPI.getMessageReplay_L10N(this.userinfo.getUserName(),
                        this.userinfo.getUserPwd(),
                        messageId,
                        dbHelper.getUrgeMessageReplyLastUpdated(messageId), rr);
            } else {
                cheeringAPI.getMessageReplayV2(this.userinfo.getUserName(),
                        this.userinfo.getUserPwd(),
                        messageId,
                        dbHelper.getUrgeMessageReplyLastUpdated(messageId), rr);
            }
        }
    }

    /**
     * A new adapter is built for every load, so the list always reflects the latest database read.
     */
    private void setListAdapter(List<Parcelable> datas) {
        UrgeMessageReplyInfoAdapter listAdapter = new UrgeMessageReplyInfoAdapter(this, mGridMain, datas);
        mGridMain.setAdapter(listAdapter);
    }

    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        this.onBackPressed();
    }

    /**
     * Passes this message's id so the composer posts a reply. Request code 1 matches the check in
     * onActivityResult.
     */
    @Override
    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);
        Intent intent = new Intent();
        intent.putExtra("messId", String.valueOf(msgData.getMessId()));
        intent.setClass(this, UrgeNewMessage.class);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The composer returns RESULT_OK only after a successful upload. The reply count is raised
        // by one locally before redrawing, and the list itself is reloaded from the server.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            msgData.setRelayCount((msgData.getRelayCount() + 1));
            setData();
            loadMessageReplyData(msgData);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setContent(UrgeRecentlyMsgInfo msg) {
        TextView txtContent = findViewById(R.id.tvContent);
        txtContent.setText(CommonFunction.parseMultiLanguageCheerMessage(this, msg.getMessage()));
        txtContent.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Converts the create date into relative text with GetDateTimeUtil and wraps it in
     * parentheses.
     */
    private void setDateTime(UrgeRecentlyMsgInfo message) {
        TextView tvMinutesAgo = findViewById(R.id.tvMinutesAgo);

        String date = message.getCreateDate();

        GetDateTimeUtil dt = new GetDateTimeUtil();
        date = dt.compareCurrentTime(date, this);
        date = "(" + date + ")";

        tvMinutesAgo.setText(date);
    }
}
