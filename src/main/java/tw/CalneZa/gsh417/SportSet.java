/*
 * Settings screen for a wristband that edits a daily step target, a sleep window and several
 * on/off switches. Each switch row flips a 0/1 field, swaps its icon and saves the value at once.
 * Back validates the sleep window and then builds a SportConfig. If online, it starts
 * SportConfigUploadService and waits for that service's broadcast; if offline, it skips the
 * upload. For matching firmware it then pushes the settings to the connected BLE device before
 * finishing. The fields message, backflag, useAlarm and addSpt carry state between the back
 * handler, the two receivers and the device sync.
 */
package tw.CalneZa.gsh417;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zendarel.entity.CommonFunction;
import com.zendarel.service.SportConfigUploadService;
import com.zendarel.utility.MainActivity;
import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.bean.constant.DeviceConnectState;

import tw.CalneZa.settings.SmartWristbandAlarmSettingsActivity;
import tw.com.meldarix.wghserieslibrary.entity.SportConfig;
import tw.com.lanleto.R;

public class SportSet extends MainActivity {
	private static final String TAG = "SportSet";
	/**
	 * Request code passed to the notification-listener dialog and matched in onActivityResult to
	 * re-check listener access.
	 */
	private static final int REQUEST_FOR_NOTIFICATION_LISTENER = 1;
	/**
	 * Built in uploadSportSet and saved to the database only after the upload broadcast reports
	 * success.
	 */
	private SportConfig addSpt ;
	private ProgressDialog progressDialog;

	private EditText etTargetStep,sleepStartET, sleepEndET;

	private   ImageView ivCallSwitch, ivScreenModeSwitch, ivMessageReminderSwitch;
	private   ImageView  ivWearingStyleSwitch, ivHeartRateEnSwitch, ivSlpAnalyzeReferenceSwitch;
	/**
	 * Switch states are always 0 or 1 because they index m_intResId. They start at 1 until
	 * readSettingFromDB loads the stored values.
	 */
	private   int m_intCallSwitch= 1;
	private   int m_intScreenModeSwitch=1;
	private   int m_intMessageReminderSwitch=1;
	private   int m_intWearingStyleSwitch=1;
	private   int m_intHeartRateEnSwitch=1;
	private   int m_intSlpAnalyzeReferenceHrSwitch=1;
	/**
	 * Status text built up during the back flow and shown in the toast when the screen finishes.
	 */
	private	String message = "";
	/**
	 * Set in onCreate for matching firmware. When true, both the upload result and the offline
	 * path go through syncSettingToDevice instead of finishing directly.
	 */
	private	boolean useAlarm = false;

	private RelativeLayout searchLayout;
	/**
	 * Index 0 is the off icon and index 1 the on icon, so a switch value picks its drawable
	 * directly.
	 */
	private final int[] m_intResId = {R.drawable.switch_off,R.drawable.switch_on};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to be called before setContentView. The result
		// tells the title-bar setup whether the custom title was granted.
		boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sport_settings);
        try {
        	initTitleBarWithBackBtn(customTitle, getString(R.string.strsportset));
            
            etTargetStep = (EditText) findViewById(R.id.setStepinput);
	    	// Only the first stored config fills the step field. With no stored rows, the field
	    	// keeps its layout default.
	    	SportConfig[] sport = dbHelper.getAutoSportConfigData(userinfo.getUserId());
	    	if (sport != null && sport.length != 0) {
		    	etTargetStep.setText(String.valueOf(sport[0].getTargetFootSteps()));
	    	}
			initSleepTimeSetting();

			ivCallSwitch =(ImageView)findViewById(R.id.imageView_switch);
			RelativeLayout ivCallSwitchLayout =(RelativeLayout) findViewById(R.id.relativeLayout_call);
			ivCallSwitchLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(m_intCallSwitch==0)  m_intCallSwitch =1;
					else m_intCallSwitch =0;
					ivCallSwitch.setImageResource(m_intResId[m_intCallSwitch]);
					dbHelper.updateCallReminderSetting(m_intCallSwitch);
				}
			});

			RelativeLayout ivAlarmLayout =(RelativeLayout) findViewById(R.id.relativeLayout_alarm);
			ivAlarmLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent= new Intent();
					intent.setClass(SportSet.this, SmartWristbandAlarmSettingsActivity.class);
					intent.putExtra("isGSH420R",false);
					startActivity(intent);
				}
			});

			ivScreenModeSwitch =(ImageView)findViewById(R.id.imageView_ScreenModeSwitch);
			RelativeLayout ivScreenModeSwitchLayout =(RelativeLayout) findViewById(R.id.relativeLayout_ScreenMode);
			ivScreenModeSwitchLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(m_intScreenModeSwitch==0)  m_intScreenModeSwitch =1;
					else m_intScreenModeSwitch =0;
					ivScreenModeSwitch.setImageResource(m_intResId[m_intScreenModeSwitch]);
					dbHelper.updateScreenModeSetting(m_intScreenModeSwitch);
				}
			});

			ivMessageReminderSwitch =(ImageView)findViewById(R.id.imageView_MessageReminderSwitch);
			RelativeLayout ivMessageReminderSwitchLayout =(RelativeLayout) findViewById(R.id.relativeLayout_MessageReminder);
			ivMessageReminderSwitchLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Turning message reminders on requires notification-listener access. Without
					// it the switch stays off and a dialog is opened, and the outcome is handled
					// in onActivityResult. Turning the switch off never needs that check.
					if(m_intMessageReminderSwitch==0) {
						if (commonfun.notificationListenerIsOpen(getApplicationContext())) {
							m_intMessageReminderSwitch = 1;
							ivMessageReminderSwitch.setImageResource(m_intResId[m_intMessageReminderSwitch]);
							dbHelper.updateMessageReminderSetting(m_intMessageReminderSwitch);
						} else {
							commonfun.openNotificationListenerDialog(SportSet.this, REQUEST_FOR_NOTIFICATION_LISTENER);
						}
					}else{
						m_intMessageReminderSwitch = 0;
						ivMessageReminderSwitch.setImageResource(m_intResId[m_intMessageReminderSwitch]);
						dbHelper.updateMessageReminderSetting(m_intMessageReminderSwitch);
					}

				}
			});

			ivWearingStyleSwitch = (ImageView)findViewById(R.id.imageView_WearingStyleSwitch);
			RelativeLayout ivWearingStyleSwitchLayout =(RelativeLayout) findViewById(R.id.relativeLayout_WearingStyle);
			ivWearingStyleSwitchLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(m_intWearingStyleSwitch==0)  m_intWearingStyleSwitch =1;
					else m_intWearingStyleSwitch =0;
					ivWearingStyleSwitch.setImageResource(m_intResId[m_intWearingStyleSwitch]);
					dbHelper.updateWearingStyleSetting(m_intWearingStyleSwitch);
				}
			});


			ivHeartRateEnSwitch = (ImageView)findViewById(R.id.imageView_HeartRateEnSwitch);
			RelativeLayout ivHeartRateEnSwitchLayout =(RelativeLayout) findViewById(R.id.relativeLayout_HeartRateEn);
			ivHeartRateEnSwitchLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(m_intHeartRateEnSwitch==0)  m_intHeartRateEnSwitch =1;
					else m_intHeartRateEnSwitch =0;
					ivHeartRateEnSwitch.setImageResource(m_intResId[m_intHeartRateEnSwitch]);
					dbHelper.updateHeartRateEnSetting(m_intHeartRateEnSwitch);
				}
			});

			ivSlpAnalyzeReferenceSwitch = (ImageView)findViewById(R.id.imageView_SlpAnalyzeReferenceHr);
			RelativeLayout ivSlpAnalyzeReferenceSwitchLayout =(RelativeLayout) findViewById(R.id.relativeLayout_SlpAnalyzeReferenceHr);
			ivSlpAnalyzeReferenceSwitchLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					boolean enabled;
					if(m_intSlpAnalyzeReferenceHrSwitch==0) {
						m_intSlpAnalyzeReferenceHrSwitch =1;
						enabled = true;
					}
					else{
						m_intSlpAnalyzeReferenceHrSwitch =0;
						enabled = false;
					}
					ivSlpAnalyzeReferenceSwitch.setImageResource(m_intResId[m_intSlpAnalyzeReferenceHrSwitch]);
					// Unlike the other switches, this one is saved through CommonFunction, not
					// dbHelper. readSettingFromDB reads it back from the default preferences.
					CommonFunction.setSlpAnalyzeReferenceHrEn(SportSet.this,enabled);

				}
			});

			String firmwareVersion = CommonFunction.getFirmwareVersion();
			// Only these firmware values show the call and alarm rows and enable the device sync
			// path. Any version containing "T0" also shows the five extra switch rows.
			if(firmwareVersion.equals("A883")||firmwareVersion.equals("A856") || firmwareVersion.contains("T0")){
				useAlarm = true;
				ivCallSwitchLayout.setVisibility(View.VISIBLE);
				ivAlarmLayout.setVisibility(View.VISIBLE);
				if(firmwareVersion.contains("T0")){
					ivScreenModeSwitchLayout.setVisibility(View.VISIBLE);
					ivMessageReminderSwitchLayout.setVisibility(View.VISIBLE);
					ivWearingStyleSwitchLayout.setVisibility(View.VISIBLE);
					ivHeartRateEnSwitchLayout.setVisibility(View.VISIBLE);
					ivSlpAnalyzeReferenceSwitchLayout.setVisibility(View.VISIBLE);
				}
			}
			// Must run after every switch ImageView has been looked up above, because it sets
			// their icons. A stored value other than 0 or 1 would index past m_intResId.
			readSettingFromDB();

			searchLayout = (RelativeLayout) findViewById(R.id.rl_searching_short);
			final IntentFilter onUploadConfigRecord = new IntentFilter(UploadConfigRecordService);
			onUploadConfigRecord.addCategory(Intent.CATEGORY_DEFAULT);
			// Both receivers are registered on the application context, so onDestroy unregisters
			// them from that same context.
			ContextCompat.registerReceiver(getApplicationContext(), onUploadSportConfigService, onUploadConfigRecord, ContextCompat.RECEIVER_NOT_EXPORTED);
			final IntentFilter onSportSetBleDeviceConnectStateChange = new IntentFilter(BleDeviceConnectStateChange);
			onSportSetBleDeviceConnectStateChange.addCategory(Intent.CATEGORY_DEFAULT);
			ContextCompat.registerReceiver(getApplicationContext(), onBleDeviceConnectStateChange, onSportSetBleDeviceConnectStateChange, ContextCompat.RECEIVER_NOT_EXPORTED);
        }catch (Exception e){
        		// Any failure during setup is only reported. The screen stays open with whatever
        		// was set up before the exception.
        		commonfun.sendErrLog(e,SportSet.this,"SportSet onCreate Exception");
        }
        
	}

	private void initSleepTimeSetting() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sleepStartET = (EditText)findViewById(R.id.editText_sleep_start);
		// Defaults apply until a valid window is saved: 21 for start and 9 for end.
		sleepStartET.setText(String.valueOf(sharedPreferences.getInt("PREF_SLEEP_START", 21)));
		sleepEndET = (EditText)findViewById(R.id.editText_sleep_end);
		sleepEndET.setText(String.valueOf(sharedPreferences.getInt("PREF_SLEEP_END", 9)));
	}

	private void readSettingFromDB(){
		m_intCallSwitch =  dbHelper.getCallReminderSetting();
		ivCallSwitch.setImageResource(m_intResId[m_intCallSwitch]);

		m_intScreenModeSwitch = dbHelper.getScreenModeSetting();
		ivScreenModeSwitch.setImageResource(m_intResId[m_intScreenModeSwitch]);

		m_intMessageReminderSwitch = dbHelper.getMessageReminderSetting();
		ivMessageReminderSwitch.setImageResource(m_intResId[m_intMessageReminderSwitch]);

		m_intWearingStyleSwitch = dbHelper.getWearingStyleSetting();
		ivWearingStyleSwitch.setImageResource(m_intResId[m_intWearingStyleSwitch]);

		m_intHeartRateEnSwitch = dbHelper.getHeartRateEnSetting();
		ivHeartRateEnSwitch.setImageResource(m_intResId[m_intHeartRateEnSwitch]);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to on (1) when the preference has never been written.
		m_intSlpAnalyzeReferenceHrSwitch = sharedPreferences.getBoolean("SlpAnalyzeReferenceHrEn",true) == true ?
				1 : 0;
		ivSlpAnalyzeReferenceSwitch.setImageResource(m_intResId[m_intSlpAnalyzeReferenceHrSwitch]);
	}

	@Override
	protected void onTitleBackClick(View v) {
		super.onTitleBackClick(v);
		onBackPressed();
	}

	private boolean backflag = false;
	@Override
	public void onBackPressed() {
		// Cleared before validation. It is set once the settings are validated and uploaded, so a
		// later connect-state broadcast can retry the device sync.
		backflag = false;
		// An empty string means the sleep window passed validation and was saved; any other value
		// is the error text to show.
		String result = saveSleepSetting();
		Log.d(TAG , "result=" +result);
		if(result.equals("")){
			uploadSportSet();
		}else {
			Toast.makeText(SportSet.this, result ,Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
		// Closes the progress dialog so it is not left attached to a window that is leaving the
		// screen.
		if(progressDialog!=null && progressDialog.isShowing()){
    		progressDialog.cancel();
    	}
	}
	
	@Override
	public void onDestroy(){
    	super.onDestroy();
		try {
			// Unregistering a receiver that was never registered throws, for example when onCreate
			// failed before registration. Each call is guarded separately so the second still
			// runs.
			getApplicationContext().unregisterReceiver(onUploadSportConfigService);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			getApplicationContext().unregisterReceiver(onBleDeviceConnectStateChange);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d(TAG, "get resultCode = " + resultCode + " requestCode = "+requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		/* 1 = notification listener */
		if(resultCode==RESULT_OK){

		}else if(resultCode==RESULT_CANCELED){
			// After returning from the notification-listener prompt, access is checked again. If
			// it was granted, the message reminder is switched on and saved. If not, the switch
			// stays off.
			if(requestCode == REQUEST_FOR_NOTIFICATION_LISTENER){
				if (commonfun.notificationListenerIsOpen(getApplicationContext())) {
					m_intMessageReminderSwitch = 1;
					ivMessageReminderSwitch.setImageResource(m_intResId[m_intMessageReminderSwitch]);
					dbHelper.updateMessageReminderSetting(m_intMessageReminderSwitch);
				}
			}
		}
	}

	/**
	 * Returns "" after saving both hours to preferences, or a localized error message. Nothing is
	 * saved when validation fails.
	 */
	private String saveSleepSetting(){
		String returnMsg = getResources().getString(R.string.please_enter_the_correct_time);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String sleepStart = sleepStartET.getText().toString();
		String sleepEnd = sleepEndET.getText().toString();

		// An empty field in either box, or text that fails to parse, returns the generic
		// correct-time message.
		if (!sleepStartET.getText().toString().equals("") && !sleepEndET.getText().toString().equals("")) {
			try{
				int start = Integer.parseInt(sleepStart);
				int end = Integer.parseInt(sleepEnd);
				// Hours above 24 are rejected before the range checks.
				if (start > 24 || end > 24) {
					return returnMsg;
				} else if (start == end) {
					return getResources().getString(R.string.please_enter_the_different_time);
				} else if(end > start && end-start > 18){
					return getResources().getString(R.string.the_maximum_range_is_18_hour);
				} else if(end < start && (24 - start + end) > 18){
					return getResources().getString(R.string.the_maximum_range_is_18_hour);
				} else {
					sharedPreferences.edit().putInt("PREF_SLEEP_START", start).apply();
					sharedPreferences.edit().putInt("PREF_SLEEP_END", end).apply();
					return "";
				}
			} catch(NumberFormatException ex){
				return returnMsg;
			}
		} else {
			return returnMsg;
		}
	}


	private void uploadSportSet(){
    	// An empty step field sends a target of 0.
    	int targetStep = 0;
    	if(!etTargetStep.getText().toString().equals("")){
    		try {
    			targetStep = Integer.parseInt(etTargetStep.getText().toString());
    		} catch (NumberFormatException ex) {
    			// Text that does not parse, including numbers too large for an int, becomes
    			// Integer.MAX_VALUE. That value then fails the 120000 limit below and shows the
    			// warning instead of uploading.
    			targetStep = Integer.MAX_VALUE;
    		}
    	}
		addSpt  = new SportConfig(
    			 userinfo.getUserId()	    	//_userid
    			,targetStep//_targetfootsteps
                ,0              //_sleeptime
                ,"0"            //_wateralarm
                ,"0"            //_sportalarm
                ,null           //_wakeuptimefirst
                ,null           //_sleeptimefirst
                ,null           //_useralarm
                ,"0");          //_activealarm
    	 /** 上傳設定資料 */
        if(commonfun.haveInternet(this)) {
			// Targets above 120000 stop the flow with a warning dialog. The screen stays open so
			// the user can correct the value.
			if(targetStep<=120000) {
				uploadService();
			}else {
				new AlertDialog.Builder(SportSet.this)
						.setTitle(R.string.remind)
						.setMessage(getResources().getText(R.string.target_step_warning))
						.setPositiveButton(R.string.submit, null)
						.show();
			}
        }else{
			// Offline, the upload is skipped. The message notes the unstable network, and the
			// settings still go to the device when useAlarm is set.
			if(targetStep<=120000) {
				message = getResources().getString(R.string.network_not_stable);
				if(useAlarm) {
					backflag = true;
					syncSettingToDevice();
				}
				else Back(message);
			}else {
				new AlertDialog.Builder(SportSet.this)
						.setTitle(R.string.remind)
						.setMessage(getResources().getText(R.string.target_step_warning))
						.setPositiveButton(R.string.submit, null)
						.show();
			}
        }
    }
    /**
     * 呼叫 API上傳資料 Service
     */
	private void uploadService(){
		Intent intent = new Intent();
        intent.setClass(this, SportConfigUploadService.class);
        intent.putExtra("sportConfigData", addSpt);
        startService(intent);
    	// Not cancelable by the user. It is closed by the upload receiver or by onStop.
    	progressDialog = ProgressDialog.show(this, "",
                  getResources().getString(R.string.processing), true,false);
	}
	private final BroadcastReceiver onUploadSportConfigService = new BroadcastReceiver()
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		// Reached when SportConfigUploadService broadcasts its result, after uploadService
    		// started it.
    		if(progressDialog!=null && progressDialog.isShowing()){
        		progressDialog.cancel();
        	}
			// Only the exact string "0" counts as success. A missing extra is treated as a
			// failure.
			String result = intent.getStringExtra("result");
			if("0".equals(result)){
				// Deletes first and then adds, so the user's stored config is replaced by addSpt.
				// Each step shows a toast on failure instead of throwing.
				deleteSportConfig(userinfo.getUserId());
				saveSportConfig(addSpt);
				message = getResources().getString(R.string.exercise_target_upload);
			}else{
				message = getResources().getString(R.string.exercise_target_upload_failed);
			}

			if(useAlarm){
				// Set before the sync so that, if the device is not connected yet, a later
				// connect-state broadcast can run the sync again.
				backflag = true;
				syncSettingToDevice();
			}else {
				Back(message);
			}
		}
	};

    private void saveSportConfig(SportConfig addspt){
    	try{
    		dbHelper.addSportConfig(addspt); 
    	}catch(Exception e){
    		Toast.makeText(SportSet.this, e.getMessage(), Toast.LENGTH_SHORT).show();
    	}
    }

	private void deleteSportConfig(int userId){
    	try{
    		dbHelper.deleteSportConfigByUserId(userId);
    	}catch(Exception e){
    		Toast.makeText(SportSet.this, e.getMessage(), Toast.LENGTH_SHORT).show();
    	}
    }

	private void syncSettingToDevice(){
		String macAddress = CommonFunction.getMacAddress();
		// Without a stored MAC address there is no device to reach, so the screen finishes with
		// the failure note appended.
		if(!macAddress.equals("")) {
			mLsBleManager = LsBleManager.getInstance();
			if (mLsBleManager != null) {
				Log.d(TAG, "syncSetting status1=" + mLsBleManager.getLsBleManagerStatus());
				// The manager is initialized here when needed, because the connect-state check
				// below depends on it.
				if (!mLsBleManager.hasInitialized()){
					mLsBleManager.initialize(getApplicationContext());
				}

				Log.d(TAG, "syncSetting status2=" + mLsBleManager.getLsBleManagerStatus());
				DeviceConnectState deviceConnectState = mLsBleManager.checkDeviceConnectState(macAddress);
				Log.d(TAG, "DeviceConnectState =" + deviceConnectState);
				// Settings are pushed only to a device in CONNECTED_SUCCESS state, and the success
				// note is then appended. In any other state the screen finishes with the upload
				// message alone. If getInstance returns null, nothing finishes here, and with
				// backflag set a later connect-state broadcast calls this method again.
				if (deviceConnectState.equals(DeviceConnectState.CONNECTED_SUCCESS)) {
					CommonFunction.setCallReminderAndAlarmClock(SportSet.this, mLsBleManager);
					CommonFunction.setStepGoal(SportSet.this, mLsBleManager);
					CommonFunction.setScreenMode(SportSet.this, mLsBleManager);
					CommonFunction.setMessageReminder(SportSet.this, mLsBleManager);
					CommonFunction.setWearingStyle(SportSet.this, mLsBleManager);
					CommonFunction.setHeartRateEn(SportSet.this, mLsBleManager);
					searchLayout.setVisibility(View.GONE);

					Back(message + "\n" + getResources().getString(R.string.strWBsettingSuccess));
				}else{
					Back(message);
				}
			}
		}else{
			Back(message + "\n" + getResources().getString(R.string.operate_failed_try_again_later));
		}
	}

	/**
	 * Action strings for the two broadcasts this screen listens to. Both receivers are registered
	 * with the default category in onCreate.
	 */
	public static final String BleDeviceConnectStateChange= "WowGoHealth_SportSet_BLE_DEVICE_CONNECT_STATE_CHANGE";
	private final BroadcastReceiver onBleDeviceConnectStateChange = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Connection changes only trigger a sync once back has validated and uploaded the
			// settings.
			if(backflag){
				// Lets a later connection retry the device push that syncSettingToDevice could not
				// complete the first time.
				syncSettingToDevice();
			}
		}
	};

	public static final String UploadConfigRecordService = "WowGoHealth_UPLOAD_CONFIG_RECORD_SERVICE";

	/**
	 * Hides the searching panel and finishes with the failure note appended to the current
	 * message.
	 */
	public void cancelLabel(View view) {
		searchLayout.setVisibility(View.GONE);
		Back(message + "\n" + getResources().getString(R.string.operate_failed_try_again_later));
	}

	private void showProcessingDialog(){
		// Shows the searching panel that syncSettingToDevice hides once the settings reach the
		// device.
		searchLayout.setVisibility(View.VISIBLE);
	}

    /**
     * The single exit point of the back flow: it shows the accumulated text and closes the screen.
     */
    private void Back(String str){
    	Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	    this.finish();
    }
}
