/*
 * Shows a group's two-tab screen, where a switch bar picks the fragment shown in the container and
 * the title bar's right button changes its job with the tab. The group id, name and password come
 * from the launching intent. They reach the fragments through argument bundles, and the
 * leaderboard and the new-message screen through intent extras. The status field is the state the
 * handlers share: the switch handlers, setFragment and the title-button handler all read it, and
 * it starts at 1 so the first tab opens. On tab 2 the title button asks to quit the group. A
 * server success deletes the local group record and shows a dialog that closes the activity.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.CheeringAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.lanleto.R;
import tw.quarevex.UrgeMainFragment;
import tw.quarevex.UrgePartnerListFragment;

public class UrgNewMainPage2 extends MainActivity implements onUpdateTimeListener {
    /**
     * Tab selector: 1 or 2. Any other value would make setFragment show nothing and make the title
     * button do nothing.
     */
    private int status = 1;
    private String GroupIdF = "";
    private String GroupName = "";
    private String GroupPwd = "";

    private TextView tvUpdateTime;
    private Button btnLeft, btnRight;
    /**
     * These four styling values are built once in initSwitchBar and swapped between the two
     * buttons by the switch handlers.
     */
    private int selectTextColor;
    private Drawable selectDrawable;
    private int unselectTextColor;
    private Drawable unselectDrawable;

    // CheeringAPI
    private final CheeringAPI cheeringAPI = SoapProvider.getInstance().getCheeringAPI();

    // UI-components
    private Button myTitleBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView. Its result tells the title-bar
        // setup whether the custom title is in effect.
        boolean branded = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.urgnewmainpage2);

        // A failure anywhere in setup is logged instead of crashing, but the steps after the
        // failing one are skipped.
        try {
            initTitleBarWithBackAndRightBtn(branded, getString(R.string.strUrgemain), getString(R.string.strInspire));
            myTitleBtn = getTitleRightBtn();

            initSwitchBar();

            tvUpdateTime = findViewById(R.id.tvUpdateTime);
            initSubTitleStyle(tvUpdateTime);

            ImageView imgLeaderBoard = findViewById(R.id.imgLeaderBoard);
            // GroupIdF is read when the image is clicked, so the listener sees the value assigned
            // from the intent further down.
            imgLeaderBoard.setOnClickListener(v -> {
                Intent intent = new Intent();
                intent.setClass(UrgNewMainPage2.this, LeaderBoardActivity.class);
                intent.putExtra("GroupIdF", GroupIdF);
                startActivity(intent);
            });

            // The extras must be read before setFragment, because the fragments copy them into
            // their arguments. A missing extra yields null.
            GroupIdF = getIntent().getStringExtra("GroupIdF");
            GroupName = getIntent().getStringExtra("GroupName");
            GroupPwd = getIntent().getStringExtra("Pwd");

            // status is still 1 here, so the first tab is shown. The update-time label stays blank
            // until a switch handler or onUpdateTime fills it.
            setFragment(status);

        } catch (Exception e) {
            commonfun.sendErrLog(e, this, "UrgNewMainPage2 onCreate Exception");
        }

    }

    /**
     * The selected colour comes from the theme helper and falls back to a resource colour. The
     * left button starts selected to match the initial status of 1.
     */
    private void initSwitchBar() {
        int select_color;
        CustomThemeHelper themeHelper = CustomThemeHelper.getInstance();
        select_color = themeHelper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        findViewById(R.id.lv_switcher_outside).setBackground(commonfun.getRectDrawable(getResources(), select_color, 1, 100, false));

        selectDrawable = commonfun.getRectDrawable(getResources(), select_color, 0, 100, true);
        selectTextColor = themeHelper.getColor("color_switcher_text", ContextCompat.getColor(this, R.color.switch_bar_select_text_color));
        unselectDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color));
        unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);

        btnLeft = findViewById(R.id.bt_left);
        btnLeft.setBackground(selectDrawable);
        btnLeft.setTextColor(selectTextColor);

        btnRight = findViewById(R.id.bt_right);
        btnRight.setBackground(unselectDrawable);
        btnRight.setTextColor(unselectTextColor);
    }

    /**
     * Each call replaces the container's fragment with a new instance. Only tab 2 also receives
     * the group name and password.
     */
    private void setFragment(int status) {
        // 1：助威戰報，2：外援團清單
        if (status == 1) {
            // 1：助威戰報
            UrgeMainFragment urgeMainFragment = new UrgeMainFragment();
            // Set Groups data to Fragment
            Bundle bundle = new Bundle();
            bundle.putString("GroupIdF", GroupIdF);
            urgeMainFragment.setArguments(bundle);
            // Replace Fragment
            getSupportFragmentManager().beginTransaction().replace(R.id.container, urgeMainFragment).commit();
        } else if (status == 2) {
            // 2：外援團清單
            UrgePartnerListFragment urgePartnerListFragment = new UrgePartnerListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("GroupIdF", GroupIdF);
            bundle.putString("GroupName", GroupName);
            bundle.putString("GroupPwd", GroupPwd);
            urgePartnerListFragment.setArguments(bundle);
            // Replace Fragment
            getSupportFragmentManager().beginTransaction().replace(R.id.container, urgePartnerListFragment).commit();
        }
    }

    /**
     * The status guard stops a repeat tap from rebuilding the fragment that is already shown. The
     * title text, button styles and update time are all switched together.
     */
    public void onSwitchLeftContent(View v) {
        if (status != 1) {
            myTitleBtn.setText(R.string.strInspire);

            status = 1;
            setFragment(status);
            btnLeft.setBackground(selectDrawable);
            btnLeft.setTextColor(selectTextColor);
            btnRight.setBackground(unselectDrawable);
            btnRight.setTextColor(unselectTextColor);

            // The time comes from the local database for the message list. An empty result clears
            // the label.
            showUpdatedTime(dbHelper.getUrgeLastUpdated(GroupIdF, DatabaseHelper.UrgeDataItem.UrgeMessageList, "", ""));
        }
    }

    /**
     * Mirrors onSwitchLeftContent for tab 2, and reads the friend-list update time instead.
     */
    public void onSwitchRightContent(View v) {
        if (status != 2) {
            myTitleBtn.setText(R.string.strOutUrge);

            status = 2;
            setFragment(status);
            btnLeft.setBackground(unselectDrawable);
            btnLeft.setTextColor(unselectTextColor);
            btnRight.setBackground(selectDrawable);
            btnRight.setTextColor(selectTextColor);

            showUpdatedTime(dbHelper.getUrgeLastUpdated(GroupIdF, DatabaseHelper.UrgeDataItem.UrgeFriendList, "", ""));
        }
    }

    /**
     * Expects a non-null string. For example, time "10:00" is shown as the update-time label text
     * followed by "10:00".
     */
    private void showUpdatedTime(String time) {
        if (time.isEmpty()) {
            tvUpdateTime.setText("");
            return;
        }
        String updatedTime = getString(R.string.strUpdateTime) + time;
        tvUpdateTime.setText(updatedTime);
    }

    /**
     * Callback entry for pushing a new timestamp into the subtitle; it reuses the same
     * empty-string rule.
     */
    @Override
    public void onUpdateTime(String timestamp) {
        showUpdatedTime(timestamp);
    }

    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        this.onBackPressed();
    }

    /**
     * Does nothing offline. On tab 1 it opens the composer with an empty messId, which
     * UrgeNewMessage treats as a new group post rather than a reply.
     */
    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);

        if (commonfun.haveInternet(this)) {
            switch (status) {
                // 1：助威戰報，2：外援團清單
                case 1:
                    // 1：助威戰報
                    Intent intent = new Intent();
                    intent.putExtra("messId", "");
                    intent.putExtra("GroupIdF", GroupIdF);
                    intent.setClass(this, UrgeNewMessage.class);
                    startActivity(intent);
                    break;
                case 2:
                    // 2：外援團清單
                    onExitUrge(v);
                    break;
            }
        }
    }

    /**
     * Connectivity is checked again when the user confirms, because time may have passed since the
     * dialog opened.
     */
    public void onExitUrge(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(UrgNewMainPage2.this);
        LayoutInflater inflater = LayoutInflater.from(UrgNewMainPage2.this);
        View view = inflater.inflate(R.layout.center_text_dialog, null);

        builder.setTitle(R.string.remind);
        builder.setView(view);

        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(R.string.quit_group_or_not);

        builder.setPositiveButton(R.string.submit, (dialog, which) -> {
            if (commonfun.haveInternet(UrgNewMainPage2.this)) {
                cheeringAPI.quitGroupByGroupIdV2(userinfo.getUserName(), userinfo.getUserPwd(), GroupIdF,
                        (spName, status, result) -> {
                            if (status.equals("0")) {
                                dbHelper.deleteUrgeGroup(GroupIdF);
                                PopConfirmDialog(getResources().getString(R.string.success_out));
                            } else {
                                Toast.makeText(this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
                            }
                        });
            } else {
                Toast.makeText(UrgNewMainPage2.this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(R.string.strCancel, null);
        builder.create().show();
    }

    /**
     * The dialog can't be cancelled, so the only way out is its button, which finishes this
     * activity.
     */
    private void PopConfirmDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.center_text_dialog, null);

        builder.setView(view);

        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        builder.setCancelable(false).setNegativeButton(R.string.submit, (dialog, which) -> {
            dialog.cancel();
            UrgNewMainPage2.this.finish();
        });

        builder.create().show();
    }
}
