/*
 * Drives pairing a wristband and syncing its account data for one activity. The constructor
 * registers three activity-result launchers, so the object must be built before the activity is
 * started, as AndroidX requires. For pairing, showPairSelectDialog stores a listener, then a
 * camera-permission grant opens the scanner, and parseQRScanData passes either a MAC-and-firmware
 * pair or a 16-character serial to that listener. The SOAP request methods and the
 * service-starting methods both report back through the CalneZaAPIResultCallback stored by
 * registerReceivers: the requests call it from their completion handlers, and the services reach
 * it through broadcasts that one receiver sorts by action. The class also draws a device's MAC and
 * firmware as a QR image for saving to Pictures, and wraps clearing of the local wristband table,
 * settings and sleep data.
 */
package tw.CalneZa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zendarel.service.AddOriginalSleepRecordsService;
import com.zendarel.service.DeleteOriginalSleepRecordsService;
import com.zendarel.service.GetOriginalSleepRecordsService;
import com.zendarel.service.HeartRateRecordUploadService;
import com.zendarel.service.SleepAnalyzeRecordUploadService;
import com.zendarel.service.SportRecordJsonUploadService;
import com.google.android.zbar.CameraTestActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.lanritro.DateUtil;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.database.WristbandDao;
import tw.com.meldarix.wghserieslibrary.entity.DeviceInfo;
import tw.com.meldarix.wghserieslibrary.entity.SportConfig;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.com.lanleto.R;

/**
 * Holds the pairing listener, the API result callback and the storage-permission listener as
 * fields, because their results arrive later through launchers, broadcasts or network completions,
 * not during the call that set them.
 */
public class CalneZaModel {
    /**
     * Taken once from the shared DatabaseProvider; the three wristband-table wrappers near the end
     * read and write through it.
     */
    private final WristbandDao wristbandDao;
    /**
     * mRequestCamera always leads to mScanQRCode when granted; mRequestExternalStorage only
     * forwards its result to onExternalStoragePermissionListener.
     */
    private final ActivityResultLauncher<String> mRequestCamera, mRequestExternalStorage;
    private final ActivityResultLauncher<Void> mScanQRCode;
    /**
     * Set by showPairSelectDialog and read again by parseQRScanData, which runs after the dialog
     * has been dismissed and the scanner has returned.
     */
    private @Nullable OnPairSelectListener onPairSelectListener = null;
    /**
     * Set by registerReceivers and cleared by unregisterReceivers; every SOAP completion and the
     * broadcast receiver check it for null, so results that arrive after unregistering are
     * dropped.
     */
    private @Nullable CalneZaAPIResultCallback calneZaAPIResultCallback = null;
    /**
     * Only the pre-Q path of requestExternalStorage assigns this; each call replaces the previous
     * listener, so only the latest caller hears the permission result.
     */
    private @Nullable OnExternalStoragePermissionListener onExternalStoragePermissionListener = null;

    /**
     * registerForActivityResult must run before the activity reaches STARTED, so this constructor
     * belongs in activity creation, not in a click handler.
     */
    public CalneZaModel(ComponentActivity activity) {
        wristbandDao = DatabaseProvider.getInstance().getWristbandDao();
        mRequestCamera = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                // mScanQRCode is assigned after this callback is built, but the callback only runs
                // after a permission dialog, by which time the constructor has finished.
                if (result) {
                    mScanQRCode.launch(null);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.feature_need_permission), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // ScanQRCode yields "" on cancel or when no text came back, and parseQRScanData returns at
        // once on "".
        mScanQRCode = activity.registerForActivityResult(new ScanQRCode(), new ActivityResultCallback<String>() {
            @Override
            public void onActivityResult(String qrCode) {
                parseQRScanData(activity, qrCode);
            }
        });
        // Holds no state of its own; the grant result goes to whichever listener
        // requestExternalStorage stored most recently.
        mRequestExternalStorage = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                if (onExternalStoragePermissionListener != null) {
                    onExternalStoragePermissionListener.onResult(result);
                }
            }
        });
    }

    /**
     * The three outcomes of the pairing dialog: a serial number to register, a firmware and MAC to
     * register, or a request to remove the current pairing.
     */
    public interface OnPairSelectListener {
        void onSerialNumberPair(String serialNumber);

        void onPairResponse(String firmwareVersion, String macAddress);

        void onUnpair();
    }

    /**
     * Stores the listener in the field first, so the QR result, which comes back through the
     * constructor's launchers, reaches the same listener. The dialog is not cancelable, so only
     * its buttons, a row click, or a valid serial closes it.
     */
    public void showPairSelectDialog(final Context context, final OnPairSelectListener onPairSelectListener) {
        this.onPairSelectListener = onPairSelectListener;
        View view = LayoutInflater.from(context).inflate(R.layout.single_select_with_image_item, null);
        final AlertDialog selectAlertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.strSelect)
                .setView(view)
                .setNegativeButton(R.string.strCancel, null)
                .setPositiveButton(R.string.unbind, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The unbind button uses the parameter rather than the field; they hold
                        // the same object while this dialog is showing.
                        if (onPairSelectListener != null) {
                            onPairSelectListener.onUnpair();
                        }
                    }
                }).setCancelable(false).show();

        RelativeLayout rl01 = view.findViewById(R.id.RelativeLayout01);
        rl01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pairs without scanning: the firmware is the A2 code and the MAC is null, so
                // onPairResponse has to accept a null MAC.
                selectAlertDialog.dismiss();
                if (onPairSelectListener != null) {
                    onPairSelectListener.onPairResponse(CalneZaEnum.A2.getFirmware(), null);
                }
            }
        });
        RelativeLayout rl02 = view.findViewById(R.id.RelativeLayout02);
        rl02.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){
                    // The permission request is launched before dismissing; the scan, parsing and
                    // listener call then continue through the constructor callbacks, independent
                    // of this dialog.
                    mRequestCamera.launch(Manifest.permission.CAMERA);
                    selectAlertDialog.dismiss();
                }
            });
        // Same flow as RelativeLayout02: permission, then the scanner, then parseQRScanData.
        RelativeLayout rl03 = view.findViewById(R.id.RelativeLayout03);
        rl03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRequestCamera.launch(Manifest.permission.CAMERA);
                selectAlertDialog.dismiss();
            }
        });

        // Same flow again; rows 02, 03 and 05 differ only in layout, not in what they do here.
        RelativeLayout rl05 = view.findViewById(R.id.RelativeLayout05);
        rl05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRequestCamera.launch(Manifest.permission.CAMERA);
                selectAlertDialog.dismiss();
            }
        });

        final EditText etSN = view.findViewById(R.id.et_sn);
        Button btSendSN = view.findViewById(R.id.sendSN);
        btSendSN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String serialNumber = etSN.getText().toString();
                // Manual entry accepts any length of 16 or more, while the QR path requires
                // exactly 16 after removing spaces; a 17-character entry passes here but would
                // fail as a scanned code. A short entry keeps the dialog open and shows a toast.
                if (serialNumber.length() < 16) {
                    Toast.makeText(context, R.string.please_input_correct_SN, Toast.LENGTH_LONG).show();
                } else {
                    selectAlertDialog.dismiss();
                    if (onPairSelectListener != null) {
                        onPairSelectListener.onSerialNumberPair(serialNumber);
                    }
                }
            }
        });
    }

    // 解析QR Code：MAC+韌體，或序號
    private void parseQRScanData(Context context, String qrCode) {
        // "" is what ScanQRCode returns on cancel, so a cancelled scan ends here with no message.
        if (qrCode.length() == 0) {
            return;
        }
        // split drops trailing empty strings, so "B7777779F080," gives one element and ",A2" gives
        // two with an empty MAC; only exactly two parts go on, and any other count is ignored
        // without a toast.
        if (qrCode.contains(",")) {  // MAC+韌體, ex: B7777779F080,M2
            String[] list = qrCode.split(",");
            if (list.length == 2) {
                String macAddress = list[0];
                String firmwareVersion = list[1];
                // The MAC must pass isMacFormat, so separators are rejected: "B7:77:77:79:F0:80"
                // fails because it has 17 characters.
                if (firmwareVersion.equals("") || (!isMacFormat(macAddress))) {
                    Toast.makeText(context, "QR Code format error!", Toast.LENGTH_LONG).show();
                } else if (isSupportedFirmware(firmwareVersion)) {
                    if (onPairSelectListener != null) {
                        onPairSelectListener.onPairResponse(firmwareVersion, macAddress);
                    }
                } else {
                    Toast.makeText(context, "QR Code format error!", Toast.LENGTH_LONG).show();
                }
            }
        } else { // SN
            // Spaces are removed before counting, so "1234 5678 9012 3456" becomes 16 characters
            // and is accepted.
            String serialNumber = qrCode.replace(" ", "");
            if (serialNumber.length() == 16) {
                if (onPairSelectListener != null) {
                    onPairSelectListener.onSerialNumberPair(serialNumber);
                }
            } else {
                Toast.makeText(context, "QR Code format error!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the device name from the enum's string resource. Back and outside taps are disabled,
     * so the only way out is OK, which dismisses first and then calls onConfirmListener; that
     * listener must not be null.
     */
    public void showPairedDialog(Context context, CalneZaEnum sbe, View.OnClickListener onConfirmListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.smart_band_match_ok_dialog, null);
        ((TextView) view.findViewById(R.id.TextViewName)).setText(sbe.getNameResId());
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        View tvOk = view.findViewById(R.id.tvOk);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onConfirmListener.onClick(v);
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * True only for exactly 12 hex digits with no separators. Because the pattern is anchored with
     * ^ and $, find() here behaves like a full match: "B7777779F080" passes and "B7777779F08G"
     * fails.
     */
    private boolean isMacFormat(String mac) {
        if (mac == null) {
            return false;
        }

        if (mac.length() != 12) {
            return false;
        }

        Pattern pattern = Pattern.compile("^[0-9A-Fa-f]+$");
        Matcher m = pattern.matcher(mac);
        return m.find();
    }

    /**
     * Uses substring matching, not equality, so any firmware string that contains a known code is
     * accepted.
     */
    private boolean isSupportedFirmware(String firmwareVersion) {
        for (CalneZaEnum sbe : CalneZaEnum.values()) {
            if (firmwareVersion.contains(sbe.getFirmware())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first constant, in declaration order, whose code occurs in the device firmware,
     * or null when the device is null or nothing matches. Reordering the enum can change which
     * constant wins when two codes both occur in one string.
     */
    public static CalneZaEnum getCalneZaTypeByDevice(DeviceInfo device) {
        if (device == null) {
            return null;
        }
        String firmwareVersion = device.getFirmwareVersion();
        for (CalneZaEnum sbe : CalneZaEnum.values()) {
            if (firmwareVersion.contains(sbe.getFirmware())) {
                return sbe;
            }
        }
        return null;
    }

    /**
     * Maps firmware codes to display-name resources; several codes share one name. Declaration
     * order matters to getCalneZaTypeByDevice, and the codes are also what isSupportedFirmware
     * checks scanned firmware against.
     */
    public enum CalneZaEnum {
        A2("A2", R.string.GSH_smart_band),
        B6_A853("A853", R.string.GSH_smart_band),
        B6_A856("A856", R.string.GSH_smart_band),
        B6_A882("A882", R.string.GSH_hrm_smart_band),
        B6_A883("A883", R.string.GSH_hrm_smart_band),
        /**
         * The constant M2 is recognised by the substring "T0" in the firmware, not by its own
         * name.
         */
        M2("T0", R.string.GSH_hrm_smart_band),
        GSH420("GSH420", R.string.smart_band_gsh420);
        private final String firmware;
        private final int nameResId;

        CalneZaEnum(String firmware, int nameResId) {
            this.firmware = firmware;
            this.nameResId = nameResId;
        }

        public String getFirmware() {
            return firmware;
        }

        public int getNameResId() {
            return nameResId;
        }
    }

    ///
    /// 將裝置的MAC Address, Firmware Version及QR code螢幕截圖儲存到外部空間
    ///
    public void showSaveQRCodeDialog(Context context, DeviceInfo device, DialogInterface.OnClickListener onConfirmListener) {
        // The QR content is "MAC,firmware", the same comma form that parseQRScanData accepts, so a
        // saved image can be scanned again to pair. Example: "B7777779F080,GSH420". The same text
        // is also shown under the image.
        String macAddress = device.getMacAddress();
        String firmwareVersion = device.getFirmwareVersion();
        String content = macAddress + "," + firmwareVersion;
        // encodeAsBitmap returns null when encoding throws, so the image view may be given null.
        Bitmap bitmap = encodeAsBitmap(content);
        View view = LayoutInflater.from(context).inflate(R.layout.image_text_dialog, null);
        ImageView imageViewQR = view.findViewById(R.id.imageView_qr);
        imageViewQR.setImageBitmap(bitmap);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(content);
        new AlertDialog.Builder(context)
                .setView(view)
                .setIcon(R.drawable.bt_icon)
                .setMessage(R.string.save_bt_devices_mac_address)   //設定對話框內容
                .setTitle(R.string.delete_bt_devices)     //設定對話框標題
                .setPositiveButton(R.string.strSave, new DialogInterface.OnClickListener() { // 設定對話框[確定]按鈕
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //開啟cache標記，取得cache之前必須開啟
                        view.setDrawingCacheEnabled(true);
                        //開啟後可以儲存快取成點陣圖
                        Bitmap screenshot = Bitmap.createBitmap(view.getDrawingCache());
                        //儲存完成後，關閉快取
                        view.setDrawingCacheEnabled(false);
                        // Produces names of the form yyyy-MM-dd_HH-mm-ss_GSH420.jpg. Locale.US
                        // keeps the digits ASCII. Two saves in the same second with the same
                        // firmware get the same name, and the second is skipped by the duplicate
                        // check.
                        String filename = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + "_" + firmwareVersion + ".jpg";
                        // Saves a capture of the whole dialog view, QR image and text, not the QR
                        // bitmap alone. The listener runs after the save attempt whether or not
                        // the write succeeded, because failures are only printed.
                        saveBitmapToExternalStorage(context, screenshot, filename);
                        if(onConfirmListener != null){
                            onConfirmListener.onClick(dialog,which);
                        }
                    }
                }).setNegativeButton(R.string.strCancel, null).create().show();
    }

    // 將String用QRCode圖片呈現
    private Bitmap encodeAsBitmap(String str) {
        BitMatrix result;
        try {
            // Asks for a 500 by 500 matrix; any encoder exception returns null, so callers must
            // accept a null bitmap.
            result = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, 500, 500, null);
        } catch (Exception iae) {
            // Unsupported format
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        // Pixels are packed row by row: (x, y) goes to index y*w + x, so with w = 500 the point
        // (3, 2) lands at index 1003. True modules become black and the rest white.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitMap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The stride argument is 500, the width requested from the encoder; the two values must
        // change together for rows to line up.
        bitMap.setPixels(pixels, 0, 500, 0, 0, w, h);
        return bitMap;
    }

    // 將圖片儲存到外部空間
    private void saveBitmapToExternalStorage(Context context, Bitmap bitmap, String fileName) {
        // From Q on the image goes through MediaStore, which needs no storage permission; this
        // matches requestExternalStorage reporting true on Q without asking. Older versions write
        // the file directly and need WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = context.getContentResolver();
            Uri externalUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            String[] projection = { MediaStore.Images.Media.DISPLAY_NAME };
            String selection = MediaStore.Images.Media.DISPLAY_NAME + " = ?";
            String[] selectionArgs = { fileName };
            // A null cursor counts as zero matches, so the save still goes ahead.
            Cursor cursor = contentResolver.query(externalUri, projection, selection, selectionArgs, null);
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
            // The duplicate check matches the display name across all external images, not only
            // the WowGoHealth folder.
            if (count > 0) {  // 不重覆存相同的檔名
                return;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Places the file under Pictures/WowGoHealth, the same folder the pre-Q branch uses.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "WowGoHealth");
            Uri uri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), values);
            // If the insert fails, nothing is written and the caller is not told.
            if (uri == null) {
                return;
            }
            // try-with-resources closes the stream; JPEG quality 100. Exceptions are only printed.
            try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                if (outputStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File dir = new File(path, "WowGoHealth");
            // If the folder is missing and cannot be created, the save stops silently.
            if (!dir.exists()) {
                boolean isDirCreated = dir.mkdirs();
                if (!isDirCreated) {
                    return;
                }
            }
            File file = new File(dir, fileName);
            // An existing file is never overwritten, so a repeated name keeps the first image.
            if (file.exists()) { // 不重覆存相同的檔名
                return;
            }
            // The stream is closed by try-with-resources; write errors are only printed, as in the
            // MediaStore branch.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each SOAP method below is asynchronous: the result is delivered to calneZaAPIResultCallback
     * as it is at completion time, not when the request was made. In these handlers, result code
     * "0" means success; on any other code the payload passed on is null.
     */
    public void downloadSportConfigService(UserInfo userInfo) {
        SoapProvider.getInstance().getHistoryRecordAPI()
                .getSportConfigRecord(userInfo.getUserId(), userInfo.getUserName(), userInfo.getUserPwd(), new SoapRequestFinish() {
                    @Override
                    public void onRequestFinish(String resultMessage, String resultCode, HashMap<String, Object> returnObjectsMap) {
                        SportConfig sportConfig = null;
                        if (resultCode.equals("0")) {
                            // The payload comes from the result map under "sportConfig"; a missing
                            // key also gives null.
                            sportConfig = (SportConfig) returnObjectsMap.get("sportConfig");
                        }
                        if (calneZaAPIResultCallback != null) {
                            calneZaAPIResultCallback.onDownloadSportConfig(resultCode, sportConfig);
                        }
                    }
                });
    }

    /**
     * On code "0" the DeviceInfo comes from the map key "deviceInfo"; otherwise null is passed
     * with the code.
     */
    public void getNewUserKeyByUserService(UserInfo userInfo) {
        SoapProvider.getInstance().getHistoryRecordAPI()
                .getNewUserKeyByUserV2(userInfo.getUserName(), userInfo.getUserPwd(), new SoapRequestFinish() {
                    @Override
                    public void onRequestFinish(String resultMessage, String resultCode, HashMap<String, Object> returnObjectsMap) {
                        DeviceInfo deviceInfo = null;
                        if (resultCode.equals("0")) {
                            deviceInfo = (DeviceInfo) returnObjectsMap.get("deviceInfo");
                        }
                        if (calneZaAPIResultCallback != null) {
                            calneZaAPIResultCallback.onGetNewUserKeyByUser(resultCode, deviceInfo);
                        }
                    }
                });
    }

    /**
     * Passes the caller's own deviceInfo back unchanged whatever the code, so the receiver must
     * check resultCode before trusting it.
     */
    public void addUserKeyByUserA2Service(UserInfo userInfo, DeviceInfo deviceInfo) {
        SoapProvider.getInstance().getSPAPI()
                .addUserKeyByUserA2(userInfo.getUserName(), userInfo.getUserPwd(), deviceInfo, new SoapRequestFinish() {
                    @Override
                    public void onRequestFinish(String resultMessage, String resultCode, HashMap<String, Object> returnObjectsMap) {
                        if (calneZaAPIResultCallback != null) {
                            calneZaAPIResultCallback.onAddUserKeyByUserA2(resultCode, deviceInfo);
                        }
                    }
                });
    }

    /**
     * The timestamp string is built from the pattern yyyy-MM-dd'T'HH:mm:ss before the request
     * starts. The device is identified by its device id, which getDeviceInfo sets equal to the
     * MAC.
     */
    public void deleteUserKeyByUserA2Service(UserInfo userInfo, DeviceInfo deviceInfo) {
        String lastUpdated = DateUtil.isToday("yyyy-MM-dd'T'HH:mm:ss");
        SoapProvider.getInstance().getSPAPI()
                .deleteUserKeyByUser(userInfo.getUserName(), userInfo.getUserPwd(), deviceInfo.getDeviceId(), lastUpdated, new SoapRequestFinish() {
                    @Override
                    public void onRequestFinish(String resultMessage, String resultCode, HashMap<String, Object> returnObjectsMap) {
                        if (calneZaAPIResultCallback != null) {
                            calneZaAPIResultCallback.onDeleteUserKeyByUserA2(resultCode);
                        }
                    }
                });
    }

    /**
     * lastUpdated is captured before the request and reused in the completion handler. On "0",
     * when both the MAC and the firmware come back, the result is a DeviceInfo holding the given
     * serial and the timestamp with its 'T' replaced by a space; if either is missing, null is
     * passed.
     */
    public void addUserKeyByUserService(UserInfo userInfo, String serialNumber) {
        final String lastUpdated = DateUtil.isToday("yyyy-MM-dd'T'HH:mm:ss");
        SoapProvider.getInstance().getSPAPI()
                .addUserKeyByUser(userInfo.getUserName(), userInfo.getUserPwd(), serialNumber, lastUpdated, new SoapRequestFinish() {
                    @Override
                    public void onRequestFinish(String resultMessage, String resultCode, HashMap<String, Object> returnObjectsMap) {
                        DeviceInfo deviceInfo = null;
                        if (resultCode.equals("0")) {
                            String macAddress = (String) returnObjectsMap.get("macAddress");
                            String firmwareVersion = (String) returnObjectsMap.get("firmwareVersion");
                            if (macAddress != null && firmwareVersion != null) {
                                deviceInfo = getDeviceInfo(macAddress, firmwareVersion, serialNumber, lastUpdated.replace("T", " "));
                            }
                        }
                        if (calneZaAPIResultCallback != null) {
                            calneZaAPIResultCallback.onAddUserKeyByUser(resultCode, deviceInfo);
                        }
                    }
                });
    }

    public void addWristbandInfoService(UserInfo userInfo, final String firmwareVersion, final String macAddress) {
        final String lastUpdated = DateUtil.isToday("yyyy-MM-dd'T'HH:mm:ss");
        SoapProvider.getInstance().getSPAPI()
                .addWristbandInfoV2(userInfo.getUserName(), userInfo.getUserPwd(), firmwareVersion, macAddress, lastUpdated, new SoapRequestFinish() {
                    @Override
                    public void onRequestFinish(String resultMessage, String resultCode, HashMap<String, Object> returnObjectsMap) {
                        // resultLastUpdated is the request time with a space instead of 'T', and
                        // it is passed on separately whatever the code.
                        String resultLastUpdated = lastUpdated.replace("T", " ");
                        // The callback always receives a non-null DeviceInfo. On failure, it has
                        // an empty MAC and firmware and a fixed timestamp, which the receiver can
                        // use to tell it apart from a real pairing. Code 4 (registered already)
                        // keeps the MAC and firmware, which the receiver sends on as an update.
                        boolean known = resultCode.equals("0") || resultCode.equals("4");
                        String resultMacAddress = known ? macAddress : "";
                        String resultFirmwareVersion = known ? firmwareVersion : "";
                        // Code "4" keeps the MAC and firmware but still gets the fixed timestamp;
                        // only "0" carries the real pairing time.
                        String resultPairLastUpdated = resultCode.equals("0") ? resultLastUpdated : "2009-01-01 00:00:00";
                        DeviceInfo deviceInfo = getDeviceInfo(resultMacAddress, resultFirmwareVersion, "", resultPairLastUpdated);
                        if (calneZaAPIResultCallback != null) {
                            calneZaAPIResultCallback.onAddWristbandInfo(resultCode, resultLastUpdated, deviceInfo);
                        }
                    }
                });
    }

    /**
     * Unlike addWristbandInfoService, only code "0" keeps the MAC and firmware; "4" is treated
     * like any other failure.
     */
    public void updateWristbandInfoService(UserInfo userInfo, final String firmwareVersion, final String macAddress) {
        final String lastUpdated = DateUtil.isToday("yyyy-MM-dd'T'HH:mm:ss");
        SoapProvider.getInstance().getSPAPI()
                .updateWristbandInfoV2(userInfo.getUserName(), userInfo.getUserPwd(), firmwareVersion, macAddress, lastUpdated, new SoapRequestFinish() {
                    @Override
                    public void onRequestFinish(String resultMessage, String resultCode, HashMap<String, Object> returnObjectsMap) {
                        String resultLastUpdated = lastUpdated.replace("T", " ");
                        // On success the firmware string is read from the map key "resultMessage";
                        // on failure it is "", alongside an empty MAC, empty firmware and the
                        // fixed timestamp.
                        String resultCalneZaFirmware = resultCode.equals("0") ? (String) returnObjectsMap.get("resultMessage") : "";
                        String resultMacAddress = resultCode.equals("0") ? macAddress : "";
                        String resultFirmwareVersion = resultCode.equals("0") ? firmwareVersion : "";
                        String resultPairLastUpdated = resultCode.equals("0") ? resultLastUpdated : "2009-01-01 00:00:00";
                        DeviceInfo deviceInfo = getDeviceInfo(resultMacAddress, resultFirmwareVersion, "", resultPairLastUpdated);
                        if (calneZaAPIResultCallback != null) {
                            calneZaAPIResultCallback.onUpdateWristbandInfo(resultCode, resultLastUpdated, resultCalneZaFirmware, deviceInfo);
                        }
                    }
                });
    }

    /**
     * Only the result code is passed on; no local data is changed here.
     */
    public void deleteWristbandInfoService(UserInfo userInfo, final String macAddress) {
        final String lastUpdated = DateUtil.isToday("yyyy-MM-dd'T'HH:mm:ss");
        SoapProvider.getInstance().getSPAPI()
                .deleteWristbandInfo(userInfo.getUserName(), userInfo.getUserPwd(), macAddress, lastUpdated, new SoapRequestFinish() {
                    @Override
                    public void onRequestFinish(String resultMessage, String resultCode, HashMap<String, Object> returnObjectsMap) {
                        if (calneZaAPIResultCallback != null) {
                            calneZaAPIResultCallback.onDeleteWristbandInfo(resultCode);
                        }
                    }
                });
    }

    /**
     * The service methods below just start a background service and return; their results come
     * back as broadcasts handled by onAPIResultReceiver, which receives them only after
     * registerReceivers.
     */
    public void getOriginalSleepRecords(@NonNull ComponentActivity componentActivity) {
        Intent intent = new Intent();
        intent.setClass(componentActivity, GetOriginalSleepRecordsService.class);
        componentActivity.startService(intent);
    }

    public void addOriginalSleepRecords(@NonNull ComponentActivity componentActivity) {
        Intent intent = new Intent();
        intent.setClass(componentActivity, AddOriginalSleepRecordsService.class);
        componentActivity.startService(intent);
    }

    public void deleteOriginalSleepRecords(@NonNull ComponentActivity componentActivity) {
        Intent intent = new Intent();
        intent.setClass(componentActivity, DeleteOriginalSleepRecordsService.class);
        componentActivity.startService(intent);
    }

    /**
     * Reads only the first record, so the array must have at least one element. Only its sport
     * type and auto-measure value travel as the extras "SportType" and "AutoMeasure"; the records
     * themselves are not put into the intent.
     */
    public void uploadSportRecordService(@NonNull ComponentActivity componentActivity, final SportRecord[] sportRecords) {
        String recountString = sportRecords[0].getSportType();
        String sportSwitch = sportRecords[0].getautomeasure();
        Intent intent = new Intent();
        intent.setClass(componentActivity, SportRecordJsonUploadService.class);
        intent.putExtra("SportType", recountString);
        intent.putExtra("AutoMeasure", sportSwitch);
        componentActivity.startService(intent);
    }

    public void uploadHeartRateRecordService(@NonNull ComponentActivity componentActivity) {
        Intent intent = new Intent();
        intent.setClass(componentActivity, HeartRateRecordUploadService.class);
        componentActivity.startService(intent);
    }

    public void uploadAnalyzeSleepRecordService(@NonNull ComponentActivity componentActivity) {
        Intent intent = new Intent();
        intent.setClass(componentActivity, SleepAnalyzeRecordUploadService.class);
        componentActivity.startService(intent);
    }

    /**
     * Stores the callback before registering, so a broadcast that arrives straight away still
     * finds it. The same receiver object is registered once per action, six filters in all.
     */
    public void registerReceivers(@NonNull ComponentActivity componentActivity, CalneZaAPIResultCallback calneZaAPIResultCallback) {
        this.calneZaAPIResultCallback = calneZaAPIResultCallback;
        Log.d("index!~","step6");
        registerReceiver(componentActivity, "WowGoHealth_GET_ORIGINAL_SLEEP_RECORDS_SERVICE", onAPIResultReceiver);
        registerReceiver(componentActivity, "WowGoHealth_ADD_ORIGINAL_SLEEP_RECORDS_SERVICE", onAPIResultReceiver);
        registerReceiver(componentActivity, "WowGoHealth_UPLOAD_JSON_SPORT_RECORD_SERVICE", onAPIResultReceiver);
        registerReceiver(componentActivity, "WowGoHealth_UPLOAD_JSON_HEART_RATE_RECORD_SERVICE", onAPIResultReceiver);
        registerReceiver(componentActivity, "WowGoHealth_SLEEP_ANALYZE_RECORD_UPLOAD_SERVICE", onAPIResultReceiver);
        registerReceiver(componentActivity, "WowGoHealth_ADD_APP_LOG_SERVICE", onAPIResultReceiver);
    }

/**
 * One receiver serves every action registered in registerReceivers and sends each to the matching
 * callback method; actions it does not list are ignored.
 */
private final BroadcastReceiver onAPIResultReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        // After unregisterReceivers the callback is null, so a broadcast already in flight is
        // dropped here.
        if (calneZaAPIResultCallback == null) {
            return;
        }
        // A missing "result" extra becomes "", so the callbacks get "" rather than null in that
        // case.
        String result = intent.hasExtra("result") ? intent.getStringExtra("result") : "";
        String action = intent.getAction();
        if ("WowGoHealth_GET_ORIGINAL_SLEEP_RECORDS_SERVICE".equals(action)) {
            calneZaAPIResultCallback.onGetOriginalSleepRecords(result);
        } else if ("WowGoHealth_ADD_ORIGINAL_SLEEP_RECORDS_SERVICE".equals(action)) {
            calneZaAPIResultCallback.onAddOriginalSleepRecords(result);
        } else if ("WowGoHealth_UPLOAD_JSON_SPORT_RECORD_SERVICE".equals(action)) {
            calneZaAPIResultCallback.onUploadSportRecord(result);
        } else if ("WowGoHealth_UPLOAD_JSON_HEART_RATE_RECORD_SERVICE".equals(action)) {
            calneZaAPIResultCallback.onUploadHeartRateRecord(result);
        } else if ("WowGoHealth_SLEEP_ANALYZE_RECORD_UPLOAD_SERVICE".equals(action)) {
            calneZaAPIResultCallback.onUploadAnalyzeSleepRecord(result);
        } else if ("WowGoHealth_ADD_APP_LOG_SERVICE".equals(action)) {
            // The WowGoHealth_ADD_APP_LOG_SERVICE action goes to onAddSleepLog.
            calneZaAPIResultCallback.onAddSleepLog(result);
        }
    }
};

    public interface OnExternalStoragePermissionListener {
        void onResult(boolean isPermitted);
    }

    /**
     * From Q on it answers true at once without prompting, because the MediaStore save path needs
     * no permission. Before Q it stores the listener and launches the request, and the answer
     * arrives through the launcher registered in the constructor.
     */
    public void requestExternalStorage(OnExternalStoragePermissionListener onExternalStoragePermissionListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (onExternalStoragePermissionListener != null) {
                onExternalStoragePermissionListener.onResult(true);
            }
        } else {
            this.onExternalStoragePermissionListener = onExternalStoragePermissionListener;
            mRequestExternalStorage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Registers on the application context, so the receiver outlives the activity until
     * unregisterReceivers. RECEIVER_NOT_EXPORTED means other apps cannot deliver these actions to
     * it. The DEFAULT category is added to each filter.
     */
    private void registerReceiver(@NonNull ComponentActivity componentActivity, String filterAction, BroadcastReceiver broadcastReceiver) {
        Log.d("index!~","step7");
        IntentFilter intentFilter = new IntentFilter(filterAction);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(componentActivity.getApplicationContext(), broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.d("index!~","step8");
    }

    /**
     * Clears the callback first, so SOAP completions and broadcasts still pending are dropped. A
     * single unregisterReceiver call removes all six filters. If the receiver was never
     * registered, the exception is caught and logged.
     */
    public void unregisterReceivers(@NonNull ComponentActivity componentActivity) {
        calneZaAPIResultCallback = null;
        try {
            // 註冊於Application Context，須由同一Context取消註冊
            componentActivity.getApplicationContext().unregisterReceiver(onAPIResultReceiver);
        } catch (Exception e) {
            Log.i("index!~", "unregister" + e);
            e.printStackTrace();
        }
    }

    /**
     * The MAC fills the device id, the password and the broadcast id; the type is "04" and the
     * manufacturer is the bytes of "GSH". On the failure paths above the MAC is "", so all three
     * id fields are empty.
     */
    private DeviceInfo getDeviceInfo(String macAddress, String firmwareVersion, String serialNumber, String lastUpdated) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceId(macAddress);
        deviceInfo.setSerialNumber(serialNumber);
        deviceInfo.setMacAddress(macAddress);
        deviceInfo.setType("04");
        deviceInfo.setPassword(macAddress);
        deviceInfo.setBroadcastId(macAddress);
        deviceInfo.setHardwareVersion("");
        deviceInfo.setManufactureName("GSH".getBytes());
        deviceInfo.setFirmwareVersion(firmwareVersion);
        deviceInfo.setLastUpdated(lastUpdated);
        return deviceInfo;
    }

    /**
     * Reads the stored wristband record through the DAO taken in the constructor.
     */
    public DeviceInfo getUserWristbandInfo() {
        return wristbandDao.getUserWristbandInfo();
    }

    /**
     * Removes all stored wristband rows through deleteTable, not one device.
     */
    public void deleteUserWristbandInfo() {
        wristbandDao.deleteTable();
    }

    /**
     * Writes the given DeviceInfo, typically one built by getDeviceInfo or returned by the server.
     */
    public void insertUserWristbandInfo(DeviceInfo deviceInfo) {
        wristbandDao.insertWristbandInfo(deviceInfo);
    }

    /**
     * Opens CameraTestActivity and returns its "MacAddress" extra as the scanned text.
     * parseQRScanData treats that text as either "MAC,firmware" or a serial. The contract returns
     * "" when the result is not RESULT_OK, the intent is null, or the extra is absent.
     */
    private static class ScanQRCode extends ActivityResultContract<Void, String> {

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, Void input) {
            return new Intent(context, CameraTestActivity.class);
        }

        @Override
        public String parseResult(int resultCode, @Nullable Intent intent) {
            String macAddress = "";
            if (resultCode == Activity.RESULT_OK && intent != null) {
                if (intent.hasExtra("MacAddress")) {
                    macAddress = intent.getStringExtra("MacAddress");
                }
            }
            return macAddress;
        }
    }

    public void deleteWristbandSettings(Context context) {
        //清除原手錶設定
        DatabaseHelper databaseHelper = DatabaseProvider.getInstance().getDatabaseHelper();
        // Calls the two V17 table methods on the writable database before clearing the
        // preferences.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        databaseHelper.createCallReminderTableV17(db);
        databaseHelper.createAlarmClockTableV17(db);
        // Clears the whole "GSH420_SET" preferences file; apply writes in the background.
        context.getSharedPreferences("GSH420_SET", Context.MODE_PRIVATE).edit().clear().apply();
        // The six temp keys are set to "" rather than removed, so readers get "" instead of their
        // own default values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Steps_temp", "")
                .putString("ExerciseTime_temp", "")
                .putString("Calories_temp", "")
                .putString("Distance_temp", "")
                .putString("HeartRate_temp", "")
                .putString("HeartRateTime_temp", "")
                .apply();
    }

    /**
     * Runs the helper's two temp-table deletes for sleep data; wristband settings and pairing are
     * left alone.
     */
    public void deleteSleepRawData() {
        DatabaseHelper databaseHelper = DatabaseProvider.getInstance().getDatabaseHelper();
        databaseHelper.deleteA5SleepTempTable();
        databaseHelper.deleteSleepResultRecordTempTable();
    }
}
