/*
 * Runs the screen where a user sees their groups, creates a new group by name, or joins one with a
 * code and password. On each resume, callService shows a progress dialog and asks the SOAP service
 * for changes since the locally stored last-update marker. It merges any returned groups into
 * dbHelper, reloads listUrgeGroup from the database and rebuilds the list through setAdapter. The
 * create and join callbacks show a result dialog and then call callService again, so the list
 * reflects the outcome. Two switch buttons choose which form area is attached to llUrgeSetting;
 * onCreate detaches the join form, so the create form shows first.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import java.util.ArrayList;
import java.util.List;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.CheeringAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.wghserieslibrary.entity.UrgeGroup;
import tw.com.lanleto.R;

public class UrgeSettingPage extends MainActivity
        implements ViewPager.OnPageChangeListener{
    /**
     * Container that holds exactly one of the two form areas and its caption at a time; the
     * detached pair is re-added from the fields below.
     */
    private LinearLayout llUrgeSetting;
    private Button btnLeft;
    private Button btnRight;
    /**
     * Built once in initSwitchBar and swapped between the two switch buttons by setLeftButton and
     * setRightButton.
     */
    private Drawable selectDrawable;
    private int selectTextColor;
    private Drawable unselectDrawable;
    private int unselectTextColor;

    /**
     * Kept as fields because after removeView these views are no longer in the layout, so
     * findViewById cannot find them; the references let onClickSetUp and onClickJoin re-add them.
     */
    private RelativeLayout rlSetUpArea;
    private TextView tvCreateUrgeSet;
    private RelativeLayout rlJoinArea;
    private TextView tvCreateUrgeJoin;

    private View vGroupAdded;
    private ListView lvGroupAdded;
    /**
     * Replaced wholesale from the database after each service response; the item click listener
     * indexes into it by position, matching the adapter built from the same list.
     */
    private List<UrgeGroup> listUrgeGroup = new ArrayList<>();
    

    private final CheeringAPI cheeringAPI =
            SoapProvider.getInstance().getCheeringAPI();

    /**
     * A single progress dialog, shown by callService and cancelled when a response arrives or in
     * onStop.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView; its result tells
        // initTitleBarWithBackBtn whether the custom title is available.
        boolean hasFeature = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.urge_setting);

        try {
            initTitleBarWithBackBtn(hasFeature, getString(R.string.strUrgeSetting));

            CustomThemeHelper customThemeHelper = CustomThemeHelper.getInstance();
            int tvTextTheme = customThemeHelper.getColor("color_record_text", ContextCompat.getColor(this, R.color.theme_record_text_color));
            Button btnCreate = (Button) findViewById(R.id.btnCreate);
            btnCreate.setTextColor(tvTextTheme);
            Button btnJoin = (Button) findViewById(R.id.btnJoin);
            btnJoin.setTextColor(tvTextTheme);
            // For the Thai language resource, both buttons get a smaller 15dip text size.
            if ("th-th".equals(getString(R.string.language))) {
                btnCreate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 15);
                btnJoin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 15);
            }

            initSwitchBar();

            vGroupAdded = findViewById(R.id.llGroupAdded);
            // Hidden until setAdapter finds at least one group.
            vGroupAdded.setVisibility(View.INVISIBLE);
            lvGroupAdded = (ListView) findViewById(R.id.lvGroupAdded);
            // Passes the clicked group's id, name, password and creation date to UrgNewMainPage2
            // as extras.
            lvGroupAdded.setOnItemClickListener((parent, view, position, id) -> {
                UrgeGroup group = listUrgeGroup.get(position);

                Intent intent = new Intent();
                intent.putExtra("GroupIdF", group.GroupIdF);
                intent.putExtra("GroupName", group.GroupName);
                intent.putExtra("Pwd", group.Pwd);
                intent.putExtra("CreateDate", group.CreateDate);
                intent.setClass(UrgeSettingPage.this, UrgNewMainPage2.class);
                startActivity(intent);
            });

            rlSetUpArea = (RelativeLayout)findViewById(R.id.rlSetUpArea);
            rlJoinArea = (RelativeLayout)findViewById(R.id.rlJoinArea);
            tvCreateUrgeSet = (TextView) findViewById(R.id.tvCreateUrgeSet);
            tvCreateUrgeJoin = (TextView) findViewById(R.id.tvCreateUrgeJoin);
            // Starting state shows the create form: the join area and its caption are detached,
            // matching the left switch button that initSwitchBar marks as selected.
            llUrgeSetting = (LinearLayout) findViewById(R.id.llUrgeSetting);
            if (llUrgeSetting != null) {
                llUrgeSetting.removeView(rlJoinArea);
                llUrgeSetting.removeView(tvCreateUrgeJoin);
            }
        }
        catch (Exception e) {
            // A failure anywhere in setup is reported through sendErrLog instead of ending the
            // activity.
            commonfun.sendErrLog(e, UrgeSettingPage.this, "UrgeSettingPage onCreate Exception");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is fetched each time the screen returns to the foreground, not only on first
        // creation.
        callService();
    }
    @Override
    protected void onStop() {
        super.onStop();

        // Cancels the dialog when the screen is no longer visible, so it is not left open on a
        // stopped activity.
        if( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initSwitchBar() {
        CustomThemeHelper customThemeHelper = CustomThemeHelper.getInstance();
        Resources resources = getResources();

        // Theme colour with a resource colour as fallback; it is used for both the bar background
        // and the selected-button drawable.
        int drawableColor = customThemeHelper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        Drawable outer = commonfun.getRectDrawable(resources, drawableColor, 1, 100, false);
        findViewById(R.id.rv_taburgsetting).setBackground(outer);

        selectDrawable = commonfun.getRectDrawable(resources, drawableColor, 0, 100, true);
        selectTextColor = customThemeHelper.getColor("color_switcher_text", ContextCompat.getColor(this, R.color.switch_bar_select_text_color));

        // The unselected state uses fixed resource colours, not theme colours.
        unselectDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color));
        unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);

        btnLeft = (Button) findViewById(R.id.bt_left);
        btnLeft.setBackground(selectDrawable);
        btnLeft.setTextColor(selectTextColor);
        btnRight = (Button) findViewById(R.id.bt_right);
        btnRight.setBackground(unselectDrawable);
        btnRight.setTextColor(unselectTextColor);
    }

    private void callService() {
        // Without a connection only a toast is shown, and the list is not refreshed.
        if( commonfun.haveInternet(this) ) {
            // A new dialog is shown only when none is currently showing, so overlapping calls do
            // not stack dialogs.
            if( progressDialog == null )
                progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.processing), true);
            else {
                if( !progressDialog.isShowing() )
                    progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.processing), true);
            }

            // Sends the last-updated marker from the local database so the server can reply with
            // changes only; the lambda handles the reply.
            cheeringAPI.getGroupListV2(userinfo.getUserName(), userinfo.getUserPwd(), dbHelper.getUrgeGroupLastUpdated(), (message, result, returnParam) -> {
                if( progressDialog != null && progressDialog.isShowing() )
                    progressDialog.cancel();

                // Only result "0" with a groupList entry writes changes to the database. In every
                // case the list is then reloaded from the database, so a failed call still shows
                // the cached groups.
                if(result.equals("0")) {
                    if( returnParam.containsKey("groupList") ) {
                        //有新的更新要傳來
                        List<UrgeGroup> groupList = (List<UrgeGroup>) returnParam.get("groupList");
                        if( groupList != null )
                            dbHelper.updateUrgeGroupInfo(groupList);
                    }
                }
                // Example: a reply without a groupList key leaves the database unchanged, and the
                // list shows the previously stored groups.
                listUrgeGroup = dbHelper.getUrgeGroupInfoList();
                setAdapter();
            });
        }
        else
            Toast.makeText(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
    }

    /**
     * btnCreate		  = 創建情緒群組
     */
    public void onCreateUrge(View view)
    {
        // An empty name returns silently, with no request and no message.
        if( GetEditText(R.id.etUrgeName).length() == 0 )
            return;

        if( commonfun.haveInternet(this) ) {
            cheeringAPI.createGroupV2(userinfo.getUserName(), userinfo.getUserPwd(), GetEditText(R.id.etUrgeName), (message, result, returnParam) -> {
                // A missing groupID or groupPassword becomes "-1", so success needs result "0" and
                // both values present. Example: result "0" without groupPassword shows no dialog
                // and only refreshes the list.
                String groupId = (String) returnParam.get("groupID");
                if (groupId == null)
                    groupId = "-1";

                String groupPassword = (String) returnParam.get("groupPassword");
                if (groupPassword == null)
                    groupPassword = "-1";

                if (result.equals("0") && !groupId.equals("-1") && !groupPassword.equals("-1")) {
                    // Records locally that this user now has a group.
                    dbHelper.updateHasGroup(userinfo.getUserId(), "Y");
                    // Built before the field is cleared below, so the entered name is still
                    // readable here.
                    String strMsg = getString(R.string.you_have_set) + GetEditText(R.id.etUrgeName) + getString(R.string.group_please_groupID) + groupId + getString(R.string.and_password) + groupPassword + getString(R.string.provide_to_your_friend);
                    PopConfirmDialog(strMsg, 1);

                    EditText etUrgeName = (EditText) findViewById(R.id.etUrgeName);
                    etUrgeName.setText("");

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etUrgeName.getWindowToken(), 0);
                } else if( result.equals("3") ) {
                    PopConfirmDialog(getString(R.string.name_already_exists), 0);
                }

                // The list is refreshed after every response, whether it succeeded or not.
                callService();
            });
        }
        else
            Toast.makeText(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
    }

    /**
     * btnJoin		  = 加入情緒群組
     */
    public void onJoinUrge( View view){
        // Both the group code and the password must be non-empty before any request is sent.
        if( GetEditText(R.id.etUrgeCode).length() == 0 )
            return;
        if( GetEditText(R.id.etUrgePwd).length() == 0 )
            return;

        if( commonfun.haveInternet(this) ) {
            cheeringAPI.joinGroupV2(userinfo.getUserName(), userinfo.getUserPwd(), GetEditText(R.id.etUrgeCode), GetEditText(R.id.etUrgePwd), (message, result, returnParam) -> {
                // An absent groupName becomes "", so success needs result "0" and a non-empty
                // name.
                String groupName = (String) returnParam.get("groupName");
                if( groupName == null ) {
                    groupName = "";
                }

                if (result.equals("0") && groupName.length() > 0) {
                    String strMsg = getString(R.string.you_have_been) + groupName + getString(R.string.groupmember_feel_free_to_use_function);
                    PopConfirmDialog(strMsg, 1);

                    EditText etUrgeCode = (EditText) findViewById(R.id.etUrgeCode);
                    etUrgeCode.setText("");
                    EditText etUrgePwd = (EditText) findViewById(R.id.etUrgePwd);
                    etUrgePwd.setText("");

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etUrgePwd.getWindowToken(), 0);
                }
                else
                    PopConfirmDialog(getString(R.string.failed_to_join_group_check_groupID_password), 0);

                callService();
            });
        }
        else
            Toast.makeText(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
    }

    /**
     * The id must name an EditText in the current layout; the current text is returned as a
     * String.
     */
    private String GetEditText(int id)
    {
        EditText et = (EditText) findViewById(id);
        return et.getText().toString();
    }


    /**
     * 彈出確認窗
     *
     * @param msg 提示的訊息
     * @param type 0:錯誤 1:成功
     */
    private void PopConfirmDialog(String msg, int type) {
        //初始化
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflated with no parent because the builder's dialog hosts the view.
        View contentView = LayoutInflater.from(this).inflate(R.layout.center_text_dialog, null);
        builder.setView(contentView);
        //对内容的操作，TextView的设置，和按钮的事件监听
        TextView tvMessage = (TextView) contentView.findViewById(R.id.tvMessage);
        tvMessage.setText(msg);
        // Type 1 (success) rebuilds the list from listUrgeGroup on close; type 0 only dismisses,
        // through a null listener. Both are non-cancelable, so the button is the only way out.
        if( type == 1 ) {
            builder.setCancelable(false).setNegativeButton(R.string.submit, (dialog, which) -> {
                dialog.cancel();

                setAdapter();
            });
        }
        else {
            builder.setCancelable(false).setNegativeButton(R.string.submit, null);
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A null findViewById result means the create area is detached, so it is re-added with its
     * caption. The join area is removed only if it is attached. These checks make repeated taps
     * no-ops instead of adding a view that already has a parent.
     */
    public void onClickSetUp(View v) {
        setLeftButton();

        if (findViewById(R.id.rlSetUpArea) == null) {
            llUrgeSetting.addView(rlSetUpArea);
            llUrgeSetting.addView(tvCreateUrgeSet);

            rlSetUpArea.clearFocus();
        }
        if (findViewById(R.id.rlJoinArea) != null) {
            llUrgeSetting.removeView(rlJoinArea);
            llUrgeSetting.removeView(tvCreateUrgeJoin);
        }
    }

    /**
     * Mirror of onClickSetUp: attaches the join area and caption if they are detached, and removes
     * the create area if it is attached.
     */
    public void onClickJoin(View v) {
        setRightButton();

        if (findViewById(R.id.rlJoinArea) == null) {
            llUrgeSetting.addView(rlJoinArea);
            llUrgeSetting.addView(tvCreateUrgeJoin);

            rlJoinArea.setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.rlSetUpArea) != null) {
            llUrgeSetting.removeView(rlSetUpArea);
            llUrgeSetting.removeView(tvCreateUrgeSet);
        }
    }

    /**
     * The left button takes the selected style and the right button the unselected one;
     * setRightButton does the reverse.
     */
    private void setLeftButton() {
        btnLeft.setBackground(selectDrawable);
        btnLeft.setTextColor(selectTextColor);
        btnRight.setBackground(unselectDrawable);
        btnRight.setTextColor(unselectTextColor);
    }

    private void setRightButton() {
        btnLeft.setBackground(unselectDrawable);
        btnLeft.setTextColor(unselectTextColor);
        btnRight.setBackground(selectDrawable);
        btnRight.setTextColor(selectTextColor);
    }

    @Override
    protected void onTitleBackClick( View view ) {
        super.onTitleBackClick(view);

        // Routes the title-bar back button through onBackPressed, so both paths lead to
        // MyMainPage.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Instead of the default back-stack pop, back starts MyMainPage and finishes this screen.
        Intent intent = new Intent();
        intent.setClass(this, MyMainPage.class);
        startActivity(intent);
        finish();
    }

    private void setAdapter() {
        // An empty list only hides the section; otherwise a new adapter is created over the
        // current listUrgeGroup.
        if( listUrgeGroup.size() == 0 )
            vGroupAdded.setVisibility(View.INVISIBLE);
        else {
            vGroupAdded.setVisibility(View.VISIBLE);
            ListItemAdapter adapter = new ListItemAdapter(this, R.layout.urge_added_item, listUrgeGroup);
            lvGroupAdded.setAdapter(adapter);
        }
    }


    /**
     * Required by ViewPager.OnPageChangeListener; these callbacks do nothing.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
    @Override
    public void onPageSelected(int position) {
    }
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Shows each group's name and its member count in parentheses.
     */
    private class ListItemAdapter extends ArrayAdapter<UrgeGroup> {
        private final List<UrgeGroup> listItems;
        private final int layoutResourceID;

        public ListItemAdapter(Context context, int layoutResourceID,
                               List<UrgeGroup> listItems) {
            super(context, layoutResourceID, listItems);

            this.listItems = listItems;
            this.layoutResourceID = layoutResourceID;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Inflates a row only when no recycled view is supplied; otherwise the existing row's
            // text views are overwritten.
            if( convertView == null ) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(layoutResourceID, parent, false);
            }

            UrgeGroup item = listItems.get(position);
            // Example: MemberCount 5 gives "(5)".
            String count = "(" + item.MemberCount + ")";
            ((TextView)convertView.findViewById(R.id.tvCount)).setText(count);

            String groupName = item.GroupName;
            ((TextView)convertView.findViewById(R.id.tvName)).setText(groupName);

            return convertView;
        }
    }
}
