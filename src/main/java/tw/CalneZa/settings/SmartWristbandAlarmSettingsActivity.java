/*
 * Shows three wristband alarm slots loaded through dbHelper, each with an on/off switch image and
 * a row of hour, minute and weekday text. Tapping a switch flips that slot's open flag, restyles
 * the row, saves the record and, when isGSH420R is set, sends it to the band through GSH420Manager
 * with a vibration value from the "GSH420_SET" preferences. Tapping a row whose slot is on opens
 * SmartWristbandAlarmEditActivity with the slot number under NUMBER. onResume reloads every slot,
 * so changes made there appear on return. The alarm records and m_intSwitch fields are shared by
 * all handlers, so readSettingFromDB must fill them before any click arrives.
 */
package tw.CalneZa.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.MainActivity;

import java.util.Locale;

import tw.CalneZa.gsh420.GSH420Manager;
import tw.com.meldarix.wghserieslibrary.entity.AlarmClockRecord;
import tw.com.lanleto.R;

public class SmartWristbandAlarmSettingsActivity extends MainActivity {
  /**
   * Intent extra key for the slot number, 1, 2 or 3, handed to the edit activity.
   */
  public static String NUMBER  = "NUMBER";
  
  /**
   * Read only for the per-slot vibration values "Vibration1" to "Vibration3", each defaulting to 5
   * when never stored.
   */
  private SharedPreferences        pref;
	private ImageView                switch1Iv, switch2Iv, switch3Iv;
	private RelativeLayout           switch1Layout, switch2Layout, switch3Layout;
	private TextView                 switch1AmPmTv, switch2AmPmTv, switch3AmPmTv;
	private TextView                 switch1TimeTv, switch2TimeTv, switch3TimeTv;
	private TextView                 switch1WeekTv, switch2WeekTv, switch3WeekTv;
	/**
	 * Indexed by a switch state: 0 picks the off drawable and 1 the on drawable, so switch states
	 * must stay 0 or 1.
	 */
	private final int[]              m_intResId = {R.drawable.switch_off,R.drawable.switch_on};
	/**
	 * Copy of each slot's clock-is-open flag, where 1 means on; set from the record in
	 * readSettingFromDB and flipped by the switch handlers.
	 */
	private int                      m_intSwitch1 = 0, m_intSwitch2 = 0, m_intSwitch3 = 0;
  
	/**
	 * Stays false unless the launching intent carries isGSH420R true; it gates both the connection
	 * check and sending alarms to the band.
	 */
	private boolean                  isGSH420R = false;
	
	/**
	 * Replaced on every readSettingFromDB; the switch handlers change and save these same
	 * instances.
	 */
	private AlarmClockRecord alarm1, alarm2, alarm3;
	
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // requestWindowFeature has to come before setContentView; its result tells the title bar setup
    // whether the custom title was granted.
    boolean bIsCustomTitle =requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);     
    setContentView(R.layout.smart_wristband_alarm_settings_layout);
    
  	initTitleBarWithBackBtn(bIsCustomTitle,getString(R.string.strAlarmClock));
  	
  	pref = getSharedPreferences("GSH420_SET", MODE_PRIVATE);
  	
  	if (getIntent().hasExtra("isGSH420R")){
      isGSH420R = getIntent().getBooleanExtra("isGSH420R", false);
    }
  	
    switch1Iv            = (ImageView)findViewById(R.id.imageView_switch1);
    switch2Iv            = (ImageView)findViewById(R.id.imageView_switch2);
    switch3Iv            = (ImageView)findViewById(R.id.imageView_switch3);
    switch1Layout        = (RelativeLayout)findViewById(R.id.relativeLayout_alarm1);
    switch2Layout        = (RelativeLayout)findViewById(R.id.relativeLayout_alarm2);
    switch3Layout        = (RelativeLayout)findViewById(R.id.relativeLayout_alarm3);
    switch1AmPmTv        = (TextView)findViewById(R.id.textView_alarm1_ampm);
		switch2AmPmTv        = (TextView)findViewById(R.id.textView_alarm2_ampm);
		switch3AmPmTv        = (TextView)findViewById(R.id.textView_alarm3_ampm);
		switch1TimeTv        = (TextView)findViewById(R.id.textView_alarm1_time);
		switch2TimeTv        = (TextView)findViewById(R.id.textView_alarm2_time);
		switch3TimeTv        = (TextView)findViewById(R.id.textView_alarm3_time);
		switch1WeekTv        = (TextView)findViewById(R.id.textView_alarm1_week);
		switch2WeekTv        = (TextView)findViewById(R.id.textView_alarm2_week);
		switch3WeekTv        = (TextView)findViewById(R.id.textView_alarm3_week);
		
		// Must run before the listeners below can fire, because they dereference alarm1 to alarm3;
		// Android then calls onResume, so the slots are read twice on first launch.
		readSettingFromDB();
		
		// setOnClickListener makes the row clickable again even when setSwitch1Off cleared it, so
		// the handler itself checks that the slot is on before opening the editor.
		switch1Layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ((m_intSwitch1 == 1) && checkBandIsConnect()) {
					Intent intent = new Intent();
          intent.setClass(SmartWristbandAlarmSettingsActivity.this,SmartWristbandAlarmEditActivity.class);
          intent.putExtra("isGSH420R", isGSH420R);
          intent.putExtra(NUMBER, 1);
          startActivity(intent);
				}
			}
		});
		
		switch2Layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ((m_intSwitch2 == 1) && checkBandIsConnect()) {
					Intent intent = new Intent();
          intent.setClass(SmartWristbandAlarmSettingsActivity.this,SmartWristbandAlarmEditActivity.class);
          intent.putExtra("isGSH420R", isGSH420R);
          intent.putExtra(NUMBER, 2);
          startActivity(intent);
				}
			}
		});
		
		switch3Layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ((m_intSwitch3 == 1) && checkBandIsConnect()) {
					Intent intent = new Intent();
          intent.setClass(SmartWristbandAlarmSettingsActivity.this,SmartWristbandAlarmEditActivity.class);
          intent.putExtra("isGSH420R", isGSH420R);
          intent.putExtra(NUMBER, 3);
          startActivity(intent);
				}
			}
		});
		
		// Order matters: the state flips first, then the row style and image, then the record, the
		// database and finally the band, so the band only ever receives a state that was already
		// saved.
		switch1Iv.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (checkBandIsConnect()) {
          if (m_intSwitch1 == 0) {
            m_intSwitch1 = 1;
            setSwitch1On();
          } else {
            m_intSwitch1 = 0;
            setSwitch1Off();
          }
          
          switch1Iv.setImageResource(m_intResId[m_intSwitch1]);
          
          // Both updateAlarmClockSetting and setGSH420Alarm read the open flag from this record,
          // so it has to be set before either call.
          alarm1.setClockIsOpen(m_intSwitch1);
          
          dbHelper.updateAlarmClockSetting(alarm1);
          
          if (isGSH420R) {
            // With no stored "Vibration1" value the band receives vibration 5.
            int tempVibration = pref.getInt("Vibration1", 5);
            
            setGSH420Alarm(alarm1, tempVibration);
          }
        }
      }
    });//end of 'switch1Iv' onClick
		
		// Same steps as the first switch, for slot 2 with the "Vibration2" preference.
		switch2Iv.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (checkBandIsConnect()) {
          if (m_intSwitch2 == 0) {
            m_intSwitch2 = 1;
            setSwitch2On();
          } else {
            m_intSwitch2 = 0;
            setSwitch2Off();
          }
          
          switch2Iv.setImageResource(m_intResId[m_intSwitch2]);
          
          alarm2.setClockIsOpen(m_intSwitch2);
          
          dbHelper.updateAlarmClockSetting(alarm2);
          
          if (isGSH420R) {
            int tempVibration = pref.getInt("Vibration2", 5);
                
            setGSH420Alarm(alarm2, tempVibration);
          }
        }
      }
    });//end of 'switch2Iv' onClick
		
		// Same steps as the first switch, for slot 3 with the "Vibration3" preference.
		switch3Iv.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (checkBandIsConnect()) {
          if (m_intSwitch3 == 0) {
            m_intSwitch3 = 1;
            setSwitch3On();
          } else {
            m_intSwitch3 = 0;
            setSwitch3Off();
          }
          
          switch3Iv.setImageResource(m_intResId[m_intSwitch3]);
          
          alarm3.setClockIsOpen(m_intSwitch3);
          
          dbHelper.updateAlarmClockSetting(alarm3);
          
          if (isGSH420R) {
            int tempVibration = pref.getInt("Vibration3", 5);
            
            setGSH420Alarm(alarm3, tempVibration);
          }
        }
      }
    });//end of 'switch3Iv' onClick
  }

  @Override
  public void onResume() {
    super.onResume();
   
    // Reloads all three slots so that times, weekdays or switch states saved in the edit activity
    // are shown.
    readSettingFromDB();
  }

  @Override
  public void onBackPressed() {
  
    // Closes the screen directly; no state needs saving here, since every toggle is stored as it
    // happens.
    finish();
  }

  @Override
  protected void onTitleBackClick(View v) {
  
    super.onTitleBackClick(v);
    
    finish();
  }
  
  /**
   * Returns false only on the GSH420R path with no band connection, after showing a toast; on any
   * other path it returns true without checking.
   */
  private boolean checkBandIsConnect() {
    if (isGSH420R && !GSH420Manager.getInstance(getApplicationContext()).isConnect()) { 
      //無連線
      Toast.makeText(this, getResources().getString(R.string.need_connect_pedo_first), Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }
  
  /**
   * The connection is checked again here. If it is down, nothing is sent and no message is shown,
   * even though the database already holds the new state.
   */
  private void setGSH420Alarm(AlarmClockRecord alarm, int vibration) {
    if (GSH420Manager.getInstance(getApplicationContext()).isConnect()) {
      // The open flag becomes a boolean, so 1 is sent as true and 0 as false, along with slot
      // number, weeks, hour, minute and vibration.
      GSH420Manager.getInstance(getApplicationContext()).setAlarm(alarm.getClockNumber(), alarm.getClockWeeks(), alarm.getClockHour(), alarm.getClockMinute(), (alarm.getClockIsOpen() == 1), vibration);
    }
  }
  
  /**
   * Enabled look: 0x0FFFFFFF is white with alpha 0x0F, almost transparent, and the three texts
   * turn black.
   */
  private void setSwitch1On() {
    switch1Layout.setClickable(true);
    
    switch1Layout.setBackgroundColor(0x0FFFFFFF);
    
    switch1AmPmTv.setTextColor(Color.BLACK);
    switch1TimeTv.setTextColor(Color.BLACK);
    switch1WeekTv.setTextColor(Color.BLACK);
  }
  
  /**
   * Disabled look: the row is made non-clickable, with a light grey background and grey text.
   */
  private void setSwitch1Off() {
    switch1Layout.setClickable(false);
    
    switch1Layout.setBackgroundColor(0xFFF4F4F4);
    
    switch1AmPmTv.setTextColor(0xFF9B9B9B);
    switch1TimeTv.setTextColor(0xFF9B9B9B);
    switch1WeekTv.setTextColor(0xFF9B9B9B);
  }
  
  private void setSwitch2On() {
    switch2Layout.setClickable(true);
    
    switch2Layout.setBackgroundColor(0x0FFFFFFF);
    
    switch2AmPmTv.setTextColor(Color.BLACK);
    switch2TimeTv.setTextColor(Color.BLACK);
    switch2WeekTv.setTextColor(Color.BLACK);
  }
  
  private void setSwitch2Off() {
    switch2Layout.setClickable(false);
    
    switch2Layout.setBackgroundColor(0xFFF4F4F4);
    
    switch2AmPmTv.setTextColor(0xFF9B9B9B);
    switch2TimeTv.setTextColor(0xFF9B9B9B);
    switch2WeekTv.setTextColor(0xFF9B9B9B);
  }
  
  private void setSwitch3On() {
    switch3Layout.setClickable(true);
    
    switch3Layout.setBackgroundColor(0x0FFFFFFF);
    
    switch3AmPmTv.setTextColor(Color.BLACK);
    switch3TimeTv.setTextColor(Color.BLACK);
    switch3WeekTv.setTextColor(Color.BLACK);
  }
  
  private void setSwitch3Off() {
    switch3Layout.setClickable(false);
    
    switch3Layout.setBackgroundColor(0xFFF4F4F4);
    
    switch3AmPmTv.setTextColor(0xFF9B9B9B);
    switch3TimeTv.setTextColor(0xFF9B9B9B);
    switch3WeekTv.setTextColor(0xFF9B9B9B);
  }
  
  private void readSettingFromDB() {
  	// Label put in front of each non-empty weekday text.
  	final String clockLabel = getResources().getString(R.string.strClock);
    alarm1 = dbHelper.getAlarmClockSetting(1);
    m_intSwitch1 = alarm1.getClockIsOpen();
    
    if (m_intSwitch1 == 1) {
      setSwitch1On();
    } else {
      setSwitch1Off();
    }
    switch1Iv.setImageResource(m_intResId[m_intSwitch1]);
    
    String str, weekStr;
    
    // Hours above 12 get the after12 label and have 12 subtracted, so hour 15, minute 5 shows as
    // "03:05". Hours up to 12 are shown unchanged, with after12 for 12 itself and before12 below.
    if (alarm1.getClockHour() > 12) {    
      switch1AmPmTv.setText(R.string.after12);
      
      str = String.format(Locale.US, "%02d", alarm1.getClockHour() - 12) +
            ":" + String.format(Locale.US, "%02d", alarm1.getClockMinute());
      switch1TimeTv.setText(str);
      
    } else {
      // Hour 0 falls here and shows as before12 with "00", so hour 0, minute 30 reads "00:30".
      switch1AmPmTv.setText(alarm1.getClockHour() == 12 ? R.string.after12 : R.string.before12);
      
      str = String.format(Locale.US, "%02d", alarm1.getClockHour()) +
            ":" + String.format(Locale.US, "%02d", alarm1.getClockMinute());
      switch1TimeTv.setText(str);
    }
    
    // An empty weekday text is kept empty, so the label is added only when CommonFunction returns
    // some text.
    weekStr = CommonFunction.weekString(this, alarm1.getClockWeeks());
    
    // A result such as "Mon" becomes the clock label, a comma and a space, then "Mon".
    if (!weekStr.equals("")) {
      weekStr = clockLabel +", " + weekStr;
    }
    
    switch1WeekTv.setText(weekStr);
    
    // Slot 2 goes through the same steps as slot 1: flag, style, image, time text and weekday
    // text.
    alarm2 = dbHelper.getAlarmClockSetting(2);
    m_intSwitch2 = alarm2.getClockIsOpen();
    
    if (m_intSwitch2 == 1) {
      setSwitch2On();
    } else {
      setSwitch2Off();
    }
    
    switch2Iv.setImageResource(m_intResId[m_intSwitch2]);
    
    if (alarm2.getClockHour() > 12) {    
      switch2AmPmTv.setText(R.string.after12);
      
      str = String.format(Locale.US, "%02d", alarm2.getClockHour() - 12) +
            ":" + String.format(Locale.US, "%02d", alarm2.getClockMinute());
      switch2TimeTv.setText(str);
      
    } else {
      switch2AmPmTv.setText(alarm2.getClockHour() == 12 ? R.string.after12 : R.string.before12);
      
      str = String.format(Locale.US, "%02d", alarm2.getClockHour()) +
            ":" + String.format(Locale.US, "%02d", alarm2.getClockMinute());
      switch2TimeTv.setText(str);
    }
    
    weekStr = CommonFunction.weekString(this, alarm2.getClockWeeks());
    
    if (!weekStr.equals("")) {
      weekStr = clockLabel + ", " + weekStr;
    }
    
    switch2WeekTv.setText(weekStr);
    
    // Slot 3 goes through the same steps as slot 1, finishing the refresh of all three rows.
    alarm3 = dbHelper.getAlarmClockSetting(3);
    m_intSwitch3 = alarm3.getClockIsOpen();
    
    if (m_intSwitch3 == 1) {
      setSwitch3On();
    } else {
      setSwitch3Off();
    }
    
    switch3Iv.setImageResource(m_intResId[m_intSwitch3]);
    
    if (alarm3.getClockHour() > 12) {    
      switch3AmPmTv.setText(R.string.after12);
      
      str = String.format(Locale.US, "%02d", alarm3.getClockHour() - 12) +
            ":" + String.format(Locale.US, "%02d", alarm3.getClockMinute());
      switch3TimeTv.setText(str);
      
    } else {
      switch3AmPmTv.setText(alarm3.getClockHour() == 12 ? R.string.after12 : R.string.before12);
      
      str = String.format(Locale.US, "%02d", alarm3.getClockHour()) +
            ":" + String.format(Locale.US, "%02d", alarm3.getClockMinute());
      switch3TimeTv.setText(str);
    }
    
    weekStr = CommonFunction.weekString(this, alarm3.getClockWeeks());
    
    if (!weekStr.equals("")) {
      weekStr = clockLabel + ", " + weekStr;
    }
    
    switch3WeekTv.setText(weekStr);
  }
}
