/*
 * Base activity that app screens extend to share login state, a themed custom title bar, a themed
 * bottom tab bar, tab navigation and logout or data-reset helpers. onCreate pins the font scale
 * and loads the database helper and logged-in user into protected fields, which the shop tab,
 * logout and data-deletion methods later read. Every title-bar variant funnels into one private
 * initTitleBar. The click listeners it installs call protected no-op hooks that subclasses
 * override. Colors and icons for both bars come from CustomThemeHelper keys, with resource
 * fallbacks when the theme has no entry.
 */
package com.zendarel.utility;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zendarel.entity.CommonFunction;
import com.meldarix.ecgbox.database.ECGHRRecordDataSource;
import com.calrovia.ble.LsBleManager;

import tw.CalneZa.gsh420.CalneZa_GSH420R_DataReceive_Service;
import tw.com.lanritro.MyMainPage;
import tw.com.lanritro.NewOrEditMealRecord;
import tw.com.lanritro.NewOrEditSportRecord;
import tw.com.lanritro.PointDetailActivity;
import tw.com.lanritro.ProgramMessageActivity;
import tw.com.lanritro.ShopActivity;
import tw.com.lanritro.login;
import tw.com.lanritro.me_main;
import tw.com.lanritro.wgt_add;
import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.com.lanleto.R;

public class MainActivity extends FragmentActivity {

    protected LsBleManager mLsBleManager;
    /**
     * Set in onCreate. If that lookup throws, the exception is only printed and this stays null,
     * so later calls such as logoutAndClearData, goToTabShop or deletePreviousUserData would throw
     * NullPointerException.
     */
    protected DatabaseHelper dbHelper;
    /**
     * Snapshot of the logged-in user taken once at creation. Nothing in this class refreshes it
     * after logout.
     */
    protected UserInfo userinfo;
    /**
     * Helper used here for dp-to-pixel conversion and the network check before opening the shop.
     */
    protected CommonFunction commonfun = new CommonFunction();
    /**
     * Preference keys that deletePreviousUserData resets to empty strings or false.
     */
    public static final String CURRENT_APP_VERSION = "CURRENT_APP_VERSION";
    public static final String IS_PHONE_INFO_UPDATE = "IS_PHONE_INFO_UPDATE";
    public static final String PHONE_OS_VERSION = "PHONE_OS_VERSION";
    public static final String PHONE_BRAND = "PHONE_BRAND";
    public static final String PHONE_MODEL = "PHONE_MODEL";

    /**
     * Tab identifiers passed to initBottomTabBar as selectedMenu. NONE matches no tab, so every
     * icon is drawn unselected.
     */
    protected static final int NONE = 0;
    protected static final int ME = 1;
    protected static final int WEIGHT = 2;
    protected static final int SPORT = 3;
    protected static final int MEAL = 4;
    protected static final int HOME = 5;
    protected static final int POINT = 6;
    protected static final int SHOP = 7;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // keepFontSize runs before any layout is inflated, so resources resolved afterwards
        // already use the default font scale.
        super.onCreate(savedInstanceState);
        try {
            keepFontSize();
            // This is the context-taking getInstance form. deletePreviousUserData later uses the
            // no-argument form.
            dbHelper = DatabaseProvider.getInstance(this).getDatabaseHelper();
            userinfo = dbHelper.getLoginUserInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Hook wired by initTitleBar to the chart icon's click. It does nothing unless a subclass
     * overrides it.
     */
    protected void goToChartActivity(View v) {
        //do nothing
    }

    /**
     * Hook wired by initTitleBar to the list icon's click.
     */
    protected void goToHistoryList(View v) {
        //do nothing
    }

    /**
     * Hook wired by initTitleBar to the share icon's click.
     */
    protected void goToShare(View v) {
        //do nothing
    }

    /**
     * Hook wired by initTitleBar to the set button's click.
     */
    protected void goToSportSet(View v) {
        //do nothing
    }

    /**
     * Hook wired by initTitleBar to the right title button, whether it shows text or an icon.
     */
    protected void onClickTitleBarButton(View v) {
        //do nothing
    }

    /**
     * Hook wired to the whole back region. initTitleBarMain reuses that region as a profile
     * button, so the same hook receives those clicks.
     */
    protected void onTitleBackClick(View v) {
        //do nothing
    }

    /**
     * An empty right text plus icon id -1 keeps the right button GONE. The back region is also
     * hidden, because hadBackBtn is false, even though a back label is passed.
     */
    protected void initTitleBarWithoutIcon(boolean isTabBar, String titleText) {
        initTitleBar(isTabBar, titleText, "", -1, getString(R.string.back),
                false, false, false, false, false, false);
    }

    /**
     * Shows a text right button without a back button. When isPickTeacher is true, fixed resource
     * colors are used instead of theme colors.
     */
    protected void initTitleBarWithRightBtn(boolean isTabBar, boolean isPickTeacher, String titleText, String rightBtnText) {
        initTitleBar(isTabBar, titleText, rightBtnText, -1,
                getString(R.string.back), false, false, false, false, false, isPickTeacher);
    }

    /**
     * Right-button text is null, so the button is visible only when rightBtnIconId is above 0.
     * initTitleBar first sizes the icon button to 30dp, and this method then overwrites that size
     * with iconSizeDp; for example, 24 gives the pixel size dp2px returns for 24dp.
     */
    protected void initTitleBarWithBackAndRightBtn(boolean isTabBar, String titleText, int rightBtnIconId, int iconSizeDp) {
        initTitleBar(isTabBar, titleText, null, rightBtnIconId,
                getString(R.string.back), false, false, false, false, true, false);
        Button rightBtn = getTitleRightBtn();
        if (rightBtn != null) {
            int btnSize = commonfun.dp2px(getResources(), iconSizeDp);
            ViewGroup.LayoutParams params = rightBtn.getLayoutParams();
            params.width = btnSize;
            params.height = btnSize;
        }
    }

    /**
     * Same as the four-argument form, with the default back label.
     */
    protected void initTitleBarWithBackAndRightBtn(boolean isTabBar, String titleText, String rightBtnText) {
        initTitleBarWithBackAndRightBtn(isTabBar, titleText, rightBtnText, getString(R.string.back));
    }

    /**
     * Text right button plus a back button carrying a caller-chosen label.
     */
    protected void initTitleBarWithBackAndRightBtn(boolean isTabBar, String titleText, String rightBtnText, String backBtnText) {
        initTitleBar(isTabBar, titleText, rightBtnText, -1,
                backBtnText, false, false, false, false, true, false);
    }

    /**
     * Back button only; isPickTeacher defaults to false, so theme colors apply.
     */
    protected void initTitleBarWithBackBtn(boolean isTabBar, String titleText) {
        initTitleBarWithBackBtn(isTabBar, titleText, false);
    }

    /**
     * An empty right text and icon -1 hide the right button, leaving only the title and the back
     * region.
     */
    protected void initTitleBarWithBackBtn(boolean isTabBar, String titleText, boolean isPickTeacher) {
        initTitleBar(isTabBar, titleText, "", -1,
                getString(R.string.back), false, false, false, false, true, isPickTeacher);
    }

    /**
     * Without a QR button the icon id is 0, and with an empty text initTitleBar sets the right
     * button GONE. The styling below still runs on that hidden button whenever the view exists.
     */
    protected void initTitleBarMain(boolean isTabBar, String titleText, boolean hasQRCodeBtn) {
        initTitleBar(isTabBar, titleText, "", hasQRCodeBtn ? R.drawable.btn_qrcode : 0,
                getString(R.string.back), false, false, false, false, true, false);

        CustomThemeHelper customTheme = CustomThemeHelper.getInstance();
        //set qrcode button
        Button btnQRCode = getTitleRightBtn();
        if (btnQRCode != null) {
            // Both bitmaps come from theme keys, with resource drawables as fallbacks.
            Drawable normalDrawable = new BitmapDrawable(getResources(), customTheme.getBitmap("titleIcon_QR_Unselect", R.drawable.btn_qrcode));
            Drawable selectDrawable = new BitmapDrawable(getResources(), customTheme.getBitmap("titleIcon_QR_Select", R.drawable.btn_qrcode_click));
            StateListDrawable stateListDrawable = new StateListDrawable();
            // StateListDrawable picks the first state set that matches. The empty set matches
            // everything, so it must stay last or pressed and focused images would never show.
            stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, selectDrawable);
            stateListDrawable.addState(new int[] {android.R.attr.state_focused}, selectDrawable);
            stateListDrawable.addState(new int[] { }, normalDrawable);
            btnQRCode.setBackground(stateListDrawable);

            ViewGroup.LayoutParams params = btnQRCode.getLayoutParams();
            if (params instanceof RelativeLayout.LayoutParams) {
                int btnSize = commonfun.dp2px(getResources(), 30);
                RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) params;
                // The 40 end margin is passed straight as pixels, while the size goes through
                // dp2px for 30dp.
                rlParams.setMarginEnd(40);
                params.width = btnSize;
                params.height = btnSize;
            }
        }
        //set back button
        View backBtn = findViewById(R.id.rl_btnback);
        if (backBtn != null) {
            TextView tvBack = backBtn.findViewById(R.id.tv_back);
            if (tvBack != null) {
                tvBack.setText("");
            }
            ImageView ivBack = backBtn.findViewById(R.id.iv_back);
            if (ivBack != null) {
                Drawable normalDrawable = new BitmapDrawable(getResources(), customTheme.getBitmap("titleIcon_Profile_Unselect", R.drawable.btn_profile));
                Drawable selectDrawable = new BitmapDrawable(getResources(), customTheme.getBitmap("titleIcon_Profile_Select", R.drawable.btn_profile_click));
                StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, selectDrawable);
                stateListDrawable.addState(new int[] {android.R.attr.state_focused}, selectDrawable);
                stateListDrawable.addState(new int[] { }, normalDrawable);
                ivBack.setImageDrawable(stateListDrawable);

                ViewGroup.LayoutParams params = ivBack.getLayoutParams();
                if (params instanceof RelativeLayout.LayoutParams) {
                    int btnSize = commonfun.dp2px(getResources(), 30);
                    RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) params;
                    rlParams.setMarginStart(40);
                    params.width = btnSize;
                    params.height = btnSize;
                }
            }
        }
    }

    /**
     * Public eight-flag form. It fixes the icon to -1, the back label to the default and
     * isPickTeacher to false.
     */
    protected void initTitleBar(boolean isTabBar, String titleText, String rightBtnText,
                                boolean showListBtn, boolean hasListThreeBtn, boolean hasSetBtn, boolean hasSportShare, boolean hadBackBtn) {
        initTitleBar(isTabBar, titleText, rightBtnText, -1, getString(R.string.back),
                showListBtn, hasListThreeBtn, hasSetBtn, hasSportShare, hadBackBtn, false);
    }

    /**
     * Central builder. Every view lookup is null-checked, so layouts missing some title parts
     * still work. Each call reassigns listeners, visibility and images, so calling it again fully
     * re-applies the bar.
     */
    private void initTitleBar(boolean isTabBar, String titleText, String rightBtnText, int rightBtnIconId, String backBtnText,
                              boolean showListBtn, boolean hasListThreeBtn, boolean hasSetBtn, boolean hasSportShare, boolean hadBackBtn, boolean isPickTeacher) {
        // setFeatureInt installs the custom title layout. This takes effect only if the window
        // requested FEATURE_CUSTOM_TITLE before its content view was set.
        if (isTabBar) {
            this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_new);
        }
        View rlTitleBar = findViewById(R.id.rlTitleBarNew);
        if (rlTitleBar != null) {
            // isPickTeacher forces the fixed resource color; otherwise the theme color from
            // getTitleBackgroundColor is used.
            rlTitleBar.setBackgroundColor(isPickTeacher ? ContextCompat.getColor(this, R.color.theme_title_bg_color) : getTitleBackgroundColor());
        }

        // This single color is reused for the title, the text right button, the set button and the
        // back label.
        int titleTextColor = isPickTeacher ? ContextCompat.getColor(this, R.color.theme_title_text_color) : CustomThemeHelper.getInstance().getColor("color_title_text", ContextCompat.getColor(this, R.color.theme_title_text_color));

        TextView title = findViewById(R.id.textView1);
        if (title != null) {
            title.setVisibility(View.VISIBLE);
            title.setText(titleText);
            title.setTextColor(titleTextColor);
        }

        ImageView ivChart = findViewById(R.id.ivChart);
        if (ivChart != null) {
            ivChart.setOnClickListener(this::goToChartActivity);
            ivChart.setVisibility(showListBtn ? View.VISIBLE : View.GONE);
            ivChart.setImageBitmap(CustomThemeHelper.getInstance().getBitmap("titleIcon_Chart", R.drawable.btn_chart));
        }

        ImageView ivList = findViewById(R.id.ivList);
        if (ivList != null) {
            ivList.setOnClickListener(this::goToHistoryList);
            ivList.setVisibility(hasListThreeBtn ? View.VISIBLE : View.GONE);
            ivList.setImageBitmap(CustomThemeHelper.getInstance().getBitmap("titleIcon_List", R.drawable.btn_list));
        }

        Button titleBtn = findViewById(R.id.btnTitle);
        if (titleBtn != null) {
            titleBtn.setOnClickListener(this::onClickTitleBarButton);
            // Visible if an icon id is positive or the text is non-empty. For example, icon -1
            // with text "" is GONE, and icon 0 with text "" is GONE.
            titleBtn.setVisibility(rightBtnIconId > 0 || (rightBtnText != null && rightBtnText.length() > 0) ? View.VISIBLE : View.GONE);
            // When both an icon and text are given, the icon wins: the text is cleared and the
            // icon becomes the background of a 30dp square.
            if (rightBtnIconId > 0) {
                titleBtn.setText("");
                titleBtn.setBackgroundResource(rightBtnIconId);
                ViewGroup.LayoutParams params = titleBtn.getLayoutParams();
                if (params instanceof RelativeLayout.LayoutParams) {
                    int btnSize = commonfun.dp2px(getResources(), 30);
                    RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) params;
                    rlParams.setMarginEnd(40);
                    params.width = btnSize;
                    params.height = btnSize;
                }
            } else {
                // The text path keeps the button's existing size and background and only sets text
                // and color.
                titleBtn.setTextColor(titleTextColor);
                titleBtn.setText(rightBtnText);
            }
        }

        Button btnSet = findViewById(R.id.btnSet);
        if (btnSet != null) {
            btnSet.setOnClickListener(this::goToSportSet);
            btnSet.setVisibility(hasSetBtn ? View.VISIBLE : View.GONE);
            btnSet.setTextColor(titleTextColor);
        }

        ImageView iv_btnshare = findViewById(R.id.ivShare);
        if (iv_btnshare != null) {
            iv_btnshare.setOnClickListener(this::goToShare);
            iv_btnshare.setVisibility(hasSportShare ? View.VISIBLE : View.GONE);
            iv_btnshare.setImageBitmap(CustomThemeHelper.getInstance().getBitmap("titleIcon_Share", R.drawable.icon_share));
        }

        View regionBackButton = findViewById(R.id.rl_btnback);
        if (regionBackButton != null) {
            regionBackButton.setOnClickListener(this::onTitleBackClick);
            regionBackButton.setVisibility(hadBackBtn ? View.VISIBLE : View.GONE);

            // iv_back is found from the activity root rather than from regionBackButton, so the
            // first match in the whole layout is used.
            ImageView imageBack = findViewById(R.id.iv_back);
            if (imageBack != null) {
                // isPickTeacher uses the plain arrow resource; otherwise a themed bitmap is used,
                // with the arrow as fallback.
                if (isPickTeacher) {
                    imageBack.setImageResource(R.drawable.arrow_left);
                } else {
                    imageBack.setImageBitmap(CustomThemeHelper.getInstance().getBitmap("titleIcon_back", R.drawable.arrow_left));
                }
            }

            TextView tv_back = regionBackButton.findViewById(R.id.tv_back);
            if (tv_back != null) {
                tv_back.setText(backBtnText);
                tv_back.setTextColor(titleTextColor);
            }
        }
    }

    /**
     * Changes only the text; it does not reapply the title color.
     */
    protected void updateTitleName(String strText) {
        TextView tv_title = findViewById(R.id.textView1);
        if (tv_title != null) {
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText(strText);
        }
    }

    /**
     * The size is set in dp units, so the title ignores any font scaling.
     */
    protected void updateTitleSize(int dpSize) {
        TextView tv_title = findViewById(R.id.textView1);
        if (tv_title != null) {
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
        }
    }

    /**
     * Returns null when the current layout has no btnTitle view, for example before the custom
     * title is installed.
     */
    protected Button getTitleRightBtn() {
        return findViewById(R.id.btnTitle);
    }

    protected void updateTitleListIcon(Bitmap bitmap) {
        ImageView ivList = findViewById(R.id.ivList);
        if (ivList != null) {
            ivList.setImageBitmap(bitmap);
        }
    }

    protected View getTitleShareView() {
        return findViewById(R.id.ivShare);
    }

    protected Button getTitleSetBtn() {
        return findViewById(R.id.btnSet);
    }

    /**
     * Theme color for the title background, falling back to the theme_title_bg_color resource.
     */
    protected int getTitleBackgroundColor() {
        return CustomThemeHelper.getInstance().getColor("color_title_background", ContextCompat.getColor(this, R.color.theme_title_bg_color));
    }

    /**
     * Applies theme subtitle background and text colors to the given view, with resource colors as
     * fallbacks.
     */
    protected void initSubTitleStyle(TextView textView) {
        CustomThemeHelper customTheme = CustomThemeHelper.getInstance();
        int bgColor = customTheme.getColor("color_subtitle_background", ContextCompat.getColor(this, R.color.theme_subtitle_bg_color));
        int textColor = customTheme.getColor("color_subtitle_text", ContextCompat.getColor(this, R.color.theme_subtitle_text_color));
        textView.setBackgroundColor(bgColor);
        textView.setTextColor(textColor);
    }

    /**
     * Each tab handler starts its target and then finishes this activity, so switching tabs
     * replaces the current screen rather than stacking screens.
     */
    public void goToTabMe(View v) {
        Intent intent = new Intent();
        intent.setClass(this, me_main.class);
        startActivity(intent);
        finish();
    }

    public void goToTabPoints(View v) {
        // Bumps the static counter MyMainPage.wvCount before leaving; the shop tab does the same.
        MyMainPage.wvCount += 1;
        Intent intent = new Intent();
        intent.setClass(this, PointDetailActivity.class);
        startActivity(intent);
        finish();
    }

    public void goToTabShop(View v) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty ShopUrl, which logoutAndClearData also writes, shows the unsupported-shop
        // dialog and returns before the counter is bumped.
        String shopUrl = settings.getString("ShopUrl", "");
        if(shopUrl.equals("")){
            showMessageDialog(getString(R.string.shop_not_support));
            return;
        }

        MyMainPage.wvCount += 1;
        Context context = MainActivity.this;
        // The context is this activity, so the cast always succeeds. Without a network, only a
        // toast is shown.
        if (commonfun.haveInternet((android.app.Activity) context)) {
            String newMemo = dbHelper.getSerialNo();
            // The comparison is made on the literal, so a null serial falls to the in-app branch.
            // A match opens an external viewer for the fixed address and leaves this activity
            // running; any other value opens ShopActivity and finishes this one.
            if ("1a37cf30".equals(newMemo)) {
                //注意外加 https://
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("https://shop.example/store/");
                intent.setData(content_url);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ShopActivity.class);
                startActivity(intent);
                finish();
            }
        } else {
            Toast.makeText(context, getResources().getString(R.string.network_not_connect), Toast.LENGTH_LONG).show();
        }
    }

    public void goToTabMenu(View v) {
        Intent intent = new Intent();
        intent.setClass(this, MyMainPage.class);
        startActivity(intent);
        finish();
    }

    public void goToTabSport(View v) {
        Intent intent = new Intent(this, NewOrEditSportRecord.class);
        // "NewOrEdit" set to true is passed to the record screen; goToTabMeasure sends the same
        // flag through a Bundle.
        intent.putExtra("NewOrEdit", true);
        startActivity(intent);
        finish();
    }

    public void goToTabMeal(View v) {
        Intent intent = new Intent(this, NewOrEditMealRecord.class);
        intent.putExtra("NewOrEdit", true);
        startActivity(intent);
        finish();
    }

    public void goToTabMeasure(View v) {
        // Putting the flag in a Bundle and adding it with putExtras gives the same extra as
        // putExtra does in the sport and meal handlers.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("NewOrEdit", true);
        intent.putExtras(bundle);
        intent.setClass(this, wgt_add.class);
        startActivity(intent);
        finish();
    }

    /**
     * setToDefaults sets fontScale to 1.0, so app text stops following the system font-size
     * setting.
     */
    private void keepFontSize() {
        Resources res = getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    protected void initBottomTabBar(LinearLayout parentLayout) {
        // Adds the tab bar with no tab highlighted.
        initBottomTabBar(parentLayout, NONE);
    }

    /**
     * The layout is looked up by name. Each call appends another footer to parentLayout, and the
     * findViewById calls below return the first matching tab views, so this should run once per
     * layout.
     */
    protected void initBottomTabBar(LinearLayout parentLayout, int selectedMenu) {
        int layout_id = this.getResources().getIdentifier("tab_bar_new", "layout", getPackageName());
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footView = layoutInflater.inflate(layout_id, null);
        // The footer is added at the end of parentLayout, full width and wrapped height.
        parentLayout.addView(footView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        CustomThemeHelper customThemeHelper = CustomThemeHelper.getInstance();
        // One text color is used for every label; only the icons switch between selected and
        // unselected.
        int textColor = customThemeHelper.getColor("color_bottom_tab_bar_text", ContextCompat.getColor(this, R.color.tab_bar_text_color));

        ImageView iv_me = findViewById(R.id.tab_image_me);
        if (iv_me != null) {
            // The pattern repeats for all seven tabs: the tab whose constant equals selectedMenu
            // gets its Select theme bitmap, and the rest get Unselect. For example, passing WEIGHT
            // highlights only tab_image_measure.
            if (selectedMenu == ME) {
                iv_me.setImageBitmap(customThemeHelper.getBitmap("bottomTabBar_Me_Select", R.drawable.tabbar_main_selected));
            } else {
                iv_me.setImageBitmap(customThemeHelper.getBitmap("bottomTabBar_Me_Unselect", R.drawable.tabbar_main_unselected));
            }
        }
        TextView tv_me = findViewById(R.id.tab_txt_me);
        if (tv_me != null) {
            tv_me.setTextColor(textColor);
        }

        ImageView iv_measure = findViewById(R.id.tab_image_measure);
        if (iv_measure != null) {
            if (selectedMenu == WEIGHT) {
                iv_measure.setImageBitmap(customThemeHelper.getBitmap("bottomTabBar_Weight_Select", R.drawable.tabbar_measure_selected));
            } else {
                iv_measure.setImageBitmap(customThemeHelper.getBitmap("bottomTabBar_Weight_Unselect", R.drawable.tabbar_measure_unselected));
            }
        }
        TextView tv_measure = findViewById(R.id.tab_txt_measure);
        if (tv_measure != null) {
            tv_measure.setTextColor(textColor);
        }

        ImageView iv_sport = findViewById(R.id.tab_image_sport);
        if (iv_sport != null) {
            if (selectedMenu == SPORT) {
                iv_sport.setImageBitmap(customThemeHelper.getBitmap("bottomTabBar_Sport_Select", R.drawable.tabbar_sport_selected));
            } else {
                iv_sport.setImageBitmap(customThemeHelper.getBitmap("bottomTabBar_Sport_Unselect", R.drawable.tabbar_sport_unselected));
            }
        }
        TextView tv_sport = findViewById(R.id.tab_txt_sport);
        if (tv_sport != null) {
            tv_sport.setTextColor(textColor);
        }

        ImageView iv_meal = findViewById(R.id.tab_image_meal);
        if (iv_meal != null) {
            if (selectedMenu == MEAL) {
                iv_meal.setImageBitmap(customThemeHelper.getBitmap("bottomTabBar_Meal_Select", R.drawable.tabbar_meal_selected));
            } else {
                iv_meal.setImageBitmap(customThemeHelper.getBitmap("bottomTabBar_Meal_Unselect", R.drawable.tabbar_meal_unselected));
            }
        }
        TextView tv_meal = findViewById(R.id.tab_txt_meal);
        if (tv_meal != null) {
            tv_meal.setTextColor(textColor);
        }

        ImageView iv_menu = findViewById(R.id.tab_image_menu);
        if (iv_menu != null) {
            if (selectedMenu == HOME) {
                iv_menu.setImageBitmap(customThemeHelper.getBitmap("bottomTabBar_Home_Select", R.drawable.tabbar_menu_selected));
            } else {
                iv_menu.setImageBitmap(customThemeHelper.getBitmap("bottomTabBar_Home_Unselect", R.drawable.tabbar_menu_unselected));
            }
        }
        TextView tv_menu = findViewById(R.id.tab_txt_menu);
        if (tv_menu != null) {
            tv_menu.setTextColor(textColor);
        }

        ImageView iv_point = findViewById(R.id.tab_image_points);
        if (iv_point != null) {
            if (selectedMenu == POINT) {
                iv_point.setImageBitmap(customThemeHelper.getBitmap("bottomTabBar_Point_Select", R.drawable.tabbar_points_selected));
            } else {
                iv_point.setImageBitmap(customThemeHelper.getBitmap("bottomTabBar_Point_Unselect", R.drawable.tabbar_points_unselected));
            }
        }
        TextView tv_point = findViewById(R.id.tab_txt_points);
        if (tv_point != null) {
            tv_point.setTextColor(textColor);
        }

        ImageView iv_shop = findViewById(R.id.tab_image_shop);
        if (iv_shop != null) {
            if (selectedMenu == SHOP) {
                iv_shop.setImageBitmap(customThemeHelper.getBitmap("bottomTabBar_Shop_Select", R.drawable.tabbar_shop_selected));
            } else {
                iv_shop.setImageBitmap(customThemeHelper.getBitmap("bottomTabBar_Shop_Unselect", R.drawable.tabbar_shop_unselected));
            }
        }
        TextView tv_shop = findViewById(R.id.tab_txt_shop);
        if (tv_shop != null) {
            tv_shop.setTextColor(textColor);
        }
    }

    /**
     * Order of steps: stop the data-receive service, close any device connection, clear the stored
     * registration id, log the user out, reset preferences and then clear cookies.
     */
    protected void logoutAndClearData() {
        CommonFunction.stopBleDataReceiveService(this);
        //disconnect current connected device
        if (isGSH420ServiceRunning() && gsh420_Service != null) {
            gsh420_Service.close();
        }
        //clear c2dm id
        dbHelper.InsertC2DMRegId("");
        dbHelper.logoutUser();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // Sleep hours reset to 21 and 9, ECG settings to -1, and session cookies and ShopUrl to
        // empty; the empty ShopUrl makes goToTabShop show its unsupported dialog.
        settings.edit().putInt("PREF_SLEEP_START", 21)
                .putInt("PREF_SLEEP_END", 9)
                .putBoolean("sport_target_downloaded", false)
                .putInt("PREF_ECG_BATTERY_LEVEL", -1)
                .putInt("PREF_ECG_HISTORY_ROW_VERSION_FLAG", 0)
                .putInt("PREF_ECG_INHALE_SEC", -1)
                .putInt("PREF_ECG_ASPIRATE_SEC", -1)
                .putInt("PREF_ECG_CYCLES", -1)
                .putInt("PREF_ECG_HOLD_BGM", -1)
                .putInt("PREF_ECG_HOLD_BEEP", -1)
                .putString("Cookie_ASPXANONYMOUS", "")
                .putString("Cookie_DOTNETNUKE", "")
                .putLong("Cookie_Expires_Timestamp", 0)
                .putString("ShopUrl", "")
                .apply();
        //登出時清除 cookie
        ClearCookies();
    }

    /**
     * Holds the logout dialog so userLogoutAndShowDialog can skip showing a second one while the
     * first is visible.
     */
    private AlertDialog userLogoutDialog = null;

    protected boolean isGSH420ServiceRunning() {
        return CalneZa_GSH420R_DataReceive_Service.isServiceRunning();
    }

    /**
     * Assigned in onServiceConnected. It stays set after onServiceDisconnected, because that
     * callback does nothing.
     */
    protected CalneZa_GSH420R_DataReceive_Service gsh420_Service;

    protected void bindGSH420Service() {
        // BIND_AUTO_CREATE starts the service if needed. The connection is asynchronous, so
        // gsh420_Service is still null right after this returns.
        bindService(new Intent(this, CalneZa_GSH420R_DataReceive_Service.class), serviceConnection, BIND_AUTO_CREATE);
    }

    protected void unbindGSH420Service() {
        try {
            // unbindService throws when this activity is not bound; that exception is caught and
            // printed, so calling this without a prior bind is harmless.
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            //回傳建立的連線，藉由此物件可操控Service的功能
            gsh420_Service = ((CalneZa_GSH420R_DataReceive_Service.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    private void ClearCookies() {
        // Null callbacks mean no completion is awaited. flush then writes the cookie store's
        // current state to persistent storage.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().removeSessionCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * The dialog cannot be dismissed by a back press or an outside touch; only the submit button
     * closes it, and that button has no listener of its own.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.center_text_dialog, null);
        dialog.setView(v);
        TextView dialogMessage = v.findViewById(R.id.tvMessage);
        dialogMessage.setText(message);
        // Set up the buttons
        dialog.setPositiveButton(R.string.submit, null);

        AlertDialog alertDialog = dialog.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Each of the three separate stores below sits in its own try, so a failure in one still lets
     * the others and the later preference resets run. The dbHelper calls are not wrapped, so their
     * exceptions stop the whole method.
     */
    protected void deletePreviousUserData(PermissionRequestHelper permissionHelper) {
        permissionHelper.clearSharedPreferences();
        dbHelper.deleteUserData();

        try {
            ECGHRRecordDataSource database = new ECGHRRecordDataSource(MainActivity.this);
            database.deleteAllData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            DatabaseProvider.getInstance().getTemperatureDao().deleteAllTable();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            DatabaseProvider.getInstance().getWristbandDao().deleteTable();
        } catch (Exception e) {
            e.printStackTrace();
        }

        dbHelper.resetMealLimit();

        // Mode 0 is MODE_PRIVATE; the whole preference file is cleared.
        SharedPreferences settings = getSharedPreferences("GSH420_SET", 0);
        settings.edit().clear().apply();

        // Each edit below is applied separately. Together they return login-time flags,
        // device-info keys and temporary activity values to their initial state.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // 重置學習狀態
        defaultPrefs.edit().putBoolean("PREF_SCALE_LEARNED", false).apply();
        defaultPrefs.edit().putBoolean(IS_PHONE_INFO_UPDATE, false).apply();
        defaultPrefs.edit().putString(CURRENT_APP_VERSION, "").apply();
        defaultPrefs.edit().putString(PHONE_OS_VERSION, "").apply();
        defaultPrefs.edit().putString(PHONE_BRAND, "").apply();
        defaultPrefs.edit().putString(PHONE_MODEL, "").apply();
        defaultPrefs.edit().putBoolean("SlpAnalyzeReferenceHrEn", true).apply(); // 將睡眠分析使用心率開關設為預設值
        defaultPrefs.edit().putString("Steps_temp", "")
                .putString("ExerciseTime_temp", "")
                .putString("Calories_temp", "")
                .putString("Distance_temp", "")
                .putString("HeartRate_temp", "")
                .putString("HeartRateTime_temp", "")
                .apply();
        defaultPrefs.edit().putBoolean("loginConfirmPersonalInfo", false).apply();

        SharedPreferences myPref = getSharedPreferences(
                ProgramMessageActivity.prefProgramMsgFileName,
                Context.MODE_PRIVATE);
        // Clears the has-news flag in the program-message preference file.
        myPref.edit().putBoolean(ProgramMessageActivity.prefProgramMsgHasNews, false)
                .apply();

        // Clears the stored measurement-unit choices.
        SharedPreferences measureUnitPref = getSharedPreferences("MeasureUnit", 0);
        measureUnitPref.edit().clear().apply();
    }

    /**
     * synchronized plus the isShowing check stop a second logout dialog from appearing. An early
     * return also skips the repeated logoutUser call.
     */
    protected synchronized void userLogoutAndShowDialog() {
        if (userLogoutDialog != null && userLogoutDialog.isShowing()) {
            return;
        }

        // The user is logged out before the dialog appears, so the session is already gone while
        // the message is shown.
        dbHelper.logoutUser();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.center_text_dialog, null);
        dialog.setView(v);
        TextView dialogMessage = v.findViewById(R.id.tvMessage);
        dialogMessage.setText(getString(R.string.cert_error));
        // Set up the buttons
        dialog.setPositiveButton(R.string.submit, (dialog2, which) -> {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, login.class);
            startActivity(intent);
            finish();
        });
        // The dialog is kept in a field so the guard above can see it. Its only button opens the
        // login screen and finishes this activity.
        userLogoutDialog = dialog.create();
        userLogoutDialog.setCanceledOnTouchOutside(false);
        userLogoutDialog.setCancelable(false);
        userLogoutDialog.show();
    }
}
