/*
 * Lets the user enter a new exercise record or edit a stored one: date and time, sport item,
 * duration or step count, computed calories, a remark and up to nine photos. It saves the record
 * to the local database and can also upload it or copy the photos to the device gallery. onCreate
 * reads the NewOrEdit extra, loads the user's weight and height for the calorie formulas, and
 * builds a pager. The pager's first page is the form; a second page with a weekly pie chart of
 * calories spread over muscle groups is added only in new mode when such data exists. Picker
 * dialogs and the step-count watcher write the static selection fields and the shared calorie
 * value, which combineAndUploadSportRecordData reads when saving. Uploading runs as a chain of
 * services whose results arrive as broadcasts, and it ends by restarting this screen or opening
 * the sport calendar with a message.
 */
package tw.com.lanritro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.zendarel.entity.CommonFunction;
import com.zendarel.entity.FileProvider;
import com.zendarel.service.SportRecordJsonUploadService;
import com.zendarel.service.SportRecordUploadService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.GetDateTimeUtil;
import com.zendarel.utility.MainActivity;
import com.zendarel.utility.MyGridView;
import com.zendarel.utility.MyViewPagerAdapter;
import com.zendarel.utility.SportImageAdapter;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.landaNix.picker.DateTimePicker;
import com.landaNix.picker.ItemPicker;
import com.landaNix.picker.TimePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.commonlibrary.helper.PhotoRequestHelper;
import tw.com.meldarix.wghserieslibrary.entity.SportClass;
import tw.com.meldarix.wghserieslibrary.entity.SportItem;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;
import tw.com.lanleto.R;

public class NewOrEditSportRecord extends MainActivity implements ViewPager.OnPageChangeListener {
    private final String TAG = NewOrEditSportRecord.class.getSimpleName();

    /**
     * Hours and minutes of the chosen duration as decimal strings, in that order. Every reader
     * parses them with Integer.parseInt, so both slots must hold digits before any duration is
     * computed; onCreate fills them with "0" in new mode and for step records. Being static, they
     * are shared by every instance of this screen.
     */
    private static final String[] times = new String[2];

    /**
     * Broadcast actions the service results arrive on; registerFilter listens for each with the
     * default category, and only broadcasts from this app are received.
     */
    public static final String UploadSportRecordService = "WowGoHealth_UPLOAD_SPORT_RECORD_SERVICE";
    public static final String GetSportItemService = "WowGoHealth_GET_SPORT_ITEM_SERVICE";

    /**
     * Class codes paired by index with sportClassNameR; getRealClassName looks a code up here and
     * returns the string resource at the same position.
     */
    public static String[] sportClassID = {"700", "703", "706", "707", "704", "701", "702", "708"};
    public static int[] sportClassNameR = {R.string.water_exercise, R.string.ball_exercise,
            R.string.indoor_exercise, R.string.home_work, R.string.dance_gymnastic,
            R.string.outdoor_exercise, R.string.gym_exercise, R.string.stepmeter};

    /**
     * Item codes paired by index with sportItemNameR, so adding an item means adding both entries
     * at the same position. "419" is the step-meter item, which the form records as a step count
     * instead of a duration.
     */
    public static String[] sportItemID = {"306", "321", "331", "404", "416", "417", "341", "332",
            "322", "307", "357", "310", "301", "342", "412", "414", "415", "343", "302", "311",
            "323", "324", "333", "304", "305", "358", "344", "345", "351", "409", "359", "360",
            "334", "410", "326", "387", "346", "347", "388", "352", "361", "362", "320", "389",
            "348", "393", "394", "328", "349", "390", "363", "364", "325", "391", "330", "413",
            "392", "365", "377", "355", "356", "378", "379", "397", "399", "380", "381", "382",
            "383", "384", "385", "419", "420", "2019"};
    public static int[] sportItemNameR = {R.string.push_up, R.string.basketball, R.string.walk,
            R.string.home_work, R.string.high_pressure_dance, R.string.aerobics, R.string.freestyle,
            R.string.walk_fast, R.string.baseball, R.string.sit_up, R.string.yoga, R.string.dancing,
            R.string.stairs, R.string.breaststroke, R.string.jog, R.string.high_pressure_dance,
            R.string.aerobics, R.string.butterfly, R.string.cross_country_jog,
            R.string.folk_dance, R.string.billiards, R.string.golf, R.string.stretch,
            R.string.jump_rope, R.string.hiking, R.string.water_oxygen, R.string.backstroke,
            R.string.doggy_paddle, R.string.mountain_climbing, R.string.fix_bike,
            R.string.climb_stair_machine, R.string.elliptical, R.string.bike, R.string.pull_up,
            R.string.badminton, R.string.yuan_chi_dance, R.string.surf, R.string.diving,
            R.string.taijiquan, R.string.rock_climbing, R.string.row_machine,
            R.string.muscle_dance, R.string.tennis, R.string.qigong, R.string.snorkel,
            R.string.skate_board, R.string.frisbee, R.string.table_tennis,
            R.string.water_skiing, R.string.wai_tan, R.string.circular_trainng,
            R.string.weight_training, R.string.volley_ball, R.string.eight_pieces_brocade,
            R.string.glidewheel, R.string.soccer, R.string.ice_skating, R.string.barbell,
            R.string.bowling, R.string.skiing, R.string.sled, R.string.dodge_ball,
            R.string.boat_ball, R.string.horse_riding, R.string.hang_gliding,
            R.string.squash_rackets, R.string.handball, R.string.squash, R.string.croquet,
            R.string.waterball, R.string.woodball, R.string.stepmeter, R.string.smart_band, R.string.sleep};

    /**
     * True when creating a new record, false when editing the one named by the "sportRecordId"
     * extra; the extra defaults to true. It chooses the save path, the pages shown and where Back
     * and onBackPressed go.
     */
    private boolean NewOrEdit;
    /**
     * Set by the save dialog: false only for the button that also copies the record's photos into
     * the device gallery.
     */
    private boolean deletePic = true;

    /**
     * The record being edited, loaded in onCreate; it stays null in new mode and is modified in
     * place and written back on save.
     */
    private SportRecord SelectedSpt = null;

    /**
     * Positions of the chosen class and of the item within that class in the picker arrays, so the
     * picker reopens on the current choice.
     */
    private static int select_spType;
    private static int select_spItem;
    /**
     * Code and display name of the chosen item. The code selects the calorie coefficient and
     * whether the step or the duration row is shown; it stays "" until an item is picked or
     * loaded.
     */
    private static String selected_sport_item_code = "";
    private static String selected_sport_item_name = "";

    /**
     * Picker data built by setSportDataForWheel: one entry per class, and for each class parallel
     * arrays of item codes and display names, so [class][item] in the code array matches the same
     * cell in the name array.
     */
    private String[] arrSportTypeCode;
    private String[] arrSportTypeName;
    private String[][] arrSportItemCode;
    private String[][] arrSportItemName;

    /**
     * Body weight and height used by the calorie formulas; onCreate falls back to 60 and 170 when
     * the database stores "0".
     */
    private static float currentWeight;
    private static float currentHeight;
    /**
     * Last computed or loaded calorie value. updateCalorie only displays a value, while this field
     * is what gets saved.
     */
    private static float calorie;

    private ViewPager mViewPager;
    private MyGridView mGridMain;

    /**
     * Cursor date for the chart page. getStartEndDate moves it while computing a range, and
     * loadChart then moves it on to the start of the following range.
     */
    private Calendar resultCalendar;

    private ProgressDialog progressDialog;

    private Button titleRightBtn;
    private View titleShareView;

    /**
     * Photo bytes in display order; grid positions and delete indexes refer to this list, and save
     * copies its first nine entries into the record's nine image slots.
     */
    private final List<byte[]> listBtImages = new ArrayList<>();

    private View view1, view2;

    private Button btnLeft, btnRight;
    private Drawable selectDrawable, unselectDrawable;
    private int selectTextColor, unselectTextColor;
    private PieChart pieChart;
    private TextView noDataTv, dateTv;

    /**
     * Span of the chart range; setBioFitData is the only place that changes it, and it sets
     * WEEK_MODE.
     */
    private enum ActionMode {
        DAY_MODE,
        WEEK_MODE,
        MONTH_MODE
    }

    private TextView sportPictureNumText;

    private TextView dateTimeText;

    private TextView sportItemText;

    private TextView sportTimeText;

    private EditText sportStepText;

    private TextView consumeCalories;

    private EditText textRemark;

    private ActionMode currentMode = ActionMode.DAY_MODE;
    /**
     * Fixed to Locale.US so the "yyyy/MM/dd" strings passed to the chart query keep Western digits
     * whatever the device language is.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    private String strStartDate;
    private String strEndDate;

    private PhotoRequestHelper photoRequestHelper;
    private PermissionRequestHelper permissionRequestHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView installs the layout;
        // the returned flag is passed on to initTitleBar.
        boolean requestCusTom = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.sport_manager);

        try {
            calorie = 0;
            // A missing extra counts as new mode.
            NewOrEdit = getIntent().getBooleanExtra("NewOrEdit", true);

            // The database returns weight and height as strings; "0" is treated as unset and
            // replaced by the default before parsing.
            String w = dbHelper.getUserWeight(userinfo.getUserId());
            setUserCurrentWeight(w.equals("0") ? "60" : w);
            String h = dbHelper.getUserHeight(userinfo.getUserId());
            setUserCurrentHeight(h.equals("0") ? "170" : h);

            // Runs before any calorie is computed, so the step-meter coefficient is already
            // updated when the form first uses it.
            fix419();

            setActionBar(requestCusTom, NewOrEdit);
            setTabView();
            setNotUploadCount();

            // Order matters: setViewPager inflates view1 and view2, initViews looks up widgets
            // inside them, and registerFilter must run before any upload can broadcast a result.
            setViewPager();
            initViews();
            initSwitchBar();
            registerFilter();

            // Without stored classes the picker arrays stay null and the edit-mode lookup below
            // has nothing to search.
            SportClass[] scs = dbHelper.getAllSportClass();
            if (scs != null) setSportDataForWheel(scs);

            try {
                // Opens the photo maintenance screen with the tapped bytes and their position;
                // that position comes back as the index in the image-delete broadcast.
                mGridMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        try {
                            byte[] bt = (byte[]) parent.getItemAtPosition(position);

                            Intent intent = new Intent();
                            intent.setClass(NewOrEditSportRecord.this, SportPictureMaintain.class);
                            intent.putExtra("byteArr", bt);
                            intent.putExtra("index", position);
                            startActivity(intent);
                        }
                        catch (Exception e) {
                            showMessageDialog(e.toString());
                        }
                    }
                });
            }
            catch (Exception e) {
                showMessageDialog(e.toString());
            }

            try {
                sportStepText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Step calories are weight × coefficient × steps × stride, with the stride
                        // being half the height. With weight 60, height 170 (stride 85), 10000
                        // steps and the coefficient 2.6e-6 that fix419 stores, this gives 60 ×
                        // 2.6e-6 × 10000 × 85 = 132.6.
                        int numSteps = 0;
                        int len = sportStepText.getText().toString().length();

                        // More than nine digits is left as 0 steps: a nine-digit value is at most
                        // 999,999,999, which still fits in an int, while longer input could make
                        // parseInt throw.
                        if (len != 0) {
                            if (len <= 9) {
                                numSteps = Integer.parseInt(sportStepText.getText().toString());
                            }
                        }
                        float co = dbHelper.getCoefficientByItemId(selected_sport_item_code);
                        float h = (float) (currentHeight * 0.5); // step length taken as half of the height

                        calorie = currentWeight * co * (((float) numSteps) * h);

                        updateCalorie(calorie);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (!NewOrEdit) {
                // Edit mode: the record id comes from the caller, and -1 is used if it is missing.
                int selected_sportRecord_id = getIntent().getIntExtra("sportRecordId", -1);

                SelectedSpt = dbHelper.getSportRecordByRecordId(selected_sportRecord_id);
                String[] dt = SelectedSpt.getRecordTime().split(":");

                // A stored time with seconds, such as "...08:30:15", has three colon parts; only
                // the first two are rejoined, so the field shows "...08:30". Save appends fresh
                // seconds again.
                if (dt.length < 3) {
                    dateTimeText.setText(SelectedSpt.getRecordTime());
                }
                else {
                    String dts = SelectedSpt.getRecordTime().split(":")[0] + ":" +
                            SelectedSpt.getRecordTime().split(":")[1];
                    dateTimeText.setText(dts);
                }

                String am = SelectedSpt.getautomeasure();
                String si = SelectedSpt.getSportType();

                // An auto-measured record of item "420" keeps only its date and time on the form;
                // every other record fills item, amounts, remark and photos.
                if (!"Y".equals(am) || !"420".equals(si)) {
                    sportItemText.setText(getRealItemName(this, SelectedSpt.getSportType())); // 運動項目
                    selected_sport_item_code = SelectedSpt.getSportType();
                    selected_sport_item_name = SelectedSpt.getSportTypeName();

                    // Finds the class position of the record's item so the picker opens on it. An
                    // unknown class falls back to position 0, and an unknown item likewise falls
                    // back to position 0 within its class.
                    String sc_id = dbHelper.getClassIdByItemId(selected_sport_item_code);
                    int idx;
                    for (idx = 0; idx < arrSportTypeCode.length; idx++) {
                        if (sc_id.equals(arrSportTypeCode[idx])) break;
                    }
                    if (idx >= arrSportTypeCode.length) idx = 0;
                    select_spType = idx;

                    String[] items = arrSportItemCode[idx];
                    int itemIdx;
                    for (itemIdx = 0; itemIdx < items.length; itemIdx++) {
                        if (selected_sport_item_code.equals(items[itemIdx])) break;
                    }
                    if (itemIdx >= items.length) itemIdx = 0;
                    select_spItem = itemIdx;

                    RelativeLayout sportHourRelLayout = view1.findViewById(R.id.rlSportHour);
                    RelativeLayout sportStepRelLayout = view1.findViewById(R.id.stepContentRelLayout1);
                    // Step-meter records show the step row instead of the duration row, and zero
                    // the duration so it cannot count when saving. Setting the step text also
                    // fires the watcher, but the stored calorie set just below replaces that
                    // result.
                    if (selected_sport_item_code.equals("419")) {
                        sportHourRelLayout.setVisibility(View.GONE);
                        sportStepRelLayout.setVisibility(View.VISIBLE);
                        times[0] = String.valueOf(0);
                        times[1] = String.valueOf(0);
                        String fs = String.valueOf(SelectedSpt.getfootsteps());
                        sportStepText.setText(fs);
                    }
                    else {
                        int RunMinutes = SelectedSpt.getRunMinutes();
                        // Splits stored minutes into hours and minutes, for example 135 minutes
                        // becomes 2 hours and 15 minutes.
                        int Hours = RunMinutes / 60;
                        int Minutes = RunMinutes - (Hours * 60);

                        // sport_times無異常就顯示時間
                        String sTime = Hours + getResources().getString(R.string.hour) + "  " +
                                Minutes + getResources().getString(R.string.minute);
                        sportTimeText.setText(sTime); // hour
                                                                     // &
                                                                     // minute
                        try {
                            times[0] = String.valueOf(Hours);
                            times[1] = String.valueOf(Minutes);
                        }
                        catch (Exception e) {
                            showMessageDialog(e.toString());
                        }
                    }
                    // The stored calorie is shown as saved, not recomputed from the current
                    // weight.
                    calorie = SelectedSpt.getCalorie();

                    updateCalorie(calorie);

                    String rmak = SelectedSpt.getTextRemark();
                    textRemark.setText(rmak);

                    // Start Pictures
                    byte[][] btImage1 = dbHelper.getSportPicturesBySportRecordIdPart1(SelectedSpt.getSportRecordId());
                    byte[][] btImage2 = dbHelper.getSportPicturesBySportRecordIdPart2(SelectedSpt.getSportRecordId());
                    byte[][] btImage3 = dbHelper.getSportPicturesBySportRecordIdPart3(SelectedSpt.getSportRecordId());

                    // Each database call returns three image slots, so the three calls give slots
                    // 1 to 9 in order.
                    byte[] img1 = btImage1[0];
                    byte[] img2 = btImage1[1];
                    byte[] img3 = btImage1[2];
                    byte[] img4 = btImage2[0];
                    byte[] img5 = btImage2[1];
                    byte[] img6 = btImage2[2];
                    byte[] img7 = btImage3[0];
                    byte[] img8 = btImage3[1];
                    byte[] img9 = btImage3[2];
                    SelectedSpt.setBtImg1(img1);
                    SelectedSpt.setBtImg2(img2);
                    SelectedSpt.setBtImg3(img3);
                    SelectedSpt.setBtImg4(img4);
                    SelectedSpt.setBtImg5(img5);
                    SelectedSpt.setBtImg6(img6);
                    SelectedSpt.setBtImg7(img7);
                    SelectedSpt.setBtImg8(img8);
                    SelectedSpt.setBtImg9(img9);

                    // Empty slots are skipped, so the remaining photos move up in order; saving
                    // writes them back from slot 1 onward.
                    if (SelectedSpt.getBtImg1() != null)
                        listBtImages.add(SelectedSpt.getBtImg1());
                    if (SelectedSpt.getBtImg2() != null)
                        listBtImages.add(SelectedSpt.getBtImg2());
                    if (SelectedSpt.getBtImg3() != null)
                        listBtImages.add(SelectedSpt.getBtImg3());
                    if (SelectedSpt.getBtImg4() != null)
                        listBtImages.add(SelectedSpt.getBtImg4());
                    if (SelectedSpt.getBtImg5() != null)
                        listBtImages.add(SelectedSpt.getBtImg5());
                    if (SelectedSpt.getBtImg6() != null)
                        listBtImages.add(SelectedSpt.getBtImg6());
                    if (SelectedSpt.getBtImg7() != null)
                        listBtImages.add(SelectedSpt.getBtImg7());
                    if (SelectedSpt.getBtImg8() != null)
                        listBtImages.add(SelectedSpt.getBtImg8());
                    if (SelectedSpt.getBtImg9() != null)
                        listBtImages.add(SelectedSpt.getBtImg9());
                    loadSportPicture();
                }
            }
            else {
                try {
                    // New mode starts with zero duration and the first picker entry, and shows the
                    // current date and time.
                    times[0] = String.valueOf(0);
                    times[1] = String.valueOf(0);
                }
                catch (Exception e) {
                    showMessageDialog(e.toString());
                }

                select_spType = 0;
                select_spItem = 0;
                dateTimeText.setText(GetDateTimeUtil.getDateTime());

                // Computes this week's range and draws the chart if there is chart data.
                setBioFitData();
            }

            Intent barIntent1 = getIntent();
            // Back(String) passes an upload result here when it restarts this screen, so the
            // message appears on the fresh form.
            String ms = barIntent1.getStringExtra("upload_msg");
            if (ms != null) showMessageDialog(ms);

            final String FILE_AUTHORITY = "tw.com.lanleto.fileprovider";
            // Picked or captured images go through a crop step tinted with the title colour; the
            // cropped image is turned into bytes (with 80 passed to the helper) and added to the
            // grid.
            photoRequestHelper = new PhotoRequestHelper(this, FILE_AUTHORITY, new PhotoRequestHelper.OnResult() {
                @Override
                public void onImageResponse(Uri uri) {
                    if (uri == null) return;
                    int color = getTitleBackgroundColor();
                    photoRequestHelper.requestCropImage(uri, color);
                }

                @Override
                public void onCropResponse(Uri uri) {
                    if (uri == null) return;
                    byte[] result = photoRequestHelper.getImageByteArrayFromUri(uri, 80);
                    if (result != null) {
                        if (!listBtImages.contains(result)) {
                            listBtImages.add(result);
                        }
                        loadSportPicture();
                    }
                    // The temporary image file is deleted after its bytes are read, whether or not
                    // conversion produced a result.
                    photoRequestHelper.deleteImageFile();
                }
            });

            // Handles the camera permission request from onAddSportPictureClick. If all
            // permissions are granted, the add-photo dialog opens, but only while fewer than nine
            // photos exist, matching the nine image slots. If only some are granted, a toast is
            // shown; if none are, the helper's manual request is used.
            permissionRequestHelper = new PermissionRequestHelper(this, new PermissionRequestHelper.OnPermissionResult() {
                @Override
                public void onResult(boolean allGranted, boolean hasGranted) {
                    if (allGranted) {
                        if (listBtImages.size() < 9) {
                            showAddSportPictureDialog();
                        }
                        else {
                            showMessageDialog(getString(R.string.photo_at_most9));
                        }
                    }
                    else if (hasGranted) {
                        Toast.makeText(NewOrEditSportRecord.this, getString(R.string.feature_need_permission), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        permissionRequestHelper.requestPermissionByManual();
                    }
                }
            });
        }
        catch (Exception ex) {
            // Any failure during setup is reported through the shared error log instead of
            // crashing the screen.
            commonfun.sendErrLog(ex, this, "NewOrEditSportRecord onCreate Exception");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the upload progress dialog if the screen stops while it is still showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receivers were registered on the application context, so they are removed here to
        // stop them from outliving this screen.
        mViewPager.removeOnPageChangeListener(this);
        unregisterFilter();
    }

    private void setActionBar(boolean requestCusTom, boolean newOrEdit) {
        initTitleBar(requestCusTom, getString(R.string.strSport), getString(R.string.strSave), false, newOrEdit, false, true, !newOrEdit);
        // Only new mode gets the calendar icon, which leads to the history list through
        // goToHistoryList.
        if(newOrEdit) {
            Bitmap bitmap = CustomThemeHelper.getInstance().getBitmap("titleIcon_Calendar", R.drawable.btn_calendar);
            updateTitleListIcon(bitmap);
        }

        titleRightBtn = getTitleRightBtn();
        titleShareView = getTitleShareView();
    }

    private void setTabView() {
        LinearLayout mTabLayout = findViewById(R.id.ll_tabbar);
        initBottomTabBar(mTabLayout, 3);
        // The bottom tab bar is hidden when editing an existing record.
        if (!NewOrEdit) mTabLayout.setVisibility(View.GONE);
        setTabPhoto();
    }

    private void setNotUploadCount() {
        // Header text built from the number of this user's records not yet uploaded.
        int count = dbHelper.getNotUploadSportRecordCountByUserId(userinfo.getUserId());
        String notUploadCountString = getResources().getString(R.string.exerciseRecord_) + count + getResources().getString(R.string.how_many_not_uploaded);
        TextView header = findViewById(R.id.tvHeader);
        initSubTitleStyle(header);
        header.setText(notUploadCountString);
    }

    private void setViewPager() {
        mViewPager = findViewById(R.id.viewpager_sport);

        MyViewPagerAdapter myViewPagerAdapter = new MyViewPagerAdapter();
        LayoutInflater mLiInflater = LayoutInflater.from(this);

        try {
            // Inflated without a parent because the pager adapter attaches the views itself.
            view1 = mLiInflater.inflate(R.layout.new_or_edit_sport, null);
            view2 = mLiInflater.inflate(R.layout.sport_biofit_summary, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<View> views = new ArrayList<>();
        views.add(view1);

        LinearLayout llSwitch = findViewById(R.id.ll_switch);
        // The chart page and the switch bar exist only in new mode with chart data; otherwise the
        // pager holds just the form and the switch bar is hidden.
        if (NewOrEdit && dbHelper.hasBioFitData()) {
            views.add(view2);
        }
        else {
            llSwitch.setVisibility(View.GONE);
        }

        myViewPagerAdapter.getView(views);
        mViewPager.setAdapter(myViewPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
    }

    private void initViews() {
        CustomThemeHelper helper = CustomThemeHelper.getInstance();
        // Theme colours come from CustomThemeHelper and fall back to the app's resource colour
        // when the theme does not define them.
        int colorRecordText = helper.getColor("color_record_text", ContextCompat.getColor(this, R.color.theme_record_text_color));

        dateTimeText = view1.findViewById(R.id.textView2);
        dateTimeText.setTextColor(colorRecordText);

        sportItemText = view1.findViewById(R.id.textView4);
        sportItemText.setTextColor(colorRecordText);

        sportTimeText = view1.findViewById(R.id.textView6);
        sportTimeText.setTextColor(colorRecordText);

        sportStepText = view1.findViewById(R.id.stepnum1);
        sportStepText.setTextColor(colorRecordText);

        TextView sportStepUnitText = view1.findViewById(R.id.stepUnitTexV1);
        sportStepUnitText.setTextColor(colorRecordText);

        consumeCalories = view1.findViewById(R.id.textView8);
        consumeCalories.setTextColor(colorRecordText);

        sportPictureNumText = view1.findViewById(R.id.textView10);
        sportPictureNumText.setTextColor(colorRecordText);

        textRemark = view1.findViewById(R.id.etMemo);
        mGridMain = view1.findViewById(R.id.gvSportPicture);

        // Chart widgets are looked up even when the chart page is not in the pager, so
        // setBioFitData and the chart methods always have views to write to.
        pieChart = view2.findViewById(R.id.summaryChart);
        noDataTv = view2.findViewById(R.id.noDataTv);
        dateTv = view2.findViewById(R.id.textView_date);
    }

    private void initSwitchBar() {
        CustomThemeHelper helper = CustomThemeHelper.getInstance();
        int color = helper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));

        LinearLayout llSwitch = findViewById(R.id.ll_switch);

        // The bar gets an outlined background, while the selected button gets a filled drawable of
        // the same colour; the unselected button uses a plain colour drawable.
        Drawable bg = commonfun.getRectDrawable(getResources(), color, 1, 100, false);
        llSwitch.setBackground(bg);

        selectDrawable = commonfun.getRectDrawable(getResources(), color, 0, 100, true);
        selectTextColor = helper.getColor("color_switcher_text", ContextCompat.getColor(this, R.color.switch_bar_select_text_color));

        unselectDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color));
        unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);

        btnLeft = findViewById(R.id.sportMenuBtn);
        btnLeft.setBackground(selectDrawable);
        btnLeft.setTextColor(selectTextColor);

        btnRight = findViewById(R.id.sportBioFitBtn);
        btnRight.setBackground(unselectDrawable);
        btnRight.setTextColor(unselectTextColor);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        Log.i(TAG, "onPageScrollStateChanged, point =" + arg0);
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the switch buttons in step with swipes: page 0 is the form, and every other
        // position is treated as the chart.
        switch (position) {
            case 0:
                onSwitchLeftClick();
                break;
            default:
                onSwitchRightClick();
                break;
        }
    }

    /**
     * Moving the pager calls onPageSelected, which restyles the buttons, so this only changes the
     * page.
     */
    public void onSwitchLeftContent(View v){
        mViewPager.setCurrentItem(0);
    }

    private void onSwitchLeftClick() {
        btnLeft.setBackground(selectDrawable);
        btnLeft.setTextColor(selectTextColor);
        btnRight.setBackground(unselectDrawable);
        btnRight.setTextColor(unselectTextColor);

        // The save and share buttons appear only on the form page.
        if (titleRightBtn != null) titleRightBtn.setVisibility(View.VISIBLE);
        if (titleShareView != null) titleShareView.setVisibility(View.VISIBLE);
    }

    public void onSwitchRightContent(View v){
        mViewPager.setCurrentItem(1);
    }

    private void onSwitchRightClick() {
        btnLeft.setBackground(unselectDrawable);
        btnLeft.setTextColor(unselectTextColor);
        btnRight.setBackground(selectDrawable);
        btnRight.setTextColor(selectTextColor);

        // INVISIBLE keeps the title buttons' space, so the title layout does not shift while the
        // chart page is shown.
        if (titleRightBtn != null) titleRightBtn.setVisibility(View.INVISIBLE);
        if (titleShareView != null) titleShareView.setVisibility(View.INVISIBLE);
    }

    public void onClickBtnLast(View v) {
        // In week mode the cursor already sits on the first day of the following week (see
        // loadChart), so going back two weeks reaches the previous week: with week start S, the
        // cursor is at S+7 and ends at S-7.
        switch (currentMode) {
            case DAY_MODE:
                resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                break;
            case WEEK_MODE:
                resultCalendar.add(Calendar.WEEK_OF_YEAR, -2);
                break;
            case MONTH_MODE:
                resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                resultCalendar.set(Calendar.DATE, 1);
                break;
        }
        getStartEndDate(currentMode);
        loadChart(currentMode);
    }

    public void onClickBtnNext(View v) {
        // Week mode needs no step here because loadChart already left the cursor on the next
        // week's first day.
        switch (currentMode) {
            case DAY_MODE:
                resultCalendar.add(Calendar.DAY_OF_YEAR, 1);
                break;
            case WEEK_MODE:
                break;
            case MONTH_MODE:
                break;
        }
        getStartEndDate(currentMode);
        loadChart(currentMode);
    }

    private void setBioFitData() {
        currentMode = ActionMode.WEEK_MODE;
        resultCalendar = Calendar.getInstance();

        // Sets the time to midnight and moves to the locale's first day of the current week, so
        // the week range starts on a whole day.
        resultCalendar.set(Calendar.HOUR_OF_DAY, 0);
        resultCalendar.clear(Calendar.MINUTE);
        resultCalendar.clear(Calendar.SECOND);
        resultCalendar.clear(Calendar.MILLISECOND);

        resultCalendar.set(Calendar.DAY_OF_WEEK, resultCalendar.getFirstDayOfWeek());
        if (dbHelper.hasBioFitData()) {
            getStartEndDate(currentMode);
            loadChart(currentMode);
        }
    }

    private void getStartEndDate(ActionMode mode) {
        switch (mode) {
            case DAY_MODE:
                // Day mode uses one date as both start and end and leaves the cursor where it is.
                strStartDate = dateFormat.format(resultCalendar.getTime());
                strEndDate = dateFormat.format(resultCalendar.getTime());
                dateTv.setText(strStartDate);
                break;
            case WEEK_MODE:
                // Week mode moves the cursor to the last day: with start S it advances a week and
                // goes back a day to S+6, which becomes the end date shown as "start~end".
                strStartDate = dateFormat.format(resultCalendar.getTime());
                resultCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                strEndDate = dateFormat.format(resultCalendar.getTime());
                String total = strStartDate + "~" + strEndDate;
                dateTv.setText(total);
                break;
            case MONTH_MODE:
                // Month mode assumes the cursor is on the first day of the month and ends on the
                // last day; the label is built from the year and month parts of the start string
                // plus the month text.
                strStartDate = dateFormat.format(resultCalendar.getTime());
                resultCalendar.add(Calendar.MONTH, 1);
                resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                strEndDate = dateFormat.format(resultCalendar.getTime());
                String dateTime = strStartDate.split("/")[0] + "-" + strStartDate.split("/")[1] + getResources().getString(R.string.month);
                dateTv.setText(dateTime);
                break;
        }
        Log.d(TAG, "strStartDate=" + strStartDate + " strEndDate=" + strEndDate);
    }

    private void loadChart(ActionMode mode) {
        // Undoes the end-of-week shift from getStartEndDate and steps to the next week: from S+6,
        // minus one week gives S-1, and plus eight days gives S+7.
        if (mode == ActionMode.WEEK_MODE) {
            resultCalendar.add(Calendar.WEEK_OF_YEAR, -1);
            resultCalendar.add(Calendar.DAY_OF_YEAR, 8);
        }
        setBioFitSummaryChart();
    }

    private void setBioFitSummaryChart() {
        // Loads the records in the current start and end range; their calories feed the
        // muscle-group split.
        List<SportRecord> distributionList = dbHelper.getBiofitCalorie_Week(strStartDate, strEndDate);

        ArrayList<Integer> colors = new ArrayList<>();
        ArrayList<PieEntry> values = new ArrayList<>();

        setChartValue(distributionList, colors, values);

        // With no positive calories the chart is hidden and the no-data text shown, leaving the
        // previous chart data untouched.
        noDataTv.setVisibility(values.size() == 0 ? View.VISIBLE : View.GONE);
        pieChart.setVisibility(values.size() == 0 ? View.GONE : View.VISIBLE);

        if (values.size() == 0) return;

        // Slices are drawn as percentages with the value labels outside the slices and black
        // connecting lines; the legend at the bottom carries the names, since entry labels on the
        // slices are turned off.
        pieChart.setUsePercentValues(true);
        pieChart.getDescription().setEnabled(false);

        pieChart.setDragDecelerationFrictionCoef(0.95f);
        pieChart.setExtraOffsets(20.f, 20.f, 20.f, 0.f);

        pieChart.setDrawEntryLabels(false);
        pieChart.setDrawHoleEnabled(false);

        pieChart.setRotationEnabled(true); // 是否可旋轉

        PieDataSet dataSet = new PieDataSet(values, "");
        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(0f);
        dataSet.setSelectionShift(5f);
        dataSet.setColors(colors);
        dataSet.setValueFormatter(new PercentFormatter());
        dataSet.setValueTextSize(11f);
        dataSet.setValueTextColor(Color.BLACK);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        dataSet.setValueLinePart1Length(0.55f);
        dataSet.setValueLinePart1OffsetPercentage(90f);
        dataSet.setValueLinePart2Length(0.5f);
        dataSet.setValueLineColor(Color.BLACK);

        Legend legend = pieChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setWordWrapEnabled(true);
        legend.setTextSize(14f);

        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);

        PieData data = new PieData(dataSet);
        pieChart.setData(data);

        // undo all highlights
        pieChart.highlightValues(null);
    }

    /**
     * Builds pie entries and matching colours from the records. Each record's calories are added
     * to one or more of thirteen muscle-group totals by sport type; each total is divided by the
     * grand total; the shares are rounded to three decimals and corrected to add up to 1. Entries
     * and colours are appended in the same order, so index i of one matches index i of the other.
     */
    private void setChartValue(List<SportRecord> distributionList, ArrayList<Integer> colors, ArrayList<PieEntry> values) {

        int[] nameList = { R.string.pectoral, R.string.back_m, R.string.deltoid, R.string.a_day, R.string.biceps,
                R.string.triceps, R.string.quadriceps, R.string.hamstrings, R.string.inner_thigh_m,
                R.string.lateral_thigh_m, R.string.biceps_femoris, R.string.abs, R.string.erector_spinae };

        float[] totalList = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        float[] realList = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        String[] colorStr = { "#CB20EF", "#009BDD", "#FF0068", "", "#2E2EEF", "#981107", "#0AC985",
                "#0B9FB3", "#F9FD50", "#FF6700", "#096843", "#55CBFF", "#CB0D90" };

        // Records with zero or negative calories are skipped. A type that no case lists still adds
        // to total, which leaves the listed shares below 1 before the correction step.
        float total = 0;
        for (int i = 0; i < distributionList.size(); i++) {
            float value = distributionList.get(i).getCalorie();
            if (value <= 0) continue;
            total += value;
            String sportType = distributionList.get(i).getSportType();
            // spread each record's calories over the muscle groups it trains
            switch (sportType) {
                // For example, a "2123" record of 100 calories adds 25 to each of groups 0, 5, 6
                // and 10.
                case "2123":
                    totalList[0] += value / 4;
                    totalList[5] += value / 4;
                    totalList[6] += value / 4;
                    totalList[10] += value / 4;
                    break;
                case "2134":
                case "2135":
                    totalList[0] += value;
                    break;
                // Empty cases fall through to the next case with code, so all of these split their
                // value in half between groups 0 and 1.
                case "2027":
                case "2115":
                case "2029":
                case "2157":
                case "2159":

                case "2117":
                    totalList[0] += value / 2;
                    totalList[1] += value / 2;
                    break;
                case "2116":
                case "2028":
                case "2158":
                case "2165":
                case "2142":
                    // 角肌
                    totalList[2] += value / 2;
                    totalList[1] += value / 2;
                    break;
                case "2136":
                    totalList[2] += value;
                    break;
                case "2160":
                    // 三頭肌
                case "2118":
                case "2030":
                    totalList[4] += value / 2;
                    totalList[5] += value / 2;
                    break;
                case "2137":
                    totalList[4] += value;
                    break;
                case "2031":
                case "2161":
                case "2143":
                case "2166":
                    // 股四頭肌
                case "2119":
                    totalList[6] += value / 2;
                    totalList[7] += value / 2;
                    break;
                case "2138":
                    totalList[6] += value;
                    break;
                case "2032":
                case "2162":
                case "2168":
                case "2145":
                    // 內收肌群
                case "2120":
                    totalList[8] += value / 2;
                    totalList[9] += value / 2;
                    break;
                case "2139":
                    totalList[8] += value;
                    break;
                case "2033":
                case "2121":
                case "2163":
                case "2140":
                    totalList[6] += value / 2;
                    // *股二頭肌
                    totalList[10] += value / 2;
                    break;
                case "2034":
                case "2164":
                case "2167":
                case "2144":
                    // 腹直肌
                case "2122":
                    totalList[11] += value / 2;
                    totalList[12] += value / 2;
                    break;
                case "2141":
                    totalList[11] += value;
                    break;
            }
        }

        // No positive calories means no entries, which the caller shows as the no-data state.
        if (total == 0) return; // no data

        float addTotal = 0;
        int idx = 0;
        float maxValue = 0;

        // The share format uses Locale.US so the formatted text always has a dot decimal that
        // Float.parseFloat can read; the label format uses the device locale, since it is only
        // displayed.
        DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        DecimalFormat showFormat = new DecimalFormat("#.#");

        // Each share is rounded to at most three decimals, for example 1/3 becomes 0.333.
        for (int i = 0; i < realList.length; i++) {
            if (totalList[i] != 0) {
                realList[i] = Float.parseFloat(df.format(totalList[i] / total));
                addTotal += realList[i];
            }
        }

        // put the rounding difference on the largest share so the shares add up to 1
        if (addTotal > 1) {
            // The first largest share takes the rounding difference: three shares of 0.333 sum to
            // 0.999, so the first one becomes 0.334 and the labels show 33.4%, 33.3% and 33.3%.
            for (int i = 0; i < realList.length; i++) {
                if (realList[i] > maxValue) {
                    maxValue = realList[i];
                    idx = i;
                }
            }
            realList[idx] -= addTotal - 1;
        }
        else if (addTotal < 1) {
            for (int i = 0; i < realList.length; i++) {
                if (realList[i] > maxValue) {
                    maxValue = realList[i];
                    idx = i;
                }
            }
            realList[idx] += 1 - addTotal;
        }

        // Only non-zero shares become slices, each labelled with its group name and a one-decimal
        // percentage.
        for (int i = 0; i < realList.length; i++) {
            if (realList[i] != 0) {
                String label = String.format(Locale.US, "%s%s%s",
                        getString(nameList[i]), showFormat.format(realList[i] * 100), "%");

                values.add(new PieEntry(realList[i], label));
                colors.add(Color.parseColor(colorStr[i]));
            }
        }
    }

    @Override
    protected void onTitleBackClick(View view) {
        super.onTitleBackClick(view);
        // Uses onBackPressed, so the title back button follows the same route as the system back
        // key.
        onBackPressed();
    }

    @Override
    protected void goToHistoryList(View view) {
        super.goToHistoryList(view);
        // Opens the sport calendar in new mode and closes this screen.
        Intent intent = new Intent();
        intent.setClass(this, SportCalendar.class);
        intent.putExtra("NewOrEdit", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void goToShare(View view) {
        super.goToShare(view);
        goShare();
    }

    private void goShare() {
        // Captures the whole window, title included, as a bitmap from the drawing cache, saves it
        // as a PNG in app storage and shares it.
        View decorView = getWindow().getDecorView();
        View rootView = decorView.getRootView();
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        String filename = "Sport_Result.png";

        File file = CommonFunction.saveBmpToInternal(this, bitmap, filename);

        if (file != null) {
            Uri uri;
            // Below Android M a plain file URI is used; from M on the file is exposed through the
            // FileProvider authority declared for the app.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                uri = Uri.fromFile(file);
            } else {
                uri = FileProvider.getUriForFile(this, "tw.com.lanleto.fileprovider", file);
            }
            CommonFunction.shareCheckResult(this, uri);
        }
    }

    @Override
    protected void onClickTitleBarButton(View view) {
        super.onClickTitleBarButton(view);
        // Checks the form before offering save options. A step-meter record counts only its steps
        // and any other item only its duration, and an item must have been chosen, which is
        // detected by the item text still equalling the "select" placeholder.
        int allTime = Integer.parseInt(times[0]) * 60 + Integer.parseInt(times[1]);
        String strRunItem = sportItemText.getText().toString();

        int stepsnum = 0;
        String stepNumber = sportStepText.getText().toString();
        // Same nine-digit limit as the step watcher, so overlong input counts as 0 steps instead
        // of making parseInt throw.
        if (!"".equals(stepNumber) && stepNumber.length() <= 9) {
            stepsnum = Integer.parseInt(stepNumber);
        }

        if (selected_sport_item_code.equals("419")) {
            allTime = 0;
        }
        else {
            stepsnum = 0;
        }

        if ((allTime <= 0 && stepsnum <= 0) || strRunItem.equals(getResources().getString(R.string.strSelect))) {
            showMessageDialog(getResources().getString(R.string.data_incomplete));
        }
        else {
            LayoutInflater liInflater = LayoutInflater.from(this);
            final View sportChoiceModeDialogView = liInflater.inflate(R.layout.sport_savemodedialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog cannot be dismissed by tapping outside it; each of the three buttons
            // saves and then closes it.
            builder.setCancelable(false).setNegativeButton(R.string.strCancel, null);

            final AlertDialog alert = builder.create();
            TextView tvDialogTitle = sportChoiceModeDialogView.findViewById(R.id.tvTitle);
            tvDialogTitle.setText(R.string.choose_save_mode);

            alert.setView(sportChoiceModeDialogView);
            alert.show();

            Button btnSaveAndUpload = sportChoiceModeDialogView
                    .findViewById(R.id.btnSaveAndUpload);

            Button btnSaveAndUploadLater = sportChoiceModeDialogView
                    .findViewById(R.id.btnSaveAndUploadLater);

            Button btnSaveToPhoneAlbum = sportChoiceModeDialogView
                    .findViewById(R.id.btnSaveToPhoneAlbum);

            btnSaveAndUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePic = true;
                    combineAndUploadSportRecordData(true); // true立即上傳
                    alert.dismiss();
                }
            });

            btnSaveAndUploadLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePic = true;
                    combineAndUploadSportRecordData(false); // false稍後上傳
                    alert.dismiss();
                }
            });

            btnSaveToPhoneAlbum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves without uploading and then copies the record's photos into the
                    // gallery.
                    deletePic = false;
                    combineAndUploadSportRecordData(false);
                    alert.dismiss();
                }
            });
        }
    }

    /**
     * Builds a record from the form and stores it. A new record is inserted; in edit mode the
     * loaded record is updated in place. Afterwards the code either starts the upload chain or
     * stays local and reopens the screen through Back. Failures are shown in a dialog.
     */
    private void combineAndUploadSportRecordData(boolean uploadImmediately) {
        try {
            GetDateTimeUtil getTime = new GetDateTimeUtil();
            // The form time has no seconds, so the current second is appended to make the stored
            // time hour:minute:second.
            String rTime = dateTimeText.getText().toString() + ":" + getTime.getSecond();
            String rmak = textRemark.getText().toString();
            // Backslashes and double quotes are removed from the remark.
            rmak = rmak.replace("\\", "").replace("\"", "");

            int aTime = Integer.parseInt(times[0]) * 60 + Integer.parseInt(times[1]);
            String strSItem = sportItemText.getText().toString();
            String sItemId = selected_sport_item_code;
            String sItemName = selected_sport_item_name;
            String stepNumber = sportStepText.getText().toString();

            int stepNum = 0;
            if (!"".equals(stepNumber)) stepNum = Integer.parseInt(stepNumber);

            // Pads the photos to exactly nine slots with null, so slot positions match the
            // record's nine image fields.
            List<byte[]> list = new ArrayList<>();
            for (int i = 0; i < 9; i++) {
                if (i < listBtImages.size()) {
                    byte[] b = listBtImages.get(i);
                    list.add(b);
                }
                else {
                    list.add(null);
                }
            }

            if (NewOrEdit) {
                // New mode checks the form again, as onClickTitleBarButton does, before building
                // the record.
                if ((aTime <= 0 && stepNum <= 0) || strSItem.equals(getResources().getString(R.string.strSelect))) {
                    Toast.makeText(this, R.string.data_incomplete, Toast.LENGTH_SHORT).show();
                }
                else {
                    SportRecord sportRecord;
                    int userId = userinfo.getUserId();
                    // A record is saved as a step record only when both the code and the display
                    // name match the step-meter item; otherwise it is saved with its duration and
                    // zero steps.
                    if (sItemId.equalsIgnoreCase("419") &&
                            sItemName.equalsIgnoreCase(getResources().getString(R.string.stepmeter))) {

                        sportRecord = new SportRecord(userId, sItemId, sItemName,
                                rmak, calorie, 0, rTime, null, stepNum, "N",
                                list.get(0), list.get(1), list.get(2), list.get(3), list.get(4),
                                list.get(5), list.get(6), list.get(7), list.get(8), 0, 0);
                    }
                    else {
                        sportRecord = new SportRecord(userId, sItemId, sItemName,
                                rmak, calorie, aTime, rTime, null, 0, "N",
                                list.get(0), list.get(1), list.get(2), list.get(3), list.get(4),
                                list.get(5), list.get(6), list.get(7), list.get(8), 0, 0);
                    }
                    // Uploading needs both the user's choice and a network connection; without a
                    // connection the record is still saved locally and the screen restarts.
                    boolean doUpload = commonfun.haveInternet(this) && uploadImmediately;
                    if (doUpload) {
                        // The upload starts only if the insert succeeded; null asks the service
                        // for every pending record of this user.
                        if (saveSportRecord(sportRecord)) {
                            uploadService(null);
                        }
                    }
                    else {
                        saveSportRecord(sportRecord);

                        if (!deletePic) {
                            saveSportPictures(sportRecord);
                        }
                        Back();
                    }
                }
            }
            else {
                // update mode
                if (aTime <= 0 && stepNum <= 0) {
                    Toast.makeText(this, R.string.data_incomplete, Toast.LENGTH_SHORT).show();
                }
                else {
                    SelectedSpt.setRecordTime(rTime);
                    SelectedSpt.setSportType(sItemId);
                    SelectedSpt.setSportTypeName(sItemName);
                    SelectedSpt.setCalorie(calorie);

                    if (sItemId.equalsIgnoreCase("419") &&
                            sItemName.equalsIgnoreCase(getResources().getString(R.string.stepmeter))) {

                        SelectedSpt.setRunMinutes(0);
                        SelectedSpt.setdistance(null);
                        SelectedSpt.setfootsteps(stepNum);

                    }
                    else {
                        SelectedSpt.setRunMinutes(aTime);
                        SelectedSpt.setdistance(null);
                        SelectedSpt.setfootsteps(0);
                    }
                    // Editing by hand marks the record as not auto-measured.
                    SelectedSpt.setautomeasure("N");

                    // 取得圖片內容
                    SelectedSpt.setBtImg1(list.get(0));
                    SelectedSpt.setBtImg2(list.get(1));
                    SelectedSpt.setBtImg3(list.get(2));
                    SelectedSpt.setBtImg4(list.get(3));
                    SelectedSpt.setBtImg5(list.get(4));
                    SelectedSpt.setBtImg6(list.get(5));
                    SelectedSpt.setBtImg7(list.get(6));
                    SelectedSpt.setBtImg8(list.get(7));
                    SelectedSpt.setBtImg9(list.get(8));

                    SelectedSpt.setTextRemark(rmak);

                    boolean doUpload = commonfun.haveInternet(this) && uploadImmediately;
                    if (doUpload) {
                        if (updateSportRecord(SelectedSpt)) {
                            // After the database update the image fields are cleared on the object
                            // passed to the upload, so the record sent through the intent carries
                            // no picture bytes.
                            SelectedSpt.setBtImg1(null);
                            SelectedSpt.setBtImg2(null);
                            SelectedSpt.setBtImg3(null);
                            SelectedSpt.setBtImg4(null);
                            SelectedSpt.setBtImg5(null);
                            SelectedSpt.setBtImg6(null);
                            SelectedSpt.setBtImg7(null);
                            SelectedSpt.setBtImg8(null);
                            SelectedSpt.setBtImg9(null);

                            uploadService(SelectedSpt);
                        }
                    }
                    else {
                        // The update flag is set to 1 on the local-only path, before the record is
                        // written.
                        SelectedSpt.setUpdateFlag(1);
                        updateSportRecord(SelectedSpt);
                        if (!deletePic) {
                            saveSportPictures(SelectedSpt);
                        }
                        Back();
                    }
                }
            }
        }
        catch (Exception e) {
            showMessageDialog(e.toString());
        }
    }

    /**
     * Returns false and shows the exception message if the insert fails, so callers can skip the
     * upload.
     */
    private boolean saveSportRecord(SportRecord spr) {
        try {
            dbHelper.addSportRecord(spr);
        }
        catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean updateSportRecord(SportRecord spr) {
        try {
            dbHelper.updateSportRecord(spr);
        }
        catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Writes each non-empty image slot to the gallery in slot order.
     */
    private void saveSportPictures(SportRecord sportRecord) {
        if (sportRecord.getBtImg1() != null) saveImage(sportRecord.getBtImg1());
        if (sportRecord.getBtImg2() != null) saveImage(sportRecord.getBtImg2());
        if (sportRecord.getBtImg3() != null) saveImage(sportRecord.getBtImg3());
        if (sportRecord.getBtImg4() != null) saveImage(sportRecord.getBtImg4());
        if (sportRecord.getBtImg5() != null) saveImage(sportRecord.getBtImg5());
        if (sportRecord.getBtImg6() != null) saveImage(sportRecord.getBtImg6());
        if (sportRecord.getBtImg7() != null) saveImage(sportRecord.getBtImg7());
        if (sportRecord.getBtImg8() != null) saveImage(sportRecord.getBtImg8());
        if (sportRecord.getBtImg9() != null) saveImage(sportRecord.getBtImg9());
    }

    private void saveImage(byte[] image) {

        // If the DCIM/100MEDIA folder exists, the image is written there as a JPEG at quality 100
        // named by the current time in milliseconds; otherwise it is inserted through MediaStore.
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

        File fold = new File(Environment.getExternalStorageDirectory() + "/DCIM/100MEDIA");
        boolean foldExists = fold.exists();
        if (foldExists) {
            try {

                File file = new File(fold.getPath(), System.currentTimeMillis() + ".jpg");

                FileOutputStream fo = new FileOutputStream(file);

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);

                fo.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null);
        }
    }

    /**
     * First upload stage: starts the upload service with this user's pending records, then shows a
     * progress dialog that the user cannot cancel; onUploadSportRecordService closes it when the
     * result arrives.
     */
    private void uploadService(SportRecord spr) {
        Intent barIntent = new Intent();
        barIntent.setClass(this, SportRecordUploadService.class);
        barIntent.putExtra("FromActivity", NewOrEditSportRecord.class.toString());
        barIntent.putExtra("SptDatas", getData(spr));
        startService(barIntent);
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.upload_cloud), getResources().getString(R.string.processing), true, false);
    }

    /**
     * Passes the edited record, or null in new mode, together with "N" to the database query that
     * selects the records to send.
     */
    private SportRecord[] getData(SportRecord spr) {
        SportRecord[] srs = dbHelper.getNotUploadSportRecordByUserId(
                userinfo.getUserId(), spr, "N");

        return srs;
    }

    /**
     * Second upload stage, run after the first succeeds: if no records match the "Y" query, the
     * upload is reported as done; otherwise the JSON service is started for the first record's
     * sport type and auto-measure flag.
     */
    private void uploadJsonSportRecordService() {
        SportRecord[] srs = dbHelper.getNotUploadSportRecordByUserId(
                userinfo.getUserId(), null, "Y");

        if (srs.length == 0) {
            Back(getResources().getString(R.string.exerciseRecord_upload));
        }
        else {
            String sportType = srs[0].getSportType();
            String automeasure = srs[0].getautomeasure();

            Intent barIntent = new Intent();
            barIntent.setClass(this, SportRecordJsonUploadService.class);
            barIntent.putExtra("SportType", sportType);
            barIntent.putExtra("AutoMeasure", automeasure);

            startService(barIntent);
            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.processing), true, false);
        }
    }

    private final BroadcastReceiver onUploadJsonSportRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent barIntent) {
            // Result of the second stage: "0" reports success, "2" logs the user out, and anything
            // else reports failure.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            String result = barIntent.getStringExtra("result");

            if ("0".equals(result)) {
                Back(getResources().getString(R.string.exerciseRecord_upload));
            }
            else if ("2".equals(result)) {
                userLogoutAndShowDialog();
            }
            else {
                Back(getResources().getString(R.string.exerciseRecord_upload_failed));
            }
        }
    };

    private final BroadcastReceiver onUploadSportRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent barIntent) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            // Result of the first stage: only "0" moves on to the JSON stage; anything else
            // restarts with the failure message.
            String result = barIntent.getStringExtra("result");
            if ("0".equals(result)) {
                uploadJsonSportRecordService();
            }
            else {
                Back(getResources().getString(R.string.exerciseRecord_upload_failed));
            }
        }
    };

    public static final String ImageDeleteNotification = "WowGoHealth_IMAGE_DELETE_NOTIFICATION";
    private final BroadcastReceiver onImageDeleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes the photo at the index sent by the maintenance screen and redraws the grid;
            // a missing index (-1) is ignored.
            int index = intent.getIntExtra("index", -1);
            if (index >= 0) {
                listBtImages.remove(index);
                loadSportPicture();
            }
        }
    };

    private void registerFilter() {
        // All four receivers are registered on the application context and not exported, so they
        // receive only this app's broadcasts; unregisterFilter must use the same context.
        IntentFilter filter = new IntentFilter("WowGoHealth_UPLOAD_JSON_SPORT_RECORD_SERVICE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onUploadJsonSportRecordService, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        filter = new IntentFilter(UploadSportRecordService);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onUploadSportRecordService, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        filter = new IntentFilter(ImageDeleteNotification);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onImageDeleteNotification, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        filter = new IntentFilter(GetSportItemService);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onGetSportItemService, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterFilter() {
        // Each receiver is removed in its own try, so a failure on one does not leave the others
        // registered.
        try {
            getApplicationContext().unregisterReceiver(onUploadJsonSportRecordService);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onUploadSportRecordService);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onImageDeleteNotification);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onGetSportItemService);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onExerciseDateClick(View view) {
        showDateTimeDialogWithWheel();
    }

    private void showDateTimeDialogWithWheel() {
        int startYear = 365;
        int endYear = 5;
        // The picker starts from the text currently shown, and confirming writes its value back;
        // that text later becomes the saved record time.
        final DateTimePicker dt = new DateTimePicker(this, startYear, endYear);

        dt.setDateTime(dateTimeText.getText().toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.strExerciseDate);
        builder.setView(dt);

        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String strDateTime = dt.getDateTime();
                dateTimeText.setText(strDateTime);
            }
        });

        builder.setNegativeButton(R.string.strCancel, null);
        builder.show();
    }

    public void onSportItemClick(View view) {
        showSportWithWheel();
    }

    private void showSportWithWheel() {

        // Opens on the current class and item positions. Confirming stores the new positions and
        // code, switches between the step and duration rows, and recomputes calories.
        final ItemPicker dt = new ItemPicker(this, arrSportTypeName, arrSportItemName);
        dt.setItem(select_spType, select_spItem);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.strSportItem);
        builder.setView(dt);

        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                select_spType = dt.getClassIdx();
                select_spItem = dt.getItemIdx();

                selected_sport_item_code = arrSportItemCode[select_spType][select_spItem];
                selected_sport_item_name = arrSportItemName[select_spType][select_spItem];

                RelativeLayout sportHourRelLayout = view1.findViewById(R.id.rlSportHour);
                RelativeLayout sportStepRelLayout = view1.findViewById(R.id.stepContentRelLayout1);

                // Choosing the step meter shows the step row and resets the displayed calories;
                // calories are computed once steps are typed.
                if (selected_sport_item_code.equals("419")) {
                    sportHourRelLayout.setVisibility(View.GONE);
                    sportStepRelLayout.setVisibility(View.VISIBLE);
                    updateCalorie(0);
                }
                else {
                    sportHourRelLayout.setVisibility(View.VISIBLE);
                    sportStepRelLayout.setVisibility(View.GONE);

                    // The code was updated above before this clears the step text, so the watcher
                    // that fires here uses the new item's coefficient. Time-based calories are
                    // weight × minutes × coefficient; for example, weight 60, 90 minutes and a
                    // coefficient of 0.05 give 270.
                    sportStepText.setText("");
                    updateCalorie(0);

                    int time = Integer.parseInt(times[0]) * 60 + Integer.parseInt(times[1]);
                    if (time != 0) {
                        float co = dbHelper.getCoefficientByItemId(selected_sport_item_code);
                        calorie = currentWeight * time * co;
                        updateCalorie(calorie);
                    }
                }
                sportItemText.setText(selected_sport_item_name);
            }
        });

        builder.setNegativeButton(R.string.strCancel, null);
        builder.show();
    }

    public void onExerciseTimeClick(View view) {
        showTimeDialogWithWheel();
    }

    private void showTimeDialogWithWheel() {
        int startHour = 9;
        int endHour = 10;
        final TimePicker dt = new TimePicker(this, startHour, endHour);
        // Opens on the current duration; confirming stores the new hours and minutes in times and
        // updates the label.
        dt.setTime(Integer.parseInt(times[0]), Integer.parseInt(times[1]));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.strExerciseTime));
        builder.setView(dt);

        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int sportTimeHour = dt.getHour();
                int sportTimeMin = dt.getMin();

                times[0] = String.valueOf(sportTimeHour);
                times[1] = String.valueOf(sportTimeMin);

                String sTime = sportTimeHour + getResources().getString(R.string.hour) + "  " +
                        sportTimeMin + getResources().getString(R.string.minute);
                sportTimeText.setText(sTime);

                // Calories are recomputed only if an item has been chosen and the duration is not
                // zero.
                if (!sportItemText.getText().toString().equals(getResources().getString(R.string.strSelect))) {
                    int time = Integer.parseInt(times[0]) * 60 + Integer.parseInt(times[1]);
                    if (time != 0) {
                        float co = dbHelper.getCoefficientByItemId(selected_sport_item_code);
                        calorie = currentWeight * time * co;
                        updateCalorie(calorie);
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.strCancel, null);
        builder.show();
    }

    public void onAddSportPictureClick(View v) {
        // Only the camera permission is requested; the photo flow continues in the permission
        // callback set up in onCreate.
        String[] permissionList = {Manifest.permission.CAMERA};
        permissionRequestHelper.setPermissionArray(permissionList);
        permissionRequestHelper.requestPermissions();
    }

    /**
     * Offers camera or album. Either choice returns through the photo helper callbacks, which crop
     * the image and add it to the grid.
     */
    private void showAddSportPictureDialog() {
        LayoutInflater liInflater = LayoutInflater.from(this);
        final View addSportPictureView = liInflater.inflate(R.layout.sport_addpicturedialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setNegativeButton(R.string.strCancel, null);

        final AlertDialog alert = builder.create();

        alert.setView(addSportPictureView);
        alert.show();

        TextView tvDialogTitle = addSportPictureView.findViewById(R.id.tvHeaderMsg);
        tvDialogTitle.setText(R.string.add_photo);

        Button btnSnapshot = addSportPictureView.findViewById(R.id.btnSnapshot);
        Button btnAlbum = addSportPictureView.findViewById(R.id.btnAlbum);

        btnSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoRequestHelper.requestCamera();
                alert.dismiss();
            }
        });

        btnAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoRequestHelper.requestImageFile();
                alert.dismiss();
            }
        });
    }

    private void fix419() {
        // One-time update of the step-meter coefficient to 2.6e-6. The flag is saved only when the
        // update changed at least one row, so it is retried on each start until it does.
        SharedPreferences sportSet = getSharedPreferences("SportSet", MODE_PRIVATE);
        boolean isFix419 = sportSet.getBoolean("isFix419", false);
        if (!isFix419) {
            int count = dbHelper.updateSportItem("419", 2.6e-6f);
            if (count > 0) {
                sportSet.edit().putBoolean("isFix419", true).apply();
            }
        }
    }

    private void setUserCurrentWeight(String weight) {
        // Throws NumberFormatException for non-numeric text; onCreate catches it with all other
        // setup errors.
        currentWeight = Float.parseFloat(weight);
    }

    private void setUserCurrentHeight(String height) {
        currentHeight = Float.parseFloat(height);
    }

    /**
     * Left empty, so the sport tab does nothing on this screen.
     */
    @Override
    public void goToTabSport(View v) {

    }

    protected void setTabPhoto() {

    }

    /**
     * Updates the photo count text and rebuilds the grid adapter from listBtImages, using the
     * screen width minus 20 pixels as the adapter's size.
     */
    private void loadSportPicture() {
        try {
            String spPicsTimes = String.valueOf(listBtImages.size());
            String sportPicNumString = getResources().getString(R.string.recent) + spPicsTimes +
                    getResources().getString(R.string.how_many_pics);
            sportPictureNumText.setText(sportPicNumString);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int size = dm.widthPixels;

            mGridMain.setAdapter(new SportImageAdapter(this, listBtImages, size - 20));
        }
        catch (Exception e) {
            showMessageDialog(e.toString());
        }
    }

    /**
     * Shows a message in a centred-text dialog with a single confirm button.
     */
    private void showMessageDialog(String strMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(NewOrEditSportRecord.this);

        LayoutInflater liInflater = LayoutInflater.from(NewOrEditSportRecord.this);
        final View textView = liInflater.inflate(R.layout.center_text_dialog, null);

        TextView tvMessage = textView.findViewById(R.id.tvMessage);
        tvMessage.setText(strMessage);
        builder.setView(textView);

        builder.setPositiveButton(R.string.submit, null);
        builder.create().show();
    }

    /**
     * Builds the picker arrays class by class, so each class position lines up with its item code
     * and name arrays.
     */
    private void setSportDataForWheel(SportClass[] lsClasses) {
        int classSize = lsClasses.length;

        arrSportTypeCode = new String[classSize];
        arrSportTypeName = new String[classSize];
        arrSportItemCode = new String[classSize][];
        arrSportItemName = new String[classSize][];

        for (int i = 0; i < classSize; i++) {
            String classId = String.valueOf(lsClasses[i].getClassId());
            arrSportTypeCode[i] = classId;
            arrSportTypeName[i] = getRealClassName(this, lsClasses[i].getClassId());

            arrSportItemCode[i] = getSportItemCode(classId);
            arrSportItemName[i] = getSportItemName(classId);
        }
    }

    /**
     * Unknown class codes fall back to the first name in sportClassNameR instead of failing.
     */
    public static String getRealClassName(Context context, String classId) {
        int index = 0;
        for (int i = 0; i < sportClassID.length; i++) {
            if (classId.equals(sportClassID[i])) {
                index = i;
                break;
            }
        }
        return context.getResources().getString(sportClassNameR[index]);
    }

    private String[] getSportItemCode(String classId) {
        // A class with no items yields an empty array rather than null.
        SportItem[] lsSportItems = dbHelper.getSportItemByClassId(classId);

        int itemSize = lsSportItems != null ? lsSportItems.length : 0;
        String[] result = new String[itemSize];

        for (int i = 0; i < result.length; i++) {
            result[i] = String.valueOf(lsSportItems[i].getItemId());
        }
        return result;
    }

    private String[] getSportItemName(String classId) {
        // Queries the items of the class a second time and maps each code to its display name, in
        // the same order as getSportItemCode.
        SportItem[] lsSportItems = dbHelper.getSportItemByClassId(classId);

        int itemSize = lsSportItems != null ? lsSportItems.length : 0;
        String[] result = new String[itemSize];
        for (int i = 0; i < result.length; i++) {
            result[i] = getRealItemName(this, lsSportItems[i].getItemId());
        }
        return result;
    }

    /**
     * Returns "" for an item code missing from sportItemID.
     */
    public static String getRealItemName(Context context, String itemId) {
        int index = -1;
        for (int i = 0; i < sportItemID.length; i++) {
            if (itemId.equals(sportItemID[i])) {
                index = i;
                break;
            }
        }
        if (index == -1) return "";
        return context.getResources().getString(sportItemNameR[index]);
    }

    private void updateCalorie(float calorie) {
        // Shows the value in the device locale with no decimals, for example 132.6 shows as 133
        // followed by the calorie unit.
        NumberFormat formatNF = NumberFormat.getInstance();
        formatNF.setMaximumFractionDigits(0); // 0 decimal points
        String calorieFormat = formatNF.format(calorie) + getResources().getString(R.string.calorie_unit);
        consumeCalories.setText(calorieFormat);
    }

    @Override
    public void onBackPressed() {
        Intent barIntent = new Intent();
        // New mode returns to the main page; edit mode returns to the sport calendar in edit mode.
        if (NewOrEdit) {
            barIntent.setClass(this, MyMainPage.class);
        }
        else {
            barIntent.setClass(this, SportCalendar.class);
            barIntent.putExtra("NewOrEdit", false);
        }
        startActivity(barIntent);
        this.finish();
    }

    /**
     * After a local save, new mode restarts this screen for the next entry and edit mode returns
     * to the calendar.
     */
    private void Back() {
        Intent barIntent = new Intent();
        if (NewOrEdit) {
            barIntent.setClass(this, NewOrEditSportRecord.class);
            barIntent.putExtra("NewOrEdit", true);
        }
        else {
            barIntent.setClass(this, SportCalendar.class);
            barIntent.putExtra("NewOrEdit", false);
        }
        startActivity(barIntent);
        this.finish();
    }

    private void Back(String msg) {
        Intent barIntent = new Intent();
        if (NewOrEdit) {
            barIntent.setClass(this, NewOrEditSportRecord.class);
            barIntent.putExtra("NewOrEdit", true);
        }
        else {
            barIntent.setClass(this, SportCalendar.class);
            barIntent.putExtra("NewOrEdit", false);
        }
        // Same targets as Back(), with the upload result passed on so onCreate shows it on the new
        // form.
        barIntent.putExtra("upload_msg", msg);
        startActivity(barIntent);
        this.finish();
    }

    private final BroadcastReceiver onGetSportItemService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On result "0", records in the "SportSet" preferences that the sport item list was
            // fetched; any result closes the progress dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            String result = intent.getStringExtra("result");
            if ("0".equals(result)) {
                SharedPreferences sportSet = getSharedPreferences("SportSet", MODE_PRIVATE);
                sportSet.edit().putBoolean("isCallSportItem", true).apply();
            }
        }
    };
}
