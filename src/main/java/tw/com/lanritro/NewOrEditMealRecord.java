/*
 * Activity for creating a new meal record or editing an existing one, with a meal type, a date and
 * time, a memo and up to nine photos; it stores the record in the local database and can hand it
 * to an upload service. onCreate reads the NewOrEdit extra. In edit mode it loads the record and
 * its pictures; in new mode it guesses a meal type from the clock. Photos pass from the
 * camera-permission check through PhotoRequestHelper's pick and crop callbacks into listBtImages,
 * which the grid, the delete broadcast and the save step all read. Saving runs from the title
 * button through checkDuplicate and a save-mode dialog into combineAndUploadMealRecordData, and
 * ends either in Back or, after an upload, in the receiver that reads the service's result. The
 * selected meal type id and an edited record's original type and date are static fields, shared by
 * every instance.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.zendarel.entity.CommonFunction;
import com.zendarel.entity.FileProvider;
import com.zendarel.service.NewMealRecordUploadService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.GetDateTimeUtil;
import com.zendarel.utility.MainActivity;
import com.zendarel.utility.MealImageAdapter;
import com.zendarel.utility.MealTypeAdapter;
import com.landaNix.picker.DateTimePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.commonlibrary.helper.PhotoRequestHelper;
import tw.com.meldarix.wghserieslibrary.entity.MealLimit;
import tw.com.meldarix.wghserieslibrary.entity.MealRecord;
import tw.com.meldarix.wghserieslibrary.entity.MealTypeInfo;
import tw.com.lanleto.R;

/**
 * Fields such as dbHelper, commonfun and userinfo are not declared here and come from
 * MainActivity; the new-or-edit mode is fixed for an instance by the extra read in onCreate.
 */
public class NewOrEditMealRecord extends MainActivity {
    private TextView mealTypeText;
    private TextView mealTimeText;
    private TextView mealTimeLabelText;
    private TextView mealPictureNumText;

    /**
     * Chosen date and time in the yyyy/MM/dd HH:mm form; combineAndUploadMealRecordData splits it
     * on the space into the stored date and time, so it must keep one space between the two parts.
     */
    private String strTargetDate;
    /**
     * Date and time parts that seed the wheel picker; set in onCreate from the record or the clock
     * and replaced after each picker submit.
     */
    private String mYear;
    private String mMonth;
    private String mDay;
    private String mHour;
    private String mMinute;
    /**
     * Current date-time split on a space: [0] is the date used by duplicate checks, [1] the clock
     * time; [0] is overwritten with the record's date in edit mode and with the picked date after
     * each pick.
     */
    private String[] mDates;

    private GridView mGridMain;
    private MealTypeAdapter mtAdapter;
    private EditText textRemark;

    /**
     * true for a new record, false when editing the record whose id comes in the mealRecordId
     * extra; it decides the title, tab bar visibility, save path and where Back and onBackPressed
     * lead.
     */
    private boolean NewOrEdit = true;
    /**
     * Set by the save-mode buttons; when false, the offline save path also writes each picture to
     * the device through saveMealPictures. The auto-upload path does not read it.
     */
    private boolean deletePic = true;

    private MealRecord SelectedMel = null;

    private ProgressDialog progressDialog;
    /**
     * Meal type string resources in the same order as arr_meal_type_id, so index i names the type
     * whose id is the text of i + 1; arr_meal_type_name is filled from these in onCreate.
     */
    private final int[] mealR = {R.string.breakfast, R.string.lunch, R.string.dinner, R.string.beverage, R.string.dessert};
    private final String[] arr_meal_type_name = new String[mealR.length];
    private final String[] arr_meal_type_id = new String[]{"1", "2", "3", "4", "5"};
    /**
     * Picture bytes in slot order, at most nine as enforced by the permission callback; the grid,
     * the delete receiver and the save step all index into this one list.
     */
    private final List<byte[]> listBtImages = new ArrayList<>();

    /**
     * Static, so these values are shared by all instances and outlive a single activity. editMT
     * and editDATE keep the type and date the edited record had when loaded, which checkDuplicate
     * uses to let a record keep its own slot.
     */
    private static String editMT = "1";
    private static String editDATE = "";
    private static String selected_meal_type_id = "1";
    /**
     * Zero-based index into the type arrays that the chooser preselects, kept as the id minus one,
     * so id "3" gives index 2.
     */
    private static int selected = Integer.parseInt(selected_meal_type_id) - 1;

    private List<MealLimit> listMelLimit = new ArrayList<>();

    private PermissionRequestHelper permissionRequestHelper;
    private PhotoRequestHelper photoRequestHelper;

    /**
     * Theme text color with the resource color as fallback; updateMealTimeUI restores it when the
     * time is valid.
     */
    private int recordTextColor;

    /**
     * Broadcast actions this activity listens for: the upload service's result, and a picture
     * deletion notice carrying "delete" and "index" extras.
     */
    public static final String UploadMealRecordService = "WowGoHealth_UPLOAD_MEAL_RECORD_SERVICE";
    public static final String ImageDeleteNotification = "WowGoHealth_IMAGE_DELETE_NOTIFICATION";

    /**
     * Builds the whole screen inside one try block, so an exception part way through is only
     * printed and leaves later views and helpers unset. Order matters: mDates is filled before
     * either branch reads it, and listMelLimit is loaded before the first updateMealTimeUI call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        for (int i = 0; i < arr_meal_type_name.length; i++) {
            arr_meal_type_name[i] = getResources().getString(mealR[i]);
        }

        // requestWindowFeature has to run before setContentView for the custom title to take
        // effect; its result is passed on to initTitleBar.
        boolean yes_customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.meal_add);

        try {
            // A missing extra means new mode.
            NewOrEdit = getIntent().getBooleanExtra("NewOrEdit", true);

            String strTitle = NewOrEdit ? getString(R.string.strNewMealRecord) : getString(R.string.strEditMealRecord);
            String buttonString = getString(R.string.strSave);
            boolean editable = NewOrEdit;
            boolean enabledButton = !NewOrEdit;
            initTitleBar(yes_customTitle, strTitle, buttonString, false, editable, false, true, enabledButton);

            if ("th-th".equals(getString(R.string.language))) {
                updateTitleSize(18);
            }

            setTabView();

            if (NewOrEdit == false) {
                // Only edit mode reads a record; SelectedMel stays null for new records, which the
                // tvNote check below relies on.
                int recordId = getIntent().getIntExtra("mealRecordId", -1);

                SelectedMel = dbHelper.getMealRecordByRecordId(recordId);
            }

            registerFilter();
            setNotUploadCount();

            recordTextColor = CustomThemeHelper.getInstance().getColor("color_record_text", ContextCompat.getColor(this, R.color.theme_record_text_color));

            mealTypeText = findViewById(R.id.textView2);
            mealTypeText.setTextColor(recordTextColor);

            mealTimeText = findViewById(R.id.textView4);
            mealTimeText.setTextColor(recordTextColor);

            mealTimeLabelText = findViewById(R.id.textView3);

            mealPictureNumText = findViewById(R.id.textView6);
            mealPictureNumText.setTextColor(recordTextColor);

            textRemark = findViewById(R.id.etMemo);

            // The date part must be in yyyy/MM/dd form for the parses and substrings below.
            // substring(5) drops the year and its slash, so a yyyy/MM/dd HH:mm value is shown as
            // MM/dd HH:mm.
            mDates = GetDateTimeUtil.getDateTime().split(" ");
            strTargetDate = mDates[0] + " " + mDates[1];
            String strTimeText = mDates[0].substring(5) + " " + mDates[1];
            mealTimeText.setText(strTimeText);

            mGridMain = findViewById(R.id.gvMealPicture);
            try {
                // set the OnItemClickListener
                mGridMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                        try {
                            byte[] bitmap;

                            // While fewer than nine pictures are held, position 0 is treated as
                            // the add cell and picture k sits at grid position k + 1; with nine
                            // there is no add cell and positions map straight to the list. With
                            // three pictures, tapping position 2 opens listBtImages[1].
                            if (listBtImages.size() != 9 && position == 0) {
                                onAddMealPictureClick(null);
                            } else {
                                if (listBtImages.size() != 9) {
                                    bitmap = (byte[]) a.getItemAtPosition(position - 1);
                                } else {
                                    bitmap = (byte[]) a.getItemAtPosition(position);
                                }

                                Intent ViewPicture = new Intent();
                                ViewPicture.setClass(NewOrEditMealRecord.this, MealPictureMaintain.class);
                                ViewPicture.putExtra("byteArr", bitmap);
                                // The grid position, not the list index, is sent as index;
                                // onImageDeleteNotification undoes the same offset, so both places
                                // must keep the same rule.
                                ViewPicture.putExtra("index", position);

                                startActivity(ViewPicture);
                            }
                        } catch (Exception e) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(NewOrEditMealRecord.this);
                            adb.setMessage(e.toString());
                            adb.show();
                        }
                    }
                });
            } catch (Exception e) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage(e.toString());
                adb.show();
            }

            // Loaded before the branches below because updateMealTimeUI checks the meal time
            // against these limits.
            listMelLimit = dbHelper.getAllMealLimit();

            if (!NewOrEdit) {
                // Edit mode copies the record's type into all three static fields, so the chooser
                // preselects it and checkDuplicate can recognise an unchanged type.
                selected_meal_type_id = SelectedMel.getMealType();
                editMT = SelectedMel.getMealType();
                selected = Integer.parseInt(SelectedMel.getMealType()) - 1;

                String ename = dbHelper.getNameByMealTypeId(selected_meal_type_id);
                String mealrealName = commonfun.getMealRealName(this, ename);
                mealTypeText.setText(mealrealName);
                // Date and time form one yyyy/MM/dd HH:mm string, whose fixed positions the
                // substrings below read: year 0–4, month 5–7, day 8–10, hour 11–13, minute 14–16.
                strTargetDate = SelectedMel.getMealDate() + " " + SelectedMel.getMealTime();
                String strTimeText2 = SelectedMel.getMealDate().substring(5) + " " + SelectedMel.getMealTime();
                mealTimeText.setText(strTimeText2);
                textRemark.setText(SelectedMel.getMemo());

                editDATE = SelectedMel.getMealDate();
                // Duplicate checks read mDates[0], so it is switched to the record's date.
                mDates[0] = editDATE;

                updateMealTimeUI(strTargetDate);
                mYear = strTargetDate.substring(0, 4);
                mMonth = strTargetDate.substring(5, 7);
                mDay = strTargetDate.substring(8, 10);
                mHour = strTargetDate.substring(11, 13);
                mMinute = strTargetDate.substring(14, 16);
                /** 從DB取出快取檔圖片 */
                byte[][] btImgArr1 = dbHelper.getMealPicturesByMealRecordIdPart1(SelectedMel.getMealRecordId());
                byte[][] btImgArr2 = dbHelper.getMealPicturesByMealRecordIdPart2(SelectedMel.getMealRecordId());
                byte[][] btImgArr3 = dbHelper.getMealPicturesByMealRecordIdPart3(SelectedMel.getMealRecordId());

                // Each of the three part arrays is read at indices 0 to 2, giving nine pictures in
                // row order. They are set on the record, and then only non-null ones are appended,
                // so empty slots are dropped and later pictures move forward.
                byte[] r1c1 = btImgArr1[0];
                byte[] r1c2 = btImgArr1[1];
                byte[] r1c3 = btImgArr1[2];
                byte[] r2c1 = btImgArr2[0];
                byte[] r2c2 = btImgArr2[1];
                byte[] r2c3 = btImgArr2[2];
                byte[] r3c1 = btImgArr3[0];
                byte[] r3c2 = btImgArr3[1];
                byte[] r3c3 = btImgArr3[2];

                SelectedMel.setBtImg1(r1c1);
                SelectedMel.setBtImg2(r1c2);
                SelectedMel.setBtImg3(r1c3);
                SelectedMel.setBtImg4(r2c1);
                SelectedMel.setBtImg5(r2c2);
                SelectedMel.setBtImg6(r2c3);
                SelectedMel.setBtImg7(r3c1);
                SelectedMel.setBtImg8(r3c2);
                SelectedMel.setBtImg9(r3c3);

                if (SelectedMel.getBtImg1() != null) {
                    listBtImages.add(SelectedMel.getBtImg1());
                }

                if (SelectedMel.getBtImg2() != null) {
                    listBtImages.add(SelectedMel.getBtImg2());
                }

                if (SelectedMel.getBtImg3() != null) {
                    listBtImages.add(SelectedMel.getBtImg3());
                }

                if (SelectedMel.getBtImg4() != null) {
                    listBtImages.add(SelectedMel.getBtImg4());
                }

                if (SelectedMel.getBtImg5() != null) {
                    listBtImages.add(SelectedMel.getBtImg5());
                }

                if (SelectedMel.getBtImg6() != null) {
                    listBtImages.add(SelectedMel.getBtImg6());
                }

                if (SelectedMel.getBtImg7() != null) {
                    listBtImages.add(SelectedMel.getBtImg7());
                }

                if (SelectedMel.getBtImg8() != null) {
                    listBtImages.add(SelectedMel.getBtImg8());
                }

                if (SelectedMel.getBtImg9() != null) {
                    listBtImages.add(SelectedMel.getBtImg9());
                }
            } else if (NewOrEdit) {
                // Locale.US keeps the digit parsing independent of the device locale.
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
                try {
                    // Windows are built on the current date: breakfast 06:00–09:00, lunch
                    // 11:00–14:00, dinner 17:00–21:00, bounds inclusive. At 09:00 the id becomes
                    // "1"; at 10:30 or 22:00 no window matches and it falls to "5".
                    Date breakfast_s = df.parse(mDates[0] + " 06:00");
                    Date breakfast_e = df.parse(mDates[0] + " 09:00");
                    Date lunch_s = df.parse(mDates[0] + " 11:00");
                    Date lunch_e = df.parse(mDates[0] + " 14:00");
                    Date dinner_s = df.parse(mDates[0] + " 17:00");
                    Date dinner_e = df.parse(mDates[0] + " 21:00");
                    Date current = df.parse(mDates[0] + " " + mDates[1]);

                    // Pick the meal type whose time window (inclusive) contains the current time
                    if (current != null) {
                        if ((current.equals(breakfast_s) || current.after(breakfast_s)) && (current.equals(breakfast_e) || current.before(breakfast_e))) {
                            selected_meal_type_id = "1";
                        } else if ((current.equals(lunch_s) || current.after(lunch_s)) && (current.equals(lunch_e) || current.before(lunch_e))) {
                            selected_meal_type_id = "2";
                        } else if ((current.equals(dinner_s) || current.after(dinner_s)) && (current.equals(dinner_e) || current.before(dinner_e))) {
                            selected_meal_type_id = "3";
                        } else {
                            selected_meal_type_id = "5";
                        }
                    }
                } catch (ParseException e) {
                    // On a parse failure selected_meal_type_id keeps whatever value the static
                    // field already held.
                    e.printStackTrace();
                }
                selected = Integer.parseInt(selected_meal_type_id) - 1;

                String ename = dbHelper.getNameByMealTypeId(selected_meal_type_id);
                String mealrealName = commonfun.getMealRealName(this, ename);
                mealTypeText.setText(mealrealName);
                updateMealTimeUI(mDates[0] + " " + mDates[1]);

                // substring(8) takes the rest of the date after the second slash as the day; the
                // time's first five characters give hour and minute.
                mYear = mDates[0].substring(0, 4);
                mMonth = mDates[0].substring(5, 7);
                mDay = mDates[0].substring(8);
                mHour = mDates[1].substring(0, 2);
                mMinute = mDates[1].substring(3, 5);
            }

            // The first grid build comes after either branch has filled listBtImages, so edit mode
            // shows the record's pictures and new mode starts with an empty list.
            loadMealPicture();

            MealTypeInfo[] mealArray = new MealTypeInfo[]{
                    new MealTypeInfo(getImg(R.drawable.icon_food1_l), getResources().getString(R.string.breakfast)),
                    new MealTypeInfo(getImg(R.drawable.icon_food2_l), getResources().getString(R.string.lunch)),
                    new MealTypeInfo(getImg(R.drawable.icon_food3_l), getResources().getString(R.string.dinner)),
                    new MealTypeInfo(getImg(R.drawable.icon_food4_l), getResources().getString(R.string.beverage)),
                    new MealTypeInfo(getImg(R.drawable.icon_food5_l), getResources().getString(R.string.dessert))
            };
            // mealArray follows the order of mealR, so a chooser row index matches selected and
            // arr_meal_type_id.
            mtAdapter = new MealTypeAdapter(this, mealArray);

            // Back passes upload_msg when it reopens this screen after a save, so the previous
            // save's result is shown on the fresh form.
            String upload_msg = getIntent().getStringExtra("upload_msg");
            if (upload_msg != null) {
                showMessageDialog(upload_msg);
            }

            // The note view is hidden for new records and for edited ones whose heat value is
            // negative.
            if (SelectedMel == null || SelectedMel.getHeat() < 0) {
                findViewById(R.id.tvNote).setVisibility(View.GONE);
            }

            // The picked or shot image URI goes straight to cropping with the title bar color;
            // only the cropped result is turned into bytes and added. A null URI in either step
            // ends the flow with no change.
            photoRequestHelper = new PhotoRequestHelper(this, "tw.com.lanleto.fileprovider", new PhotoRequestHelper.OnResult() {
                @Override
                public void onImageResponse(Uri uri) {
                    if (uri == null) {
                        return;
                    }

                    photoRequestHelper.requestCropImage(uri, getTitleBackgroundColor());
                }

                @Override
                public void onCropResponse(Uri uri) {
                    if (uri == null) {
                        return;
                    }

                    byte[] byteArray = photoRequestHelper.getImageByteArrayFromUri(uri, 80);
                    if (byteArray != null) {
                        // contains compares array references, so this only skips adding the same
                        // array object twice. After adding, the grid is rebuilt; the helper's
                        // temporary file is deleted whether or not bytes were obtained.
                        if (!listBtImages.contains(byteArray)) {
                            listBtImages.add(byteArray);
                        }
                        loadMealPicture();
                    }

                    photoRequestHelper.deleteImageFile();
                }
            });

            // Receives the result of requestPermissions for the camera. The nine-picture limit is
            // checked here, after the grant, rather than before asking; a denial with rationale
            // only shows a toast, otherwise requestPermissionByManual is called.
            permissionRequestHelper = new PermissionRequestHelper(this, new PermissionRequestHelper.OnPermissionResult() {
                @Override
                public void onResult(boolean isGrantedPermission, boolean shouldShowRequestPermissionRationale) {
                    if (isGrantedPermission) {
                        if (listBtImages.size() < 9) {
                            showAddMealPictureDialog();
                        } else {
                            showPictureNumberLimitDialog();
                        }
                    } else {
                        if (shouldShowRequestPermissionRationale) {
                            Toast.makeText(NewOrEditMealRecord.this, getString(R.string.feature_need_permission), Toast.LENGTH_SHORT).show();
                        } else {
                            permissionRequestHelper.requestPermissionByManual();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()        //即將執行activity的時候
    {

        super.onResume();
    }

    /**
     * Cancels the upload progress dialog so it is not left showing once the activity is stopped;
     * the upload receiver also cancels it when a result arrives.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Removes the receivers that onCreate registered.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        unregisterFilter();
    }

    /**
     * Tab index 4 is passed to the base tab bar; in edit mode the bar is hidden entirely.
     */
    private void setTabView() {
        LinearLayout mLinearLayout = findViewById(R.id.ll_tabbar);
        initBottomTabBar(mLinearLayout, 4);

        if (!NewOrEdit) {
            mLinearLayout.setVisibility(View.GONE);
        }

        setTabPhoto();
    }

    /**
     * Header text is the prefix resource, the count of this user's records not yet uploaded, and
     * the suffix resource, joined without spaces; it is set only in onCreate.
     */
    private void setNotUploadCount()
    {
        int count = dbHelper.getNotUploadMealRecordCountByUserId(userinfo.getUserId());
        String strMsg = getResources().getString(R.string.mealRecord_) + count + getResources().getString(R.string.how_many_not_uploaded);

        TextView tvHeader = findViewById(R.id.tvHeader);
        initSubTitleStyle(tvHeader);
        tvHeader.setText(strMsg);
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        onBackPressed();
    }

    /**
     * checkDuplicate must return true before the save-mode dialog appears. The dialog offers
     * upload now, upload later and save to the phone; each sets deletePic before
     * combineAndUploadMealRecordData runs. The dialog cannot be dismissed except through its
     * buttons.
     */
    @Override
    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);

        if (!checkDuplicate(NewOrEdit, mDates[0])) {
            return;
        }

        View layout = LayoutInflater.from(this).inflate(R.layout.meal_savemodedialog, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setCancelable(false)
                .setNegativeButton(R.string.strCancel, null);
        final AlertDialog alert = adb.create();

        TextView tvTitle = layout.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.choose_save_mode);

        alert.setView(layout);
        alert.show();

        final Button btnSaveAndUpload = layout.findViewById(R.id.btnSaveAndUpload);
        btnSaveAndUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePic = true;
                combineAndUploadMealRecordData(true);
                alert.dismiss();
            }
        });

        final Button btnSaveAndUploadLater = layout.findViewById(R.id.btnSaveAndUploadLater);
        btnSaveAndUploadLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePic = true;
                combineAndUploadMealRecordData(false);
                alert.dismiss();
            }
        });

        final Button btnSaveToPhoneAlbum = layout.findViewById(R.id.btnSaveToPhoneAlbum);
        btnSaveToPhoneAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The album option is the only one that clears deletePic, so it alone also writes
                // the pictures to the device.
                deletePic = false;
                combineAndUploadMealRecordData(false);
                alert.dismiss();
            }
        });
    }

    /**
     * Builds the record from the current selections and stores it. With isAutoUpload and an
     * internet connection it takes the upload path, which ends in onUploadMealRecordService;
     * otherwise the record is only stored and Back reopens the screen. Any exception is shown in a
     * plain alert and the activity stays.
     */
    private void combineAndUploadMealRecordData(boolean isAutoUpload) {
        try {
            String meal_type_id = selected_meal_type_id;

            String meal_date;
            String meal_time;
            // The stored time is the chosen time, a colon, and GetDateTimeUtil's current second
            // value, so the saved seconds come from the moment of saving rather than from the
            // picker.
            String[] mealtimes = strTargetDate.split(" ");

            meal_date = mealtimes[0];

            GetDateTimeUtil s = new GetDateTimeUtil();
            String currentSecond = s.getSecond();
            meal_time = mealtimes[1] + ":" + currentSecond;

            String memo = textRemark.getText().toString();
            memo = memo.replace("\\", "").replace("\"", "");

            // Pads the pictures to exactly nine slots for the record's nine image fields: with
            // three pictures, slots 0–2 hold them and 3–8 are null.
            List<byte[]> arr = new ArrayList<>();
            for (int i = 0; i < 9; i++) {
                if (i < listBtImages.size()) {
                    arr.add(listBtImages.get(i));
                } else {
                    arr.add(null);
                }
            }

            // New record: besides the user id, type, date, time, nine slots and memo, the
            // constructor gets fixed trailing values; the food database field is then set to
            // empty.
            if (NewOrEdit) {
                MealRecord mela = new MealRecord(userinfo.getUserId(), meal_type_id, meal_date, meal_time,
                        arr.get(0), arr.get(1), arr.get(2), arr.get(3), arr.get(4), arr.get(5), arr.get(6), arr.get(7), arr.get(8), memo, 0, 1, null, -1, -1.0);
                mela.set_foodDataBase("");
                // Online auto-upload stores first and starts the service only if the insert
                // returned an id other than -1; a failed insert leaves the form open with the
                // toast from saveMealRecord. uploadService gets null here.
                if (commonfun.haveInternet(this) && isAutoUpload) {
                    long recordId = saveMealRecord(mela);
                    if (recordId != -1) {
                        uploadService(null);
                    }
                } else {
                    // Offline or upload later: the insert result is not checked, and the screen
                    // always moves on through Back.
                    saveMealRecord(mela);
                    if (!deletePic) {
                        saveMealPictures(mela);
                    }
                    Back();
                }
            } else {
                // Edit mode updates the loaded record in place, stamps its update time from
                // getDateTime2, and sets updateFlag to 1 on both paths.
                SelectedMel.setMealType(meal_type_id);
                SelectedMel.setMealDate(meal_date);
                SelectedMel.setMealTime(meal_time);
                SelectedMel.setBtImg1(arr.get(0));
                SelectedMel.setBtImg2(arr.get(1));
                SelectedMel.setBtImg3(arr.get(2));
                SelectedMel.setBtImg4(arr.get(3));
                SelectedMel.setBtImg5(arr.get(4));
                SelectedMel.setBtImg6(arr.get(5));
                SelectedMel.setBtImg7(arr.get(6));
                SelectedMel.setBtImg8(arr.get(7));
                SelectedMel.setBtImg9(arr.get(8));
                SelectedMel.setMemo(memo);
                SelectedMel.set_foodDataBase("");

                String mealUpdateTime = s.getDateTime2();
                SelectedMel.setMealUpdateDate(mealUpdateTime);

                if (commonfun.haveInternet(this) && isAutoUpload) {
                    SelectedMel.setUpdateFlag(1);
                    if (updateMealRecord(SelectedMel)) {
                        // After a successful update the nine image fields are cleared on the
                        // in-memory record, so the object passed to uploadService carries no
                        // picture bytes; if the update throws, no upload starts and the form stays
                        // open.
                        SelectedMel.setBtImg1(null);
                        SelectedMel.setBtImg2(null);
                        SelectedMel.setBtImg3(null);
                        SelectedMel.setBtImg4(null);
                        SelectedMel.setBtImg5(null);
                        SelectedMel.setBtImg6(null);
                        SelectedMel.setBtImg7(null);
                        SelectedMel.setBtImg8(null);
                        SelectedMel.setBtImg9(null);

                        uploadService(SelectedMel);
                    }
                } else {
                    // Here the update result is ignored and Back runs regardless.
                    SelectedMel.setUpdateFlag(1);
                    updateMealRecord(SelectedMel);
                    if (!deletePic) {
                        saveMealPictures(SelectedMel);
                    }
                    Back();
                }
            }
        } catch (Exception e) {
            AlertDialog.Builder adb = new AlertDialog.Builder(NewOrEditMealRecord.this);
            adb.setMessage(e.toString());
            adb.show();
        }
    }

    /**
     * Returns the id from addMealRecord, or -1 after showing the exception message in a toast.
     */
    private long saveMealRecord(MealRecord mealRecord) {
        long result = -1;
        try {
            result = dbHelper.addMealRecord(mealRecord);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * true only when the database update returns without throwing; a failure shows its message in
     * a toast and returns false.
     */
    private boolean updateMealRecord(MealRecord mealRecord) {
        try {
            dbHelper.updateMealRecord(mealRecord);
            return true;
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Writes each non-null picture slot to the device in slot order through saveImage.
     */
    private void saveMealPictures(MealRecord record) {
        if (record.getBtImg1() != null) {
            saveImage(record.getBtImg1());
        }
        if (record.getBtImg2() != null) {
            saveImage(record.getBtImg2());
        }
        if (record.getBtImg3() != null) {
            saveImage(record.getBtImg3());
        }
        if (record.getBtImg4() != null) {
            saveImage(record.getBtImg4());
        }
        if (record.getBtImg5() != null) {
            saveImage(record.getBtImg5());
        }
        if (record.getBtImg6() != null) {
            saveImage(record.getBtImg6());
        }
        if (record.getBtImg7() != null) {
            saveImage(record.getBtImg7());
        }
        if (record.getBtImg8() != null) {
            saveImage(record.getBtImg8());
        }
        if (record.getBtImg9() != null) {
            saveImage(record.getBtImg9());
        }
    }

    /**
     * Decodes the bytes. If the DCIM/100MEDIA folder exists under external storage, it writes a
     * JPEG at quality 100 named by the current millisecond; otherwise it inserts the bitmap
     * through MediaStore with no title or description. Write errors are only printed.
     */
    private void saveImage(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        File path =
                new File(Environment.getExternalStorageDirectory() + "/DCIM/100MEDIA"); // 指定的路徑
        if (path.exists()) {
            try {
                File pictureFile =
                        new File(path.getPath(), System.currentTimeMillis() + ".jpg"); // 存檔名稱

                FileOutputStream filecon = new FileOutputStream(pictureFile); // 建立檔案
                // 透過壓縮把檔案轉成JPEG格式
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, filecon);

                filecon.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, null, null);
        }
    }

    /**
     * Starts the upload service with the records from getData and shows an indeterminate progress
     * dialog that the user cannot cancel; onUploadMealRecordService or onStop closes it.
     */
    private void uploadService(MealRecord mealRecord) {
        Intent upload = new Intent();
        upload.setClass(this, NewMealRecordUploadService.class);
        upload.putExtra("FromActivity", NewOrEditMealRecord.class.toString());
        upload.putExtra("MelDatas", getData(mealRecord));
        startService(upload);
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.processing), true, false);
    }

    /**
     * Asks the database for this user's records not yet uploaded, passing the given record along,
     * which is null for new records.
     */
    private MealRecord[] getData(MealRecord record) {
        return dbHelper.getNotUploadMealRecordByUserId(userinfo.getUserId(), record);
    }

    /**
     * Rebuilds the count text and a new MealImageAdapter from listBtImages; it runs after each add
     * or delete.
     */
    private void loadMealPicture() {
        try {
            String size = String.valueOf(listBtImages.size());
            String text = getResources().getString(R.string.recent) + size + getResources().getString(R.string.how_many_pics);
            mealPictureNumText.setText(text);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Usable width is the screen width minus 20, and a column is a quarter of it. The
            // first LayoutParams argument is the width, so the value named height sets rlPics's
            // width: (column + 20) times (pictures + 1). On a 1080-pixel screen with three
            // pictures: 1060, then 265, then (265 + 20) × 4 = 1140.
            int GridViewHeight = dm.widthPixels - 20;// 扣掉兩邊 10 px 間距

            mGridMain.setColumnWidth(GridViewHeight / 4);
            mGridMain.setAdapter(new MealImageAdapter(this, listBtImages, GridViewHeight));

            int height = (GridViewHeight / 4 + 20) * (listBtImages.size() + 1);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(height, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout rlPics = findViewById(R.id.rlPics);
            rlPics.setLayoutParams(params);
        } catch (Exception e) {
            AlertDialog.Builder adb2 = new AlertDialog.Builder(NewOrEditMealRecord.this);
            adb2.setMessage(e.toString());
            adb2.show();
        }
    }

    /**
     * Both receivers are registered on the application context as not exported, so broadcasts from
     * other apps do not reach them; onDestroy removes them.
     */
    private void registerFilter() {

        IntentFilter intentFilter = new IntentFilter(UploadMealRecordService);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onUploadMealRecordService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter intentFilter2 = new IntentFilter(ImageDeleteNotification);
        intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onImageDeleteNotification, intentFilter2, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterFilter() {
        // Receivers are registered on the application context, so unregister them there
        try {
            getApplicationContext().unregisterReceiver(onUploadMealRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            getApplicationContext().unregisterReceiver(onImageDeleteNotification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the progress dialog, then matches the result string by substring in a fixed order, so
     * the first test that matches decides. A missing result or an unmatched value leads back with
     * the upload-failed message; a match on "2" logs the user out; "A3" or "B3" shows a dialog
     * that cannot be dismissed without its button, and Back is not called.
     */
    private final BroadcastReceiver onUploadMealRecordService = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            String result = intent.getStringExtra("result");
            if (result == null) {
                Back(getResources().getString(R.string.mealRecord_upload_failed));
            } else {
                if (result.contains("0")) {
                    Back(getResources().getString(R.string.mealRecord_upload));
                } else if (result.contains("2")) {
                    userLogoutAndShowDialog();
                } else if (result.contains("A5")) {
                    Back(getString(R.string.meal_add_havecomment));
                } else if (result.contains("A3") || result.contains("B3")) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(NewOrEditMealRecord.this);
                    View dialogView = LayoutInflater.from(NewOrEditMealRecord.this).inflate(R.layout.center_text_dialog, null);
                    TextView tvMessage = dialogView.findViewById(R.id.tvMessage);
                    tvMessage.setText(getString(R.string.data_exists_please_see_fooddata_again));
                    adb.setView(dialogView);
                    adb.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent goNewOrViewMealRecord = new Intent();
                            // The button leaves for the main page in new mode, or for
                            // ViewMealRecord with NewOrEdit set to true in edit mode, and finishes
                            // this activity.
                            if (NewOrEdit) {
                                goNewOrViewMealRecord.setClass(NewOrEditMealRecord.this, MyMainPage.class);
                            } else {
                                goNewOrViewMealRecord.setClass(NewOrEditMealRecord.this, ViewMealRecord.class);
                                goNewOrViewMealRecord.putExtra("NewOrEdit", true);
                            }
                            startActivity(goNewOrViewMealRecord);
                            finish();
                        }
                    });
                    final AlertDialog alert4 = adb.create();
                    alert4.setCanceledOnTouchOutside(false);
                    alert4.setCancelable(false);
                    alert4.show();
                } else {
                    Back(getResources().getString(R.string.mealRecord_upload_failed));
                }
            }
        }
    };

    /**
     * index is the grid position sent from the grid click, so one is subtracted while fewer than
     * nine pictures are held. With nine pictures, index 4 removes listBtImages[4]; with five, it
     * removes listBtImages[3]. A missing index returns without reloading; any other broadcast,
     * even one whose delete is not "yes", still reloads the grid.
     */
    private final BroadcastReceiver onImageDeleteNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String delete = intent.getStringExtra("delete");
            if("yes".equals(delete)) {
                int index = intent.getIntExtra("index", -1);
                if (index == -1) {
                    return;
                }

                if (listBtImages.size() != 9) {
                    listBtImages.remove(index - 1);
                } else {
                    listBtImages.remove(index);
                }
            }

            loadMealPicture();
        }
    };

    /**
     * 開新的MealSuggest class
     *
     * @param view
     */
    public void onClickMealSuggest(View view) {
        Intent intent = new Intent();
        intent.setClass(this, MealSuggest.class);
        startActivity(intent);
    }

    /**
     * Opens the record history with NewOrEdit true and finishes this form.
     */
    @Override
    protected void goToHistoryList(View v) {
        super.goToHistoryList(v);
        Intent goViewMealRecord = new Intent();
        goViewMealRecord.setClass(this, ViewMealRecord.class);
        goViewMealRecord.putExtra("NewOrEdit", true);
        startActivity(goViewMealRecord);
        finish();
    }

    @Override
    protected void goToShare(View view) {
        super.goToShare(view);
        goShare();
    }

    /**
     * Captures the window's root view through its drawing cache; createBitmap copies the cache, so
     * the copy stays usable after the cache is turned off. The image is saved as Meal_Result.png
     * and shared. Below API level 23 a file URI is used, otherwise FileProvider.getUriForFile with
     * the app's provider authority. Nothing is shared if saving returns null.
     */
    private void goShare() {
        View v1 = this.getWindow().getDecorView().getRootView();
        v1.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);

        File saved = CommonFunction.saveBmpToInternal(this, bmp, "Meal_Result.png");
        if (saved != null) {
            Uri bmpUri;
            if (Build.VERSION.SDK_INT < 23) {
                bmpUri = Uri.fromFile(saved);
            } else {
                bmpUri = FileProvider.getUriForFile(NewOrEditMealRecord.this, "tw.com.lanleto.fileprovider", saved);
            }
            CommonFunction.shareCheckResult(this, bmpUri);
        }
    }

    public void onMealTypeClick(View v) {
        showDialogButtonClick();
    }

    public void onMealTimeClick(View v) {
        showDateTimeDialogWithWheel();
    }

    /**
     * Requests only the camera permission; the outcome arrives in the permissionRequestHelper
     * callback. Also called from the grid's add cell with a null view.
     */
    public void onAddMealPictureClick(View v) {
        String[] permissionArray = new String[]{Manifest.permission.CAMERA};
        permissionRequestHelper.setPermissionArray(permissionArray);
        permissionRequestHelper.requestPermissions();
    }

    /**
     * Tapping a row changes selected at once, but selected_meal_type_id and the label change only
     * on submit. On submit, index 3 gives id "4" and the beverage name, and the time color is
     * rechecked for the new type. checkDuplicate's result is ignored here, so it only shows its
     * dialog.
     */
    private void showDialogButtonClick() {
        if (arr_meal_type_name != null) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(NewOrEditMealRecord.this);
            builder.setTitle(R.string.meal_catagories);
            builder.setSingleChoiceItems(mtAdapter, selected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    selected = whichButton;
                }
            })
                    .setCancelable(false)
                    .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String e_name = arr_meal_type_name[selected];
                            selected_meal_type_id = arr_meal_type_id[selected];

                            mealTypeText.setText(e_name);

                            String time = strTargetDate;
                            String[] times = time.split(" ");
                            updateMealTimeUI(time);
                            checkDuplicate(NewOrEdit, times[0]);
                        }
                    })
                    .setNegativeButton(R.string.strCancel, null);
            android.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void showDateTimeDialogWithWheel() {
        final DateTimePicker dt = new DateTimePicker(this, 365, 5);
        // The picker is seeded from the mYear to mMinute fields, so it opens at the last chosen or
        // loaded time.
        dt.setDateTime(mYear + "/" + mMonth + "/" + mDay + " " + mHour + ":"
                + mMinute);

        AlertDialog.Builder ad = new AlertDialog.Builder(
                NewOrEditMealRecord.this);
        ad.setTitle(R.string.meal_time);
        ad.setView(dt);
        ad.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String date_str = dt.getDateTime();
                // Splitting on slashes gives year, month and a "dd HH:mm" tail, whose fixed
                // positions give day 0–2, hour 3–5 and minute 6–8. The picked string becomes
                // strTargetDate as is, and substring(5) drops the year for display. mDates[0] is
                // rebuilt so the save button's duplicate check uses the new date.
                String[] dateAndTime = date_str.split("/");
                mYear = dateAndTime[0];
                mMonth = dateAndTime[1];
                mDay = dateAndTime[2].substring(0, 2);
                mHour = dateAndTime[2].substring(3, 5);
                mMinute = dateAndTime[2].substring(6, 8);

                mDates[0] = mYear + "/" + mMonth + "/" + mDay;

                strTargetDate = date_str;
                mealTimeText.setText(date_str.substring(5));
                updateMealTimeUI(date_str);

                checkDuplicate(NewOrEdit, mDates[0]);
            }
        });
        ad.setNegativeButton(R.string.strCancel, null);
        ad.show();
    }

    /**
     * Message is the date, then the localized type name in square brackets, then the duplicate
     * warning text.
     */
    private void showMealTypeDuplicateDialog(String date) {
        String mName = dbHelper.getNameByMealTypeId(selected_meal_type_id);
        String newMealRName = commonfun.getMealRealName(this, mName);
        String dMessage = date + "[" + newMealRName + "]" +
                getResources().getString(R.string.data_exists_please_see_fooddata_again);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(NewOrEditMealRecord.this);
        View dialogView = LayoutInflater.from(NewOrEditMealRecord.this).inflate(R.layout.center_text_dialog, null);
        TextView tvMessage = dialogView.findViewById(R.id.tvMessage);
        tvMessage.setText(dMessage);
        builder.setView(dialogView);
        builder.setCancelable(false).setPositiveButton(R.string.submit, null);
        android.app.AlertDialog alert4 = builder.create();
        alert4.show();
    }

    /**
     * Shooting starts the camera and choosing opens the file picker; both results come back
     * through photoRequestHelper's callbacks, and the dialog is dismissed right after the request.
     */
    private void showAddMealPictureDialog() {
        View layout = LayoutInflater.from(this).inflate(R.layout.meal_addpicturedialog, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setCancelable(false)
                .setNegativeButton(R.string.strCancel, null);
        final AlertDialog alert = adb.create();

        TextView tvHeaderMsg = layout.findViewById(R.id.tvHeaderMsg);
        tvHeaderMsg.setText(R.string.add_photo);

        alert.setView(layout);
        alert.show();

        final Button btnSnapshot = layout.findViewById(R.id.btnSnapshot);
        btnSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoRequestHelper.requestCamera();
                alert.dismiss();
            }
        });

        final Button btnAlbum = layout.findViewById(R.id.btnAlbum);
        btnAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoRequestHelper.requestImageFile();
                alert.dismiss();
            }
        });
    }

    private void showPictureNumberLimitDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(NewOrEditMealRecord.this);
        adb.setCancelable(false);
        View dialogView = LayoutInflater.from(NewOrEditMealRecord.this).inflate(R.layout.center_text_dialog, null);
        TextView tvMessage = dialogView.findViewById(R.id.tvMessage);
        tvMessage.setText(R.string.photo_at_most9);
        adb.setView(dialogView);
        adb.setPositiveButton(R.string.submit, null);
        final AlertDialog alert = adb.create();
        alert.show();
    }

    /**
     * Shows a message in the centered-text layout with a single submit button; onCreate uses it
     * for the upload_msg extra.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder adb = new AlertDialog.Builder(NewOrEditMealRecord.this);
        View dialogView = LayoutInflater.from(NewOrEditMealRecord.this).inflate(R.layout.center_text_dialog, null);
        TextView tvMessage = dialogView.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        adb.setView(dialogView);
        adb.setPositiveButton(R.string.submit, null);
        final AlertDialog alert3 = adb.create();
        alert3.show();
    }

    /**
     * Returns true when saving may go ahead. Only types "1" to "3" are limited to one per date;
     * for "4" and "5" a duplicate reported by the database is ignored. In new mode a duplicate
     * shows the dialog and returns false. In edit mode it returns true while type and date still
     * equal editMT and editDATE, e.g. a lunch kept on its original date, and otherwise shows the
     * dialog. An exception shows an alert and returns false.
     */
    private boolean checkDuplicate(boolean isNewRecord, String dateString) {
        boolean result = false;

        try {
            if (dbHelper.getMealTypeDuplicateResult(userinfo.getUserId(), selected_meal_type_id, dateString)
                    && (selected_meal_type_id.equals("1") || selected_meal_type_id.equals("2") || selected_meal_type_id.equals("3"))) {
                if (isNewRecord) {
                    showMealTypeDuplicateDialog(dateString);
                } else if (editMT.equals(selected_meal_type_id) && editDATE.equals(dateString)) {
                    return true;
                } else {
                    showMealTypeDuplicateDialog(dateString);
                }
            } else {
                result = true;
            }
        } catch (Exception e) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(e.toString());
            adb.show();
        }

        return result;
    }

    /**
     * Sets the time's color and label from isLegalMealType for the current type and the full
     * date-time string passed in. A result of 0 uses the theme color and the plain label; 1 and
     * any other value use the warning color, each with its own label.
     */
    private void updateMealTimeUI(String mealTime) {
        int valid = commonfun.isLegalMealType(listMelLimit, mealTime, selected_meal_type_id);
        if (valid == 0) {
            mealTimeText.setTextColor(recordTextColor);

            mealTimeLabelText.setText(R.string.meal_time);
            mealTimeLabelText.setTextColor(Color.BLACK);
        } else if(valid == 1) {
            mealTimeText.setTextColor(getResources().getColor(R.color.record_warning_text_color));

            mealTimeLabelText.setText(R.string.meal_time_no_eat);
            mealTimeLabelText.setTextColor(getResources().getColor(R.color.record_warning_text_color));
        } else {
            mealTimeText.setTextColor(getResources().getColor(R.color.record_warning_text_color));

            mealTimeLabelText.setText(R.string.meal_time_not_right_meal);
            mealTimeLabelText.setTextColor(getResources().getColor(R.color.record_warning_text_color));
        }
    }

    /**
     * Loads a drawable for a chooser row and gives it fixed bounds of 67 by 45; it returns null
     * when the resource yields none.
     */
    private Drawable getImg(int img) {
        Drawable d1 = ResourcesCompat.getDrawable(getResources(), img, null);
        if (d1 != null) {
            d1.setBounds(0, 0, 67, 45);
        }
        return d1;
    }

    /**
     * Leaves for the main page in new mode, or for ViewMealRecord with NewOrEdit false in edit
     * mode, and finishes this activity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        if (NewOrEdit) {
            intent.setClass(this, MyMainPage.class);
        } else {
            intent.setClass(this, ViewMealRecord.class);
            intent.putExtra("NewOrEdit", false);
        }
        startActivity(intent);
        finish();
    }

    private void Back() {
        Back(null);
    }

    /**
     * After a save, new mode starts a fresh copy of this activity in new mode and finishes the
     * current one, which resets the form; edit mode goes to ViewMealRecord. A non-null msg travels
     * as upload_msg, which this activity's onCreate shows when it is the target.
     */
    private void Back(String msg) {
        Intent intent = new Intent();
        if (NewOrEdit) {
            intent.setClass(this, NewOrEditMealRecord.class);
            intent.putExtra("NewOrEdit", true);
        } else {
            intent.setClass(this, ViewMealRecord.class);
            intent.putExtra("NewOrEdit", false);
        }
        if (msg != null) {
            intent.putExtra("upload_msg", msg);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Empty override without a super call, so tapping the meal tab on this screen does nothing.
     */
    @Override
    public void goToTabMeal(View v) {
        // Do nothing
    }

    /**
     * Empty body; setTabView calls it after building the tab bar.
     */
    protected void setTabPhoto() {
        // Do nothing
    }

}
