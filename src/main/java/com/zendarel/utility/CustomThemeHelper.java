/*
 * Keeps per-customer theme and feature settings for the app: colors and boolean switches live in a
 * private SharedPreferences file, and replacement images live as PNG files in one folder per
 * customer under the app's files directory. A single shared instance is built on the first
 * getInstance(Context) call. That call opens the preferences, keeps the Resources and prepares
 * both folders. The stored customer ID selects the key prefix for most preference reads and writes
 * and also selects the image folder, so setCustomerID or clearAllData changes what later getters
 * return. Getters fall back to caller-given defaults, bundled drawables or fixed booleans when
 * nothing usable is stored.
 */
package com.zendarel.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

import tw.com.braretia.R;

public class CustomThemeHelper {

    /**
     * Name of the SharedPreferences file that holds the colors, the switches and the customer ID;
     * the constructor opens it with MODE_PRIVATE.
     */
    private static final String preferenceName = "CustomTheme";

    /**
     * Apart from this key, SETTING_PHONE_REQUIRED and SETTING_EMAIL_REQUIRED, each setting key is
     * stored as "<customerID>_<key>", so each customer keeps its own values. The customer ID
     * itself has no prefix because it is read to build that prefix.
     */
    private static final String SETTING_CUSTOMER_ID = "setting_customer_id";
    private static final String SETTING_SHOW_DEMO_SN = "setting_show_demo_sn";
    private static final String SETTING_PHONE_REQUIRED = "setting_phone_required";
    private static final String SETTING_EMAIL_REQUIRED = "setting_email_required";
    private static final String SETTING_SUPPORT_SMS_VERIFICATION = "setting_support_sms_verification";
    private static final String SETTING_SUPPORT_EMAIL_VERIFICATION = "setting_support_email_verification";
    private static final String SETTING_SUPPORT_RECORD_MANUAL_SAVE = "setting_support_record_manual_save";
    private static final String SETTING_SUPPORT_AUTO_RECORD_MODIFY = "setting_auto_record_modify";
    private static final String SETTING_SUPPORT_AUTO_RECORD_DELETE = "setting_auto_record_delete";
    private static final String SETTING_SUPPORT_UNIT_SETTING = "setting_support_unit_setting";
    private static final String SETTING_SUPPORT_TEMPERATURE_UNIT_SETTING = "setting_support_temperature_unit_setting";
    private static final String SETTING_SUPPORT_WEIGHT_REACHED = "setting_support_weight_reached";
    private static final String SETTING_SUPPORT_TEMPERATURE_REACHED = "setting_support_temperature_reached";
    private static final String SETTING_CONFIRM_PERSONAL_INFO = "setting_confirm_personal_info";
    private static final String SETTING_MENU_QR_CODE = "setting_menu_qr_code_icon";
    private static final String SETTING_SUPPORT_ECG_INDEX_REACHED = "setting_support_ecg_index_reached";
    private static final String SETTING_ME_PROGRESS_SHOW_POINT = "setting_me_progress_show_point";
    private static final String SETTING_SUPPORT_ONLINE_ADVICE_REPLY = "setting_support_online_advice_reply";
    private static final String SETTING_SUPPORT_L10N = "setting_support_L10N";

    /**
     * Bitmap names are used as file names: setBitmap and getBitmap append ".png" and look in the
     * current customer's folder. After a constant is renamed, an image saved under the old name is
     * no longer found, and getBitmap returns the bundled default instead.
     */
    public static final String BITMAP_WELCOME_PAGE = "welcomePage";

    public static final String BITMAP_BOTTOM_TAB_BAR_ME_SELECT = "bottomTabBar_Me_Select";
    public static final String BITMAP_BOTTOM_TAB_BAR_ME_UNSELECT = "bottomTabBar_Me_Unselect";
    public static final String BITMAP_BOTTOM_TAB_BAR_POINT_SELECT = "bottomTabBar_Point_Select";
    public static final String BITMAP_BOTTOM_TAB_BAR_POINT_UNSELECT = "bottomTabBar_Point_Unselect";
    public static final String BITMAP_BOTTOM_TAB_BAR_SHOP_SELECT = "bottomTabBar_Shop_Select";
    public static final String BITMAP_BOTTOM_TAB_BAR_SHOP_UNSELECT = "bottomTabBar_Shop_Unselect";
    public static final String BITMAP_BOTTOM_TAB_BAR_HOME_SELECT = "bottomTabBar_Home_Select";
    public static final String BITMAP_BOTTOM_TAB_BAR_HOME_UNSELECT = "bottomTabBar_Home_Unselect";

    public static final String BITMAP_LOGIN_LOGO_ICON = "login_LogoIcon";
    public static final String BITMAP_LOGIN_ACCOUNT_ICON = "login_AccountIcon";
    public static final String BITMAP_LOGIN_PASSWORD_ICON = "login_PasswordIcon";
    public static final String BITMAP_LOGIN_LOGIN_BUTTON = "login_LoginButton";
    public static final String BITMAP_LOGIN_REGISTER_BUTTON = "login_RegisterButton";

    public static final String BITMAP_FORGET_PASSWORD_EMAIL_ICON = "forgetPassword_EmailIcon";
    public static final String BITMAP_FORGET_PASSWORD_QUERY_BUTTON = "forgetPassword_QueryButton";

    public static final String BITMAP_MAIN_MENU_ICON_WEIGHT = "mainMenuIcon_Weight";
    public static final String BITMAP_MAIN_MENU_ICON_SPORT = "mainMenuIcon_Sport";
    public static final String BITMAP_MAIN_MENU_ICON_MEAL = "mainMenuIcon_Meal";
    public static final String BITMAP_MAIN_MENU_ICON_ME = "mainMenuIcon_Me";
    public static final String BITMAP_MAIN_MENU_ICON_SMART_BAND = "mainMenuIcon_CalneZa";
    public static final String BITMAP_MAIN_MENU_ICON_DNA = "mainMenuIcon_DNA";
    public static final String BITMAP_MAIN_MENU_ICON_ECG = "mainMenuIcon_ECG";
    public static final String BITMAP_MAIN_MENU_ICON_THERMOMETER = "mainMenuIcon_Thermometer";
    public static final String BITMAP_MAIN_MENU_ICON_BLOOD_PRESSURE = "mainMenuIcon_BloodPressure";
    public static final String BITMAP_MAIN_MENU_ICON_BLOOD_SUGAR = "mainMenuIcon_BloodSugar";
    public static final String BITMAP_MAIN_MENU_ICON_SHOP = "mainMenuIcon_Shop";
    public static final String BITMAP_MAIN_MENU_ICON_OXIMETER = "mainMenuIcon_OXIMETER";
    public static final String BITMAP_MAIN_MENU_ICON_URGE = "mainMenuIcon_Urge";
    public static final String BITMAP_MAIN_MENU_ICON_ADVICE = "mainMenuIcon_Advice";
    public static final String BITMAP_MAIN_MENU_ICON_APPOINTMENT = "mainMenuIcon_Appointment";

    public static final String BITMAP_TITLE_ICON_QR_UNSELECT = "titleIcon_QR_Unselect";
    public static final String BITMAP_TITLE_ICON_QR_SELECT = "titleIcon_QR_Select";
    public static final String BITMAP_TITLE_ICON_PROFILE_UNSELECT = "titleIcon_Profile_Unselect";
    public static final String BITMAP_TITLE_ICON_PROFILE_SELECT = "titleIcon_Profile_Select";
    public static final String BITMAP_TITLE_ICON_LIST = "titleIcon_List";
    public static final String BITMAP_TITLE_ICON_CHART = "titleIcon_Chart";
    public static final String BITMAP_TITLE_ICON_CALENDAR = "titleIcon_Calendar";
    public static final String BITMAP_TITLE_ICON_SHARE = "titleIcon_Share";
    public static final String BITMAP_TITLE_ICON_BACK = "titleIcon_back";
    public static final String BITMAP_TITLE_ICON_DOT = "titleIcon_Dot";
    public static final String BITMAP_SETTING_ICON_LOGOUT = "settingIcon_Logout";
    public static final String BITMAP_SETTING_ICON_DELETE = "settingIcon_DELETE";

    public static final String BITMAP_POINTS_ICON_GOT = "pointsIcon_Got";
    public static final String BITMAP_POINTS_ICON_USE = "pointsIcon_Use";

    public static final String BITMAP_WEIGHT_INDEX_ICON = "weight_indexIcon";
    public static final String BITMAP_CALENDAR_PREVIOUS_ARROW = "calendar_PreviousArrow";
    public static final String BITMAP_CALENDAR_NEXT_ARROW = "calendar_NextArrow";
    public static final String BITMAP_CALENDAR_HAS_DATA_ICON = "calendar_HasDataIcon";


    /**
     * Color keys get the customer-ID prefix like the settings, and setColor stores only values of
     * the form "#RRGGBB" or "#AARRGGBB".
     */
    public static final String COLOR_TITLE_BACKGROUND = "color_title_background";
    public static final String COLOR_TITLE_TEXT = "color_title_text";
    public static final String COLOR_SUBTITLE_BACKGROUND = "color_subtitle_background";
    public static final String COLOR_SUBTITLE_TEXT = "color_subtitle_text";
    public static final String COLOR_SWITCHER_DRAWABLE = "color_switcher_drawable";
    public static final String COLOR_SWITCHER_TEXT = "color_switcher_text";
    public static final String COLOR_BOTTOM_TAB_BAR_TEXT = "color_bottom_tab_bar_text";
    public static final String COLOR_RECORD_TEXT = "color_record_text";
    public static final String COLOR_RECORD_UNIT_BACKGROUND = "color_record_unit_background";
    public static final String COLOR_WEIGHT_DATA_MEAN_SELECT = "color_weight_data_mean_select";
    public static final String COLOR_WEIGHT_TIPS_DOT = "color_weight_tips_dot";
    public static final String COLOR_CALENDAR_TITLE_MONTH_TEXT = "color_calendar_title_month_text";
    public static final String COLOR_CALENDAR_SELECT_BACKGROUND = "color_calendar_select_background";
    public static final String COLOR_CALENDAR_SELECT_TEXT = "color_calendar_select_text";
    public static final String COLOR_POINTS_TEXT = "color_points_text";
    public static final String COLOR_RECORD_HISTORY_DATE_TEXT = "color_record_history_date_text";
    public static final String COLOR_MENU_BACKGROUND = "color_menu_background";
    /**
     * Shared instance, created lazily by getInstance(Context); it stays null until that call has
     * run.
     */
    private static CustomThemeHelper INSTANCE;
    /**
     * Opened once in the constructor; writes use apply(), which updates the in-memory values at
     * once and writes to disk in the background.
     */
    private final SharedPreferences preferences;
    /**
     * Used only to decode bundled drawables, both as getBitmap defaults and as the images of the
     * preset theme.
     */
    private final Resources resources;

    /**
     * The "customerDrawable" folder under the app's files directory; each customer ID gets a
     * subfolder inside it.
     */
    private File rootBitmapFile;
    /**
     * False only when the folder was missing and mkdir failed; the customer folder is then never
     * prepared, and every bitmap read falls back to resources.
     */
    private boolean isRootBitmapFileExists;
    /**
     * Folder of the current customer's images, reset by initCustomerBitmapFolder whenever the
     * customer ID changes; the flag below gates every bitmap read, write and delete.
     */
    private File customerBitmapFile;
    private boolean isCustomerBitmapFileExists;

    /**
     * Builds the instance on the first call only; later calls ignore their Context, so preferences
     * and resources stay bound to the first Context passed.
     */
    public static CustomThemeHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new CustomThemeHelper(context);
        }
        return INSTANCE;
    }

    /**
     * Returns null until getInstance(Context) has been called once, so the Context overload must
     * be reached first.
     */
    public static CustomThemeHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Order matters here: preferences must be open before getCustomerID reads them, and the root
     * folder must be prepared before the customer folder, because initCustomerBitmapFolder checks
     * isRootBitmapFileExists.
     */
    private CustomThemeHelper(Context context) {
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        resources = context.getResources();
        initRootBitmapFolder(context);
        initCustomerBitmapFolder(getCustomerID());
    }

    /**
     * Deletes the current customer's image folder, then wipes all preferences. Because the
     * customer ID is wiped too, getCustomerID returns its fixed default again, and the folder for
     * that default ID is then prepared. Images saved under other customer IDs are left on disk.
     */
    public void clearAllData() {
        clearCustomerBitmapFolder();
        preferences.edit().clear().apply();
        // Must run after the clear so that getCustomerID already returns the default ID. This
        // recreates the folder that clearCustomerBitmapFolder just deleted and resets
        // isCustomerBitmapFileExists to match.
        initCustomerBitmapFolder(getCustomerID());
    }


    /**
     * Stores the color only if isColorFormat accepts it, and returns whether it did; a rejected
     * value leaves any earlier stored color in place. For example, setColor(COLOR_TITLE_TEXT,
     * "#000000") with customer ID "72" writes the key "72_color_title_text".
     */
    public boolean setColor(String argbString, String colorString) {
        if (isColorFormat(colorString)) {
            preferences.edit().putString(getCustomerID() + "_" + argbString, colorString).apply();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves a color in three steps. First Color.parseColor reads the stored string, or the
     * default when nothing is stored. If that throws, the default string is parsed, and if that
     * also throws, Color.BLACK is returned. With nothing stored and a default of "#12", both
     * parses throw and the result is black.
     */
    public int getColor(String argbString, String defaultColorString) {
        String colorString = preferences.getString(getCustomerID() + "_" + argbString, defaultColorString);
        int colorInt;
        try {
            colorInt = Color.parseColor(colorString);
        } catch (Exception e) {
            e.printStackTrace();
            // The default is tried on its own because it may differ from the stored value that
            // failed. When nothing was stored, this parses the same string a second time and fails
            // again.
            try {
                colorInt = Color.parseColor(defaultColorString);
            } catch (Exception ee) {
                ee.printStackTrace();
                colorInt = Color.BLACK;
            }
        }
        return colorInt;
    }

    public int getColor(String argbString, int defaultColor) {
        // The "%08x" format keeps leading zeros, so the default always becomes an 8-digit
        // "#AARRGGBB". For example, 0xFFE0E03A becomes "#ffe0e03a", which parses back to the same
        // int.
        String defaultColorString = String.format("#%08x", defaultColor);
        return getColor(argbString, defaultColorString);
    }

    public String getColorString(String argbString, int defaultColor) {
        // This is the same conversion as in getColor(String, int), so the default is always an
        // 8-digit "#AARRGGBB". The default string is returned without being checked by
        // isColorFormat.
        String defaultColorString = String.format("#%08x", defaultColor);
        String colorString = preferences.getString(getCustomerID() + "_" + argbString, defaultColorString);
        // A stored value that fails isColorFormat is replaced by the formatted default. A stored
        // value that passes is returned as written, so it may be 7 or 9 characters long, while the
        // default is always 9.
        if (isColorFormat(colorString)) {
            return colorString;
        } else {
            return defaultColorString;
        }
    }

    /**
     * Accepts only "#" followed by 6 or 8 hex digits: the length check allows 7 or 9 characters,
     * and the anchored pattern requires every character after "#" to be hex. "#E0E03A" passes,
     * while "#E0E03" (6 characters) and "#GGGGGG" fail, and so do named colors such as "red" that
     * Color.parseColor would take.
     */
    private boolean isColorFormat(String colorString) {
        if (colorString == null) return false;
        return (colorString.length() == 7 || colorString.length() == 9)
                && Pattern.compile("^#[0-9A-Fa-f]+$").matcher(colorString).find();
    }

    /**
     * Creates the root image folder if needed and records whether it exists; the flag takes
     * mkdir's result, so a failed create leaves it false.
     */
    private void initRootBitmapFolder(Context context) {
        rootBitmapFile = new File(context.getFilesDir(), "customerDrawable");
        if (!rootBitmapFile.exists()) {
            isRootBitmapFileExists = rootBitmapFile.mkdir();
        } else {
            isRootBitmapFileExists = true;
        }
    }

    /**
     * Points customerBitmapFile at the subfolder named by customerID, creating it if missing, and
     * sets isCustomerBitmapFileExists. When the root folder is missing, customerBitmapFile keeps
     * its previous value but the flag becomes false, so no bitmap method touches it.
     */
    private void initCustomerBitmapFolder(String customerID) {
        if (isRootBitmapFileExists) {
            customerBitmapFile = new File(rootBitmapFile, customerID);
            if (!customerBitmapFile.exists()) {
                isCustomerBitmapFileExists = customerBitmapFile.mkdir();
            } else {
                isCustomerBitmapFileExists = true;
            }
        } else {
            isCustomerBitmapFileExists = false;
        }
    }

    /**
     * Saves the image as "<name>.png" in the current customer's folder, overwriting any earlier
     * file of that name, and returns the result of compress. It returns false without writing when
     * the folder is missing. It also returns false when opening the stream or compressing throws,
     * for example on a null bitmap. In that case an empty file is left behind, which getBitmap
     * cannot decode and so treats like a missing one.
     */
    public boolean setBitmap(String argbString, Bitmap bitmap) {
        if (isCustomerBitmapFileExists) {
            try {
                File file = new File(customerBitmapFile, argbString + ".png");
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    return bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the saved image for this name from the current customer's folder. It decodes
     * defaultBitmapResource instead when the folder is missing or the file is absent or
     * undecodable, since BitmapFactory.decodeFile returns null in those cases. Each call decodes
     * afresh; nothing is cached.
     */
    public Bitmap getBitmap(String argbString, int defaultBitmapResource) {
        Bitmap bitmap = null;
        if (isCustomerBitmapFileExists) {
            try {
                File file = new File(customerBitmapFile, argbString + ".png");
                bitmap = BitmapFactory.decodeFile(file.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(resources, defaultBitmapResource);
        }
        return bitmap;
    }

    /**
     * Deletes the files directly inside the current customer's folder, then the folder itself. It
     * does not reset isCustomerBitmapFileExists, so clearAllData relies on the following
     * initCustomerBitmapFolder call to recreate the folder.
     */
    private void clearCustomerBitmapFolder() {
        if (!isCustomerBitmapFileExists) return;
        // listFiles returns null when the path is not a readable directory, and the loop is then
        // skipped.
        File[] files = customerBitmapFile.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        customerBitmapFile.delete();
    }

    /**
     * Stores the new ID first, then switches the image folder, so every later prefixed read or
     * write and every bitmap call targets the new customer. Values stored under the old ID stay in
     * the preferences, and its images stay on disk.
     */
    public void setCustomerID(String customerID) {
        preferences.edit().putString(SETTING_CUSTOMER_ID, customerID).apply();
        initCustomerBitmapFolder(customerID);
    }

    /**
     * Every prefixed key is built from this value, read from preferences on each call; when no ID
     * is stored, a fixed default ID is returned.
     */
    public String getCustomerID() {
        return preferences.getString(SETTING_CUSTOMER_ID, "72");
    }

    /**
     * Each setter from here on writes a boolean, and its getter reads the same key, using a fixed
     * default when nothing is stored; this pair uses the customer prefix and defaults to true.
     */
    public void setSupportSmsVerification(boolean support) {
        preferences.edit().putBoolean(getCustomerID() + "_" + SETTING_SUPPORT_SMS_VERIFICATION, support).apply();
    }

    public boolean supportSmsVerification() {
        return preferences.getBoolean(getCustomerID() + "_" + SETTING_SUPPORT_SMS_VERIFICATION, true);
    }

    /**
     * Unlike most neighbours, this key has no customer prefix, so one value is shared by all
     * customers; the getter defaults to true.
     */
    public void setPhoneRequired(boolean support) {
        preferences.edit().putBoolean(SETTING_PHONE_REQUIRED, support).apply();
    }

    public boolean getPhoneRequired() {
        return preferences.getBoolean(SETTING_PHONE_REQUIRED, true);
    }

    /**
     * Prefixed per customer; defaults to false.
     */
    public void setSupportEmailVerification(boolean support) {
        preferences.edit().putBoolean(getCustomerID() + "_" + SETTING_SUPPORT_EMAIL_VERIFICATION, support).apply();
    }

    public boolean supportEmailVerification() {
        return preferences.getBoolean(getCustomerID() + "_" + SETTING_SUPPORT_EMAIL_VERIFICATION, false);
    }

    /**
     * Also unprefixed and shared by all customers; the getter defaults to false.
     */
    public void setEmailRequired(boolean support) {
        preferences.edit().putBoolean(SETTING_EMAIL_REQUIRED, support).apply();
    }

    public boolean getEmailRequired() {
        return preferences.getBoolean(SETTING_EMAIL_REQUIRED, false);
    }

    /**
     * Defaults to true when nothing is stored for the current customer.
     */
    public void setShowDemoSN(boolean support) {
        preferences.edit().putBoolean(getCustomerID() + "_" + SETTING_SHOW_DEMO_SN, support).apply();
    }

    public boolean showDemoSN() {
        return preferences.getBoolean(getCustomerID() + "_" + SETTING_SHOW_DEMO_SN, true);
    }

    /**
     * Defaults to true.
     */
    public void setSupportRecordManualSave(boolean support) {
        preferences.edit().putBoolean(getCustomerID() + "_" + SETTING_SUPPORT_RECORD_MANUAL_SAVE, support).apply();
    }

    public boolean supportRecordManualSave() {
        return preferences.getBoolean(getCustomerID() + "_" + SETTING_SUPPORT_RECORD_MANUAL_SAVE, true);
    }

    /**
     * This switch and the auto-delete switch below both default to false.
     */
    public void setSupportAutoRecordModify(boolean support) {
        preferences.edit().putBoolean(getCustomerID() + "_" + SETTING_SUPPORT_AUTO_RECORD_MODIFY, support).apply();
    }

    public boolean supportAutoRecordModify() {
        return preferences.getBoolean(getCustomerID() + "_" + SETTING_SUPPORT_AUTO_RECORD_MODIFY, false);
    }

    public void setSupportAutoRecordDelete(boolean support) {
        preferences.edit().putBoolean(getCustomerID() + "_" + SETTING_SUPPORT_AUTO_RECORD_DELETE, support).apply();
    }

    public boolean supportAutoRecordDelete() {
        return preferences.getBoolean(getCustomerID() + "_" + SETTING_SUPPORT_AUTO_RECORD_DELETE, false);
    }

    /**
     * The unit, temperature-unit, weight, temperature and ECG switches that follow all default to
     * true.
     */
    public void setSupportUnitSetting(boolean support) {
        preferences.edit().putBoolean(getCustomerID() + "_" + SETTING_SUPPORT_UNIT_SETTING, support).apply();
    }

    public boolean supportUnitSetting() {
        return preferences.getBoolean(getCustomerID() + "_" + SETTING_SUPPORT_UNIT_SETTING, true);
    }

    public void setSupportTemperatureUnitSetting(boolean support) {
        preferences.edit().putBoolean(getCustomerID() + "_" + SETTING_SUPPORT_TEMPERATURE_UNIT_SETTING, support).apply();
    }

    public boolean supportTemperatureUnitSetting() {
        return preferences.getBoolean(getCustomerID() + "_" + SETTING_SUPPORT_TEMPERATURE_UNIT_SETTING, true);
    }

    public void setSupportWeightReached(boolean support) {
        preferences.edit().putBoolean(getCustomerID() + "_" + SETTING_SUPPORT_WEIGHT_REACHED, support).apply();
    }

    public boolean supportWeightReached() {
        return preferences.getBoolean(getCustomerID() + "_" + SETTING_SUPPORT_WEIGHT_REACHED, true);
    }

    public void setSupportTemperatureReached(boolean support) {
        preferences.edit().putBoolean(getCustomerID() + "_" + SETTING_SUPPORT_TEMPERATURE_REACHED, support).apply();
    }

    public boolean supportTemperatureReached() {
        return preferences.getBoolean(getCustomerID() + "_" + SETTING_SUPPORT_TEMPERATURE_REACHED, true);
    }

    public void setSupportECGIndexReached(boolean support) {
        preferences.edit().putBoolean(getCustomerID() + "_" + SETTING_SUPPORT_ECG_INDEX_REACHED, support).apply();
    }

    public boolean supportECGIndexReached() {
        return preferences.getBoolean(getCustomerID() + "_" + SETTING_SUPPORT_ECG_INDEX_REACHED, true);
    }

    /**
     * Defaults to false.
     */
    public void setConfirmPersonalInfo(boolean support) {
        preferences.edit().putBoolean(getCustomerID() + "_" + SETTING_CONFIRM_PERSONAL_INFO, support).apply();
    }

    public boolean confirmPersonalInfo() {
        return preferences.getBoolean(getCustomerID() + "_" + SETTING_CONFIRM_PERSONAL_INFO, false);
    }

    /**
     * Defaults to true.
     */
    public void setShowMenuQRIcon(boolean support) {
        preferences.edit().putBoolean(getCustomerID() + "_" + SETTING_MENU_QR_CODE, support).apply();
    }

    public boolean isShowMenuQRIcon() {
        return preferences.getBoolean(getCustomerID() + "_" + SETTING_MENU_QR_CODE, true);
    }

    /**
     * Defaults to false.
     */
    public void setMeProgressShowPoint(boolean support) {
        preferences.edit().putBoolean(getCustomerID() + "_" + SETTING_ME_PROGRESS_SHOW_POINT, support).apply();
    }

    public boolean getMeProgressShowPoint() {
        return preferences.getBoolean(getCustomerID() + "_" + SETTING_ME_PROGRESS_SHOW_POINT, false);
    }

    /**
     * Defaults to true.
     */
    public void setSupportOnlineAdviceReply(boolean support) {
        preferences.edit().putBoolean(getCustomerID() + "_" + SETTING_SUPPORT_ONLINE_ADVICE_REPLY, support).apply();
    }

    public boolean supportOnlineAdviceReply() {
        return preferences.getBoolean(getCustomerID() + "_" + SETTING_SUPPORT_ONLINE_ADVICE_REPLY, true);
    }

    /**
     * Defaults to false.
     */
    public void setSupportL10N(boolean support) {
        preferences.edit().putBoolean(getCustomerID() + "_" + SETTING_SUPPORT_L10N, support).apply();
    }

    public boolean supportL10N() {
        return preferences.getBoolean(getCustomerID() + "_" + SETTING_SUPPORT_L10N, false);
    }

    /**
     * Applies a fixed preset theme: it switches to a fixed customer ID, saves bundled drawables as
     * that customer's images and writes its colors. Names it does not set, such as
     * BITMAP_WELCOME_PAGE, the login icons and COLOR_SWITCHER_TEXT, keep any value stored earlier
     * under that ID, or else fall back to the caller's default. No feature switch is changed.
     */
    public void setToBrareTiaTheme() {
        // Must come first: setBitmap and setColor use the current folder and prefix, so calling
        // them earlier would store the preset under the previous customer.
        setCustomerID("1478");
        // The result of each setBitmap is not checked. If the customer folder could not be
        // created, no image is saved, and getBitmap keeps returning the bundled defaults.
        setBitmap(BITMAP_BOTTOM_TAB_BAR_ME_SELECT, BitmapFactory.decodeResource(resources, R.drawable.cyh_tabbar_main_selected));
        setBitmap(BITMAP_BOTTOM_TAB_BAR_ME_UNSELECT, BitmapFactory.decodeResource(resources, R.drawable.cyh_tabbar_main_unselected));
        setBitmap(BITMAP_BOTTOM_TAB_BAR_POINT_SELECT, BitmapFactory.decodeResource(resources, R.drawable.cyh_tabbar_points_selected));
        setBitmap(BITMAP_BOTTOM_TAB_BAR_POINT_UNSELECT, BitmapFactory.decodeResource(resources, R.drawable.cyh_tabbar_points_unselected));
        setBitmap(BITMAP_BOTTOM_TAB_BAR_SHOP_SELECT, BitmapFactory.decodeResource(resources, R.drawable.cyh_tabbar_shop_selected));
        setBitmap(BITMAP_BOTTOM_TAB_BAR_SHOP_UNSELECT, BitmapFactory.decodeResource(resources, R.drawable.cyh_tabbar_shop_unselected));
        setBitmap(BITMAP_BOTTOM_TAB_BAR_HOME_SELECT, BitmapFactory.decodeResource(resources, R.drawable.cyh_tabbar_menu_selected));
        setBitmap(BITMAP_BOTTOM_TAB_BAR_HOME_UNSELECT, BitmapFactory.decodeResource(resources, R.drawable.cyh_tabbar_menu_unselected));

        setBitmap(BITMAP_MAIN_MENU_ICON_WEIGHT, BitmapFactory.decodeResource(resources, R.drawable.cyh_menu_item_weight));
        setBitmap(BITMAP_MAIN_MENU_ICON_SPORT, BitmapFactory.decodeResource(resources, R.drawable.cyh_menu_item_sport));
        setBitmap(BITMAP_MAIN_MENU_ICON_MEAL, BitmapFactory.decodeResource(resources, R.drawable.cyh_menu_item_meal));
        setBitmap(BITMAP_MAIN_MENU_ICON_BLOOD_PRESSURE, BitmapFactory.decodeResource(resources, R.drawable.cyh_menu_item_blood_pressure));
        setBitmap(BITMAP_MAIN_MENU_ICON_BLOOD_SUGAR, BitmapFactory.decodeResource(resources, R.drawable.cyh_menu_item_blood_sugar));
        setBitmap(BITMAP_MAIN_MENU_ICON_SMART_BAND, BitmapFactory.decodeResource(resources, R.drawable.cyh_menu_item_wristband));
        setBitmap(BITMAP_MAIN_MENU_ICON_THERMOMETER, BitmapFactory.decodeResource(resources, R.drawable.cyh_menu_item_temperature));
        setBitmap(BITMAP_MAIN_MENU_ICON_ECG, BitmapFactory.decodeResource(resources, R.drawable.cyh_menu_item_stress));
        setBitmap(BITMAP_MAIN_MENU_ICON_OXIMETER, BitmapFactory.decodeResource(resources, R.drawable.cyh_menu_item_oximeter));
        setBitmap(BITMAP_MAIN_MENU_ICON_SHOP, BitmapFactory.decodeResource(resources, R.drawable.cyh_menu_item_shop));
        setBitmap(BITMAP_MAIN_MENU_ICON_URGE, BitmapFactory.decodeResource(resources, R.drawable.cyh_menu_item_cheering));
        setBitmap(BITMAP_MAIN_MENU_ICON_ADVICE, BitmapFactory.decodeResource(resources, R.drawable.cyh_menu_item_online_advice));

        setBitmap(BITMAP_TITLE_ICON_QR_UNSELECT, BitmapFactory.decodeResource(resources, R.drawable.cyh_btn_qrcode));
        setBitmap(BITMAP_TITLE_ICON_QR_SELECT, BitmapFactory.decodeResource(resources, R.drawable.cyh_btn_qrcode_click));
        setBitmap(BITMAP_TITLE_ICON_PROFILE_UNSELECT, BitmapFactory.decodeResource(resources, R.drawable.cyh_btn_profile));
        setBitmap(BITMAP_TITLE_ICON_PROFILE_SELECT, BitmapFactory.decodeResource(resources, R.drawable.cyh_btn_profile_click));
        setBitmap(BITMAP_TITLE_ICON_LIST, BitmapFactory.decodeResource(resources, R.drawable.cyh_btn_list));
        setBitmap(BITMAP_TITLE_ICON_CHART, BitmapFactory.decodeResource(resources, R.drawable.cyh_btn_chart));
        setBitmap(BITMAP_TITLE_ICON_CALENDAR, BitmapFactory.decodeResource(resources, R.drawable.cyh_btn_calendar));
        setBitmap(BITMAP_TITLE_ICON_SHARE, BitmapFactory.decodeResource(resources, R.drawable.cyh_icon_share));
        setBitmap(BITMAP_TITLE_ICON_BACK, BitmapFactory.decodeResource(resources, R.drawable.cyh_arrow_left));
        setBitmap(BITMAP_TITLE_ICON_DOT, BitmapFactory.decodeResource(resources, R.drawable.cyh_more_btn));
        setBitmap(BITMAP_SETTING_ICON_LOGOUT, BitmapFactory.decodeResource(resources, R.drawable.cyh_logout));
        setBitmap(BITMAP_SETTING_ICON_DELETE, BitmapFactory.decodeResource(resources, R.drawable.cyh_delete));

        setBitmap(BITMAP_POINTS_ICON_GOT, BitmapFactory.decodeResource(resources, R.drawable.cyh_icon_got));
        setBitmap(BITMAP_POINTS_ICON_USE, BitmapFactory.decodeResource(resources, R.drawable.cyh_icon_use));

        setBitmap(BITMAP_WEIGHT_INDEX_ICON, BitmapFactory.decodeResource(resources, R.drawable.cyh_up_point));
        setBitmap(BITMAP_CALENDAR_PREVIOUS_ARROW, BitmapFactory.decodeResource(resources, R.drawable.cyh_calendar_previous_arrow));
        setBitmap(BITMAP_CALENDAR_NEXT_ARROW, BitmapFactory.decodeResource(resources, R.drawable.cyh_calendar_next_arrow));

        // Every preset color is a 7-character "#RRGGBB" string, which passes isColorFormat.
        // Color.parseColor makes such colors fully opaque, so "#E0E03A" reads back as 0xFFE0E03A.
        setColor(COLOR_TITLE_BACKGROUND, "#E0E03A");
        setColor(COLOR_TITLE_TEXT, "#000000");
        setColor(COLOR_SUBTITLE_BACKGROUND, "#E0E03A");
        setColor(COLOR_SUBTITLE_TEXT, "#000000");
        setColor(COLOR_SWITCHER_DRAWABLE, "#7B6D69");
        setColor(COLOR_BOTTOM_TAB_BAR_TEXT, "#000000");
        setColor(COLOR_RECORD_TEXT, "#7B6D69");
        setColor(COLOR_RECORD_UNIT_BACKGROUND, "#E0E03A");
        setColor(COLOR_WEIGHT_DATA_MEAN_SELECT, "#E0E03A");
        setColor(COLOR_CALENDAR_SELECT_BACKGROUND, "#E0E03A");
        setColor(COLOR_POINTS_TEXT, "#7B6D69");
        setColor(COLOR_MENU_BACKGROUND, "#F3F2F0");
    }
}
