/*
 * Main menu screen: it shows a grid of feature tiles, starts background services when it opens,
 * and reacts to the results those services broadcast back. onCreate reads the saved shop URL to
 * decide whether the grid includes the shop tile. When online, it starts the push, plan, shop-URL
 * and phone-info services, and it purges aged local records on a worker thread. onResume registers
 * four receivers and onPause unregisters them, so service results are handled only while the page
 * is in the foreground. The static wvCount, prewvCount and isFirst fields carry navigation state
 * across instances and decide in onDestroy whether the shop web view loads next time. Most tile
 * handlers open another screen and finish this one.
 */
package tw.com.lanritro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendarel.entity.CommonFunction;
import com.zendarel.entity.MainMenuEntity;
import com.zendarel.service.C2DMUploadService;
import com.zendarel.service.DeleteTokenService;
import com.zendarel.service.GetButtonListForFunctionBoardService;
import com.zendarel.service.GetMemberPlanService;
import com.zendarel.service.GetShopUrlService;
import com.zendarel.service.StorePhoneInfoService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;
import com.zendarel.utility.MainMenuBaseAdapter;
import com.zendarel.utility.MainMenuHelper;
import com.meldarix.ecgbox.ui.HeartRhythmNewActivity;
import com.meldarix.temperature.ui.TemperatureNewActivity;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidpn.client.ServiceManager;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import tw.Calsanix.OximeterMainActivity;
import tw.CalneZa.CalneZaModel;
import tw.CalneZa.gsh417.NewCalneZaRecord;
import tw.com.meldarix.commonlibrary.helper.ClipboardHelper;
import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.MemberData;
import tw.com.lanleto.R;

/**
 * commonfun, dbHelper and userinfo are not declared here, so they come from MainActivity along
 * with the title bar and tab bar helpers.
 */
public class MyMainPage extends MainActivity {
	/**
	 * These are the intent actions of the broadcasts handled by myReceiver2 and myReceiverButton.
	 * onResume registers a filter for each.
	 */
	public static final String GetShopUrlService = "WowGoHealth_GetShopUrlService";
	public static final String GetButtonListService = "WowGoHealth_GetButtonListService";
	
	/**
	 * This holds the button-list value under key "13", set by myReceiverButton. Null or "[]" means
	 * no DNA tile is added, and onDATClick is not involved: onDNAClick forwards the value
	 * unchanged as the "result" extra.
	 */
	public String DNA_Report;
	private MainMenuBaseAdapter adapter;
	
	private static final String TAG = "MyMainPage";
	private ProgressDialog progressDialog;
	/**
	 * isShowingDialog is true while the change-user dialog is open. noMemberPlan records a no-plan
	 * result that arrived during that time, so the redirect waits until the user presses cancel.
	 */
	private boolean isShowingDialog = false;
	private boolean noMemberPlan = false;
	
	private PermissionRequestHelper permissionRequestHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// requestWindowFeature must run before setContentView. It returns whether the custom
			// title is available, and initTitleBarMain uses that to lay out the title bar.
			boolean isTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.mymainpage);
			initTitleBarMain(isTitleBar, getString(R.string.strMainPagetitle), CustomThemeHelper.getInstance().isShowMenuQRIcon());

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyMainPage.this);
			// An empty stored URL means the grid is built without the shop tile until myReceiver2
			// delivers a non-empty one.
			shopUrl = prefs.getString("ShopUrl", "");
			initGridView(!"".equals(shopUrl));

			ImageView ivMenuBottomLogo = findViewById(R.id.ivMenuBottomLogo);
			// The bottom logo is shown only for the customer matched by isBrareTia.
			ivMenuBottomLogo.setVisibility(isBrareTia() ? View.VISIBLE : View.GONE);

			LinearLayout linearLayout = ((LinearLayout) findViewById(R.id.ll_tabbar));
			initBottomTabBar(linearLayout, 5);

			// The background colour comes from the theme key "color_menu_background", with white
			// as the fallback.
			findViewById(R.id.rootLayout).setBackgroundColor(CustomThemeHelper.getInstance().getColor("color_menu_background",
					ContextCompat.getColor(MyMainPage.this, android.R.color.white)));

			// The progress dialog is created here, before anything can call showProgressDialog,
			// for example onAppointmentClick.
			initProgressDialog();
			
			permissionRequestHelper = new PermissionRequestHelper(this, onPermissionResult);
			permissionRequestHelper.checkAndRequestNotificationPermission();

			// onCreate runs before onResume registers the receivers. A change-user dialog opened
			// here therefore sets isShowingDialog before any plan result can arrive.
			checkIntentContent();
			showMessage();

			// The flag is written only once. Later launches find it already true and skip the
			// write.
			if (!prefs.getBoolean("initialPrivacyPolicy", false)) {
				prefs.edit().putBoolean("initialPrivacyPolicy", true).apply();
			}

			if (commonfun.haveInternet(this)) {
				callServices(prefs);
			}

			// The deletions run off the main thread so the database work does not block menu
			// drawing.
			new Thread(() -> {
				dbHelper.deleteAgedMealRecord();
				dbHelper.deleteAgedCommentData();
				dbHelper.deleteAgedUrgeRecentlyMsgInfo();
				dbHelper.deleteAgedUrgeMessageReplyInfo();
				dbHelper.deleteAgedStepRank();
			}).start();

			// Only accounts whose name starts with "win" request the function-board button list,
			// which is the source of the DNA tile.
			if (userinfo.getUserName().length() >= 3) {
				if(userinfo.getUserName().startsWith("win")) {
					callButtonListService();
				}
			}
			
			getSharedPreferences("prefSPSuggestion", MODE_PRIVATE).edit().putBoolean("prefIsSPSuggestionInForeground", false).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Only ask manually when the permission was denied without rationale
	private final PermissionRequestHelper.OnPermissionResult onPermissionResult = (granted, showRationale) -> {
		if (granted) {

		} else if (showRationale) {

		} else {
			permissionRequestHelper.requestPermissionByManual();
		}
	};

	/**
	 * This builds a fresh adapter from the "elrevik" menu list. myReceiver2 calls it again with
	 * true, and the new adapter drops any item added earlier through addItem.
	 */
	private void initGridView(boolean showShop) {
		GridView gridView = findViewById(R.id.mainGridView);
		MainMenuHelper menuHelper = new MainMenuHelper();
		
		List<MainMenuEntity> menuList = menuHelper.getMainMenuListByFlavor("elrevik", showShop);
		adapter = new MainMenuBaseAdapter(this, menuList);
		// A tapped tile's entity tag selects the handler in onMainItemClick.
		adapter.setOnItemClickListener((itemView, data) -> onMainItemClick(itemView, data.getTag()));
		
		if (isBrareTia()) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Screens 1080 px wide or narrower get 12 dp top padding and row spacing with 45 dp
			// icons, so a 720 px wide phone gets 45 dp icons. Wider screens get 60 dp icons.
			if (metrics.widthPixels <= 1080) {
				gridView.setPadding(0, (int) commonfun.dp2px(getResources(), 12), 0, 0);
				gridView.setVerticalSpacing((int) commonfun.dp2px(getResources(), 12));
				adapter.setImageSize((int) commonfun.dp2px(getResources(), 45));
			} else {
				adapter.setImageSize((int) commonfun.dp2px(getResources(), 60));
			}
			
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) gridView.getLayoutParams();
			// For this customer the grid height wraps its rows instead of using the height set in
			// the layout.
			params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
			gridView.setLayoutParams(params);
		} else {
			adapter.setImageSize((int) commonfun.dp2px(getResources(), 60));
		}

		gridView.setAdapter(adapter);
	}

	/**
	 * This compares the theme's customer ID with one fixed ID. The result gates the bottom logo
	 * and the compact grid sizing.
	 */
	private boolean isBrareTia() {
		return "1478".equals(CustomThemeHelper.getInstance().getCustomerID());
	}
	
	/**
	 * With a "login" extra, the user is asked to switch accounts only when the passed username or
	 * password differs from the stored ones. A "goRegister" extra always asks. With "login", both
	 * credential extras are expected to be present.
	 */
	private void checkIntentContent() {
		Intent intent = getIntent();
		if (intent.hasExtra("login")) {
			String username = intent.getStringExtra("username");
			String password = intent.getStringExtra("password");
			if (!username.equals(userinfo.getUserName()) || !password.equals(userinfo.getUserPwd()))
				showChangeUserAlertDialog();
		} else if (intent.hasExtra("goRegister")) {
			showChangeUserAlertDialog();
		}
	}

	/**
	 * The dialog cannot be dismissed by back or outside taps. Submit starts token deletion, and
	 * the logout then continues in deleteTokenServiceReceiver. Cancel clears the clipboard and
	 * applies any deferred no-plan redirect.
	 */
	private void showChangeUserAlertDialog() {
		isShowingDialog = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.center_text_dialog, null);
		builder.setView(layout);
		TextView message = layout.findViewById(R.id.tvMessage);
		message.setText(getResources().getString(R.string.login_again_ornot));
		builder.setPositiveButton(R.string.submit, (dialog, which) -> deleteTokenService());
		builder.setNegativeButton(R.string.strCancel, (dialog, which) -> {
			new ClipboardHelper(MyMainPage.this).clearClipboard();
			isShowingDialog = false;
			if (noMemberPlan) {
				commonfun.goAndSetMemberPlan(MyMainPage.this, true);
				Toast.makeText(MyMainPage.this, R.string.no_plan, Toast.LENGTH_SHORT).show();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * The result of token deletion comes back as a broadcast that deleteTokenServiceReceiver
	 * handles only while this page is resumed.
	 */
	private void deleteTokenService() {
		if (commonfun.haveInternet(this)) {
			Intent intent = new Intent();
			intent.setClass(MyMainPage.this, DeleteTokenService.class);
			startService(intent);
		} else {
			showMsgDialog(getString(R.string.network_not_connect));
		}
	}

	private void showMessage() {
		// A "msg" extra signals that loading the data named by the "item" extra failed. Only its
		// presence is checked, not its value.
		if (getIntent().getStringExtra("msg") != null) {
			String itemName = getIntent().getStringExtra("item");
			showMsgDialog(getString(R.string.network_not_stable_can_not_get_data) + "\r\n" + itemName
					+ "，" + getString(R.string.please_try_again) + "！");
		}

		// 建立計劃成功
		if (getIntent().getStringExtra("memberplan") != null) {
			showMsgDialog("\r" + getString(R.string.save_plan_success));
		}
	}

	private void callServices(SharedPreferences sp) {
		// 若裝置語系為簡體中文，使用SDK推播
		if (Locale.getDefault().getLanguage().equals("zh") && Locale.getDefault().getCountry().equals("CN")
				) {
			ServiceManager serviceManager = new ServiceManager(this);
			serviceManager.setNotificationIcon(R.drawable.notification);
			serviceManager.startService();
		} else {
			Intent C2DMIntent = new Intent();
			C2DMIntent.setClass(MyMainPage.this, C2DMUploadService.class);
			startService(C2DMIntent);
		}

		// The plan and shop URL services report back through broadcasts that myReceiver and
		// myReceiver2 handle.
		Intent checkplan = new Intent();
		checkplan.setClass(MyMainPage.this, GetMemberPlanService.class);
		startService(checkplan);

		Intent getShopurl = new Intent();
		getShopurl.setClass(MyMainPage.this, GetShopUrlService.class);
		startService(getShopurl);

		// Phone info is uploaded when the flag is unset, or when any stored value is empty or
		// differs from the current one. For example, a stored OS release that no longer equals
		// Build.VERSION.RELEASE after a system update triggers an upload. The flag itself is not
		// written here.
		if (!sp.getBoolean("IS_PHONE_INFO_UPDATE", false)) {
			callStorePhoneInfoService();
		} else {
			String appVersion = CommonFunction.getVersionName(this);
			String osRelease = Build.VERSION.RELEASE;
			String brand = Build.BRAND;
			String deviceModel = Build.MODEL;

			String spAppVersion = sp.getString("CURRENT_APP_VERSION", "");
			String spOSRelease = sp.getString("PHONE_OS_VERSION", "");
			String spBrand = sp.getString("PHONE_BRAND", "");
			String spDeviceModel = sp.getString("PHONE_MODEL", "");

			if (spAppVersion.equals("") || !spAppVersion.equals(appVersion) || spOSRelease.equals("")
					|| !spOSRelease.equals(osRelease) || spBrand.equals("") || !spBrand.equals(brand)
					|| spDeviceModel.equals("") || !spDeviceModel.equals(deviceModel)) {
				callStorePhoneInfoService();
			}
		}
	}

	// 電子商城
	public static String shopUrl = "";
	/**
	 * isFirst is static, so it outlives this instance. When it is true, myReceiver2 loads the shop
	 * page into the web view. onDestroy sets it.
	 */
	private static boolean isFirst = true;

	@Override
	protected void onResume() {
		super.onResume();

		// Register BroadcastReceiver
		IntentFilter myFilter = new IntentFilter("WowGoHealth_GET_MEMBER_PLAN_SERVICE");
		myFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receivers are registered on the application context with RECEIVER_NOT_EXPORTED, so
		// only broadcasts sent from inside the app reach them. Each registration is paired with an
		// unregister in onPause.
		ContextCompat.registerReceiver(getApplicationContext(), myReceiver, myFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		IntentFilter myFilter2 = new IntentFilter(GetShopUrlService);
		myFilter2.addCategory(Intent.CATEGORY_DEFAULT);
		ContextCompat.registerReceiver(getApplicationContext(), myReceiver2, myFilter2, ContextCompat.RECEIVER_NOT_EXPORTED);

		IntentFilter myFilter3 = new IntentFilter(GetButtonListService);
		myFilter3.addCategory(Intent.CATEGORY_DEFAULT);
		ContextCompat.registerReceiver(getApplicationContext(), myReceiverButton, myFilter3, ContextCompat.RECEIVER_NOT_EXPORTED);
		
		IntentFilter myFilterDeleteTokenService = new IntentFilter("WowGoHealth_DELETE_TOKEN_SERVICE");
		myFilterDeleteTokenService.addCategory(Intent.CATEGORY_DEFAULT);
		ContextCompat.registerReceiver(getApplicationContext(), deleteTokenServiceReceiver, myFilterDeleteTokenService, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The progress dialog is dismissed so it does not stay up while the page is paused.
		dismissProgressDialog();
		// Each receiver is unregistered in its own try block. unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered, and that must not stop
		// the others from being removed.
		try {
			getApplicationContext().unregisterReceiver(myReceiver); // Unregister BroadcastReceiver
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			getApplicationContext().unregisterReceiver(myReceiver2); // Unregister BroadcastReceiver
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			getApplicationContext().unregisterReceiver(myReceiverButton); // Unregister BroadcastReceiver
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			getApplicationContext().unregisterReceiver(deleteTokenServiceReceiver); // Unregister BroadcastReceiver
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Example: wvCount 3 with prewvCount 2 means a handler navigated away, so isFirst becomes
		// false and prewvCount becomes 3. A later destroy with no new launches finds the counts
		// equal, sets isFirst back to true and resets both counts to 0.
		if (wvCount != prewvCount) {
			// 點其它按鈕
			isFirst = false;
			prewvCount = wvCount;
		} else {
			isFirst = true;
			prewvCount = wvCount = 0;
		}
	}

	@Override
	public void onBackPressed() {
		// Submit brings the home screen to the front rather than finishing, so this activity
		// remains in its task.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.center_text_dialog, null);
		builder.setView(layout);
		String strMessage = getResources().getString(R.string.sure_exit) + getResources().getString(R.string.app_name)
				+ "?";
		TextView message = layout.findViewById(R.id.tvMessage);
		message.setText(strMessage);

		builder.setPositiveButton(R.string.submit, (dialog, which) -> {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startActivity(startMain);
		});
		builder.setNegativeButton(R.string.strCancel, null);

		builder.show();

	}

	@Override
	public void goToTabMenu(View v) {

	}

	@Override
	protected void onTitleBackClick(View v) {
		super.onTitleBackClick(v);
		// Every handler that leaves this page increments wvCount, and onDestroy compares it with
		// prewvCount.
		wvCount++;
		Intent intent = new Intent();
		intent.setClass(this, MySetting.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onClickTitleBarButton(View v) {
		super.onClickTitleBarButton(v);

		wvCount++;
		// Saves the system brightness before forcing the maximum for the QR code, and closing
		// the dialog restores it. A failed read gives 0, which setBrightness raises to 0.1.
		int bright = getScreenBrightness();
		setBrightness(this, 255);
		final Dialog dialog = new Dialog(this, R.style.common_dialog);
		dialog.setContentView(R.layout.qr_dialog);
		// Set dialog content
		// Generate QR Code
		try {
			// If QR generation throws, the image stays empty but the dialog still shows the masked
			// name.
			Bitmap bitmap = commonfun.generateQrCode(userinfo.getUserName());
			ImageView iv = dialog.findViewById(R.id.imageView_qr);
			iv.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String tempText = userinfo.getUserName();
		char[] textChar = tempText.toCharArray();
		int textLength = textChar.length;
		StringBuilder text = new StringBuilder();
		// With length 7, "abcdefg" becomes "ab•••fg" because indices 2 to 4 are masked. With
		// length 5, "abcde" becomes "ab•de".
		if (textLength >= 5) {
			// keep the first and last two characters, mask the rest
			int show = 2;
			for (int i = 0; i < textLength; i++) {
				if (i >= show && i <= (textLength - 1 - show))
					text.append("\u2022");
				else
					text.append(textChar[i]);
			}
		} else if (textLength >= 3) {
			// mask the second character only
			for (int i = 0; i < textLength; i++) {
				// With length 4, "abcd" becomes "a•cd". With length 3, "abc" becomes "a•c".
				if (i != 1) {
					text.append(textChar[i]);
				} else {
					text.append("\u2022");
				}
			}
		} else {
			// too short to mask
			text.append(tempText);
		}

		TextView message = dialog.findViewById(R.id.tvMessage);
		message.setText(text.toString());
		Button submit = dialog.findViewById(R.id.btn_ok);
		// cancel() also fires the cancel listener, so OK sets the saved brightness twice. The back
		// key restores it through the listener alone.
		submit.setOnClickListener(v1 -> {
			dialog.cancel();
			setBrightness(MyMainPage.this, bright);
		});
		dialog.setOnCancelListener(d -> setBrightness(MyMainPage.this, bright));
		dialog.show();
	}

	// *******************************************************************
	private void onMainItemClick(View v, int index) {
		// Tags 0 to 14 map to tile handlers. Any other tag does nothing.
		switch (index) {
			case 0: onWeightClick(v); break;
			case 1: onSportClick(v); break;
			case 2: onMealClick(v); break;
			case 3: onBloodPressureClick(v); break;
			case 4: onBloodSugarClick(v); break;
			case 5: onCalneZaClick(v); break;
			case 6: onThermometerClick(v); break;
			case 7: onECGClick(v); break;
			case 8: onOximeterClick(v); break;
			case 9: onShopClick(v); break;
			case 10: onUrgeClick(v); break;
			case 11: onAdviceClick(v); break;
			case 12: onDNAClick(v); break;
			case 13: onMeClick(v); break;
			case 14: onAppointmentClick(v); break;
		}
	}
	
	/**
	 * The meal and sport handlers send the same NewOrEdit=true extra.
	 */
	public void onWeightClick(View v) {
		wvCount++;
		Bundle bundle = new Bundle();
        bundle.putBoolean("NewOrEdit", true);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(MyMainPage.this, wgt_add.class);
		startActivity(intent);
		finish();
	}

	public void onAdviceClick(View v) {
		// The tapped tile is disabled so repeated taps are ignored while this page closes.
		// prefNeedSync is set before SPNewMainPage starts.
		v.setEnabled(false);
		wvCount++;
		SharedPreferences prefs = getSharedPreferences("prefSPSuggestion", MODE_PRIVATE);
		prefs.edit().putBoolean("prefNeedSync", true).apply();
		Intent intent = new Intent();
		intent.setClass(MyMainPage.this, SPNewMainPage.class);
		startActivity(intent);
		finish();
	}

	public void onMealClick(View v) {
		wvCount++;
		Bundle bundle = new Bundle();
        bundle.putBoolean("NewOrEdit", true);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(MyMainPage.this, NewOrEditMealRecord.class);
		startActivity(intent);
		finish();
	}

	public void onSportClick(View v) {
		wvCount++;
		Bundle bundle = new Bundle();
        bundle.putBoolean("NewOrEdit", true);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(MyMainPage.this, NewOrEditSportRecord.class);
		startActivity(intent);
		finish();
	}

	public void onShopClick(View v) {
		if (commonfun.haveInternet(this)) {
			// For one serial number the shop opens in an external browser and this page stays.
			// Every other serial opens ShopActivity and finishes this page.
			if ("1a37cf30".equals(dbHelper.getSerialNo())) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://shop.example/store/"));
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				intent.setClass(MyMainPage.this, ShopActivity.class);
				startActivity(intent);
				finish();
			}
		} else {
			Toast.makeText(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
		}
	}

	public void onUrgeClick(View v) {
		wvCount++;
		Intent intent = new Intent();
		intent.setClass(MyMainPage.this, UrgeSettingPage.class);
		startActivity(intent);
		finish();
	}

	public void onBloodPressureClick(View v) {
		wvCount++;
		Intent intent = new Intent();
		intent.setClass(MyMainPage.this, NewOrEditBloodPressure.class);
		startActivity(intent);
		finish();
	}

	public void onBloodSugarClick(View v) {
		wvCount++;
		Intent intent = new Intent();
		intent.setClass(MyMainPage.this, NewOrEditBloodglucose2.class);
		startActivity(intent);
		finish();
	}
	
	public void onCalneZaClick(View v) {
		wvCount++;
		// The device type comes from the stored wristband info. A GSH420 gets a warning toast, but
		// the record page still opens.
		CalneZaModel.CalneZaEnum calneZa = CalneZaModel.getCalneZaTypeByDevice(DatabaseProvider.getInstance().getWristbandDao().getUserWristbandInfo());
		Intent intent = new Intent();
		if (calneZa == CalneZaModel.CalneZaEnum.GSH420) {
			Toast.makeText(this, R.string.list_smart_wristband_gsh420_not_support, Toast.LENGTH_LONG).show();
		}
		intent.setClass(MyMainPage.this, NewCalneZaRecord.class);
		startActivity(intent);
		finish();
	}

	public void onECGClick(View v) {
		wvCount++;
		Intent intent = new Intent();
		intent.setClass(MyMainPage.this, HeartRhythmNewActivity.class);
		startActivity(intent);
		finish();
	}
	
	public void onThermometerClick(View v) {
		wvCount++;
		Intent intent = new Intent();
		intent.setClass(MyMainPage.this, TemperatureNewActivity.class);
		startActivity(intent);
		finish();
	}

	public void onOximeterClick(View v) {
		wvCount++;
		// This page is not finished here, so going back returns to the menu.
		Intent intent = new Intent(this, OximeterMainActivity.class);
		startActivity(intent);
	}
	
	public void onMeClick(View v) {
		wvCount++;
		Intent intent = new Intent(this, me_main.class);
		startActivity(intent);
		finish();
	}

	public void onAppointmentClick(View v){
		// This map carries the phone and email from the user-info step to the form step. Both
		// steps run inside the same callback object.
		Map<String, String> inquiryFormData = new HashMap<>();
		String userName = userinfo.getUserName();
		String userPwd = userinfo.getUserPwd();

		if (commonfun.haveInternet(MyMainPage.this)) {
			showProgressDialog();

			SoapRequestFinish requestFinish = new SoapRequestFinish() {
				@Override
				public void onRequestFinish(String step, String resultKey, HashMap<String, Object> data) {
					switch (step) {
						// Both user-info step names are handled the same way. A "0" result key
						// means success.
						case "GetUserInfoWithPhotoContentEncrypted":
						case "GetUserInfoEncryptedV2": {
							if (resultKey.equals("0")) {
								MemberData memberData = (MemberData) data.get("memberData");
								if (memberData != null) {
									String phone = memberData.getPhone();
									inquiryFormData.put("phoneNumber", phone);
									String email = memberData.getEmail();
									inquiryFormData.put("email", email);
								}
								// Passing this callback to the next request sends its reply into
								// this same switch as the GetServiceProviders_v2 case.
								SoapProvider.getInstance().getSPAPI().getServiceProvidersV2(userName, userPwd,
										getString(R.string.language), this);
							} else {
								// If user info fails, the chain stops here with a network message
								// and no form opens.
								dismissProgressDialog();
								showMsgDialog(getString(R.string.network_not_connect));
							}
							break;
						}
						case "GetServiceProviders_v2": {
							dismissProgressDialog();
							// A failed provider lookup does not stop the form. It opens with an
							// empty provider name.
							String infoXml = resultKey.equals("0") ? (String) data.get("infoXml") : "";
							String spName;
							if (infoXml != null && !infoXml.isEmpty()) {
								spName = getSPNameByParseXml(infoXml);
							} else {
								spName = "";
							}
							String phoneNumber = inquiryFormData.get("phoneNumber");
							if (phoneNumber == null) {
								phoneNumber = "";
							}
							try {
								// URLEncoder.encode throws only for an unsupported charset, and
								// UTF-8 is always supported by Java. If it did throw, the phone
								// number would stay unencoded.
								phoneNumber = URLEncoder.encode(phoneNumber, "UTF-8");
							} catch (Exception e) {
								e.printStackTrace();
							}
							String email = inquiryFormData.get("email");
							if (email == null) {
								email = "";
							}
							String formUserName = userName;
							try {
								formUserName = URLEncoder.encode(userName, "UTF-8");
								spName = URLEncoder.encode(spName, "UTF-8");
								email = URLEncoder.encode(email, "UTF-8");
							} catch (Exception e) {
								e.printStackTrace();
							}

							// The four %s values pre-fill the form fields with the user name,
							// provider name, phone and email, in that order. Locale.US keeps the
							// formatting independent of the device language. The form opens in an
							// external viewer.
							Uri uri = Uri.parse(String.format(Locale.US, "https://docs.google.com/forms/d/e/FORM_ID/viewform?usp=pp_url&entry.1266702023=%s&entry.993420363=%s&entry.590684271=%s&entry.294378675=%s", formUserName, spName, phoneNumber, email));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							break;
						}
					}
				}
			};

			SoapProvider.getInstance().getMemberRegisterAPI().getUserInfoEncryptedV2(userinfo.getUserName(),
					userinfo.getUserPwd(), requestFinish);

		} else {
			showMsgDialog(getString(R.string.network_not_connect));
		}

	}

	/**
	 * This returns the first non-empty SPName text among the root's GetServiceProviders children.
	 * A parse error, a missing SPName element or no match all yield "".
	 */
	private String getSPNameByParseXml(String xml) {
		try {
			Document document = DocumentHelper.parseText(xml);
			Element rootElement = document.getRootElement();
			List<Element> serviceProviders = rootElement.elements("GetServiceProviders");
			for (Element element : serviceProviders) {
				String spName = element.element("SPName").getText();
				if (spName != null && !spName.isEmpty()) {
					return spName;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}
	
	/**
	 * The report page receives DNA_Report as its "result" extra, and this page is not finished.
	 */
	public void onDNAClick(View v) {
		if (commonfun.haveInternet(this)) {
			Intent intent = new Intent(this, DNA_Report.class);
			intent.putExtra("result", DNA_Report);
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * After the token is deleted, the login page receives the extras this page was launched with.
	 * The login path forwards "serial", while the register path forwards "serialNumber". Either
	 * way this page is finished.
	 */
	private void goLogin() {
		Intent intent = getIntent();
		if (intent.hasExtra("login")) {
			String username = intent.getStringExtra("username");
			String password = intent.getStringExtra("password");
			String serial = intent.getStringExtra("serial");
			Intent intent2 = new Intent();
			intent2.putExtra("login", "true");
			intent2.putExtra("username", username);
			intent2.putExtra("password", password);
			intent2.putExtra("serial", serial);
			intent2.setClass(this, login.class);
			startActivity(intent2);
			this.finish();
		} else if (intent.hasExtra("goRegister")) {
			String serial2 = intent.getStringExtra("serialNumber");
			Intent intent2 = new Intent();
			intent2.putExtra("goRegister", "true");
			intent2.putExtra("serialNumber", serial2);
			intent2.setClass(this, login.class);
			startActivity(intent2);
			this.finish();
		}
	}
	
	/**
	 * The result arrives in myReceiverButton. Offline, nothing is requested.
	 */
	private void callButtonListService() {
		if (commonfun.haveInternet(this)) {
			Intent intent = new Intent();
			intent.setClass(this, GetButtonListForFunctionBoardService.class);
			startService(intent);
		}
	}
	
	private void callStorePhoneInfoService() {
		Intent intent = new Intent(this, StorePhoneInfoService.class);
		// The current version name is sent along. callServices compares it with the stored
		// CURRENT_APP_VERSION.
		intent.putExtra("appVersion", CommonFunction.getVersionName(this));
		startService(intent);
	}

	/**
	 * wvCount counts launches from the handlers. prewvCount is its value at the last onDestroy
	 * that saw a change.
	 */
	public static int wvCount;
	public static int prewvCount;

	/**
	 * This handles plan service result codes: "0" means success, "2" logs the user out, "4" means
	 * no member plan, and the other codes are only logged.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String result = intent.getStringExtra("result");
			if (result != null && result.length() > 0) {
				switch(result) {
					case "0":
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyMainPage.this);
						boolean loginConfirmPersonalInfo = prefs.getBoolean("loginConfirmPersonalInfo", false);
						// The personal-info prompt shows at most once, because the preference flag
						// is set after the first display and never cleared here.
						if (CustomThemeHelper.getInstance().confirmPersonalInfo() && !loginConfirmPersonalInfo) {
							showMsgDialog(getString(R.string.confirm_personal_information));
							prefs.edit().putBoolean("loginConfirmPersonalInfo", true).apply();
						}
						break;
					case "1":
						Log.i(TAG, "MyMainPage BroadcastReceiver Exception!");
						break;
					case "2":
						userLogoutAndShowDialog();
						
						Log.i(TAG, "帳號密碼錯誤！");
						break;
					case "3":
						Log.i(TAG, "減重計畫到期！");
						break;
					case "4":
						// If the change-user dialog is open, the redirect is deferred to its
						// cancel button through noMemberPlan.
						if (!isShowingDialog) {
							commonfun.goAndSetMemberPlan(MyMainPage.this, true);
							Toast.makeText(MyMainPage.this, R.string.no_plan, Toast.LENGTH_SHORT).show();
						} else {
							noMemberPlan = true;
						}
						break;
					default:
						Log.i(TAG, "MyMainPage BroadcastReceiver result = " + result);
						break;
				}
			}
		}
	};

	private BroadcastReceiver myReceiver2 = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String result = intent.getStringExtra("result");
			// The URL is saved to the static field and to preferences, so the next onCreate builds
			// the grid with the shop tile straight away.
			if ("0".equals(result)) {
				MyMainPage.shopUrl = intent.getStringExtra("ShopUrl");

				if (MyMainPage.shopUrl != null && MyMainPage.shopUrl.length() > 0) {
					PreferenceManager.getDefaultSharedPreferences(MyMainPage.this).edit().putString("ShopUrl", shopUrl).apply();
					// Rebuilding the grid replaces the adapter, so the DNA tile must be added
					// again when DNA_Report holds data.
					initGridView(true);
					if (DNA_Report != null && !DNA_Report.equals("[]")) {
						adapter.addItem(new MainMenuHelper().getDNAEntity());
					}

					// 電子商城
					if (!"1a37cf30".equals(dbHelper.getSerialNo())) {
						// The web view loads only while isFirst is true, which means the last
						// destroy saw no menu navigation.
						if (isFirst)
							loadWebView();
					}
				}
			} else if ("2".equals(result)) {
				userLogoutAndShowDialog();
			}
		}
	};
	
	private BroadcastReceiver myReceiverButton = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		public void onReceive(Context context, Intent intent) {
			HashMap<String, Object> resultMap = (HashMap<String, Object>) intent.getSerializableExtra("ButtonListResult");
			if (resultMap != null) {
				String result = (String)resultMap.get("result");
				if ("0".equals(result)) {
					// Key "13" holds the DNA report. Null or "[]" adds no tile.
					DNA_Report = (String)resultMap.get("13");
					if (DNA_Report != null && !DNA_Report.equals("[]")) {
						MainMenuHelper menuHelper = new MainMenuHelper();
						adapter.addItem(menuHelper.getDNAEntity());
					}
				} else if ("2".equals(result)) {
					userLogoutAndShowDialog();
				} else {
					// Other result codes are shown in parentheses after the network message, for
					// example "(1)".
					Toast.makeText(MyMainPage.this, getString(R.string.network_not_stable) + "(" + result + ")",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	private BroadcastReceiver deleteTokenServiceReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String result = intent.getStringExtra("result");
			if ("0".equals(result)) {
				// Local data is cleared before goLogin reopens the login page with this page's
				// original launch extras.
				logoutAndClearData();
				goLogin();
			} else if ("2".equals(result)) {
				userLogoutAndShowDialog();
			} else {
				showMsgDialog(getString(R.string.network_not_stable));
			}
		}
	};

	/**
	 * Every link loads inside the same WebView, and returning true stops the system from handing
	 * it to another app.
	 */
	private static class NewsWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	private void loadWebView() {
		// The mainWebView may be absent from the layout, in which case nothing loads.
		WebView wv = findViewById(R.id.mainWebView);
		if (wv != null) {
			wv.setWebViewClient(new NewsWebViewClient());
			WebSettings ws = wv.getSettings();
			if (ws != null) {
				ws.setBuiltInZoomControls(true);
				ws.setDisplayZoomControls(false);
				ws.setJavaScriptEnabled(true);
				ws.setCacheMode(WebSettings.LOAD_DEFAULT);
				ws.setUseWideViewPort(true);
				ws.setLoadWithOverviewMode(true);
				DisplayMetrics dm = getResources().getDisplayMetrics();
				WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
				// Low density maps to CLOSE, medium to MEDIUM and high to FAR. Any other density
				// keeps the MEDIUM default.
				switch (dm.densityDpi) {
					case DisplayMetrics.DENSITY_LOW:
						zoomDensity = WebSettings.ZoomDensity.CLOSE;
						break;
					case DisplayMetrics.DENSITY_MEDIUM:
						zoomDensity = WebSettings.ZoomDensity.MEDIUM;
						break;
					case DisplayMetrics.DENSITY_HIGH:
						zoomDensity = WebSettings.ZoomDensity.FAR;
						break;
				}
				wv.getSettings().setDefaultZoom(zoomDensity);
			}

			wv.loadUrl(shopUrl);
		}
	}

	/**
	 * This maps a 0–255 value to the window's brightness fraction, limited to 0.1–1. For example,
	 * 128 gives about 0.502 and 255 gives 1.0. It changes only this window, not the system
	 * setting.
	 */
	private void setBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		float value = brightness * (1f / 255f);
		if (value < 0.1f)
			value = 0.1f;
		else if (value > 1f)
			value = 1f;
		lp.screenBrightness = value;
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * This reads the system brightness setting. If the read fails, it returns 0.
	 */
	private int getScreenBrightness() {
		int screenBrightness = 0;
		try {
			screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return screenBrightness;
	}

	/**
	 * The dialog ignores back presses and outside taps. Only its submit button closes it.
	 */
	private void showMsgDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.center_text_dialog, null);
		TextView message = layout.findViewById(R.id.tvMessage);
		message.setText(msg);
		builder.setView(layout);
		builder.setPositiveButton(R.string.submit, null);
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	private void initProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.processing));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
	}
	
	private void showProgressDialog() {
		// These checks make repeated show or dismiss calls harmless and do nothing before
		// initProgressDialog has run.
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	/**
	 * 關閉ProgressDialog
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
